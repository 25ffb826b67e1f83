/*
 * Draws a full-width title bar on a light background: one row of fixed height with a square
 * back-button slot on the left, the title centered in the remaining width, and an equal square
 * slot on the right. The left slot holds a clickable asset image that calls onBack, or an empty
 * spacer of the same size when the button is hidden, so the title stays centered either way.
 */
package com.zalvafen.androidexample.presentation.page.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R

/**
 * Each side slot is a square with side `height`; with the default 48.dp, a 360.dp-wide bar leaves
 * 264.dp for the title box.
 */
@Composable
fun PageTitleBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    showBackButton: Boolean = true,
    height: Dp = 48.dp,
    titleFontWeight: FontWeight = FontWeight.Bold,
    backIconName: String = "navi_back.png",
    backIconPadding: PaddingValues = PaddingValues(8.dp),
    backContentDescription: String? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_f8f9fa)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showBackButton) {
                // Modifier order matters here: size fixes the whole 48.dp square as the touch
                // target, clickable covers that square, and padding then shrinks only the drawn
                // icon, to 32.dp with the default 8.dp on each side.
                AssetImage(
                    imageName = backIconName,
                    contentDescription = backContentDescription,
                    modifier = Modifier
                        .size(height)
                        .clickable(onClick = onBack)
                        .padding(backIconPadding)
                )
            } else {
                // Matches the back button's width so the title does not shift when the button is
                // hidden.
                Spacer(modifier = Modifier.size(height))
            }

            // weight(1f) gives this box all the width left after the two fixed side slots, and the
            // title is centered within it.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = title,
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 16.sp,
                    fontWeight = titleFontWeight
                )
            }

            // 右侧留空，让标题真正居中
            Spacer(modifier = Modifier.size(height))
        }
    }
}
