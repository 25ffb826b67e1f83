package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar

// Lays out the account management screen: a scrollable column with the title bar
// and the corporate and third-party account sections.
@Composable
private fun AccountManagementPage(
    corporateAccounts: List<ManagedAccountUiModel>,
    thirdPartyAccounts: List<ManagedAccountUiModel>,
    onBack: () -> Unit,
    onEnterpriseAccountClick: (ManagedAccountUiModel) -> Unit,
    onLoginEnterpriseClick: () -> Unit,
    onAddThirdPartyClick: () -> Unit,
    onThirdPartyAccountClick: (ManagedAccountUiModel) -> Unit,
    onEnterpriseDeleteClick: (ManagedAccountUiModel) -> Unit,
    onUnbindClick: (ManagedAccountUiModel) -> Unit,
    removalEnabled: Boolean,
    selectedCorporateEmail: String,
    selectedThirdPartyEmail: String,
    showBackButton: Boolean,
    title: String,
) {
    // One revealed-row key is shared by both sections, so revealing a row in one section closes
    // any row open in the other. Null means no row is revealed. rememberSaveable keeps it across
    // configuration changes.
    var revealedAccountKey by rememberSaveable { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        contentAlignment = Alignment.TopStart,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width up to 560dp. On wider
        // screens it stays at 560dp and is centred by TopCenter.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // The end padding of 1dp and bottom padding of 9dp differ from the start and top
            // values, so the title bar does not sit in a symmetric inset.
            PageTitleBar(
                title = title,
                onBack = onBack,
                showBack = showBackButton,
                height = ACCOUNT_TITLE_BAR_HEIGHT,
                titleFontWeight = FontWeight.SemiBold,
                backIconAsset = "account_management_back.png",
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 1.dp, bottom = 9.dp),
                backContentDescription = LanguageManager.text("common.back"),
            )

            // 企业区块
            AccountSection(
                key = "corporate",
                title = LanguageManager.text("settings.corporate_section"),
                accounts = corporateAccounts,
                onAccountClick = onEnterpriseAccountClick,
                onDeleteClick = if (corporateAccounts.size > 1) onEnterpriseDeleteClick else null,
                swipeActions = { },
                addLinkText = LanguageManager.text("settings.login_other_enterprise"),
                onAddClick = onLoginEnterpriseClick,
                selectedAddress = selectedCorporateEmail,
                showDeleteIcon = removalEnabled,
                revealedAccountKey = revealedAccountKey,
                onRevealedAccountKeyChange = { revealedAccountKey = it },
            )
            Spacer(modifier = Modifier.height(12.dp))
            // 第三方邮箱区块
            AccountSection(
                key = "third-party",
                title = LanguageManager.text("settings.third_party_section"),
                accounts = thirdPartyAccounts,
                onAccountClick = onThirdPartyAccountClick,
                onDeleteClick = null,
                swipeActions = { account ->
                    if (removalEnabled) {
                        // The unbind action is only emitted when removal is enabled; otherwise the
                        // swipe slot stays empty.
                        Box(
                            modifier = Modifier.clickable {
                                // Clear the revealed key before unbinding so the swiped row does
                                // not stay open for an account the callback may remove.
                                revealedAccountKey = null
                                onUnbindClick(account)
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            BasicText(text = LanguageManager.text("settings.unbind"))
                        }
                    }
                },
                addLinkText = LanguageManager.text("settings.add_third_party"),
                onAddClick = onAddThirdPartyClick,
                selectedAddress = selectedThirdPartyEmail,
                showDeleteIcon = removalEnabled,
                revealedAccountKey = revealedAccountKey,
                onRevealedAccountKeyChange = { revealedAccountKey = it },
            )

            // Bottom gap so the last section does not end flush with the scroll edge.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
