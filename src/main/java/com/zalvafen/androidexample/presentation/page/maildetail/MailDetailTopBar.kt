/*
 * Draws the header of a mail detail screen: a white 48dp row with a back button on the left and
 * previous/next arrows on the right, then a 1dp divider. The caller owns all navigation state;
 * this code only reads the two flags and passes taps to the given callbacks, so it keeps no state
 * of its own.
 */
package com.zalvafen.androidexample.presentation.page.maildetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

/**
 * The caller's modifier is applied only to the outer Column, not to the row or the divider inside
 * it.
 */
@Composable
fun MailDetailTopBar(
    onBack: () -> Unit,
    canNavigatePrevious: Boolean,
    canNavigateNext: Boolean,
    onNavigatePrevious: () -> Unit,
    onNavigateNext: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .background(Color.White),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // clickable comes before padding, so the whole 48dp square takes taps, while the icon
            // is drawn in the 24dp left after the 12dp inset.
            AssetImage(
                imageName = "navi_back.png",
                contentDescription = LanguageManager.text("common.back"),
                modifier =
                    Modifier
                        .size(48.dp)
                        .clickable(onClick = onBack)
                        .padding(12.dp),
            )

            // The weight takes all leftover width, which pushes both arrows to the far end of the
            // row.
            Spacer(modifier = Modifier.weight(1f))

            // When canNavigatePrevious is false, taps are ignored and the icon is drawn at 0.35
            // alpha. The 8dp inset leaves a 32dp image, and the null description means screen
            // readers skip it.
            AssetImage(
                imageName = "arrow_up.png",
                contentDescription = null,
                modifier =
                    Modifier
                        .size(48.dp)
                        .clickable(enabled = canNavigatePrevious, onClick = onNavigatePrevious)
                        .padding(8.dp),
                alpha = if (canNavigatePrevious) 1f else 0.35f,
            )
            // The same enable and dim rule applies here, driven by canNavigateNext.
            AssetImage(
                imageName = "arrow_down.png",
                contentDescription = null,
                modifier =
                    Modifier
                        .size(48.dp)
                        .clickable(enabled = canNavigateNext, onClick = onNavigateNext)
                        .padding(8.dp),
                alpha = if (canNavigateNext) 1f else 0.35f,
            )
        }

        // The divider sits below the row, so the row's white background does not cover it.
        HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_171d4b9d))
    }
}
