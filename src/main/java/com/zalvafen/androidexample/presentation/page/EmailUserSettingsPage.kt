/*
 * Builds, in Jetpack Compose, the settings screen of one company mailbox and a separate signature
 * settings screen. EmailUserSettingsRoute owns the mutable state: sheet and dialog flags, the
 * pending camera file path, the avatar-updating flag and the capacity text. It hands plain values
 * and callbacks to stateless page composables. An avatar change goes from the sheet to the gallery
 * or camera launcher, then through onImagePicked or onPhotoTaken into startAvatarUpdateIfIdle,
 * which prepares the file on the IO dispatcher and passes it to runAvatarUpdate. Bottom sheets are
 * drawn in PaneBottomSheetOverlay, and user-visible text and toasts are resolved from
 * LanguageManager keys.
 */
package com.zalvafen.androidexample.presentation.page

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.zalvafen.androidexample.data.local.AvatarImageStore
import com.zalvafen.androidexample.presentation.viewmodel.EmailUserSettingsViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.HorizontalDivider
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.presentation.page.common.AccountExitConfirmationDialog
import com.zalvafen.androidexample.presentation.page.common.rememberCorporateAvatarImage

/**
 * These accessors read and write the MutableState holders themselves rather than copies of their
 * values, so every write lands in the same object that the route remembered and triggers
 * recomposition of whatever reads it.
 */
private fun isAvatarSheetVisible(avatarSheetVisible: MutableState<Boolean>): Boolean = avatarSheetVisible.value

private fun setAvatarSheetVisible(avatarSheetVisible: MutableState<Boolean>, value: Boolean) {
    avatarSheetVisible.value = value
}

/**
 * Holds the absolute path of the file the camera writes into, from the launch until its result
 * arrives. It is kept as a String so rememberSaveable can restore it after the activity is
 * recreated while the camera app is in front.
 */
private fun pendingCameraImagePath(pendingCameraImagePath: MutableState<String?>): String? = pendingCameraImagePath.value

private fun setPendingCameraImagePath(pendingCameraImagePath: MutableState<String?>, value: String?) {
    pendingCameraImagePath.value = value
}

// Also called from the avatar update coroutine.
internal fun setIsAvatarUpdating(avatarUpdating: MutableState<Boolean>, value: Boolean) {
    // While this is true, the page disables the avatar row and shows a progress indicator in place
    // of its arrow, because the route passes this value into EmailUserSettingsPage on each
    // recomposition.
    avatarUpdating.value = value
}

private fun isAvatarUpdating(avatarUpdating: MutableState<Boolean>): Boolean = avatarUpdating.value

private fun isLogoutDialogVisible(logoutDialogVisible: MutableState<Boolean>): Boolean = logoutDialogVisible.value

private fun setLogoutDialogVisible(logoutDialogVisible: MutableState<Boolean>, value: Boolean) {
    logoutDialogVisible.value = value
}

/**
 * Runs at most one avatar update at a time. prepareAvatar runs on Dispatchers.IO. If it throws,
 * the flag is cleared and a toast is shown. If it succeeds, the flag is left true and is passed on
 * to runAvatarUpdate together with the prepared file.
 */
