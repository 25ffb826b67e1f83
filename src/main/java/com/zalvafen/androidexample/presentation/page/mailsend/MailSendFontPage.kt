/*
 * Draws a fixed-height, scrollable formatting panel for composing mail, with sections for font
 * size, font color and bold. It holds no state of its own: the current values come in as
 * parameters and each tap only calls a callback. The caller must therefore keep the values and
 * recompose with new ones before any highlight moves. FontSizeSelector builds the three size
 * segments from FontSizeOption, and FontColorOption draws each swatch; both decide selection by
 * comparing the value passed down with their own. All visible labels are looked up by key through
 * LanguageManager.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

/**
 * fontColorRes is matched against color resource ids, not resolved colors, so a value outside
 * colorChoices leaves every swatch unchecked. onBoldSelected takes no argument, so the caller
 * decides the new bold value, usually by flipping the one it holds.
 */
@Composable
fun MailSendFontPage(
    fontSizeSp: Int,
    fontColorRes: Int,
    bold: Boolean,
    onFontSizeSelected: (Int) -> Unit,
    onFontColorSelected: (Int) -> Unit,
    onBoldSelected: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The order of this list sets the left-to-right order of the swatches; entries are resource
    // ids and are turned into colors only inside FontColorOption.
    val colorChoices = listOf(
        R.color.c_1f2937,
        R.color.c_2563eb,
        R.color.c_e14745,
        R.color.c_6b7280
    )
    // The fixed 240.dp height together with verticalScroll means sections taller than the panel
    // scroll instead of being cut off.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(240.dp)
            .verticalScroll(rememberScrollState())
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(color = colorResource(R.color.c_edeff2))
        Text(
            text = LanguageManager.text("mail.compose.format.fontsize"),
            modifier = Modifier.padding(start = 32.dp, top = 10.dp, bottom = 8.dp),
            color = colorResource(R.color.c_6b7280),
            fontSize = 18.sp
        )
        // The selected size and the callback are passed straight through; the selector reports the
        // tapped size in sp, for example 16 for the third segment.
        FontSizeSelector(fontSizeSp, onFontSizeSelected)

        HorizontalDivider(modifier = Modifier.padding(top = 12.dp), color = colorResource(R.color.c_edeff2))
        Text(
            text = LanguageManager.text("mail.compose.format.fontcolor"),
            modifier = Modifier.padding(start = 32.dp, top = 10.dp, bottom = 8.dp),
            color = colorResource(R.color.c_6b7280),
            fontSize = 18.sp
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A swatch is checked only when its id equals fontColorRes, so with four distinct ids
            // at most one swatch shows the check.
            colorChoices.forEach { colorRes ->
                FontColorOption(
                    colorRes = colorRes,
                    selected = fontColorRes == colorRes,
                    onClick = { onFontColorSelected(colorRes) }
                )
            }
        }

        HorizontalDivider(modifier = Modifier.padding(top = 12.dp), color = colorResource(R.color.c_edeff2))
        Text(
            text = LanguageManager.text("mail.compose.format.fontbold"),
            modifier = Modifier.padding(start = 32.dp, top = 10.dp, bottom = 8.dp),
            color = colorResource(R.color.c_6b7280),
            fontSize = 18.sp
        )
        // clip comes before background and clickable so that both the fill and the touch ripple
        // keep the rounded 10.dp corners. The colors swap with bold: blue fill and white B when
        // on, light fill and blue B when off.
        Row(
            modifier = Modifier
                .padding(start = 32.dp, top = 8.dp)
                .size(48.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(if (bold) R.color.c_2563eb else R.color.c_f8f9fa))
                .clickable(onClick = onBoldSelected),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "B",
                color = if (bold) Color.White else colorResource(R.color.c_2563eb),
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * The sizes are fixed at 12, 14 and 16 sp. If selectedSizeSp is any other value, for example 13,
 * no segment is highlighted.
 */
@Composable
private fun FontSizeSelector(selectedSizeSp: Int, onFontSizeSelected: (Int) -> Unit) {
    val options = listOf(
        12 to "mail.compose.format.font_size.small",
        14 to "mail.compose.format.font_size.medium",
        16 to "mail.compose.format.font_size.large"
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colorResource(R.color.c_f8f9fa)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each pair is split into the size passed back on tap and the key used for the label text.
        options.forEachIndexed { index, (sizeSp, labelKey) ->
            FontSizeOption(
                sizeSp = sizeSp,
                labelKey = labelKey,
                selectedSizeSp = selectedSizeSp,
                onClick = onFontSizeSelected
            )
            // Dividers go only between segments: with three options lastIndex is 2, so dividers
            // follow indices 0 and 1, giving two in all.
            if (index < options.lastIndex) {
                VerticalDivider(
                    modifier = Modifier
                        .width(1.dp)
                        .height(24.dp),
                    color = colorResource(R.color.c_e5e7eb)
                )
            }
        }
    }
}

/**
 * The RowScope receiver makes weight available, so the three segments share the width left after
 * the dividers equally.
 */
@Composable
private fun RowScope.FontSizeOption(
    sizeSp: Int,
    labelKey: String,
    selectedSizeSp: Int,
    onClick: (Int) -> Unit
) {
    val selected = selectedSizeSp == sizeSp
    // The click sends this segment's own sizeSp, so the caller gets the size value rather than an
    // index.
    Box(
        modifier = Modifier
            .weight(1f)
            .height(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) colorResource(R.color.c_2563eb) else Color.Transparent)
            .clickable { onClick(sizeSp) },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = LanguageManager.text(labelKey),
            color = if (selected) Color.White else colorResource(R.color.c_1f2937),
            fontSize = 20.sp
        )
    }
}

@Composable
private fun FontColorOption(colorRes: Int, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(colorRes))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The checkmark is drawn only on the selected swatch, with white artwork over the swatch
        // color, and its description comes from the common.ok text key.
        if (selected) {
            AssetImage(
                imageName = "checkmark_white.png",
                contentDescription = LanguageManager.text("common.ok"),
                modifier = Modifier.size(24.dp)
            )
        }
    }
}
