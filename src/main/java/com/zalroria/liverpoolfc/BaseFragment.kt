/*
 * Gives fragments a nullable App reference, filled by whichever of onAttach, onActivityCreated or
 * onResume runs first. isLive lets callers check that the fragment is still attached before using
 * it.
 */
package com.zalroria.liverpoolfc

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    var mApp: App? = null
    val isLive: Boolean
        get() = mApp != null && activity != null && this.isAdded

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (mApp == null)
            mApp = activity?.applicationContext as App
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (mApp == null)
            mApp = context.applicationContext as App
    }

    override fun onResume() {
        super.onResume()
        if (mApp == null)
            mApp = activity?.applicationContext as App
    }
}