private fun startAvatarUpdateIfIdle(
    coroutineScope: CoroutineScope,
    avatarUpdating: MutableState<Boolean>,
    settingsViewModel: EmailUserSettingsViewModel,
    tenantId: Int,
    tenantEmailId: Long,
    userId: Long,
    context: Context,
    prepareAvatar: () -> File
) {
    // The check and the set both happen before launch. A second call made before the coroutine
    // starts therefore already sees true and returns without preparing anything.
    if (isAvatarUpdating(avatarUpdating)) return
    setIsAvatarUpdating(avatarUpdating, true)
    coroutineScope.launch {
        // Failures are split by type. For example, an IllegalArgumentException from prepareAvatar
        // selects "settings.corporate.avatar_invalid_image", while an IOException or any other
        // exception selects "settings.corporate.avatar_failed".
        val preparedAvatar = runCatching { withContext(Dispatchers.IO) { prepareAvatar() } }.getOrElse { error ->
            val errorMessage = if (error is IllegalArgumentException) {
                "settings.corporate.avatar_invalid_image"
            } else {
                "settings.corporate.avatar_failed"
            }
            // The flag is cleared before returning so the avatar row becomes enabled again. The
            // toast runs after withContext has returned, so it is back on the scope's dispatcher
            // and not on IO.
            setIsAvatarUpdating(avatarUpdating, false)
            showAvatarMessage(context, errorMessage)
            return@launch
        }
        // The file was already prepared, so the lambda only returns it. Passing it on keeps the
        // same () -> File shape without repeating the IO work.
        runAvatarUpdate(settingsViewModel, tenantId, tenantEmailId, userId, context, { preparedAvatar }, avatarUpdating)
    }
}

/**
 * Result handler for the gallery picker. GetContent delivers null when the user leaves without
 * choosing, and then no update starts and the updating flag is not touched.
 */
private fun onImagePicked(
    startAvatarUpdate: (() -> File) -> Unit,
    context: Context,
    imageUri: Uri?
) {
    if (imageUri == null) return
    // Only the prepareAvatar call is deferred into the lambda; startAvatarUpdateIfIdle runs it on
    // the IO dispatcher.
    startAvatarUpdate {
        AvatarImageStore.prepareAvatar(context, imageUri)
    }
}

/**
 * Result handler for the camera. It consumes the pending path exactly once, then either turns the
 * saved photo into an avatar or discards the unused file.
 */
private fun onPhotoTaken(
    startAvatarUpdate: (() -> File) -> Unit,
    coroutineScope: CoroutineScope,
    pendingCameraImagePath: MutableState<String?>,
    context: Context,
    photoSaved: Boolean
) {
    // The path is read and then cleared before anything else, so a repeated or late result cannot
    // reuse the same file.
    val cameraImagePath = pendingCameraImagePath(pendingCameraImagePath)
    setPendingCameraImagePath(pendingCameraImagePath, null)
    // With no pending path there is no file to process or delete, so the result is ignored.
    val cameraImageFile = cameraImagePath?.let(::File) ?: return
    if (photoSaved) {
        startAvatarUpdate {
            // The finally block deletes the temporary camera file whether prepareAvatar returns or
            // throws. The avatar is built from this file, and the capture file is not kept
            // afterwards.
            try {
                AvatarImageStore.prepareAvatar(context, cameraImageFile)
            } finally {
                cameraImageFile.delete()
            }
        }
        return
    }

    // The capture was cancelled, so the empty camera file is discarded off the main thread.
    coroutineScope.launch(Dispatchers.IO) {
        cameraImageFile.delete()
    }
}

/**
 * Starts a camera capture into a fresh file. Each failure is reported as a toast and leaves no
 * pending path behind.
 */
private fun launchCameraCapture(
    context: Context,
    takePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraImagePath: MutableState<String?>
) {
    // On a device with no camera at all, no file is created and the camera-unavailable message is
    // shown.
    if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
        showAvatarMessage(context, "settings.corporate.camera_unavailable")
        return
    }

    // The variable is declared outside the try block so the catch block can delete a file that was
    // created before the launch failed.
    var cameraImageFile: File? = null
    try {
        cameraImageFile = AvatarImageStore.createCameraImageFile(context)
        // The path has to be saved before the launch, because the TakePicture result reports only
        // a Boolean. onPhotoTaken can find the file only through this state.
        setPendingCameraImagePath(pendingCameraImagePath, cameraImageFile.absolutePath)
        takePhotoLauncher.launch(AvatarImageStore.cameraImageUri(context, cameraImageFile))
    } catch (error: Exception) {
        cameraImageFile?.delete()
        setPendingCameraImagePath(pendingCameraImagePath, null)
        val errorMessage = when (error) {
            is ActivityNotFoundException, is SecurityException -> "settings.corporate.camera_unavailable"
            else -> "settings.corporate.avatar_failed"
        }
        showAvatarMessage(context, errorMessage)
    }
}

