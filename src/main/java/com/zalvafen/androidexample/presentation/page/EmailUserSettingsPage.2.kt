package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar

// Settings page of one email account: the page header, the account fields,
// the action rows and the logout row.
@Composable
private fun EmailUserSettingsPage(
    email: String,
    mailboxCapacity: String,
    replyForwardPrefix: String,
    avatarImage: ImageBitmap?,
    isAvatarUpdating: Boolean,
    showBackButton: Boolean,
    onBack: () -> Unit,
    onAvatarClick: () -> Unit,
    onChangePassword: () -> Unit,
    onNotificationClick: () -> Unit,
    onReplyForwardPrefixClick: () -> Unit,
    onSignatureClick: () -> Unit,
    onLogoutClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to 560dp. On an
        // 800dp-wide screen it is 560dp wide, and TopCenter leaves 120dp on each side. The scroll
        // keeps the lower rows reachable on short screens.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            PageTitleBar(
                title = email,
                titlePaddingStart = 44.dp,
                showBackButton = showBackButton,
                onBackClick = onBack,
            )

            // These rows only show values and have no click action.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.c_f8f9fa)),
                verticalArrangement = Arrangement.Top,
            ) {
                EmailSettingValueRow(
                    text = LanguageManager.text("settings.corporate.email"),
                    value = email,
                )
                EmailSettingValueRow(
                    text = LanguageManager.text("settings.corporate.capacity"),
                    value = mailboxCapacity,
                )
            }

            // The spacer carries no background, so the outer Box color shows through as a 12dp
            // band between the groups.
            Spacer(modifier = Modifier.height(12.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.c_f8f9fa)),
                verticalArrangement = Arrangement.Top,
            ) {
                // The row is disabled while an avatar update is running, so a second update cannot
                // start until the first one finishes.
                EmailSettingActionRow(
                    text = LanguageManager.text("settings.avatar_sheet_title"),
                    onClick = onAvatarClick,
                    enabled = !isAvatarUpdating,
                    trailingContent = {
                        EmailAvatar(email, avatarImage)
                        Spacer(modifier = Modifier.size(4.dp))
                        if (isAvatarUpdating) {
                            // While the avatar is updating, a 16dp spinner takes the arrow's
                            // place, so the row still shows that it is busy even though it cannot
                            // be tapped.
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = colorResource(R.color.c_2563eb),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            SettingArrow()
                        }
                    },
                )
                EmailSettingActionRow(
                    text = LanguageManager.text("settings.change_password"),
                    onClick = onChangePassword,
                    trailingContent = { SettingArrow() },
                )
                EmailSettingActionRow(
                    text = LanguageManager.text("settings.notifications"),
                    onClick = onNotificationClick,
                    trailingContent = { SettingArrow() },
                )
                // The current prefix is shown next to the arrow, so it can be read without opening
                // its editor.
                EmailSettingActionRow(
                    text = LanguageManager.text("settings.reply_forward_prefix"),
                    onClick = onReplyForwardPrefixClick,
                    trailingContent = { SettingValueWithArrow(replyForwardPrefix) },
                )
                EmailSettingActionRow(
                    text = LanguageManager.text("settings.corporate.signature"),
                    onClick = onSignatureClick,
                    trailingContent = { SettingArrow() },
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Logout sits in its own group below the second gap, apart from the other actions.
            AccountLogoutRow(onClick = onLogoutClick)
        }
    }
}
