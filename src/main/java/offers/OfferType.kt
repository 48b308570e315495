/*
 * Names must match the type words that OfferRepository reads from offer_dates.
 */
package offers

enum class OfferType {
    EASTER,
    XMAS,
    VALENTINE_DAY,
    NEW_YEAR,
    MOTHERS_DAY,
    FATHERS_DAY,
    HALLOWEEN,
}
