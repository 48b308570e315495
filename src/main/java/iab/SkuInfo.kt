package iab

/** A product as the store describes it; [tag] holds the store's own object. */
data class SkuInfo(
    val sku: String,
    val title: String,
    val description: String,
    val price: String?,
    val tag: Any?,
)
