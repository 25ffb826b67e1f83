package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.toAvatarInitials
import com.zalvafen.androidexample.presentation.viewmodel.ManagedMailAccount
import java.util.Locale

@Composable
private fun AddAccountRow(
    text: String,
    height: Dp,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(id = R.color.c_f8f9fa))
            .clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description.
            AssetImage(
                fileName = "setting_item_add.png",
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
            Text(
                text = text,
                color = colorResource(id = R.color.c_1f2937),
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
        // Aligned to the Box's bottom, the divider overlays the row. Its 16dp inset is narrower
        // than the row's 28dp content padding.
        HorizontalDivider(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            thickness = 1.dp,
            color = colorResource(id = R.color.c_171d4b9d),
        )
    }
}

/**
 * The provider label and the icon file are both chosen from providerKey. An unrecognised key gets
 * the generic "other email" label and no icon (null). The initial is the first character of the
 * email, uppercased with Locale.ROOT so the device language cannot change it; an empty email gives
 * an empty initial.
 */
private fun ManagedMailAccount.toManagedAccountUiModel(): ManagedAccountUiModel {
    return ManagedAccountUiModel(
        email,
        when (providerKey) {
            "NETEASE_126" -> LanguageManager.text("provider.email126")
            "NETEASE_163" -> LanguageManager.text("provider.email163")
            "OUTLOOK" -> LanguageManager.text("provider.outlook")
            "QQ" -> LanguageManager.text("provider.qq")
            "GMAIL" -> LanguageManager.text("provider.gmail")
            "WECOM" -> LanguageManager.text("provider.wecom")
            else -> LanguageManager.text("provider.other_email")
        },
        email.take(1).uppercase(Locale.ROOT),
        MyApplication.avatarColor(email.take(1))?.let { Color(it) } ?: Color(0xFF2563EB),
        when (providerKey) {
            "NETEASE_163" -> "provider_add_163.png"
            "NETEASE_126" -> "provider_add_126.png"
            "QQ" -> "provider_add_qq.png"
            "GMAIL" -> "provider_add_gmail.png"
            "OUTLOOK" -> "provider_add_outlook.png"
            "WECOM" -> "provider_add_wecom.png"
            else -> null
        },
    )
}

/**
 * Null email or user name become empty strings. A blank name shows the email instead.
 */
private fun WMailAccountListItem.toCorporateAccountUiModel(): ManagedAccountUiModel {
    val displayEmail = email.orEmpty().trim()
    val displayName = userName.orEmpty().trim().ifBlank { displayEmail }
    // Initials come from the display name, which may be the email. "--" is passed as the fallback
    // text.
    val avatarText = toAvatarInitials(displayName, fallback = "--")
    return ManagedAccountUiModel(
        displayEmail,
        displayName,
        avatarText,
        MyApplication.avatarColor(avatarText)?.let { Color(it) } ?: Color(0xFF2563EB),
        userId = userId,
        tenantId = tenantId,
        tenantEmailId = tenantEmailId,
    )
}
