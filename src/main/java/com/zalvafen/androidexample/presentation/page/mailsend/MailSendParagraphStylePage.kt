/*
 * Draws a fixed-height formatting panel for the mail compose screen, with a localized heading
 * above three tappable tiles for unordered list, center alignment and blockquote. Each tile hands
 * its tap to a callback supplied by the caller, and the panel keeps no state of its own. Text
 * comes from LanguageManager by key, and icons are loaded by asset file name through AssetImage.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

/**
 * The three callbacks stay separate, so the caller decides what each style change does to the
 * draft; the optional modifier goes only on the outer column.
 */
@Composable
fun MailSendParagraphStylePage(
    onUnorderedListSelected: () -> Unit,
    onCenterSelected: () -> Unit,
    onQuoteSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The 240dp height is fixed, so the dividers, heading and tile row must all share it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(colorResource(R.color.c_ffffff)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            color = colorResource(R.color.c_edeff2),
        )

        Text(
            text = LanguageManager.text("mail.compose.format.paragraph_style"),
            modifier = Modifier.padding(start = 32.dp, top = 18.dp),
            color = colorResource(R.color.c_6b7280),
            fontSize = 18.sp,
        )

        // weight(1f) gives this row whatever height is left after the two dividers and the padded
        // heading. The tiles are centered vertically in that space, and SpaceEvenly puts equal
        // gaps around the three 96dp tiles.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tile order here sets the left-to-right order on screen.
            ParagraphStyleAction(
                imageName = "input_bar_content_unordered_list.png",
                label = LanguageManager.text("mail.compose.format.unordered_list"),
                onClick = onUnorderedListSelected,
            )
            ParagraphStyleAction(
                imageName = "input_bar_content_alignment_center.png",
                label = LanguageManager.text("mail.compose.format.align.center"),
                onClick = onCenterSelected,
            )
            ParagraphStyleAction(
                imageName = "input_bar_content_quote.png",
                label = LanguageManager.text("mail.compose.format.blockquote"),
                onClick = onQuoteSelected,
            )
        }

        HorizontalDivider(
            color = colorResource(R.color.c_edeff2),
        )
    }
}

@Composable
private fun ParagraphStyleAction(
    imageName: String,
    label: String,
    onClick: () -> Unit,
) {
    // The clickable sits on the whole column, so tapping either the icon tile or its label fires
    // onClick.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The clip comes before the background, so the 12dp rounded corners also apply to the fill
        // colour.
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colorResource(R.color.c_f8f9fa)),
            contentAlignment = Alignment.Center,
        ) {
            // The localized label doubles as the icon's content description. A 48dp icon centered
            // in the 96dp box leaves a 24dp margin on each side.
            AssetImage(
                imageName = imageName,
                contentDescription = label,
                modifier = Modifier.size(48.dp),
            )
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 12.dp),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
        )
    }
}
