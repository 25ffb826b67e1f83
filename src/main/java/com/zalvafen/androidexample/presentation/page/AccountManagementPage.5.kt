package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.rememberCorporateAvatarImage

// Shows the account's asset icon if it has one, otherwise a coloured tile holding
// the corporate avatar image or, while there is none, the avatar text.
@Composable
private fun AccountAvatar(account: ManagedAccountUiModel) {
    val iconName = account.iconName
    // A missing tenantEmailId is passed as 0L. The lookup runs before the icon check, so it
    // happens even when the asset icon is shown.
    val avatarImage = rememberCorporateAvatarImage(account.tenantEmailId ?: 0L)
    if (iconName != null) {
        AssetImage(
            fileName = iconName,
            contentDescription = null,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(16.dp)),
        )
        return
    }

    // The clip and the background use the same 16.dp shape, so a cropped avatar image keeps the
    // tile's rounded corners.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(account.avatarColor, RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Crop scaling fills the whole 40.dp tile, and the avatar text is only drawn while no
        // image is available.
        if (avatarImage != null) {
            Image(
                bitmap = avatarImage,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                text = account.avatarText,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 20.sp
            )
        }
    }
}

@Composable
fun EnterpriseAccountArrow() {
    AssetImage(
        fileName = "item_arrow_right.png",
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * The row's account is handed back through onUnbindClick, so the caller decides what unbinding
 * does.
 */
@Composable
private fun UnbindAction(
    account: ManagedAccountUiModel,
    enabled: Boolean,
    onUnbindClick: (ManagedAccountUiModel) -> Unit
) {
    Text(
        text = LanguageManager.text("settings.unbind"),
        modifier = Modifier.clickable(enabled = enabled) { onUnbindClick(account) },
        color = colorResource(if (enabled) R.color.c_2563eb else R.color.c_9ca3af),
        fontSize = 14.sp,
        lineHeight = 20.sp
    )
}
