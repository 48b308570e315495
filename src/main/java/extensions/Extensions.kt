/*
 * Two helpers: a conditional transform for chains that take an optional value, and a
 * BillingResult's code and message as one string.
 */
package extensions

import com.android.billingclient.api.BillingResult

/** [block] applied to this and [value] when [value] is not null; this, unchanged, otherwise. */
fun <T, V> T.applyIfNotNull(value: V?, block: (T, V) -> T): T =
    if (value != null) block(this, value) else this

fun BillingResult.toDebugString(): String =
    "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
