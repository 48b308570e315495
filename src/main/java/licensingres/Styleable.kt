/*
 * The array is what obtainStyledAttributes takes for InAppProductView. Each other value indexes
 * the TypedArray it returns, one per attribute.
 */
package licensingres

import resources.R

/** The attributes of InAppProductView, from its declare-styleable. */
object Styleable {
    val inAppProductView: IntArray = R.styleable.InAppProductView
    val inAppProductViewDescription = R.styleable.InAppProductView_description
    val inAppProductViewTitle = R.styleable.InAppProductView_title
    val inAppProductViewPrice = R.styleable.InAppProductView_price
    val inAppProductViewSku = R.styleable.InAppProductView_sku
    val inAppProductViewEnabled = R.styleable.InAppProductView_enabled
}
