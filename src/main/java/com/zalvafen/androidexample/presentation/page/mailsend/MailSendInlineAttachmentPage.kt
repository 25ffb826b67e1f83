/*
 * Draws a fixed-height white panel with a localized title and two tappable tiles, album and
 * signature, each passing its tap to a callback from the caller. The public composable stacks a
 * divider, the title, a row that fills the leftover height, and a closing divider. The private
 * helper draws one tile as an asset icon in a rounded box above its label. No state is kept here;
 * text comes from LanguageManager keys and colors from resources.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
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
 * onSignatureSelected defaults to an empty lambda, so the signature tile still renders and takes
 * taps but does nothing unless a handler is passed. The caller's modifier is applied first, with
 * width, height and background chained after it.
 */
@Composable
fun MailSendInlineAttachmentPage(
    onAlbumSelected: () -> Unit,
    onSignatureSelected: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(colorResource(R.color.c_ffffff)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(color = colorResource(R.color.c_edeff2))
        Text(
            text = LanguageManager.text("mail.compose.format.inline_title"),
            modifier = Modifier.padding(start = 16.dp, top = 18.dp),
            color = colorResource(R.color.c_6b7280),
            fontSize = 18.sp,
        )
        // weight(1f) gives the row whatever height remains of the 240dp after the dividers and
        // title, and the tiles are centered in it, spaced evenly.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InlineAttachmentAction(
                imageName = "input_bar_content_pic.png",
                label = LanguageManager.text("mail.compose.format.media.album"),
                onClick = onAlbumSelected,
            )
            InlineAttachmentAction(
                imageName = "input_bar_content_sign.png",
                label = LanguageManager.text("mail.compose.format.media.sign"),
                onClick = onSignatureSelected,
            )
        }
        HorizontalDivider(color = colorResource(R.color.c_edeff2))
    }
}

@Composable
private fun InlineAttachmentAction(
    imageName: String,
    label: String,
    onClick: () -> Unit,
) {
    // The click target is the whole column, so both icon and label respond to a tap.
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(R.color.c_f8f9fa)),
            contentAlignment = Alignment.Center,
        ) {
            // The label is passed to AssetImage along with the asset file name.
            AssetImage(imageName, label, modifier = Modifier.size(32.dp))
        }
        Text(
            text = label,
            modifier = Modifier.padding(top = 12.dp),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
        )
    }
}
