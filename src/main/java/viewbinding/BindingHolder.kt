package viewbinding

import androidx.lifecycle.LifecycleOwner

/**
 * Holds the current view binding of a fragment: the fragment sets it when its view is created,
 * and FragmentViewBindingDelegateCreatedObserver clears it when the view is destroyed.
 */
object BindingHolder {
    var owner: LifecycleOwner? = null
        private set
    var binding: Any? = null
        private set

    fun setBinding(owner: LifecycleOwner?, binding: Any?) {
        this.owner = owner
        this.binding = binding
    }
}
