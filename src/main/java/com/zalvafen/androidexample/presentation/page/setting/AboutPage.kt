/*
 * Renders an About settings screen with a title bar and back button, an info block showing the
 * installed app's icon, localized name and version, and three tappable rows for terms, privacy
 * policy and update checking. AboutPage holds no state of its own and only hands the caller's
 * callbacks down to the private composables, so navigation and update logic stay with the caller.
 * Every visible string is looked up by key through LanguageManager.text, and colors come from
 * color resources.
 */
package com.zalvafen.androidexample.presentation.page.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

@Composable
fun AboutPage(
    versionName: String,
    onBack: () -> Unit,
    onTermsOfServiceClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onCheckUpdateClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7))
    ) {
        // Because widthIn comes before fillMaxWidth, the fill is capped at 560dp. On a 400dp-wide
        // screen the column is 400dp wide. On a 900dp-wide screen it is 560dp wide, and align
        // centers it at the top.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
        ) {
            AboutTitle(onBack = onBack)
            AboutAppInfo(versionName = versionName)
            AboutRow(
                text = LanguageManager.text("about.terms_of_service"),
                onClick = onTermsOfServiceClick
            )
            // This row reuses the privacy-policy string key from the login namespace instead of an
            // about key.
            AboutRow(
                text = LanguageManager.text("login.privacy_policy"),
                onClick = onPrivacyPolicyClick
            )
            AboutRow(
                text = LanguageManager.text("about.check_update"),
                onClick = onCheckUpdateClick
            )
        }
    }
}

@Composable
private fun AboutAppInfo(versionName: String) {
    val context = LocalContext.current
    // The launcher icon of the installed app, cached per context.
    val applicationIcon = remember(context) {
        // The icon Drawable is rasterized at its intrinsic size and converted to a Compose
        // ImageBitmap. The remember key means this runs again only when the context changes, not
        // on every recomposition.
        context.packageManager.getApplicationIcon(context.applicationInfo)
            .toBitmap()
            .asImageBitmap()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(228.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            bitmap = applicationIcon,
            contentDescription = null,
            modifier = Modifier.size(56.dp)
        )
        Text(
            text = LanguageManager.text("about.app_name"),
            color = colorResource(R.color.c_1f2937),
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        // This is a plain literal replace of the "%1$s" token, not String.format. For example,
        // "Version %1$s" with "1.2.0" becomes "Version 1.2.0". If the template has no such token,
        // the version is not shown.
        Text(
            text = LanguageManager.text("about.version_template").replace("%1\$s", versionName),
            modifier = Modifier.padding(top = 4.dp),
            color = colorResource(R.color.c_6b7280),
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}

@Composable
private fun AboutTitle(onBack: () -> Unit) {
    // The title is centered across the full bar, and the back button is stacked over its start
    // edge. Because the button is laid out later in the Box, it is drawn above the title and
    // receives the taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = LanguageManager.text("about.title"),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 36.sp
        )
        // The 60x44dp tap area is larger than the 28dp icon, so the button is easier to hit
        // without changing the icon's size.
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
private fun AboutRow(
    text: String,
    onClick: () -> Unit
) {
    // Because clickable comes before padding, the click area and ripple cover the whole 60dp row,
    // including the 16dp side padding. The padding only insets the content and the divider.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp)
    ) {
        // SpaceBetween pushes the label to the start and the arrow to the end of the padded width.
        Row(
            modifier = Modifier
                .fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = text,
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp
            )
            AssetImage(
                imageName = "item_arrow_right.png",
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
        // The divider is aligned to the bottom of the Box and overlays the row rather than adding
        // height. Since it sits inside the padded Box, it is inset 16dp on each side.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 1.dp,
            color = colorResource(R.color.c_171d4b9d)
        )
    }
}
