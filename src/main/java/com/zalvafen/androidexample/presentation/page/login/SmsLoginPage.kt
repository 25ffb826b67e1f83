/*
 * Renders an SMS login form as stateless Compose UI: a phone row with an area-code selector, a
 * verification-code row with a get-code button, and a link that opens a help bottom sheet. Every
 * field value and flag comes from the caller, and every edit or tap goes back through a callback.
 * The only state held here is whether the help sheet is open. The sheet's width and alignment
 * adapt to a vertical separating hinge reported by the adaptive layout state, and its body is a
 * header followed by three HelpOption cards.
 */
package com.zalvafen.androidexample.presentation.page.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AssetImage

/**
 * Emits several sibling nodes with no enclosing layout, so how they stack depends on the caller's
 * container. The opt-in is needed because ModalBottomSheet and its state are experimental Material
 * 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SmsLoginPage(
    phone: String,
    verificationCode: String,
    areaCode: String,
    countdownSeconds: Int,
    isSendingCode: Boolean,
    isAreaCodeVerified: Boolean,
    inputsEnabled: Boolean,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSelectCountry: () -> Unit,
    onGetCode: () -> Unit,
) {
    // rememberSaveable keeps the sheet open across configuration changes such as rotation, and the
    // sheet starts closed.
    var showHelpSheet by rememberSaveable { mutableStateOf(false) }

    LoginInputLabel(LanguageManager.text("login.phone_label"))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.c_edeff2), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The minimum width of 56dp keeps a usable tap target even when the label is short.
        // Tapping only reports the request through onSelectCountry, and it does nothing while
        // inputs are disabled.
        Row(
            modifier = Modifier
                .widthIn(min = 56.dp)
                .fillMaxHeight()
                .clickable(enabled = inputsEnabled, onClick = onSelectCountry),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // An empty areaCode shows the localized prompt, and any other value gets a plus
            // prefix, so "44" is shown as "+44".
            Text(
                text = if (areaCode.isEmpty()) LanguageManager.text("login.select_country") else "+$areaCode",
                color = colorResource(R.color.c_1f2937),
                fontSize = 14.sp,
                maxLines = 1
            )
            AssetImage("arrow_down.png", null, modifier = Modifier.size(18.dp))
        }
        // The field is hoisted: each keystroke goes to onPhoneChange, and the text changes only
        // when the caller passes the new phone back. No filtering happens here, because the Phone
        // keyboard type only hints which keyboard to show.
        BasicTextField(
            value = phone,
            onValueChange = onPhoneChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            enabled = inputsEnabled,
            textStyle = TextStyle(color = colorResource(R.color.c_1f2937), fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn only while phone is empty. Because it is placed
                    // before inner() in the Box, the cursor and text draw on top of it.
                    if (phone.isEmpty()) {
                        Text(
                            text = LanguageManager.text("login.enter_phone"),
                            color = colorResource(R.color.c_9ca3af),
                            fontSize = 16.sp,
                        )
                    }
                    // The decorationBox contract requires inner() to be called exactly once, or
                    // the editable text and cursor are not rendered.
                    inner()
                }
            }
        )
    }

    Spacer(Modifier.height(24.dp))

    LoginInputLabel(LanguageManager.text("login.code_label"))
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The button that follows has no weight, so the Row measures it first at its own width,
        // and this field takes whatever width remains.
        LoginInputField(
            value = verificationCode,
            hint = LanguageManager.text("login.enter_code"),
            iconName = "input_verifycode.png",
            keyboardType = KeyboardType.Number,
            onValueChange = onCodeChange,
            modifier = Modifier.weight(1f),
            enabled = inputsEnabled,
        )
        Spacer(Modifier.width(16.dp))
        // The button is clickable only when four conditions all hold: inputs are enabled, the area
        // code is verified, the countdown is 0, and no send is in progress. The background stays
        // the same when it is disabled, so only the label signals its state.
        Box(
            modifier = Modifier
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colorResource(R.color.c_1a2563eb))
                .clickable(enabled = inputsEnabled && isAreaCodeVerified && countdownSeconds == 0 && !isSendingCode, onClick = onGetCode),
            contentAlignment = Alignment.Center
        ) {
            // Sending takes priority over the countdown, which takes priority over the default
            // label. For example, with isSendingCode false and countdownSeconds 42, the localized
            // countdown template has "{count}" replaced by "42".
            val buttonText = if (isSendingCode) {
                LanguageManager.text("login.sending_code")
            } else if (countdownSeconds > 0) {
                LanguageManager.text("login.countdown").replace("{count}", countdownSeconds.toString())
            } else {
                LanguageManager.text("login.get_code")
            }
            Text(
                text = buttonText,
                modifier = Modifier.padding(horizontal = 12.dp),
                color = colorResource(R.color.c_2563eb),
                fontSize = 14.sp
            )
        }
    }

    // fillMaxWidth followed by wrapContentWidth(End) pushes the text to the end edge while only
    // the text itself stays clickable. Because padding comes after clickable, the 8dp vertical
    // padding is part of the tap area.
    Text(
        text = LanguageManager.text("login.cant_receive"),
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth(Alignment.End)
            .clickable(enabled = inputsEnabled, onClick = { showHelpSheet = true })
            .padding(vertical = 8.dp),
        color = colorResource(R.color.c_2563eb)
    )

    // The sheet exists in composition only while the flag is true. Any dismissal, whether by scrim
    // tap, swipe or back, clears the flag and removes the sheet.
    if (showHelpSheet) {
        val adaptiveState = rememberAdaptiveLayoutState()
        // A null separatingHinge, meaning no hinge, makes this false, so the normal capped layout
        // is used.
        val hasVerticalSeparatingHinge = adaptiveState.separatingHinge?.isVertical == true
        // skipPartiallyExpanded makes the sheet open straight to full height, with no
        // half-expanded stop.
        val helpSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

        ModalBottomSheet(
            onDismissRequest = { showHelpSheet = false },
            sheetState = helpSheetState,
            sheetMaxWidth = if (hasVerticalSeparatingHinge) {
                Dp.Unspecified
            } else {
                VERIFICATION_HELP_SHEET_MAX_WIDTH
            },
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            containerColor = VERIFICATION_HELP_SHEET_CONTAINER_COLOR,
            tonalElevation = 0.dp,
            scrimColor = Color.Black.copy(alpha = 0.5f),
            dragHandle = null,
        ) {
            // BoxWithConstraints supplies the sheet's actual maxWidth. With a hinge, the width
            // becomes half of maxWidth minus 16dp, so 800dp gives 384dp. coerceAtLeast keeps the
            // width positive when maxWidth is 32dp or less.
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // With a vertical fold, keep the content within the left half of the screen.
                val safeContentWidth = if (hasVerticalSeparatingHinge) {
                    (maxWidth / 2 - 16.dp).coerceAtLeast(1.dp)
                } else {
                    maxWidth
                }
                // widthIn followed by fillMaxWidth makes the content fill the available width only
                // up to safeContentWidth. It is aligned to the start edge with a hinge and
                // centered otherwise.
                VerificationHelpSheet(
                    modifier = Modifier
                        .align(if (hasVerticalSeparatingHinge) Alignment.TopStart else Alignment.TopCenter)
                        .widthIn(max = safeContentWidth)
                        .fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Caps the sheet's width on wide screens when there is no vertical hinge.
 */