/**
 * The sheet is hidden before the camera launches, so it is already gone when the user returns with
 * a result.
 */
private fun onCameraOptionSelected(launchCamera: () -> Unit, avatarSheetVisible: MutableState<Boolean>) {
    setAvatarSheetVisible(avatarSheetVisible, false)
    launchCamera()
}

/**
 * Same order as the camera option: hide the sheet first, then open the picker.
 */
private fun onGalleryOptionSelected(launchImagePicker: () -> Unit, avatarSheetVisible: MutableState<Boolean>) {
    setAvatarSheetVisible(avatarSheetVisible, false)
    launchImagePicker()
}

/**
 * The dialog is closed before the caller's logout callback runs. A caller that navigates away then
 * leaves no open dialog behind.
 */
private fun onLogoutConfirmed(onLogoutConfirmed: () -> Unit, logoutDialogVisible: MutableState<Boolean>) {
    setLogoutDialogVisible(logoutDialogVisible, false)
    onLogoutConfirmed()
}

// Route of one company mailbox's settings: avatar from camera or gallery, the rows that open the
// other settings pages, and logout after a confirmation.
@Composable
fun EmailUserSettingsRoute(
    tenantId: Int,
    tenantEmailId: Long,
    userId: Long,
    email: String,
    isPrimaryWindow: Boolean,
    onBackClick: () -> Unit,
    onChangePasswordClick: () -> Unit,
    onNotificationClick: () -> Unit,
    onSignatureClick: () -> Unit,
    onLogoutConfirmed: () -> Unit,
) {
    // The sheet flag, the camera path and the dialog flag use rememberSaveable and survive
    // recreation. avatarUpdating uses plain remember and starts as false again after recreation.
    // mailboxCapacity stays empty until the effect below fills it.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val settingsViewModel: EmailUserSettingsViewModel = viewModel()
    val avatarSheetVisible = rememberSaveable { mutableStateOf(false) }
    val pendingCameraImagePath = rememberSaveable { mutableStateOf<String?>(null) }
    val avatarUpdating = remember { mutableStateOf(false) }
    val logoutDialogVisible = rememberSaveable { mutableStateOf(false) }
    var mailboxCapacity by remember { mutableStateOf("") }
    // The gallery launcher and the camera launcher both share this lambda. Both sources therefore
    // pass through the same idle guard and use the same ids and the same scope.
    val startAvatarUpdate: (() -> File) -> Unit = { prepareAvatar ->
        startAvatarUpdateIfIdle(
            coroutineScope, avatarUpdating, settingsViewModel, tenantId, tenantEmailId, userId, context, prepareAvatar
        )
    }
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onImagePicked(startAvatarUpdate, context, uri)
    }
    // TakePicture writes into the Uri given at launch and reports only whether a photo was saved.
    val takePhotoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        onPhotoTaken(startAvatarUpdate, coroutineScope, pendingCameraImagePath, context, saved)
    }
    // The capacity comes from this mailbox's entry in the company account list.
    LaunchedEffect(tenantEmailId) {
        // The effect is keyed on tenantEmailId, so it runs again for a different mailbox. A
        // non-Success result, a null data list or no matching entry leaves the capacity text
        // empty.
        val account = (BusinessComponent.loginRepository.getAccountList() as? ApiResult.Success)
            ?.data?.firstOrNull { it.tenantEmailId == tenantEmailId } ?: return@LaunchedEffect
        mailboxCapacity = localizedMailboxCapacity(
            Formatter.formatShortFileSize(context, account.usedBytes),
            Formatter.formatShortFileSize(context, account.totalCapacityBytes)
        )
    }
    // The page receives only values and callbacks. showBackButton follows isPrimaryWindow, and the
    // avatar bitmap comes from rememberCorporateAvatarImage for this mailbox.
    EmailUserSettingsPage(
        email = email,
        mailboxCapacity = mailboxCapacity,
        replyForwardPrefix = "",
        avatarImage = rememberCorporateAvatarImage(tenantEmailId),
        isAvatarUpdating = isAvatarUpdating(avatarUpdating),
        showBackButton = isPrimaryWindow,
        onBack = onBackClick,
        onAvatarClick = { setAvatarSheetVisible(avatarSheetVisible, true) },
        onChangePassword = onChangePasswordClick,
        onNotificationClick = onNotificationClick,
        onReplyForwardPrefixClick = {},
        onSignatureClick = onSignatureClick,
        onLogoutClick = { setLogoutDialogVisible(logoutDialogVisible, true) },
    )
    // The sheet exists only while its flag is true. Each option closes it through
    // onCameraOptionSelected or onGalleryOptionSelected before its launcher starts.
    if (isAvatarSheetVisible(avatarSheetVisible)) {
        AvatarSelectionBottomSheet(
            onDismiss = { setAvatarSheetVisible(avatarSheetVisible, false) },
            onTakePhoto = {
                onCameraOptionSelected(
                    { launchCameraCapture(context, takePhotoLauncher, pendingCameraImagePath) },
                    avatarSheetVisible
                )
            },
            onSelectImage = {
                onGalleryOptionSelected({ pickImageLauncher.launch("image/*") }, avatarSheetVisible)
            },
        )
    }
    // Dismissing only hides the dialog. Confirming hides it and then calls the route's
    // onLogoutConfirmed.
    if (isLogoutDialogVisible(logoutDialogVisible)) {
        AccountExitConfirmationDialog(
            onDismiss = { setLogoutDialogVisible(logoutDialogVisible, false) },
            onConfirm = { onLogoutConfirmed(onLogoutConfirmed, logoutDialogVisible) },
        )
    }
}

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
    // The grey backdrop fills the whole window, and the content column sits at the top center.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the window up to 560dp. On a
        // wider window it stays 560dp wide and is centered. The column scrolls vertically when the
        // rows do not fit.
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
                showBackButton = showBackButton,
                onBack = onBack,
            )

            // Read-only fields: the address and the formatted capacity. While capacity is still
            // loading, that row shows an empty value.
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

            // The 12dp gap shows the page backdrop between the field group and the action group.
            Spacer(modifier = Modifier.height(12.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.c_f8f9fa)),
                verticalArrangement = Arrangement.Top,
            ) {
                // Clicks are disabled while an update runs. The trailing slot always shows the
                // avatar, followed by either the spinner or the arrow.
                EmailSettingActionRow(
                    text = LanguageManager.text("settings.avatar_sheet_title"),
                    onClick = onAvatarClick,
                    enabled = !isAvatarUpdating,
                    trailingContent = {
                        EmailAvatar(email, avatarImage)
                        Spacer(modifier = Modifier.size(4.dp))
                        if (isAvatarUpdating) {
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
                // SettingValueWithArrow hides a blank value. With the empty string the route
                // currently passes, only the arrow appears.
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

            // The logout row only reports the click. The route decides to show the confirmation
            // dialog.
            AccountLogoutRow(onClick = onLogoutClick)
        }
    }
}

// Signature settings route. It keeps the selected signatures and target in saveable state
// and opens the signature selection sheet.
@Composable
fun EmailSignatureSettingsRoute(
    showBackButton: Boolean,
    onBack: () -> Unit
) {
    // Selections are saved as enum constant names so rememberSaveable can store them as strings.
    // valueOf turns them back into constants on every composition and throws for an unknown name,
    // so these defaults must match the constants exactly.
    var newMailSignatureName by rememberSaveable { mutableStateOf("Corporate") }
    var replyForwardSignatureName by rememberSaveable { mutableStateOf("None") }
    // A null name means no sheet is open. Otherwise it names the target whose sheet is showing.
    var selectedTargetName by rememberSaveable { mutableStateOf<String?>(null) }
    val newMailSignature = EmailSignatureOption.valueOf(newMailSignatureName)
    val replyForwardSignature = EmailSignatureOption.valueOf(replyForwardSignatureName)
    // The strings set below, "NewMail" and "ReplyForward", must match EmailSignatureTarget
    // constant names, or valueOf throws on the next composition.
    val selectedTarget = selectedTargetName?.let(EmailSignatureTarget::valueOf)
    EmailSignatureSettingsPage(
        newMailSignature,
        replyForwardSignature,
        showBackButton,
        onBack,
        { selectedTargetName = "NewMail" },
        { selectedTargetName = "ReplyForward" }
    )
    if (selectedTarget != null) {
        // This when is used as an expression without else, so it covers every EmailSignatureTarget
        // constant. Adding a constant requires a branch here and in the handler below.
        val selectedOption = when (selectedTarget) {
            EmailSignatureTarget.NewMail -> newMailSignature
            EmailSignatureTarget.ReplyForward -> replyForwardSignature
        }
        // The title key depends on the target. NewMail uses the new-mail sheet title, and
        // ReplyForward uses the reply-forward one.
        SignatureSelectionBottomSheet(
            title = LanguageManager.text(
                if (selectedTarget == EmailSignatureTarget.NewMail) {
                    "settings.signature_sheet_title"
                } else {
                    "settings.signature_reply_forward_sheet_title"
                }
            ),
            selectedOption = selectedOption,
            onDismiss = { selectedTargetName = null },
            onOptionSelected = { option ->
                when (selectedTarget) {
                    EmailSignatureTarget.NewMail -> newMailSignatureName = option.name
                    EmailSignatureTarget.ReplyForward -> replyForwardSignatureName = option.name
                }
                selectedTargetName = null
            }
        )
    }
}

/**
 * Stateless. It shows the two current options and reports row clicks upward. Unlike the account
 * page, its column does not scroll.
 */
@Composable
private fun EmailSignatureSettingsPage(
    newMailSignature: EmailSignatureOption,
    replyForwardSignature: EmailSignatureOption,
    showBackButton: Boolean,
    onBack: () -> Unit,
    onNewMailClick: () -> Unit,
    onReplyForwardClick: () -> Unit
) {
    // Signature settings page: a background with the shared title bar, then two clickable rows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.c_edf1f7)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PageTitleBar(
                title = LanguageManager.text("settings.signature_title"),
                onBack = onBack,
                showBackButton = showBackButton
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.c_f8f9fa)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each row shows the currently selected option and reports clicks to the caller.
                SignatureSettingRow(
                    text = LanguageManager.text("settings.signature_new_mail"),
                    value = signatureOptionText(newMailSignature),
                    onClick = onNewMailClick
                )
                SignatureSettingRow(
                    text = LanguageManager.text("settings.signature_reply_forward"),
                    value = signatureOptionText(replyForwardSignature),
                    onClick = onReplyForwardClick
                )
            }
        }
    }
}

