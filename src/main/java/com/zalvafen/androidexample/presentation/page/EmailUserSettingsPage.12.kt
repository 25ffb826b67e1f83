package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager

@Composable
private fun SheetTextRow(
    text: String,
    height: Dp,
    color: Color = colorResource(R.color.c_1f2937),
    fontSize: Int = 16,
    onClick: (() -> Unit)? = null,
    showBottomDivider: Boolean = false,
    dividerHorizontalPadding: Dp = 0.dp
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(R.color.c_f8f9fa))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = fontSize.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        if (showBottomDivider) {
            // Aligned to the bottom inside the Box, the divider overlays the row's fixed height
            // rather than adding to it.
            HorizontalDivider(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = dividerHorizontalPadding),
                thickness = 1.dp,
                color = colorResource(R.color.c_171d4b9d)
            )
        }
    }
}

// First two characters of the local part of the address, first one upper-cased.
private fun String.toAvatarText(): String {
    // Without '@' the whole string is used, and a one-character local part yields one character.
    return this
        .substringBefore('@')
        .take(2)
        .replaceFirstChar { it.uppercase() }
}

private fun signatureOptionText(option: EmailSignatureOption): String {
    // Because this when is an expression, it must cover every option.
    return when (option) {
        EmailSignatureOption.Corporate -> LanguageManager.text("settings.signature_corporate")
        EmailSignatureOption.None -> LanguageManager.text("settings.signature_none")
    }
}

/**
 * Placeholders are replaced one after the other, so "{used} of {total}" with "2 GB" and "5 GB"
 * gives "2 GB of 5 GB". A placeholder the template lacks is simply skipped.
 */
private fun localizedMailboxCapacity(usedCapacity: String, totalCapacity: String): String {
    return LanguageManager
        .text("settings.corporate.capacity_value")
        .replace(
            oldValue = "{used}",
            newValue = usedCapacity
        )
        .replace(
            oldValue = "{total}",
            newValue = totalCapacity
        )
}
