package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

@Composable
private fun SignatureSettingRow(
    text: String,
    value: String,
    onClick: () -> Unit
) {
    // Background and clickable come before padding, so the tint and the tap area span the full
    // 60dp width while only the content is inset 32dp on each side.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(color = colorResource(id = R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // SpaceBetween keeps the label at the start and pins the value with its arrow to the end.
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            SettingRowText(text = text)

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Value stays on one line and is cut with an ellipsis.
                Text(
                    text = value,
                    color = colorResource(id = R.color.c_1f2937),
                    fontSize = 16.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(modifier = Modifier.size(4.dp))
                SettingArrow()
            }
        }

        // As a second child of the padded Box, the divider is inset by the same 32dp, not edge to
        // edge.
        SettingRowDivider()
    }
}

@Composable
private fun SettingRowText(
    text: String
) {
    Text(
        text = text,
        color = colorResource(id = R.color.c_1f2937),
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp
    )
}
