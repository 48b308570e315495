/*
 * A LinearLayout that inflates its bound layout into itself and fills the title, description,
 * price, SKU and enabled state from XML attributes while it is constructed. After that, callers
 * change only the price and the owned marker. The dispatch overrides route clicks: the listener
 * kept by setOnClickListener is called on each released touch or confirm key, and the event still
 * goes on to normal View dispatch.
 */
package net.garvotec.android.commons.licensing.upgradeactivity.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import licensingres.Styleable

import databinding.InAppProductViewBinding

class InAppProductView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs) {

    /**
     * Inflated with attachToParent true, so the layout's views become children of this view.
     * Property initialisers and init blocks run in declaration order, so binding exists before
     * applyAttributes uses it.
     */
    private val binding: InAppProductViewBinding =
        InAppProductViewBinding.inflate(
            LayoutInflater.from(this.context),
            this,
            true,
        )

    private var clickListener: OnClickListener? = null

    /**
     * The attribute is required: when it is missing, requireNotNull throws
     * IllegalArgumentException and construction fails.
     */
    lateinit var sku: String
        internal set

    init {
        applyAttributes(context = context, attrs = attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs == null) return
        context.theme.obtainStyledAttributes(
            attrs, Styleable.inAppProductView, 0, 0
        ).apply {
            try {
                description = getString(Styleable.inAppProductViewDescription)
                title = getString(Styleable.inAppProductViewTitle)
                setPrice(getString(Styleable.inAppProductViewPrice))
                sku = requireNotNull(getString(Styleable.inAppProductViewSku)) { "SKU can't be null" }
                isEnabled = getBoolean(Styleable.inAppProductViewEnabled, true)
            } finally {
                // Runs even when the SKU check throws, so the TypedArray is always released.
                recycle()
            }
        }
    }

    /**
     * The getter always returns null; setting only writes the bound text view.
     */
    private var description: String?
        get() = null
        set(description) {
            binding.description.text = description
        }

    private var title: String?
        get() = null
        set(title) {
            binding.title.text = title
        }

    /**
     * Only key releases of the D-pad centre or Enter call the stored listener. Other keys pass
     * straight through.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            // released confirm keys are forwarded to the click listener
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                clickListener?.onClick(this)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // released touches are forwarded to the click listener
            clickListener?.onClick(this)
        }
        return super.dispatchTouchEvent(event)
    }

    /**
     * Copies the enabled state to the four child views, so their state-dependent styling follows
     * the whole row.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binding.title.isEnabled = enabled
        binding.description.isEnabled = enabled
        binding.price.isEnabled = enabled
        binding.owned.isEnabled = enabled
    }

    /**
     * A copy is kept because View offers no getter for its click listener, and both dispatch
     * overrides call it.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        super.setOnClickListener(listener)
        clickListener = listener
    }

    fun setOwned(owned: Boolean) {
        // GONE rather than INVISIBLE, so the hidden marker takes no layout space.
        binding.owned.visibility = if (owned) View.VISIBLE else View.GONE
    }

    fun setPrice(price: String?) {
        binding.price.text = price
    }
}
