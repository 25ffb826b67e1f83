/*
 * Runs a change-password screen in Compose. ChangePasswordRoute owns the two typed passwords and
 * an in-flight flag, checks the input with validateChangePasswordInput, calls
 * ChangePasswordViewModel.changePassword, and reports each outcome in a toast. ChangePasswordPage
 * is stateless: it draws the form from the values it receives and sends edits, back presses and
 * the submit tap up through callbacks. ChangePasswordInput draws one masked field with a lock
 * icon, a hint and an eye toggle. Failed requests are turned into text by
 * changePasswordFailureMessage.
 */
package com.zalvafen.androidexample.presentation.page

import android.widget.Toast
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.resolveText
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.network.ApiResult
import com.zalvafen.androidexample.domain.validation.kPassWordRegex
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.FoldSafeCenteredContent
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar
import com.zalvafen.androidexample.presentation.viewmodel.ChangePasswordViewModel
import kotlinx.coroutines.launch

/**
 * The minimum length is used only by validation and the rule text. The maximum length also
 * truncates typed input in the change handlers.
 */
private const val CHANGE_PASSWORD_MIN_LENGTH = 8
private const val CHANGE_PASSWORD_MAX_LENGTH = 128

/**
 * Caps the form column so it does not stretch across wide or unfolded screens.
 */
private val CHANGE_PASSWORD_FORM_MAX_WIDTH = 375.dp

/**
 * Entry composable for the screen, which keeps the state and passes it down. The email identifies
 * the account sent to the view model. onPasswordChanged runs only after a Success result.
 */