private val VERIFICATION_HELP_SHEET_MAX_WIDTH = 640.dp
/**
 * The sheet container color is an ARGB literal, while the other colors in this file come from
 * resources.
 */
private val VERIFICATION_HELP_SHEET_CONTAINER_COLOR = Color(0xFFFBFBFB)

@Composable
private fun VerificationHelpSheet(
    modifier: Modifier = Modifier,
) {
    // The Column's own background shows through the 8dp spacer below the header and forms the gap
    // between the two sections.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_edf1f7))
    ) {
        // The header has a fixed height of 70dp. The title and hint are centered in it, and the
        // divider is aligned to its bottom edge, overlapping the text area instead of adding
        // height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(70.dp)
                .background(colorResource(R.color.c_f8f9fa))
        ) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = LanguageManager.text("login.cant_receive_title"),
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )
                Text(
                    text = LanguageManager.text("login.cant_receive_hint"),
                    modifier = Modifier.padding(top = 4.dp),
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 12.sp
                )
            }
            HorizontalDivider(
                modifier = Modifier.align(Alignment.BottomCenter),
                color = colorResource(R.color.c_171d4b9d),
                thickness = 1.dp
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The three options are listed in a fixed order with no click handlers, so they are
        // informational only.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.c_f8f9fa))
        ) {
            HelpOption(
                iconName = "verifycode_phone.png",
                iconBackgroundColor = colorResource(R.color.c_1f15c8fa),
                title = LanguageManager.text("login.check_phone"),
                description = LanguageManager.text("login.check_phone_desc")
            )
            HelpOption(
                iconName = "verifycode_password.png",
                iconBackgroundColor = colorResource(R.color.c_1f2563eb),
                title = LanguageManager.text("login.use_password_instead"),
                description = LanguageManager.text("login.use_password_instead_desc")
            )
            HelpOption(
                iconName = "verifycode_contact.png",
                iconBackgroundColor = colorResource(R.color.c_1f56d230),
                title = LanguageManager.text("login.contact_admin"),
                description = LanguageManager.text("login.contact_admin_desc")
            )
        }
    }
}

/**
 * Draws one help card: a tinted icon tile on the left and a title and description that take the
 * remaining width.
 */
@Composable
private fun HelpOption(
    iconName: String,
    iconBackgroundColor: Color,
    title: String,
    description: String,
) {
    // Modifier order matters here. The first padding forms a 16dp/8dp margin outside the card, and
    // heightIn, clip and background then apply to the inset card, so the card is at least 68dp
    // tall and the row is at least 84dp. The last padding insets the content 12dp inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .heightIn(min = 68.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(colorResource(R.color.c_f2f5f9))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 36dp icon tile uses the caller's tint, and the 20dp image is centered inside it.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(iconBackgroundColor),
            contentAlignment = Alignment.Center
        ) {
            AssetImage(iconName, null, modifier = Modifier.size(20.dp))
        }
        // The weight makes the text column take all the width left after the icon tile, so long
        // text is ellipsized instead of pushing the card wider.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp)
        ) {
            // The title is limited to one line and the description to two, and both end with an
            // ellipsis on overflow, which keeps the card height predictable above its 68dp
            // minimum.
            Text(
                text = title,
                color = colorResource(R.color.c_1f2937),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = description,
                modifier = Modifier.padding(top = 2.dp),
                color = colorResource(R.color.c_6b7280),
                fontSize = 13.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
