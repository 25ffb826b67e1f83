/*
 * Offers a fixed set of emoji in an 8-column grid and hands a tapped one to onEmojiSelected as a
 * string; nothing is inserted into the body here.
 */
package com.zalvafen.androidexample.presentation.page.mailsend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R

/** Emoji code points offered by the panel, as text inserted into the body. */
private val MAIL_SEND_EMOJIS = (0x1F600..0x1F637).map { String(Character.toChars(it)) }

/** Emoji panel of the compose toolbar: a 240dp grid; a tap hands the emoji to the caller. */
@Composable
fun MailSendEmojiPage(
    onEmojiSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The range holds 56 code points, which makes 7 rows of 44dp, or 308dp. The padded height is
    // only 224dp, so the grid scrolls.
    LazyVerticalGrid(
        columns = GridCells.Fixed(8),
        modifier = modifier
            .fillMaxWidth()
            .height(240.dp)
            .background(colorResource(R.color.c_ffffff))
            .padding(8.dp),
    ) {
        // Each code point is above U+FFFF, so Character.toChars gave a surrogate pair and every
        // emoji string is two chars long.
        items(MAIL_SEND_EMOJIS) { emoji ->
            Box(
                modifier = Modifier
                    .height(44.dp)
                    .clickable { onEmojiSelected(emoji) },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = emoji, fontSize = 24.sp)
            }
        }
    }
}
