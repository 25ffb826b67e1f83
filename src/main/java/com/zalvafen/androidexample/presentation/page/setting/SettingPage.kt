/*
 * Renders a settings screen in Jetpack Compose as a scrolling list of rows for account management,
 * language, cache clearing, about and logout. SettingPage owns all state and passes plain values
 * and callbacks down to SettingContent, which builds the list from SettingRow, SettingValueRow and
 * LogoutRow. The cache size is loaded on the IO dispatcher when the page enters composition. It is
 * turned into a label by formatCacheUsage, which fills localized templates through formatCacheSize
 * and formatCacheNumber. Clearing the cache and logging out each run only after confirmation UI.
 */
package com.zalvafen.androidexample.presentation.page.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AccountExitConfirmationDialog
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationBottomSheet
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationDialog
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Capacity shown as the second value of the cache row: 1024³ bytes, which formatCacheSize renders
 * as amount 1 with the gb unit. In this file it is only used for display.
 */
private const val CacheCapacityBytes = 1024L * 1024L * 1024L

@Composable
fun SettingPage(
    onAccountManagementClick: () -> Unit,
    onLanguageClick: () -> Unit,
    onAboutClick: () -> Unit,
    onLogoutConfirmed: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // rememberSaveable keeps the current logout step across configuration changes, so an open
    // sheet or dialog is shown again after recreation.
    var logoutConfirmStage by rememberSaveable { mutableStateOf(LogoutConfirmStage.Hidden) }
    // The state holder itself, not its value, is kept so that clearCacheAndReport can write the
    // new size into it.
    val cacheSizeBytes = rememberSaveable { mutableLongStateOf(0L) }
    var showClearCacheConfirmation by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so this flag starts as false again after recreation even if a clear was
    // still running.
    val isClearingCache = remember { mutableStateOf(false) }
    // With a Unit key this runs once each time the page enters composition. Until loadCacheSize
    // returns, the row shows 0 or the saved value.
    LaunchedEffect(Unit) {
        cacheSizeBytes.longValue = withContext(Dispatchers.IO) {
            loadCacheSize(context)
        }
    }
    SettingContent(
        onAccountManagementClick = onAccountManagementClick,
        onLanguageClick = onLanguageClick,
        onAboutClick = onAboutClick,
        cacheUsage = cacheSizeBytes.longValue.formatCacheUsage(),
        isClearingCache = isClearingCache.value,
        onClearCacheClick = { showClearCacheConfirmation = true },
        onLogoutClick = { logoutConfirmStage = LogoutConfirmStage.BottomSheet }
    )
    if (showClearCacheConfirmation) {
        // onConfirm closes the dialog and sets isClearingCache before launching, so the cache row
        // is disabled from the same frame. The work runs in the composition's scope and is
        // cancelled if the page leaves composition.
        ActionConfirmationDialog(
            title = LanguageManager.text("me.clear_cache_confirm"),
            confirmText = LanguageManager.text("common.ok"),
            onDismiss = { showClearCacheConfirmation = false },
            onConfirm = {
                showClearCacheConfirmation = false
                isClearingCache.value = true
                coroutineScope.launch {
                    // Both state holders are handed over so the coroutine can update the size and
                    // the busy flag.
                    clearCacheAndReport(context, cacheSizeBytes, isClearingCache)
                }
            }
        )
    }
    // Logout asks twice: first a bottom sheet, then a confirmation dialog.
    when (logoutConfirmStage) {
        LogoutConfirmStage.Hidden -> Unit
        LogoutConfirmStage.BottomSheet -> {
            ActionConfirmationBottomSheet(
                title = LanguageManager.text("settings.logout_current_question"),
                onDismiss = { logoutConfirmStage = LogoutConfirmStage.Hidden },
                onContinue = { logoutConfirmStage = LogoutConfirmStage.Dialog }
            )
        }
        // On confirm the stage goes back to Hidden before onLogoutConfirmed runs, so the saved
        // stage does not stay at Dialog.
        LogoutConfirmStage.Dialog -> {
            AccountExitConfirmationDialog(
                onDismiss = { logoutConfirmStage = LogoutConfirmStage.Hidden },
                onConfirm = {
                    logoutConfirmStage = LogoutConfirmStage.Hidden
                    onLogoutConfirmed()
                }
            )
        }
    }
}

