package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.presentation.page.common.AssetImage

// Sheet content: a header with the centered title and a close button, then one row per signature option.
@Composable
private fun ColumnScope.SignatureSelectionBottomSheetContent(
    title: String,
    onDismiss: () -> Unit,
    selectedOption: EmailSignatureOption,
    onOptionSelected: (EmailSignatureOption) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center,
    ) {
        // The 64dp padding on both sides keeps the title clear of the close button, which takes
        // 16dp + 28dp = 44dp at the end. Because the padding is symmetric, the title stays
        // centered in the header.
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 64.dp),
            color = colorResource(R.color.c_1f2937),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        // Clickable comes after size, so only the 28dp icon responds to taps, not the 16dp end
        // padding.
        AssetImage(
            assetFileName = "sheet_close.png",
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp)
                .size(28.dp)
                .clickable(onClick = onDismiss),
        )
    }

    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_e5e7eb))

    // Rows follow the declaration order of the enum entries, so a new entry adds a row here.
    EmailSignatureOption.entries.forEach { option ->
        SignatureOptionRow(
            option = option,
            selected = option == selectedOption,
            onClick = { onOptionSelected(option) },
        )
    }
}

/**
 * Shows one tappable option row, with a checkmark when it is the current selection.
 */
@Composable
private fun SignatureOptionRow(
    option: EmailSignatureOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Clickable comes before padding, so the full row width, including the 32dp side insets,
    // responds to taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = signatureOptionText(option),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                lineHeight = 20.sp,
            )
            // With SpaceBetween, the text stays at the start even when the checkmark is absent.
            if (selected) {
                AssetImage(
                    assetFileName = "checkmark_themed.png",
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        // The Box padding also applies here, so the divider is inset 32dp on each side.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 1.dp,
            color = colorResource(R.color.c_e5e7eb),
        )
    }
}
