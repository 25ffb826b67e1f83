/*
 * Carries name and domain keys, an icon name and a click action.
 */
package com.zalvafen.androidexample.presentation.page

internal data class ThirdPartyEmailProviderUiModel(
    val nameKey: String,
    val domainKey: String?,
    val iconName: String,
    val onClick: () -> Unit
)
