/*
 * Function object that ignores its argument and always returns null.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
