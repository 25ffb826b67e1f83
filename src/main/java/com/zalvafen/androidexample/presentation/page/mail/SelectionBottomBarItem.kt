package com.zalvafen.androidexample.presentation.page.mail

/**
 * One entry of the selection bottom bar.
 */
internal data class SelectionBottomBarItem(
    val normalIcon: String,
    val selectedIcon: String,
    val textKey: String,
    val enabled: Boolean,
    val onClick: () -> Unit
)
