/*
 * Shows the post-login picker for two candidate sources: enterprise tenants and personal accounts.
 * Both public pages pass their list into one generic composable, along with lambdas that pull the
 * id, title, subtitle and avatar text from each item. The caller owns all state. Taps are reported
 * back as (tenantId, tenantEmailId), and the row whose tenantEmailId equals selectedTenantEmailId
 * is drawn as selected. While isSubmitting is true, rows and the continue button are disabled and
 * the button shows a spinner. Private extension helpers trim blank names and emails and pick
 * fallbacks for the text of each row.
 */
package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.business.auth.WMailAccountListItem
import com.zalvafen.androidexample.data.business.auth.WMailLoginTenantItem
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.FoldSafeCenteredContent
import com.zalvafen.androidexample.presentation.page.common.rememberCorporateAvatarImage
import com.zalvafen.androidexample.presentation.page.common.toAvatarInitials

/**
 * Caps the list width so that on wide or unfolded screens the content stays at most 600dp wide,
 * centred by the enclosing Box alignment.
 */
private val LOGIN_SUCCESS_MAX_WIDTH = 600.dp
/**
 * The leading 0x0F byte of this ARGB literal is the alpha, so selected rows get only a faint tint
 * over the page background.
 */
private val LOGIN_SUCCESS_SELECTED_COLOR = Color(0x0F2563EB)
private const val LOGIN_SUCCESS_AVATAR_FALLBACK = "--"

/**
 * 企业版租户选择页。
 */
@Composable
fun LoginSuccessPage(
    tenants: List<WMailLoginTenantItem>,
    selectedTenantEmailId: Long?,
    isSubmitting: Boolean,
    errorMessageKey: String?,
    onTenantSelected: (Int, Long) -> Unit,
    onContinue: () -> Unit
) {
    // Maps a tapped tenant back to the caller as (tenantId, tenantEmailId). Selection identity
    // elsewhere in the page uses only tenantEmailId, so two tenants sharing that id would
    // highlight together.
    LoginAccountSelectionContent(
        accounts = tenants,
        selectedTenantEmailId = selectedTenantEmailId,
        isSubmitting = isSubmitting,
        errorMessageKey = errorMessageKey,
        tenantEmailId = { it.tenantEmailId },
        title = { tenant -> tenant.selectionTitle() },
        subtitle = { tenant, title -> tenant.selectionSubtitle(title) },
        avatarText = { tenant, title -> tenant.selectionAvatarText(title) },
        onAccountSelected = { tenant -> onTenantSelected(tenant.tenantId, tenant.tenantEmailId) },
        onContinue = onContinue
    )
}

/**
 * 个人版账户选择页。
 */
@Composable
fun LoginAccountSuccessPage(
    accounts: List<WMailAccountListItem>,
    selectedTenantEmailId: Long?,
    isSubmitting: Boolean,
    errorMessageKey: String?,
    onAccountSelected: (Int, Long) -> Unit,
    onContinue: () -> Unit
) {
    // Same wiring as the tenant page, but for personal accounts. Only the item type and the
    // extension helpers it resolves to differ.
    LoginAccountSelectionContent(
        accounts = accounts,
        selectedTenantEmailId = selectedTenantEmailId,
        isSubmitting = isSubmitting,
        errorMessageKey = errorMessageKey,
        tenantEmailId = { it.tenantEmailId },
        title = { account -> account.selectionTitle() },
        subtitle = { account, title -> account.selectionSubtitle(title) },
        avatarText = { account, title -> account.selectionAvatarText(title) },
        onAccountSelected = { account -> onAccountSelected(account.tenantId, account.tenantEmailId) },
        onContinue = onContinue
    )
}

/**
 * 登录成功后的统一选择页骨架。
 *
 * 企业租户和个人账户只是候选项来源不同，页面结构、折叠适配和继续按钮保持一致。
 */
