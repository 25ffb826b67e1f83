/*
 * Hosts `ResetPwdPage` as the activity's Compose content, built through `setAppContent` right
 * after `super.onCreate` on every creation. Its back action closes the activity.
 */
package com.zalvafen.androidexample.presentation.activity

import android.os.Bundle
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.ResetPwdPage

/** 重置或设置密码页面 Activity。 */
class ResetPwdActivity :  BaseComposeActivity() {

    /** 设置重置密码页面内容。 */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppContent {
            ResetPwdPage(
                onBack = ::finish,
                onSubmit = { _, _ ->
                },
            )
        }
    }

}
