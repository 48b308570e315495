/*
 * Looks up the four text views of in_app_product_view once, in the private constructor, so callers
 * reach them as fields. inflate is the only way to get an instance.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import resources.R;

/**
 * The views of the in_app_product_view layout.
 */
public final class InAppProductViewBinding {

    public final TextView title;
    public final TextView description;
    public final TextView price;
    public final TextView owned;

    private InAppProductViewBinding(View root) {
        title = root.findViewById(R.id.title);
        description = root.findViewById(R.id.description);
        price = root.findViewById(R.id.price);
        owned = root.findViewById(R.id.owned);
    }

    public static InAppProductViewBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                  boolean attachToParent) {
        // Inflating unattached and adding by hand keeps the root as the product view itself.
        // parent must be non-null when attachToParent is true.
        final View root = inflater.inflate(R.layout.in_app_product_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new InAppProductViewBinding(root);
    }
}
