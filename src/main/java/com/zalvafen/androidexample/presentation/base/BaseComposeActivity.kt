/*
 * Lets activities set a Compose screen as content, always wrapped in MaterialTheme with its
 * default colours, typography and shapes.
 */
package com.zalvafen.androidexample.presentation.base

import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Activity whose content is a Compose screen. */
abstract class BaseComposeActivity : AppCompatActivity() {
    protected fun setAppContent(content: @Composable () -> Unit) {
        setContent { MaterialTheme(content = content) }
    }
}
