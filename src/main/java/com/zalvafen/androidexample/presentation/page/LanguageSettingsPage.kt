/*
 * Renders a language settings screen with a title bar holding a back button, followed by three
 * option rows: follow system, English and Simplified Chinese. The caller owns the current
 * selection. The page compares `selectedLanguage` with each row's value to decide where the
 * checkmark goes, and it reports taps through `onLanguageSelected` or `onBack` without changing
 * any state itself. All visible strings are looked up by key through `LanguageManager.text`.
 */
package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.LanguageSelection
import com.zalvafen.androidexample.presentation.page.common.AssetImage

@Composable
fun LanguageSettingsPage(
    selectedLanguage: LanguageSelection,
    onBack: () -> Unit,
    onLanguageSelected: (LanguageSelection) -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_f8f9fa))
    ) {
        // The width is capped before it is filled, so the column spans narrow screens fully but
        // stops at 560dp on wide ones, centred by `TopCenter`. For example, an 800dp-wide screen
        // gets a 560dp column with 120dp of background on each side.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LanguageSettingsTitle(onBack = onBack)
            // Each row is checked only when `selectedLanguage` equals its own value, so if the
            // caller passes some other selection, no row shows a checkmark. A tap only reports the
            // row's value to the caller, and the check moves only after the caller passes the new
            // selection back in.
            LanguageOptionRow(
                text = LanguageManager.text("settings.language.follow_system"),
                selected = selectedLanguage == LanguageSelection.FollowSystem,
                onClick = { onLanguageSelected(LanguageSelection.FollowSystem) }
            )
            LanguageOptionRow(
                text = LanguageManager.text("settings.language.english"),
                selected = selectedLanguage == LanguageSelection.English,
                onClick = { onLanguageSelected(LanguageSelection.English) }
            )
            LanguageOptionRow(
                text = LanguageManager.text("settings.language.simplified_chinese"),
                selected = selectedLanguage == LanguageSelection.SimplifiedChinese,
                onClick = { onLanguageSelected(LanguageSelection.SimplifiedChinese) }
            )
        }
    }
}

/**
 * The title is centred across the full bar width, and the back button is overlaid at the start, so
 * the back button never shifts the title off centre.
 */
@Composable
private fun LanguageSettingsTitle(onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = LanguageManager.text("settings.language_row"),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 36.sp
        )
        // The tap target is 60 by 44dp, larger than the 28dp icon, so taps near the icon still
        // trigger `onBack`.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .width(60.dp)
                .height(44.dp)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            AssetImage(
                imageName = "navi_back.png",
                contentDescription = LanguageManager.text("common.back"),
                modifier = Modifier.size(28.dp)
            )
        }
    }
}

@Composable
private fun LanguageOptionRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // `clickable` comes before `padding`, so the whole 60dp-tall row, including its 16dp side
    // insets, responds to taps, while the padding only insets the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp
            )
            if (selected) {
                AssetImage(
                    imageName = "checkmark_themed.png",
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
            } else {
                // This keeps the trailing 24dp slot the same size whether or not the row is
                // selected.
                Spacer(modifier = Modifier.size(24.dp))
            }
        }
        // The divider is aligned inside the padded box, so it is inset 16dp from each edge and
        // drawn over the bottom of the row content.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d)
        )
    }
}
