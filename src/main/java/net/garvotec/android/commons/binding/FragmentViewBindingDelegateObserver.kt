package net.garvotec.android.commons.binding

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Only onCreate is overridden; every other lifecycle event keeps the default no-op from
 * DefaultLifecycleObserver.
 */
class FragmentViewBindingDelegateObserver : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        // Each view of the fragment gets an observer that clears the binding when it is destroyed.
        (owner as Fragment).viewLifecycleOwnerLiveData.observe(owner) { viewLifecycleOwner ->
            viewLifecycleOwner?.lifecycle?.addObserver(FragmentViewBindingDelegateCreatedObserver())
        }
    }
}