@Composable
private fun <T> LoginAccountSelectionContent(
    accounts: List<T>,
    selectedTenantEmailId: Long?,
    isSubmitting: Boolean,
    errorMessageKey: String?,
    tenantEmailId: (T) -> Long,
    title: (T) -> String,
    subtitle: (T, String) -> String?,
    avatarText: (T, String) -> String,
    onAccountSelected: (T) -> Unit,
    onContinue: () -> Unit
) {
    // Passed to FoldSafeCenteredContent, which lays out the page body from this remembered layout
    // state.
    val adaptiveState = rememberAdaptiveLayoutState()
    Surface(modifier = Modifier.fillMaxSize(), color = colorResource(R.color.c_f8f9fa)) {
        FoldSafeCenteredContent(adaptiveState = adaptiveState) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize()
            ) {
                // Scales vertical padding to the height actually available. For example, 450dp
                // gives 28dp top and 24dp bottom, 600dp gives 64dp top and 56dp bottom, and 800dp
                // gives 110dp top and 56dp bottom.
                val topPadding = when {
                    maxHeight < 500.dp -> 28.dp
                    maxHeight < 700.dp -> 64.dp
                    else -> 110.dp
                }
                val bottomPadding = if (maxHeight < 500.dp) 24.dp else 56.dp
                // Aligned to the top rather than centred, so the header stays in place however
                // many rows follow.
                LazyColumn(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .widthIn(max = LOGIN_SUCCESS_MAX_WIDTH)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = topPadding,
                        end = 16.dp,
                        bottom = bottomPadding
                    ),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        LoginSuccessHeader()
                    }

                    // Rows are keyed by tenantEmailId. LazyColumn requires unique keys, so the
                    // list must not contain two items with the same tenantEmailId. An empty list
                    // shows only the header and the button.
                    items(
                        count = accounts.size,
                        key = { index -> tenantEmailId(accounts[index]) }
                    ) { index ->
                        val account = accounts[index]
                        // The title is computed once and handed to the subtitle and avatar
                        // lambdas. This lets the subtitle drop an email that already serves as the
                        // title.
                        val accountTitle = title(account)
                        // A null selectedTenantEmailId matches no row, so nothing is highlighted.
                        // All rows are disabled together while a submit is in flight.
                        LoginSuccessAccountItem(
                            tenantEmailId = tenantEmailId(account),
                            title = accountTitle,
                            subtitle = subtitle(account, accountTitle),
                            avatarText = avatarText(account, accountTitle),
                            selected = tenantEmailId(account) == selectedTenantEmailId,
                            enabled = !isSubmitting,
                            onClick = { onAccountSelected(account) }
                        )
                    }

                    // The error text and the button share one trailing item, so they scroll
                    // together below the last row.
                    item {
                        // The error is passed in as a language key and resolved here. A null key
                        // shows nothing but keeps the spacing below.
                        if (errorMessageKey != null) {
                            Text(
                                text = LanguageManager.text(errorMessageKey),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 4.dp),
                                color = colorResource(R.color.c_ef4444),
                                fontSize = 13.sp,
                                lineHeight = 18.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                        Spacer(Modifier.height(74.dp))
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Enabled only when a row is selected and no submit is running. This
                            // blocks both continuing without a choice and submitting twice.
                            Button(
                                onClick = onContinue,
                                modifier = Modifier
                                    .widthIn(max = 311.dp)
                                    .fillMaxWidth()
                                    .height(48.dp),
                                enabled = selectedTenantEmailId != null && !isSubmitting,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = colorResource(R.color.c_2563eb)
                                )
                            ) {
                                // During submit a small spinner and an 8dp gap are placed before
                                // the label, and the label switches to the submitting text.
                                if (isSubmitting) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = colorResource(R.color.c_ffffff),
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(Modifier.size(8.dp))
                                }
                                Text(
                                    if (isSubmitting) {
                                        LanguageManager.text("login.submitting")
                                    } else {
                                        LanguageManager.text("login_success.enter_mailbox")
                                    },
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                    lineHeight = 24.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Static welcome title and hint. The hint is capped at 320dp wide so it wraps into a narrower
 * centred block.
 */
@Composable
private fun LoginSuccessHeader() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = LanguageManager.text("login_success.welcome"),
            color = colorResource(R.color.c_1f2937),
            fontSize = 22.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center
        )
        Text(
            text = LanguageManager.text("login_success.account_hint"),
            modifier = Modifier
                .widthIn(max = 320.dp)
                .padding(top = 12.dp),
            color = colorResource(R.color.c_6b7280),
            fontSize = 14.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * One selectable row, with the avatar on the left, the name and optional email in the middle, and
 * a checkmark on the right when selected.
 */
@Composable
private fun LoginSuccessAccountItem(
    tenantEmailId: Long,
    title: String,
    subtitle: String?,
    avatarText: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The background colour comes from the avatar text through MyApplication.avatarColor. When
    // that returns null, the theme blue is used instead.
    val avatarBackground = MyApplication.avatarColor(avatarText)?.let(::Color)
        ?: colorResource(R.color.c_2563eb)
    // The avatar image is looked up by tenantEmailId. While it is null, the initials are drawn on
    // the coloured square.
    val avatarImage = rememberCorporateAvatarImage(tenantEmailId)
    val avatarShape = RoundedCornerShape(16.dp)
    // Selection changes only the visuals: a light tint, a thicker 1.5dp border and the blue border
    // colour instead of the 1dp grey.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        color = if (selected) LOGIN_SUCCESS_SELECTED_COLOR else Color.Transparent,
        border = BorderStroke(
            width = if (selected) 1.5.dp else 1.dp,
            color = colorResource(if (selected) R.color.c_2563eb else R.color.c_e5e7eb)
        )
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 19.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping and background use the same rounded shape, so a cropped photo gets the same
            // 16dp corners as the coloured fallback.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(avatarShape)
                    .background(avatarBackground, avatarShape),
                contentAlignment = Alignment.Center
            ) {
                if (avatarImage == null) {
                    Text(
                        text = avatarText,
                        color = colorResource(R.color.c_ffffff),
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Image(
                        bitmap = avatarImage,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            // weight(1f) gives the text column all remaining width, which keeps the checkmark
            // pinned to the end. Long text is cut to one ellipsized line.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp, end = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null subtitle means the email was blank or identical to the title, so the row
                // shows a single line.
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        color = colorResource(R.color.c_6b7280),
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // The checkmark is added only for the selected row. Other rows leave its space empty
            // rather than reserving it.
            if (selected) {
                AssetImage(
                    imageName = "checkmark_themed.png", contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

private fun WMailLoginTenantItem.selectionTitle(): String {
    return userName.nonBlankOrNull()
        ?: email.nonBlankOrNull()
        ?: LanguageManager.text("login.select_tenant")
}

private fun WMailLoginTenantItem.selectionSubtitle(title: String): String? {
    return email.nonBlankOrNull()?.takeIf { it != title }
}

/**
 * Uses the trimmed user name, or the title when the name is null or blank, as the source for
 * initials. When both the name and email are blank, the initials come from the localized
 * placeholder title.
 */
private fun WMailLoginTenantItem.selectionAvatarText(title: String): String {
    return (userName.nonBlankOrNull().orEmpty())
        .ifBlank { title }
        .toAvatarInitials(LOGIN_SUCCESS_AVATAR_FALLBACK)
}

/**
 * Mirrors the tenant title rules for personal account items: trimmed name, then trimmed email,
 * then the same placeholder key.
 */
private fun WMailAccountListItem.selectionTitle(): String {
    return userName.nonBlankOrNull()
        ?: email.nonBlankOrNull()
        ?: LanguageManager.text("login.select_tenant")
}

/**
 * Same rule as the tenant subtitle: the trimmed email, hidden when it equals the title.
 */
private fun WMailAccountListItem.selectionSubtitle(title: String): String? {
    return email.nonBlankOrNull()?.takeIf { it != title }
}

/**
 * Same avatar-text rule as the tenant version, falling back to the title when the user name is
 * null or blank.
 */
private fun WMailAccountListItem.selectionAvatarText(title: String): String {
    return (userName.nonBlankOrNull().orEmpty())
        .ifBlank { title }
        .toAvatarInitials(LOGIN_SUCCESS_AVATAR_FALLBACK)
}

/**
 * Returns the trimmed string, or null for null, empty or whitespace-only input. Titles and
 * subtitles are therefore compared as trimmed values.
 */
private fun String?.nonBlankOrNull(): String? {
    return this?.trim()?.takeIf { it.isNotEmpty() }
}
