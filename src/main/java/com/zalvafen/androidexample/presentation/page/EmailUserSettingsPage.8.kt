package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager

// Small composables that draw the value-with-arrow text, the logout row and the row divider.

@Composable
private fun SettingValueWithArrow(value: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A blank or whitespace-only value draws the arrow alone, and its 4dp spacer is skipped
        // too, so the arrow keeps no stray gap.
        if (value.isNotBlank()) {
            // Capped at 200dp, one line, ellipsized, so a long value cannot push the arrow out of
            // the row.
            Text(
                text = value,
                modifier = Modifier.widthIn(max = 200.dp),
                color = colorResource(R.color.c_6b7280),
                fontSize = 16.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.size(4.dp))
        }
        SettingArrow()
    }
}

@Composable
private fun AccountLogoutRow(onClick: () -> Unit) {
    // The whole full-width 60dp strip is the tap target, not just the label.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = LanguageManager.text("settings.logout"),
            color = colorResource(R.color.c_e14745),
            fontSize = 16.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun BoxScope.SettingRowDivider() {
    // Being a BoxScope extension, this can only be called inside a Box; it sits on that box's
    // bottom edge over its content.
    HorizontalDivider(
        modifier = Modifier.align(Alignment.BottomCenter),
        thickness = 1.dp,
        color = colorResource(R.color.c_171d4b9d),
    )
}
