package net.garvotec.android.commons.binding

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import viewbinding.BindingHolder

/**
 * Only onDestroy is overridden, so the stored binding stays untouched through every earlier
 * lifecycle event.
 */
class FragmentViewBindingDelegateCreatedObserver : DefaultLifecycleObserver {
    // Clears the stored binding once the view lifecycle is destroyed
    override fun onDestroy(owner: LifecycleOwner) {
        BindingHolder.setBinding(null, null)
    }
}
