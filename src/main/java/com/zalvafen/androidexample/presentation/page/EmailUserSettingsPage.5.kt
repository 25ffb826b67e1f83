package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.R

// Settings row with a label on the left, trailing content on the right and a divider;
// the whole row invokes onClick while enabled.
@Composable
private fun EmailSettingActionRow(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    trailingContent: @Composable () -> Unit,
) {
    // Clickable comes before padding, so the 16 dp side insets stay part of the tap target, and
    // the ripple draws over the background fill.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(color = colorResource(id = R.color.c_f8f9fa))
            .clickable(
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingRowText(text = text)
            // Nesting keeps all trailing items together as one block, so SpaceBetween pins them to
            // the right edge.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                trailingContent()
            }
        }

        // As a later Box child, the divider is drawn over the Row rather than laid out beside it.
        SettingRowDivider()
    }
}
