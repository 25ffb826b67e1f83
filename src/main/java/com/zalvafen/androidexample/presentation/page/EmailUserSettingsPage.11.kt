package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.R

// Bottom-sheet overlay pane: a full-screen dimmed backdrop that dismisses on
// tap, with a rounded sheet aligned to the bottom centre that hosts the
// supplied column content.
@Composable
private fun PaneBottomSheetOverlay(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the source survives recomposition; with indication = null, taps show no
    // ripple.
    val dismissInteraction = remember { MutableInteractionSource() }
    val contentInteraction = remember { MutableInteractionSource() }
    // fillMaxSize comes before background and clickable, so the 50% black dim and the dismiss tap
    // cover the whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = dismissInteraction,
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // widthIn comes before fillMaxWidth, so the sheet fills narrow screens but stops at 560dp
        // on wide ones, centred by BottomCenter. Clip precedes background so the fill gets the
        // rounded top corners.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(colorResource(R.color.c_edf1f7))
                // Consumes taps on the sheet so they do not reach the dismissing backdrop.
                .clickable(
                    interactionSource = contentInteraction,
                    indication = null,
                    onClick = { },
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The sheet's height follows this content, not the screen.
            content()
        }
    }
}
