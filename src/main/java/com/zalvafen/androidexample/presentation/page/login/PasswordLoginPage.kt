/*
 * Renders the email and password fields of the password login form without holding their values.
 * The caller owns both strings and receives each edit through its callback. Every edit passes
 * through sanitizePasswordLoginInput with a field-specific limit before it is reported. The only
 * local state is whether the password is shown in clear text.
 */
package com.zalvafen.androidexample.presentation.page.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.domain.validation.filterLoginCredentialInput
import com.zalvafen.androidexample.domain.validation.kEmailMaxLength
import com.zalvafen.androidexample.domain.validation.kPassWordMaxLength

@Composable
fun PasswordLoginPage(
    email: String,
    password: String,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit
) {
    // rememberSaveable keeps this choice across configuration changes and saved-state restoration,
    // and it starts false so the password is masked by default.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }

    Column {
        // The field shows a new value only after the caller stores the sanitized string from
        // onEmailChange and passes it back as email.
        LoginInput(
            label = LanguageManager.text("login.enterprise_email"),
            value = email,
            hint = LanguageManager.text("login.enter_email"),
            iconName = "input_email.png",
            keyboardType = KeyboardType.Email,
            onValueChange = { onEmailChange(sanitizePasswordLoginInput(it, maxLength = kEmailMaxLength)) }
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Flipping passwordVisible swaps the transformation, the icon image and its description
        // together, so they always match.
        LoginInput(
            label = LanguageManager.text("login.password"),
            value = password,
            hint = LanguageManager.text("login.enter_password"),
            iconName = "input_lock.png",
            keyboardType = KeyboardType.Password,
            onValueChange = { onPasswordChange(sanitizePasswordLoginInput(it, maxLength = kPassWordMaxLength)) },
            visualTransformation = if (passwordVisible) {
                VisualTransformation.None
            } else {
                // Masking only changes what is drawn, and the string passed to onPasswordChange is
                // not masked.
                PasswordVisualTransformation()
            },
            trailingIconName = if (passwordVisible) "input_eye.png" else "input_eye_off.png",
            trailingIconContentDescription = LanguageManager.text(
                if (passwordVisible) {
                    "settings.corporate.password_hide"
                } else {
                    "settings.corporate.password_show"
                }
            ),
            onTrailingIconClick = { passwordVisible = !passwordVisible }
        )
    }
}

/**
 * The credential filter runs first, then every whitespace character, including inner spaces and
 * line breaks, is removed. Only then is the result cut to maxLength, so the limit counts surviving
 * characters. take returns the whole string when it is shorter than maxLength and an empty string
 * for 0, and it throws for a negative limit.
 */
fun sanitizePasswordLoginInput(
    value: String,
    maxLength: Int
): String {
    return filterLoginCredentialInput(value)
        .filterNot { it.isWhitespace() }
        .take(maxLength)
}