// Settings row with a label on the left, trailing content on the right and a divider;
// the whole row invokes onClick while enabled.
@Composable
private fun EmailSettingActionRow(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    trailingContent: @Composable () -> Unit,
) {
    // The clickable modifier comes before padding, so the touch area covers the full row including
    // the 16dp side insets. A disabled row still draws, but it ignores taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(color = colorResource(id = R.color.c_f8f9fa))
            .clickable(
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // SpaceBetween keeps the label at the start and the trailing group at the end, whatever
        // the width of the trailing content.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingRowText(text = text)
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                trailingContent()
            }
        }

        // The divider sits inside the padded Box, so it is inset 16dp on each side and aligned to
        // the row's bottom edge.
        SettingRowDivider()
    }
}

// Draws one settings row: a label on the left, a value on the right, and a divider below.
@Composable
private fun EmailSettingValueRow(text: String, value: String) {
    // This row is not clickable. The label takes its natural width, an 8dp spacer follows, and the
    // value takes the rest.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingRowText(text)
            Spacer(modifier = Modifier.size(8.dp))
            // weight(1f) gives the value all remaining width, and it is end-aligned and cut to one
            // line. A long address such as a 60-character email ends in an ellipsis instead of
            // pushing the label off.
            Text(
                text = value,
                color = colorResource(R.color.c_6b7280),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
        }
        SettingRowDivider()
    }
}

