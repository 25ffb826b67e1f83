/*
 * Shows a password-reset form that collects an email and an authorization code and hands both to
 * onSubmit when the button is pressed, while the title bar's back action calls onBack. Both texts
 * live in saveable state in ResetPwdPage and flow down into ResetPwdInput as plain values; edits
 * come back up through onValueChange lambdas that write the state. ResetPwdInput draws a label
 * above a BasicTextField, and ResetPwdInputContent is that field's decoration: an icon, a hint
 * shown only while the text is empty, and the editable text itself. On pad layouts the form is
 * narrowed and centred; otherwise it spans the full width.
 */
package com.zalvafen.androidexample.presentation.page

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveNavigationType
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar

@Composable
fun ResetPwdPage(
    onBack: () -> Unit,
    onSubmit: (email: String, authorizationCode: String) -> Unit
) {
    // rememberSaveable keeps each typed value across configuration changes such as rotation, not
    // only across recompositions; both fields start as empty strings.
    var email by rememberSaveable { mutableStateOf("") }
    var authorizationCode by rememberSaveable { mutableStateOf("") }
    val adaptiveLayoutState = rememberAdaptiveLayoutState()
    // Only the NavigationRail navigation type counts as a pad layout; every other type gets the
    // full-width phone form.
    val isPadLayout = adaptiveLayoutState.navigationType == AdaptiveNavigationType.NavigationRail

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PageTitleBar(
            title = LanguageManager.text("reset_password.title"),
            onBack = onBack,
        )

        // weight(1f) gives this box all the height left under the title bar, so maxHeight here is
        // that remaining height rather than the screen height.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // On pad layouts the form width is capped at the shorter side of the available space.
            val contentWidth = if (isPadLayout) {
                // For example, 1280 dp of width and 800 dp of remaining height give an 800 dp wide
                // form, centred by TopCenter below; in portrait, 800 by 1200 also gives 800.
                minOf(maxWidth, maxHeight)
            } else {
                maxWidth
            }
            // The width is set before the padding, so the 16 dp side padding sits inside
            // contentWidth. verticalScroll lets the form scroll when its fixed heights exceed the
            // space in the box.
            Column(
                modifier = Modifier
                    .width(contentWidth)
                    .align(Alignment.TopCenter)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The 160 dp top padding is part of the scrolling content, so it scrolls away with
                // the heading rather than staying fixed.
                Text(
                    text = LanguageManager.text("reset_password.title"),
                    color = colorResource(id = R.color.c_1f2937),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 160.dp),
                )

                Text(
                    text = LanguageManager.text("reset_password.description"),
                    color = colorResource(id = R.color.c_6b7280),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 8.dp),
                )

                ResetPwdInput(
                    label = LanguageManager.text("reset_password.email_label"),
                    value = email,
                    hint = LanguageManager.text("reset_password.email_hint"),
                    iconName = "input_email.png",
                    keyboardType = KeyboardType.Email,
                    onValueChange = { email = it },
                    modifier = Modifier.padding(top = 32.dp),
                )

                // PasswordVisualTransformation only masks what is drawn; authorizationCode still
                // holds the real characters, and those are what onSubmit receives.
                ResetPwdInput(
                    label = LanguageManager.text("reset_password.authorization_code"),
                    value = authorizationCode,
                    hint = LanguageManager.text("reset_password.authorization_hint"),
                    iconName = "input_lock.png",
                    keyboardType = KeyboardType.Password,
                    onValueChange = { authorizationCode = it },
                    modifier = Modifier.padding(top = 24.dp),
                    visualTransformation = PasswordVisualTransformation(),
                )

                Spacer(modifier = Modifier.height(64.dp))

                // The values are passed exactly as typed, with no trimming or validation here, so
                // empty strings can reach onSubmit.
                Button(
                    onClick = { onSubmit(email, authorizationCode) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(id = R.color.c_2563eb),
                    ),
                ) {
                    // The button label reuses the login screen's submit text key.
                    Text(
                        text = LanguageManager.text("login.submit"),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * ResetPwdInput keeps no state of its own: the field shows whatever value it is given, so the
 * caller's onValueChange must store the new text or typing has no visible effect.
 */
@Composable
private fun ResetPwdInput(
    label: String,
    value: String,
    hint: String,
    iconName: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = colorResource(id = R.color.c_1f2937),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 10.dp),
        )

        // The 48 dp height and the 16 dp inner padding apply to the whole field, including the
        // icon row drawn by decorationBox, so the icon sits 16 dp in from the rounded background's
        // edge.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(
                    color = colorResource(id = R.color.c_edeff2),
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 16.dp),
            textStyle = TextStyle(
                color = colorResource(id = R.color.c_1f2937),
                fontSize = 16.sp,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            visualTransformation = visualTransformation,
            decorationBox = { innerTextField ->
                ResetPwdInputContent(
                    value = value,
                    hint = hint,
                    iconName = iconName,
                    innerTextField = innerTextField,
                )
            },
        )
    }
}

/**
 * ResetPwdInputContent lays out the inside of one field: a fixed-size icon, then a flexible area
 * where the hint and the editable text share the same top-left corner.
 */
@Composable
private fun ResetPwdInputContent(
    value: String,
    hint: String,
    iconName: String,
    innerTextField: @Composable () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A null contentDescription makes the icon decorative, so accessibility services skip it
        // and announce only the field.
        AssetImage(
            imageName = iconName,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text area the row width left after the 24 dp icon and the 12 dp
        // spacer, so long input scrolls inside it instead of pushing the icon out.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint is drawn only while value is empty, and it is drawn first so the inner text
            // field and its cursor lie on top of it in the Box.
            if (value.isEmpty()) {
                Text(
                    text = hint,
                    color = colorResource(id = R.color.c_9ca3af),
                    fontSize = 16.sp,
                )
            }
            // innerTextField is the actual editable text; the decoration must call it exactly
            // once, or the field cannot show text or take input.
            innerTextField()
        }
    }
}