@Composable
fun ChangePasswordRoute(
    email: String,
    showBackButton: Boolean,
    onBack: () -> Unit,
    onPasswordChanged: () -> Unit,
    passwordViewModel: ChangePasswordViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed passwords across configuration changes. The submitting flag
    // below uses plain remember, so it starts as false again on recreation.
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }

    // Keyed on onBack, so a new callback gives a new lambda. The lambda reads isSubmitting when it
    // is called, not when it is built, so back presses are dropped while a request is running.
    val handleBack = remember(onBack) {
        {
            if (!isSubmitting) {
                onBack()
            }
        }
    }

    // Routes the system back gesture through the same guard as the title-bar button.
    BackHandler(onBack = handleBack)

    // take caps pasted or typed text: pasting 130 characters keeps only the first 128, so the
    // field can never go past the limit.
    val onNewPasswordChange: (String) -> Unit = { value: String ->
        newPassword = value.take(CHANGE_PASSWORD_MAX_LENGTH)
    }

    val onConfirmPasswordChange: (String) -> Unit = { value: String ->
        confirmPassword = value.take(CHANGE_PASSWORD_MAX_LENGTH)
    }

    // Validation runs before the in-flight check, so an invalid form always shows its message as a
    // toast, mapped from the returned key, and nothing is sent.
    val handleConfirm: () -> Unit = {
        val inputError = validateChangePasswordInput(newPassword, confirmPassword)
        if (inputError != null) {
            Toast.makeText(context, LanguageManager.text(inputError), Toast.LENGTH_SHORT).show()
        } else if (!isSubmitting) {
            // The flag is set synchronously, before the coroutine starts, so a second tap in the
            // same frame hits the !isSubmitting guard and does not launch a duplicate request.
            isSubmitting = true
            scope.launch {
                // The finally block clears the flag even if changePassword throws or the scope is
                // cancelled when the composable leaves the composition.
                try {
                    when (val result = passwordViewModel.changePassword(email, newPassword)) {
                        is ApiResult.Success -> {
                            Toast.makeText(
                                context,
                                LanguageManager.text("settings.corporate.password_saved"),
                                Toast.LENGTH_SHORT,
                            ).show()
                            // Runs after the success toast is queued. The flag is cleared by
                            // finally after this callback returns.
                            onPasswordChanged()
                        }

                        is ApiResult.Failure -> {
                            Toast.makeText(
                                context,
                                changePasswordFailureMessage(result),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                } finally {
                    isSubmitting = false
                }
            }
        }
    }

    // Passes the hoisted state and the guarded handlers down; the page keeps no form state of its
    // own.
    ChangePasswordPage(
        newPassword = newPassword,
        confirmPassword = confirmPassword,
        isSubmitting = isSubmitting,
        showBackButton = showBackButton,
        onBack = handleBack,
        onNewPasswordChange = onNewPasswordChange,
        onConfirmPasswordChange = onConfirmPasswordChange,
        onConfirm = handleConfirm,
    )
}

/**
 * Lays out the title bar and a centred, scrollable form. Every input and the button are disabled
 * while isSubmitting is true.
 */
@Composable
private fun ChangePasswordPage(
    newPassword: String,
    confirmPassword: String,
    isSubmitting: Boolean,
    showBackButton: Boolean,
    onBack: () -> Unit,
    onNewPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
) {
    // The adaptive state lets FoldSafeCenteredContent place the form away from a fold or hinge.
    val adaptiveLayoutState = rememberAdaptiveLayoutState()

    // imePadding shrinks the column when the keyboard opens, so the scrollable form stays
    // reachable above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_f8f9fa))
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is left empty because the headline is drawn inside the form instead.
        PageTitleBar(
            title = "",
            onBack = onBack,
            showBackButton = showBackButton,
            height = 44.dp,
        )

        FoldSafeCenteredContent(
            adaptiveState = adaptiveLayoutState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // widthIn before fillMaxWidth makes the column fill at most 375dp, and TopCenter
            // centres it. Scrolling is applied before padding, so the 32dp side insets scroll with
            // the content.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = CHANGE_PASSWORD_FORM_MAX_WIDTH)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 32.dp),
            ) {
                Text(
                    text = LanguageManager.text("settings.corporate.password_title"),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 80.dp),
                    color = colorResource(R.color.c_1f2937),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )

                // Fills the placeholders from the constants: "{min}" becomes "8" and "{max}"
                // becomes "128", so the text matches what validation enforces.
                Text(
                    text = LanguageManager.text("settings.corporate.password_rule")
                        .replace("{min}", CHANGE_PASSWORD_MIN_LENGTH.toString())
                        .replace("{max}", CHANGE_PASSWORD_MAX_LENGTH.toString()),
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .widthIn(max = 280.dp)
                        .padding(top = 8.dp),
                    color = colorResource(R.color.c_6b7280),
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    textAlign = TextAlign.Center,
                )

                // Each field becomes read-only while a request is running, so the password being
                // sent cannot change under it.
                ChangePasswordInput(
                    label = LanguageManager.text("settings.corporate.password_new"),
                    value = newPassword,
                    hint = LanguageManager.text("settings.corporate.password_new_placeholder"),
                    enabled = !isSubmitting,
                    onValueChange = onNewPasswordChange,
                    modifier = Modifier.padding(top = 24.dp),
                )

                Spacer(modifier = Modifier.height(28.dp))

                ChangePasswordInput(
                    label = LanguageManager.text("settings.corporate.password_confirm"),
                    value = confirmPassword,
                    hint = LanguageManager.text("settings.corporate.password_confirm_placeholder"),
                    enabled = !isSubmitting,
                    onValueChange = onConfirmPasswordChange,
                )

                Spacer(modifier = Modifier.height(96.dp))

                // The disabled colours are set equal to the enabled ones, so the button does not
                // grey out while submitting; the spinner signals the wait instead.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !isSubmitting,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorResource(R.color.c_2563eb),
                        contentColor = colorResource(R.color.c_ffffff),
                        disabledContainerColor = colorResource(R.color.c_2563eb),
                        disabledContentColor = colorResource(R.color.c_ffffff),
                    ),
                ) {
                    // The spinner and an 8dp gap sit before the label in the button's row only
                    // during submission.
                    if (isSubmitting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = colorResource(R.color.c_ffffff),
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(
                        text = LanguageManager.text("settings.corporate.password_submit"),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Draws one password field with its label. The field shows either masked or plain text, and a
 * per-field eye toggle switches between them.
 */
@Composable
private fun ChangePasswordInput(
    label: String,
    value: String,
    hint: String,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each call site gets its own visibility flag, so revealing one field leaves the other masked.
    // The flag survives configuration changes.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.c_1f2937),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(modifier = Modifier.height(10.dp))

        // BasicTextField has no built-in styling, so the background, the padding and the
        // decorationBox below supply the whole look.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(colorResource(R.color.c_edeff2), RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp),
            enabled = enabled,
            readOnly = false,
            textStyle = TextStyle(
                color = colorResource(R.color.c_1f2937),
                fontSize = 16.sp,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (passwordVisible) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            singleLine = true,
            decorationBox = { innerTextField ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    AssetImage(
                        imageName = "input_lock.png",
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The hint is drawn only when the field is empty, in the same Box and
                        // under the inner text field, so the two overlap at the start position.
                        if (value.isEmpty()) {
                            Text(
                                text = hint,
                                color = colorResource(R.color.c_9ca3af),
                                fontSize = 16.sp,
                            )
                        }
                        innerTextField()
                    }
                    // The eye icon toggles visibility only when the field is enabled. Its content
                    // description names the action a tap will do, hide or show, not the current
                    // state.
                    AssetImage(
                        imageName = if (passwordVisible) "input_eye.png" else "input_eye_off.png",
                        contentDescription = LanguageManager.text(
                            if (passwordVisible) {
                                "settings.corporate.password_hide"
                            } else {
                                "settings.corporate.password_show"
                            },
                        ),
                        modifier = Modifier
                            .size(24.dp)
                            .clickable(enabled = enabled) { passwordVisible = !passwordVisible }
                            .padding(2.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            },
        )
    }
}

/**
 * Returns a text key for the first failing rule, or null when the input is acceptable. Order
 * matters: ("", "x") gives incomplete; ("abcdefgh1", "abcdefgh2") gives mismatch; ("abc", "abc")
 * gives invalid because its length 3 is under 8; a matching pair of valid length still fails if
 * kPassWordRegex rejects it.
 */
internal fun validateChangePasswordInput(
    newPassword: String,
    confirmPassword: String,
): String? {
    return when {
        newPassword.isEmpty() || confirmPassword.isEmpty() -> "settings.corporate.password_incomplete"
        newPassword != confirmPassword -> "settings.corporate.password_mismatch"
        newPassword.length < CHANGE_PASSWORD_MIN_LENGTH ||
            newPassword.length > CHANGE_PASSWORD_MAX_LENGTH ||
            !kPassWordRegex.matches(newPassword) -> "settings.corporate.password_invalid"
        else -> null
    }
}

/**
 * Maps a failed request to toast text. Every other code goes to resolveText with "E9999" as its
 * argument.
 */
private fun changePasswordFailureMessage(result: ApiResult.Failure): String {
    // These codes get the generic network error text.
    return if (result.code in setOf(-1002, -1003, -1005)) {
        // Uses the shared network error text.
        LanguageManager.text("network_error")
    } else {
        // Lets the failure result provide its own text, with the "E9999" key passed in.
        result.resolveText("E9999")
    }
}
