/*
 * Inflates the mail detail layout, whose root is a LinearLayout, and wraps that root as a view
 * binding.
 */
package com.zalvafen.androidexample.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.viewbinding.ViewBinding
import com.zalvafen.androidexample.R

/** View binding of res/layout/fragment_mail_detail.xml, as the Android Gradle plugin would generate it. */
class FragmentMailDetailBinding private constructor(private val rootView: LinearLayout) : ViewBinding {
    override fun getRoot(): LinearLayout = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentMailDetailBinding {
            // Inflated unattached so the root itself is returned for the cast; it is added to
            // parent only when asked, and nothing is added when parent is null.
            val root = inflater.inflate(R.layout.fragment_mail_detail, parent, false) as LinearLayout
            if (attachToParent) parent?.addView(root)
            return FragmentMailDetailBinding(root)
        }
    }
}