@Composable
private fun SignatureSettingRow(
    text: String,
    value: String,
    onClick: () -> Unit
) {
    // Its 32dp side padding also insets the bottom divider by 32dp, which is twice the inset of
    // the account rows.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(color = colorResource(id = R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            SettingRowText(text = text)

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The value has no weight or width limit here, so it takes its natural width next
                // to the label.
                Text(
                    text = value,
                    color = colorResource(id = R.color.c_1f2937),
                    fontSize = 16.sp,
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(modifier = Modifier.size(4.dp))
                SettingArrow()
            }
        }

        SettingRowDivider()
    }
}

/**
 * Shared label style for all settings rows: medium 16sp text with a 20sp line height.
 */
@Composable
private fun SettingRowText(
    text: String
) {
    Text(
        text = text,
        color = colorResource(id = R.color.c_1f2937),
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp
    )
}

// Small composables that draw the value-with-arrow text, the logout row and the row divider.

@Composable
private fun SettingValueWithArrow(value: String) {
    // A blank value, including whitespace only, drops both the text and its 4dp spacer, so the
    // arrow sits flush at the end. A non-blank value is capped at 200dp and ellipsized to one
    // line.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (value.isNotBlank()) {
            Text(
                text = value,
                modifier = Modifier.widthIn(max = 200.dp),
                color = colorResource(R.color.c_6b7280),
                fontSize = 16.sp,
                lineHeight = 20.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.size(4.dp))
        }
        SettingArrow()
    }
}

