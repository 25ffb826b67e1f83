/*
 * Builds the stateless Compose pieces of the login screen: a clickable tab with an underline, a
 * labelled single-line input with optional trailing icon, and a checkbox row whose sentence holds
 * two clickable links. Each piece takes its current value, selection or checked flag from the
 * caller and reports changes back through callbacks, so the caller owns all state. LoginInput only
 * stacks LoginInputLabel over LoginInputField. The agreement wording comes from LanguageManager
 * keys, and all colours come from color resources.
 */
package com.zalvafen.androidexample.presentation.page.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.page.common.AssetImage

/**
 * These tags label the two link annotations in the agreement sentence; each click reaches its own
 * listener, not a lookup by tag.
 */
private const val PRIVACY_POLICY_LINK_TAG = "privacy_policy"
private const val USER_AGREEMENT_LINK_TAG = "user_agreement"

/**
 * Fills the space its modifier gives it and uses SpaceBetween, so the label sits at the top and
 * the 1dp underline at the bottom. The whole area is the click target, and the caller decides
 * which tab is selected.
 */
@Composable
fun LoginTab(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One colour value is shared by the label and the underline, so both switch together when
    // selected flips.
    val blue = colorResource(R.color.c_2563eb)
    Column(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // An unselected tab keeps the dark text colour and shows no visible underline, only a
        // transparent one that still takes its 1dp of height.
        Text(
            text = text,
            color = if (selected) blue else colorResource(R.color.c_1f2937),
            fontSize = 18.sp,
        )
        // Underline indicator, only visible for the selected tab
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(if (selected) blue else Color.Transparent),
        )
    }
}

/**
 * Forwards everything to LoginInputField but leaves its modifier and enabled at their defaults, so
 * the result is always a full-width, enabled field.
 */
@Composable
fun LoginInput(
    label: String,
    value: String,
    hint: String,
    iconName: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIconName: String? = null,
    trailingIconContentDescription: String? = null,
    onTrailingIconClick: (() -> Unit)? = null,
) {
    LoginInputLabel(label)
    LoginInputField(
        value = value,
        hint = hint,
        iconName = iconName,
        keyboardType = keyboardType,
        onValueChange = onValueChange,
        visualTransformation = visualTransformation,
        trailingIconName = trailingIconName,
        trailingIconContentDescription = trailingIconContentDescription,
        onTrailingIconClick = onTrailingIconClick,
    )
}

/**
 * Draws the whole box itself through decorationBox, in this order: leading icon, text area with
 * placeholder, optional trailing icon. A visualTransformation such as password masking changes
 * only what is shown, while onValueChange still receives the raw text.
 */
@Composable
fun LoginInputField(
    value: String,
    hint: String,
    iconName: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIconName: String? = null,
    trailingIconContentDescription: String? = null,
    onTrailingIconClick: (() -> Unit)? = null,
) {
    // The background is applied before the padding, so the grey rounded shape covers the full 48dp
    // box while the content is inset 16dp on each side.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .height(48.dp)
            .background(colorResource(R.color.c_edeff2), RoundedCornerShape(12.dp)) .padding(horizontal = 16.dp),
        enabled = enabled,
        textStyle = TextStyle(color = colorResource(R.color.c_1f2937), fontSize = 16.sp),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        visualTransformation = visualTransformation,
        decorationBox = { innerTextField ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The leading icon is decorative, so it gets no content description.
                AssetImage(
                    imageName = iconName,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text area all width left after the icons, which pushes the
                // trailing icon to the right edge.
                Box(
                    modifier = Modifier.weight(1f),
                ) {
                    // Placeholder shown while the field is empty
                    if (value.isEmpty()) {
                        // The hint is shown only while value is empty; typing a single character
                        // hides it.
                        Text(
                            text = hint,
                            color = colorResource(R.color.c_9ca3af),
                            fontSize = 16.sp,
                        )
                    }
                    // The editable text is drawn after the hint in the same Box, so it lies on top
                    // of the placeholder.
                    innerTextField()
                }
                // A trailing icon appears only when a name is given. It is clickable only if the
                // field is enabled and a handler exists, so a name without a handler shows a plain
                // icon.
                if (trailingIconName != null) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clickable(enabled = enabled && onTrailingIconClick != null) {
                                onTrailingIconClick?.invoke()
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        AssetImage(
                            imageName = trailingIconName,
                            contentDescription = trailingIconContentDescription,
                            modifier = Modifier.size(24.dp),
                        )
                    }
                }
            }
        },
    )
}

/**
 * Bold 14sp text with 10dp bottom padding keeps a fixed gap above the field that follows.
 */
@Composable
fun LoginInputLabel(text: String) {
    Text(
        text = text,
        color = colorResource(R.color.c_1f2937),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 10.dp),
    )
}

/**
 * Only the checkbox changes the checked state; taps on the sentence either hit a link or do
 * nothing.
 */
@Composable
fun AgreementText(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    modifier: Modifier,
) {
    val blue = colorResource(R.color.c_2563eb)
    // The sentence is joined as prefix, link, joiner, link, with no spaces added here, so any
    // spacing must come from the localized strings.
    val agreementText = buildAnnotatedString {
        append(LanguageManager.text("login.agree_prefix"))
        // remember is keyed on the callback, so the listener is rebuilt only when a new
        // onUserAgreementClick lambda is passed.
        withLink(
            LinkAnnotation.Clickable(
                tag = USER_AGREEMENT_LINK_TAG,
                styles = TextLinkStyles(
                    style = SpanStyle(color = blue),
                ),
                linkInteractionListener = remember(onUserAgreementClick) {
                    LinkInteractionListener { onUserAgreementClick() }
                },
            ),
        ) {
            append(LanguageManager.text("login.user_agreement"))
        }
        append(LanguageManager.text("login.and"))
        // Built the same way as the first link, with its own tag, blue style and remembered
        // listener for onPrivacyPolicyClick.
        withLink(
            LinkAnnotation.Clickable(
                tag = PRIVACY_POLICY_LINK_TAG,
                styles = TextLinkStyles(
                    style = SpanStyle(color = blue),
                ),
                linkInteractionListener = remember(onPrivacyPolicyClick) {
                    LinkInteractionListener { onPrivacyPolicyClick() }
                },
            ),
        ) {
            append(LanguageManager.text("login.privacy_policy"))
        }
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.size(24.dp),
        )
        // The text style sets the base colour, and the link spans override it with blue only on
        // the two linked phrases.
        Text(
            text = agreementText,
            style = TextStyle(
                color = colorResource(R.color.c_1f2937),
                fontSize = 13.sp,
            ),
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}
