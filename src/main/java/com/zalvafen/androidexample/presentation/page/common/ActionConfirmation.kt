/*
 * Provides two ways to ask the user to confirm an action: a bottom sheet where tapping the top
 * section runs the action and a strip below cancels, and a centered dialog with cancel and confirm
 * buttons. Both read the adaptive layout state, and when it reports a separating hinge they narrow
 * the content to about half the width and align it to the start edge so it stays on one side of
 * the fold. AccountExitConfirmationDialog fills the dialog with localized logout text and styling,
 * and ConfirmationButton gives the dialog's buttons a shared height and shape. The composables
 * only report taps through their callbacks, so the caller decides when to remove them from
 * composition.
 */
package com.zalvafen.androidexample.presentation.page.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState

/**
 * Bottom-sheet confirmation with no explicit confirm button: the whole title area is the continue
 * target, and the lower strip, a back press or a scrim tap all go to onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActionConfirmationBottomSheet(
    title: String,
    message: String? = null,
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
) {
    val adaptiveLayoutState = rememberAdaptiveLayoutState()
    // Any non-null separating hinge switches to the narrowed, start-aligned layout; a fold without
    // one keeps the full-width sheet.
    val useSideBySideDialog = adaptiveLayoutState.separatingHinge != null
    // Skipping the partially expanded state makes the sheet open straight to its full content
    // height instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val sheetContainerColor = colorResource(R.color.c_edf1f7)
    val scrimColor = Color.Black.copy(alpha = 0.5f)
    val continueSectionColor = colorResource(R.color.c_f8f9fa)
    val dividerColor = colorResource(R.color.c_e5e7eb)
    val cancelTextColor = colorResource(R.color.c_1f2937)
    val titleColor = colorResource(R.color.c_e14745)
    val messageColor = colorResource(R.color.c_6b7280)
    val cancelText = LanguageManager.text("common.cancel")
    val topSheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
    // TopStart keeps the narrowed column on the leading half of the screen, while TopCenter only
    // matters when the column already spans the full width.
    val contentAlignment = if (useSideBySideDialog) Alignment.TopStart else Alignment.TopCenter

    // With dragHandle set to null, the title section sits directly at the rounded top edge of the
    // sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = topSheetShape,
        containerColor = sheetContainerColor,
        scrimColor = scrimColor,
        dragHandle = null,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Half the measured width minus a 16dp margin, for example 800dp becomes 384dp;
            // coerceAtLeast keeps the cap positive when maxWidth is under 32dp.
            val availableWidth = if (useSideBySideDialog) {
                (maxWidth / 2 - 16.dp).coerceAtLeast(1.dp)
            } else {
                maxWidth
            }

            Column(
                modifier = Modifier
                    .align(contentAlignment)
                    .widthIn(max = availableWidth)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The entire 70dp-high section is clickable, so a tap anywhere on the title or
                // message calls onContinue.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(70.dp)
                        .background(continueSectionColor)
                        .clickable(onClick = onContinue)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = title,
                        color = titleColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                    // A null, empty or whitespace-only message drops both the spacer and the text,
                    // leaving the title alone in the section.
                    if (!message.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = message,
                            color = messageColor,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 12.sp,
                        )
                    }
                }

                HorizontalDivider(
                    thickness = 1.dp,
                    color = dividerColor,
                )

                // This gap shows the sheet's container color between the action section and the
                // cancel strip, which visually separates them.
                Spacer(modifier = Modifier.height(8.dp))

                // The cancel strip calls the same onDismiss as a back press or scrim tap, so the
                // caller cannot tell these apart.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .background(continueSectionColor)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = cancelText,
                        color = cancelTextColor,
                        fontSize = 16.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}

/**
 * Configurable two-button dialog; the colors, title weight, message width and dismiss behavior can
 * be set per call, and the dismiss callback is shared by the cancel button and back/outside
 * dismissal.
 */
