/*
 * Holds the content of the mail compose button as one top-level lambda, so every use shares the
 * same instance. The lambda draws an icon and a localized label side by side, centered in a row
 * that fills the card it is placed in. Both the icon's description and the visible label come from
 * the same localized key.
 */
package com.zalvafen.androidexample.presentation.page.mail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

// Card content of the compose button: icon followed by a single-line label.
internal val composeButtonLambda: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon's content description uses the same key as the label, so screen readers
        // announce what is shown. The 8 dp end padding is the only gap between the icon and the
        // text.
        AssetImage(
            imageName = "mail_compose.png",
            contentDescription = LanguageManager.text("mail.home.compose"),
            modifier = Modifier
                .padding(end = 8.dp)
                .size(24.dp),
        )
        // maxLines = 1 keeps a long translation on one line, so the label cannot push the row
        // taller than the card.
        Text(
            text = LanguageManager.text("mail.home.compose"),
            color = colorResource(R.color.c_2563eb),
            fontSize = 16.sp,
            maxLines = 1,
        )
    }
}