@Composable
private fun AccountLogoutRow(onClick: () -> Unit) {
    // The label is centered. There is no padding and no divider, and the whole 60dp strip is
    // clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = LanguageManager.text("settings.logout"),
            color = colorResource(R.color.c_e14745),
            fontSize = 16.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * This is a BoxScope extension so it can align itself to BottomCenter. It can only be called
 * inside a Box, and it inherits that Box's padding.
 */
@Composable
private fun BoxScope.SettingRowDivider() {
    HorizontalDivider(
        modifier = Modifier.align(Alignment.BottomCenter),
        thickness = 1.dp,
        color = colorResource(R.color.c_171d4b9d),
    )
}

@Composable
    /**
     * 邮箱头像：未设置自定义头像时显示紫底白字的邮箱缩写；
     * 若用户选择了自定义头像，则在同一圆角容器内居中裁切显示图片。
     */
    private fun EmailAvatar(
        email: String,
        avatarImage: ImageBitmap?,
    ) {
        // The 40dp box is clipped to the 16dp rounded shape before the background is drawn. Either
        // the initials or an image cropped to fill the box stay inside the rounded corners.
        Box(
            modifier =
                Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(colorResource(R.color.c_8b5cf6), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (avatarImage == null) {
                Text(
                    text = email.toAvatarText(),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                )
            } else {
                Image(
                    bitmap = avatarImage,
                    contentDescription = LanguageManager.text("settings.avatar_sheet_title"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }

/**
 * Resolves the language key through LanguageManager and shows it as a short toast with the given
 * context.
 */
internal fun showAvatarMessage(
    context: Context,
    languageKey: String,
) {
    Toast.makeText(context, LanguageManager.text(languageKey), Toast.LENGTH_SHORT).show()
}

@Composable
private fun SettingArrow() {
    // A 16dp right-arrow asset with a null content description, so accessibility services treat it
    // as decorative.
    AssetImage("item_arrow_right.png", null, Modifier.size(16.dp))
}

@Composable
private fun AvatarSelectionBottomSheet(
    onDismiss: () -> Unit,
    onTakePhoto: () -> Unit,
    onSelectImage: () -> Unit,
) {
    // The header row has no onClick, so tapping it does nothing. The Cancel row calls the same
    // onDismiss as a tap on the backdrop.
    PaneBottomSheetOverlay(onDismiss = onDismiss) {
        SheetTextRow(
            text = LanguageManager.text("settings.avatar_sheet_title"),
            height = 70.dp,
            color = colorResource(R.color.c_6b7280),
            fontSize = 14,
            showBottomDivider = true,
        )
        // The 8dp strips in the backdrop color separate the header, the two choices and Cancel
        // into visual groups.
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.c_edf1f7)),
        )
        SheetTextRow(
            text = LanguageManager.text("settings.take_photo"),
            height = 50.dp,
            onClick = onTakePhoto,
            showBottomDivider = true,
            dividerHorizontalPadding = 16.dp,
        )
        SheetTextRow(
            text = LanguageManager.text("settings.select_image"),
            height = 50.dp,
            onClick = onSelectImage,
            showBottomDivider = true,
            dividerHorizontalPadding = 16.dp,
        )
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.c_edf1f7)),
        )
        SheetTextRow(
            text = LanguageManager.text("common.cancel"),
            height = 50.dp,
            onClick = onDismiss,
        )
    }
}

