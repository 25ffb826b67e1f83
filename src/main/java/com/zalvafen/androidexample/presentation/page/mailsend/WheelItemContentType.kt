/*
 * Maps a list index to the contentType of that item; indexes outside the list throw.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

private class WheelItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