@Composable
private fun SettingContent(
    onAccountManagementClick: () -> Unit,
    onLanguageClick: () -> Unit,
    onAboutClick: () -> Unit,
    cacheUsage: String,
    isClearingCache: Boolean,
    onClearCacheClick: () -> Unit,
    onLogoutClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        contentAlignment = Alignment.TopStart
    ) {
        // The column is capped at 560 dp and centered by align(TopCenter), so rows do not stretch
        // across wide screens. The whole column scrolls when it is taller than the screen.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SettingTitle()
            SettingRow(
                text = LanguageManager.text("settings.account_management"),
                onClick = onAccountManagementClick
            )
            SettingRow(
                text = LanguageManager.text("settings.language_row"),
                onClick = onLanguageClick
            )
            SettingValueRow(
                text = LanguageManager.text("settings.clear_cache"),
                value = cacheUsage,
                enabled = !isClearingCache,
                onClick = onClearCacheClick
            )
            SettingRow(
                text = LanguageManager.text("me.about"),
                onClick = onAboutClick
            )
            // Separates the logout row from the navigation rows. LogoutRow draws no divider of its
            // own.
            Spacer(modifier = Modifier.height(12.dp))
            LogoutRow(onClick = onLogoutClick)
        }
    }
}

@Composable
private fun SettingTitle() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = LanguageManager.text("tab.settings"),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
            lineHeight = 36.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun SettingRow(
    text: String,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the 16 dp side margins are also tappable. The padding
    // does inset the Row and the divider, so the divider stops 16 dp short of each edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = text,
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Normal
            )
            AssetImage(
                imageName = "item_arrow_right.png",
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }
        // Drawn last, so it sits on top of the row content along the bottom edge.
        SettingRowDivider()
    }
}

@Composable
private fun SettingValueRow(
    text: String,
    value: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // When enabled is false, taps are ignored; SettingContent passes false while a cache clear is
    // running.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = text,
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Normal
            )
            Spacer(modifier = Modifier.size(8.dp))
            // weight(1f) gives the value all the width the label leaves. The value is end-aligned
            // and cut to one line with an ellipsis, so long strings never push the label.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.c_6b7280),
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.End,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        SettingRowDivider()
    }
}

/**
 * The template's %1$s and %2$s placeholders are replaced literally rather than through
 * String.format, with the current size and the fixed capacity.
 */
private fun Long.formatCacheUsage(): String {
    return LanguageManager.text("settings.cache_usage_template")
        .replace("%1\$s", formatCacheSize())
        .replace("%2\$s", CacheCapacityBytes.formatCacheSize())
}

private fun Long.formatCacheSize(): String {
    // Negative sizes are shown as 0 b.
    val bytes = coerceAtLeast(0L)
    // The largest unit the size reaches is chosen. For example, 1536 bytes is at least 1024 but
    // below 1024², so it becomes "kb" with 1.5, and 500 bytes stays "b" with the raw integer.
    val unit = when {
        bytes >= 1024L * 1024L * 1024L -> "gb" to formatCacheNumber(bytes / 1024.0 / 1024.0 / 1024.0)
        bytes >= 1024L * 1024L -> "mb" to formatCacheNumber(bytes / 1024.0 / 1024.0)
        bytes >= 1024L -> "kb" to formatCacheNumber(bytes / 1024.0)
        else -> "b" to bytes.toString()
    }
    // The unit key selects a localized unit string such as settings.cache_unit_kb, and both parts
    // fill the size template.
    val (unitKey, amount) = unit
    return LanguageManager.text("settings.cache_size_template")
        .replace("%1\$s", amount)
        .replace("%2\$s", LanguageManager.text("settings.cache_unit_$unitKey"))
}

private fun formatCacheNumber(value: Double): String {
    val pattern = when {
        // Whole numbers and values of 10 or more get no decimals, everything else gets one. For
        // example, 2.0 gives "2", 15.3 gives "15" and 1.5 gives "1.5". "%.0f" rounds, so 10.6
        // gives "11".
        value >= 10.0 || value % 1.0 == 0.0 -> "%.0f"
        else -> "%.1f"
    }
    // Locale.ROOT fixes the decimal separator to a dot whatever the device locale is.
    return String.format(Locale.ROOT, pattern, value)
}

@Composable
private fun LogoutRow(onClick: () -> Unit) {
    // Unlike the other rows there is no horizontal padding, arrow or divider, and the text is
    // centered.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = LanguageManager.text("settings.logout"),
            color = colorResource(R.color.c_e14745),
            fontSize = 16.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * Declared on BoxScope so it can align itself to the bottom of the row's Box. It can only be
 * called inside a Box content block.
 */
@Composable
private fun BoxScope.SettingRowDivider() {
    HorizontalDivider(
        modifier = Modifier.align(Alignment.BottomCenter),
        thickness = 1.dp,
        color = colorResource(R.color.c_171d4b9d)
    )
}