@Composable
private fun SignatureSelectionBottomSheet(
    title: String,
    selectedOption: EmailSignatureOption,
    onDismiss: () -> Unit,
    onOptionSelected: (EmailSignatureOption) -> Unit,
) {
    // Same layout as the avatar sheet, with one row per signature option between the header and
    // Cancel.
    PaneBottomSheetOverlay(onDismiss = onDismiss) {
        SheetTextRow(
            text = title,
            height = 70.dp,
            color = colorResource(R.color.c_6b7280),
            fontSize = 14,
            showBottomDivider = true,
        )
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.c_edf1f7)),
        )
        // Rows follow the enum's declaration order, and each label is the option's localized text,
        // so reordering constants changes what users see.
        EmailSignatureOption.entries.forEach { option ->
            // 当前选中的选项以强调色显示
            SheetTextRow(
                text = signatureOptionText(option),
                height = 50.dp,
                color =
                    if (option == selectedOption) {
                        colorResource(R.color.c_8b5cf6)
                    } else {
                        colorResource(R.color.c_6b7280)
                    },
                onClick = { onOptionSelected(option) },
                showBottomDivider = true,
                dividerHorizontalPadding = 16.dp,
            )
        }
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.c_edf1f7)),
        )
        SheetTextRow(
            text = LanguageManager.text("common.cancel"),
            height = 50.dp,
            onClick = onDismiss,
        )
    }
}

// Sheet content: a header with the centered title and a close button, then one row per signature option.
@Composable
private fun ColumnScope.SignatureSelectionBottomSheetContent(
    title: String,
    onDismiss: () -> Unit,
    selectedOption: EmailSignatureOption,
    onOptionSelected: (EmailSignatureOption) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .background(colorResource(R.color.c_f8f9fa)),
        contentAlignment = Alignment.Center,
    ) {
        // The 64dp side padding keeps centered text clear of the close icon, which takes 16dp end
        // padding plus 28dp of size, 44dp in total.
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 64.dp),
            color = colorResource(R.color.c_1f2937),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp,
        )
        // The clickable modifier comes after padding and size, so only the 28dp icon itself closes
        // the sheet, not its 16dp margin.
        AssetImage(
            imageName = "sheet_close.png",
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp)
                .size(28.dp)
                .clickable(onClick = onDismiss),
        )
    }

    HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.c_e5e7eb))

    // Rows appear in declaration order, and at most one of them is marked selected.
    EmailSignatureOption.entries.forEach { option ->
        SignatureOptionRow(
            option = option,
            selected = option == selectedOption,
            onClick = { onOptionSelected(option) },
        )
    }
}

