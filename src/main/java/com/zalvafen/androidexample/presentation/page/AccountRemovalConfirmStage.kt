/*
 * Three states for account-removal confirmation: hidden, bottom sheet, or dialog.
 */
package com.zalvafen.androidexample.presentation.page

internal enum class AccountRemovalConfirmStage {
    Hidden,
    BottomSheet,
    Dialog
}
