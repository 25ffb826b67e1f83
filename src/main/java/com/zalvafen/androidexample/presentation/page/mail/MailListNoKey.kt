/*
 * A key function that returns null for every item given.
 */
package com.zalvafen.androidexample.presentation.page.mail

private object MailListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
