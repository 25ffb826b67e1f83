/*
 * Shows caller-supplied content in a modal bottom sheet that opens fully expanded, with a white
 * background, rounded top corners and no drag handle. Content height is capped at a share of the
 * screen height that depends on orientation.
 */
package com.zalvafen.androidexample.presentation.page.common

import android.content.res.Configuration
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonBottomSheet(
    onDismiss: () -> Unit,
    sheetMaxWidth: Dp = BottomSheetDefaults.SheetMaxWidth,
    content: @Composable () -> Unit
) {
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Landscape allows half the screen height and portrait only 35%; for example, screenHeightDp =
    // 800 in portrait gives a cap of 280.dp.
    val maxSheetHeight = if (isLandscape) {
        (configuration.screenHeightDp.dp * 0.5f)
    } else {
        (configuration.screenHeightDp.dp * 0.35f)
    }
    // skipPartiallyExpanded = true removes the half-open stop, so the sheet opens straight to full
    // expansion.
    val modalBottomSheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = modalBottomSheetState,
        sheetMaxWidth = sheetMaxWidth,
        shape = RoundedCornerShape(
            topStart = 16.dp,
            topEnd = 16.dp
        ),
        containerColor = Color.White,
        dragHandle = null
    ) {
        // The cap is applied here, inside the sheet, so content is measured within maxSheetHeight
        // instead of the sheet growing to fit it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxSheetHeight),
        ) {
            Box(
                modifier = Modifier.fillMaxWidth()
            ) {
                content()
            }
        }
    }
}
