/*
 * Pairs each login policy page with the file-name prefix used to build its URL and a title key.
 */
package com.zalvafen.androidexample.presentation.page.login

internal enum class LoginPolicyPage(
    val filePrefix: String,
    val titleKey: String
) {
    TERMS_OF_SERVICE(
        filePrefix = "termsofservice",
        titleKey = "login.user_agreement"
    ),
    PRIVACY_POLICY(
        filePrefix = "privacypolicy",
        titleKey = "login.privacy_policy"
    );
}
