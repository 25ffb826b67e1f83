package com.zalvafen.androidexample.presentation.page

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.zalvafen.androidexample.common.LanguageManager

// Signature settings route. It keeps the selected signatures and target in saveable state
// and opens the signature selection sheet.
@Composable
fun EmailSignatureSettingsRoute(
    showBackButton: Boolean,
    onBack: () -> Unit
) {
    // Selections are saved as enum names, and valueOf throws if a name matches no constant, so
    // these defaults must stay equal to EmailSignatureOption names.
    var newMailSignatureName by rememberSaveable { mutableStateOf("Corporate") }
    var replyForwardSignatureName by rememberSaveable { mutableStateOf("None") }
    // Null means the sheet is closed, so a saved non-null value reopens it after recreation.
    var selectedTargetName by rememberSaveable { mutableStateOf<String?>(null) }
    val newMailSignature = EmailSignatureOption.valueOf(newMailSignatureName)
    val replyForwardSignature = EmailSignatureOption.valueOf(replyForwardSignatureName)
    // The "NewMail" and "ReplyForward" literals set below must match EmailSignatureTarget names
    // exactly, or valueOf throws.
    val selectedTarget = selectedTargetName?.let(EmailSignatureTarget::valueOf)
    EmailSignatureSettingsPage(
        newMailSignature,
        replyForwardSignature,
        showBackButton,
        onBack,
        { selectedTargetName = "NewMail" },
        { selectedTargetName = "ReplyForward" }
    )
    if (selectedTarget != null) {
        val selectedOption = when (selectedTarget) {
            EmailSignatureTarget.NewMail -> newMailSignature
            EmailSignatureTarget.ReplyForward -> replyForwardSignature
        }
        SignatureSelectionBottomSheet(
            title = LanguageManager.text(
                if (selectedTarget == EmailSignatureTarget.NewMail) {
                    "settings.signature_sheet_title"
                } else {
                    "settings.signature_reply_forward_sheet_title"
                }
            ),
            selectedOption = selectedOption,
            onDismiss = { selectedTargetName = null },
            onOptionSelected = { option ->
                when (selectedTarget) {
                    // Picking an option stores its name for the target, then clears the target,
                    // which closes the sheet.
                    EmailSignatureTarget.NewMail -> newMailSignatureName = option.name
                    EmailSignatureTarget.ReplyForward -> replyForwardSignatureName = option.name
                }
                selectedTargetName = null
            }
        )
    }
}
