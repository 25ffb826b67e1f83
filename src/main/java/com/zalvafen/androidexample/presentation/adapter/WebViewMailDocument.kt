/*
 * HTML plus its detected layout width, 0 meaning device width.
 */
package com.zalvafen.androidexample.presentation.adapter

data class WebViewMailDocument(
    val documentHtml: String,
    val fixedLayoutWidth: Int,
)
