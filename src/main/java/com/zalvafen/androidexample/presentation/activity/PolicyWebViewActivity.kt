/*
 * Shows a policy document in a Compose web-view page, with its URL and policy type read from
 * intent extras. The companion `start` writes both extras, passing the `LoginPolicyPage` by its
 * enum name. `onCreate` reads them back and finishes at once if the URL is missing or blank, or if
 * the name matches no entry. The title comes from `LanguageManager` text for the page's
 * `titleKey`, and back closes the activity.
 */
package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.login.LoginPolicyPage
import com.zalvafen.androidexample.presentation.page.login.PolicyWebViewPage

/** 协议页面 Activity。 */
class PolicyWebViewActivity : BaseComposeActivity() {
    /** 初始化页面参数并设置内容。 */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A blank value counts as missing: "  " finishes just like null, and the return stops
        // `onCreate` before any content is set.
        val pageUrl = intent.getStringExtra(EXTRA_PAGE_URL)?.takeIf { it.isNotBlank() } ?: run {
            finish()
            return
        }
        val policyPageName = intent.getStringExtra(EXTRA_POLICY_PAGE)
        // Matching is by exact enum name, the same form `start` writes, so an absent or unknown
        // name finishes the activity.
        val policyPage = LoginPolicyPage.entries.firstOrNull { it.name == policyPageName } ?: run {
            finish()
            return
        }
        setAppContent {
            PolicyWebViewPage(title = LanguageManager.text(policyPage.titleKey), url = pageUrl, onBack = ::finish)
        }
    }

    companion object {
        private const val EXTRA_PAGE_URL = "extra_page_url"
        private const val EXTRA_POLICY_PAGE = "extra_policy_page"

        /** 启动协议页面 Activity。 */
        internal fun start(context: Context, pageUrl: String, policyPage: LoginPolicyPage) {
            context.startActivity(Intent(context, PolicyWebViewActivity::class.java).apply {
                putExtra(EXTRA_PAGE_URL, pageUrl)
                putExtra(EXTRA_POLICY_PAGE, policyPage.name)
                // A non-Activity context, such as the application context, has no task to join, so
                // NEW_TASK is required when starting from it.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }
}
