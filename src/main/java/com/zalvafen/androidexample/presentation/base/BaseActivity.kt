/*
 * Gives activities a view binding: onCreate asks the subclass for it through createBinding and
 * makes its root the content view.
 */
package com.zalvafen.androidexample.presentation.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

/** Activity whose content is the root of a view binding. */
abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {
    /**
     * Set only once onCreate has run.
     */
    lateinit var binding: VB
        private set

    abstract fun createBinding(): VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = createBinding()
        setContentView(binding.root)
    }
}