/**
 * One option with a checkmark when selected. Both the tap area and the divider follow the padded
 * Box, so the divider is inset 32dp on each side.
 */
@Composable
private fun SignatureOptionRow(
    option: EmailSignatureOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .clickable(onClick = onClick)
            .padding(horizontal = 32.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = signatureOptionText(option),
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
                lineHeight = 20.sp,
            )
            if (selected) {
                AssetImage(
                    imageName = "checkmark_themed.png",
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 1.dp,
            color = colorResource(R.color.c_e5e7eb),
        )
    }
}

// Bottom-sheet overlay pane: a full-screen dimmed backdrop that dismisses on
// tap, with a rounded sheet aligned to the bottom centre that hosts the
// supplied column content.
@Composable
private fun PaneBottomSheetOverlay(
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Each overlay remembers two interaction sources. Together with indication = null below,
    // neither the backdrop nor the sheet shows a ripple when tapped.
    val dismissInteraction = remember { MutableInteractionSource() }
    val contentInteraction = remember { MutableInteractionSource() }
    // The 50% black backdrop covers the whole area, and a tap anywhere outside the sheet calls
    // onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = dismissInteraction,
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The sheet is bottom-aligned, at most 560dp wide and centered. Only its top corners are
        // rounded by the clip.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(colorResource(R.color.c_edf1f7))
                // Consumes taps on the sheet so they do not reach the dismissing backdrop.
                .clickable(
                    interactionSource = contentInteraction,
                    indication = null,
                    onClick = { },
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * A centered text row for sheets. fontSize is an Int that is converted to sp. The row is clickable
 * only when onClick is non-null, and otherwise it gets a plain Modifier.
 */
@Composable
private fun SheetTextRow(
    text: String,
    height: Dp,
    color: Color = colorResource(R.color.c_1f2937),
    fontSize: Int = 16,
    onClick: (() -> Unit)? = null,
    showBottomDivider: Boolean = false,
    dividerHorizontalPadding: Dp = 0.dp
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .background(colorResource(R.color.c_f8f9fa))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = fontSize.sp,
            textAlign = TextAlign.Center,
            lineHeight = 20.sp
        )
        // The divider's horizontal padding shortens it on both sides. For example, 16dp draws a
        // divider 32dp narrower than the row.
        if (showBottomDivider) {
            HorizontalDivider(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = dividerHorizontalPadding),
                thickness = 1.dp,
                color = colorResource(R.color.c_171d4b9d)
            )
        }
    }
}

// First two characters of the local part of the address, first one upper-cased.
private fun String.toAvatarText(): String {
    return this
        .substringBefore('@')
        .take(2)
        .replaceFirstChar { it.uppercase() }
}

/**
 * This when is an expression over EmailSignatureOption without else, so a new constant must be
 * given a label key here before the code compiles.
 */
private fun signatureOptionText(option: EmailSignatureOption): String {
    return when (option) {
        EmailSignatureOption.Corporate -> LanguageManager.text("settings.signature_corporate")
        EmailSignatureOption.None -> LanguageManager.text("settings.signature_none")
    }
}

/**
 * The placeholders are replaced in turn. If the template were "{used} of {total}" with "1.2 GB"
 * and "5 GB", the result would be "1.2 GB of 5 GB". A placeholder missing from the template is
 * simply left out, and a "{total}" inside usedCapacity would also be replaced.
 */
private fun localizedMailboxCapacity(usedCapacity: String, totalCapacity: String): String {
    return LanguageManager
        .text("settings.corporate.capacity_value")
        .replace(
            oldValue = "{used}",
            newValue = usedCapacity
        )
        .replace(
            oldValue = "{total}",
            newValue = totalCapacity
        )
}
