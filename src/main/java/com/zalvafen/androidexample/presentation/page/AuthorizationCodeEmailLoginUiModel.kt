/*
 * Immutable model holding text keys, an icon name and a nullable default domain.
 */
package com.zalvafen.androidexample.presentation.page

internal data class AuthorizationCodeEmailLoginUiModel(
    val titleKey: String,
    val accountHintKey: String,
    val credentialLabelKey: String,
    val credentialHintKey: String,
    val iconName: String,
    val defaultDomain: String?,
)