@Composable
fun ActionConfirmationDialog(
    title: String,
    message: String? = null,
    confirmText: String,
    confirmButtonColorRes: Int = R.color.c_2563eb,
    titleColor: Color = Color.Black.copy(alpha = 0.6f),
    titleFontWeight: FontWeight = FontWeight.Medium,
    messageMaxWidth: Dp? = null,
    showDismissButton: Boolean = true,
    dismissOnBackOrOutside: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val adaptiveLayoutState = rememberAdaptiveLayoutState()
    val useSideBySideDialog = adaptiveLayoutState.separatingHinge != null
    val cancelBackgroundColor = colorResource(R.color.c_e4ebf8)
    val cancelContentColor = colorResource(R.color.c_2563eb)
    val confirmContentColor = Color.White
    val messageColor = colorResource(R.color.c_1f2937)
    // CenterStart keeps the dialog vertically centered but moves it to the leading half when a
    // hinge is present.
    val contentAlignment = if (useSideBySideDialog) Alignment.CenterStart else Alignment.Center
    val dialogShape = RoundedCornerShape(12.dp)
    // Turning off the platform default width lets the layout below choose its own width, which the
    // hinge half-width and the 311dp cap need.
    val dialogProperties = DialogProperties(usePlatformDefaultWidth = false)
    // Back presses and outside taps reach onDismiss only when dismissOnBackOrOutside is true; the
    // cancel button calls onDismiss directly either way. Keying on both values rebuilds the lambda
    // whenever either one changes.
    val dismissRequest = remember(dismissOnBackOrOutside, onDismiss) {
        {
            if (dismissOnBackOrOutside) {
                onDismiss()
            }
        }
    }

    Dialog(
        onDismissRequest = dismissRequest,
        properties = dialogProperties,
    ) {
        // The 32dp horizontal padding is applied before measuring, so maxWidth below is already
        // the screen width minus 64dp.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
        ) {
            // Example: a 900dp screen gives maxWidth 836dp, so the cap is 418 - 32 = 386dp.
            // Without a hinge the cap is 311dp, and with fillMaxWidth the dialog ends up as the
            // smaller of 311dp and maxWidth.
            val availableWidth = if (useSideBySideDialog) {
                (maxWidth / 2 - 32.dp).coerceAtLeast(1.dp)
            } else {
                311.dp
            }

            Surface(
                modifier = Modifier
                    .align(contentAlignment)
                    .widthIn(max = availableWidth)
                    .fillMaxWidth(),
                shape = dialogShape,
                color = Color.White,
            ) {
                // No bottom padding here because the button row adds 24dp above and below itself.
                Column(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 24.dp, end = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.fillMaxWidth(),
                        color = titleColor,
                        fontSize = 14.sp,
                        fontWeight = titleFontWeight,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                    if (!message.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = message,
                            modifier = Modifier
                                .then(
                                    if (messageMaxWidth != null) {
                                        Modifier.widthIn(max = messageMaxWidth)
                                    } else {
                                        Modifier
                                    },
                                )
                                .fillMaxWidth(),
                            color = messageColor,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp,
                        )
                    }

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // When the cancel button is hidden, the confirm button is the only
                        // weighted child and takes the full row width.
                        if (showDismissButton) {
                            ConfirmationButton(
                                text = LanguageManager.text("common.cancel"),
                                containerColor = cancelBackgroundColor,
                                contentColor = cancelContentColor,
                                onClick = onDismiss,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // The confirm color is resolved from confirmButtonColorRes on every
                        // composition, so it must be a valid color resource id.
                        ConfirmationButton(
                            text = confirmText,
                            containerColor = colorResource(confirmButtonColorRes),
                            contentColor = confirmContentColor,
                            onClick = onConfirm,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Logout confirmation with a bold, darker title and the message capped at 225dp; the cancel button
 * and back/outside dismissal keep their defaults.
 */
@Composable
fun AccountExitConfirmationDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    ActionConfirmationDialog(
        title = LanguageManager.text("settings.logout_dialog_title"),
        message = LanguageManager.text("settings.logout_dialog_message"),
        confirmText = LanguageManager.text("common.ok"),
        titleColor = colorResource(R.color.c_1f2937),
        titleFontWeight = FontWeight.Bold,
        messageMaxWidth = 225.dp,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

/**
 * The caller's modifier comes first and the fixed 40dp height is added after it, so a weight
 * passed in from the row still applies.
 */
@Composable
private fun ConfirmationButton(
    text: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(40.dp),
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        ),
        contentPadding = ButtonDefaults.ContentPadding,
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 24.sp,
        )
    }
}
