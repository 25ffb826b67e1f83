/*
 * Gives fragments a view binding that lives from onCreateView to onDestroyView; createBinding
 * builds it and its root becomes the fragment's view.
 */
package com.zalvafen.androidexample.presentation.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

/** Fragment whose view is the root of a view binding, held while the view lives. */
abstract class BaseFragment<VB : ViewBinding> : Fragment() {
    private var currentBinding: VB? = null
    /**
     * Throws IllegalStateException when read before onCreateView or after onDestroyView.
     */
    protected val binding: VB
        get() = checkNotNull(currentBinding)

    abstract fun createBinding(inflater: LayoutInflater, container: ViewGroup?): VB

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return createBinding(inflater, container).also { currentBinding = it }.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the destroyed view hierarchy is not held while the fragment itself lives on.
        currentBinding = null
    }
}
