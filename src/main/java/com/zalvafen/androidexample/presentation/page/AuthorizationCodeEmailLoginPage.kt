/*
 * Shows a login screen for email providers that sign in with an authorization code or client
 * password, and passes the entered credentials to MailAccountViewModel. The route reads the view
 * model's LiveData state, keeps the typed account and credential in saveable state, and hands both
 * plus callbacks to a stateless page that draws the top bar, header, two inputs and a submit
 * button. Two effects watch the view model's destination and error message: they navigate on
 * success or show a toast, and report each one as handled. Every way back, system or on-screen,
 * cancels any login in progress before leaving.
 */
package com.zalvafen.androidexample.presentation.page

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.imePadding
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.domain.model.EmailAuthenticationMode
import com.zalvafen.androidexample.domain.model.EmailProvider
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.viewmodel.MailAccountDestination
import com.zalvafen.androidexample.presentation.viewmodel.MailAccountViewModel

/**
 * Picks the text keys, icon and default domain for each supported provider; any other provider
 * makes error() throw IllegalStateException. QQ, 163 and 126 share the authorization-code label
 * and hint keys.
 */
private fun EmailProvider.authorizationCodeLoginUiModel(): AuthorizationCodeEmailLoginUiModel {
    return when (this) {
        EmailProvider.QQ -> AuthorizationCodeEmailLoginUiModel(
            titleKey = "provider.login.qq",
            accountHintKey = "provider.login.account_hint.qq",
            credentialLabelKey = "settings.third_party.auth_code_label",
            credentialHintKey = "settings.third_party.auth_code_hint",
            iconName = "provider_add_qq.png",
            defaultDomain = "qq.com",
        )

        // WECOM uses the client-password label and has no default domain, so onLogin sends a bare
        // user name unchanged.
        EmailProvider.WECOM -> AuthorizationCodeEmailLoginUiModel(
            titleKey = "provider.login.wecom",
            accountHintKey = "provider.login.account_hint.wecom",
            credentialLabelKey = "provider.login.client_password_label",
            credentialHintKey = "provider.login.client_password_hint",
            iconName = "provider_add_wecom.png",
            defaultDomain = null,
        )

        EmailProvider.NETEASE_163 -> AuthorizationCodeEmailLoginUiModel(
            titleKey = "provider.login.email163",
            accountHintKey = "provider.login.account_hint.email163",
            credentialLabelKey = "settings.third_party.auth_code_label",
            credentialHintKey = "settings.third_party.auth_code_hint",
            iconName = "provider_add_163.png",
            defaultDomain = "163.com",
        )

        EmailProvider.NETEASE_126 -> AuthorizationCodeEmailLoginUiModel(
            titleKey = "provider.login.email126",
            accountHintKey = "provider.login.account_hint.email126",
            credentialLabelKey = "settings.third_party.auth_code_label",
            credentialHintKey = "settings.third_party.auth_code_hint",
            iconName = "provider_add_126.png",
            defaultDomain = "126.com",
        )

        else -> error("Only app-password providers can open this page")
    }
}

/**
 * Builds the screen's state and callbacks from the view model and renders
 * AuthorizationCodeEmailLoginPage with them.
 */
@Composable
fun AuthorizationCodeEmailLoginRoute(
    provider: EmailProvider,
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    // Throws IllegalArgumentException for any provider whose mode is not APP_PASSWORD, before any
    // state or view model is touched.
    require(provider.authenticationMode == EmailAuthenticationMode.APP_PASSWORD)

    val context = LocalContext.current
    val viewModel: MailAccountViewModel = viewModel()
    // observeAsState with no initial value yields null until the LiveData emits, which is why
    // every read below uses a safe call.
    val accountState by viewModel.uiState.observeAsState()
    val uiModel = provider.authorizationCodeLoginUiModel()

    // rememberSaveable keeps both typed values across configuration changes and activity
    // recreation, not just recompositions.
    var account by rememberSaveable { mutableStateOf("") }
    var credential by rememberSaveable { mutableStateOf("") }
    // A null state counts as not logging in, so the fields and button start enabled.
    val isLoggingIn = accountState?.isLoggingIn == true

    // One lambda serves the system back gesture and the top bar's back icon, so both paths cancel
    // the login first.
    val cancelAndBack: () -> Unit = {
        viewModel.cancelLogin()
        onBack()
    }
    BackHandler(onBack = cancelAndBack)

    // The effect restarts only when the destination changes, and only MAILBOX acts. The view model
    // is told the destination was handled before onLoginSuccess runs.
    LaunchedEffect(accountState?.destination) {
        if (accountState?.destination == MailAccountDestination.MAILBOX) {
            viewModel.onDestinationHandled()
            onLoginSuccess()
        }
    }

    // Returns early while there is no message. Because the effect is keyed on the message, the
    // same text emitted again without an intermediate change shows no second toast.
    LaunchedEffect(accountState?.errorMessage) {
        val message = accountState?.errorMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.onErrorHandled()
    }

    val onAccountChange: (String) -> Unit = { account = it }
    val onCredentialChange: (String) -> Unit = { credential = it }
    val onLogin: () -> Unit = {
        val normalizedAccount = account.trim()
        // A bare user name gets the provider's default domain appended
        val resolvedAccount = if (
            normalizedAccount.isNotEmpty() &&
            !normalizedAccount.contains('@') &&
            uiModel.defaultDomain != null
        ) {
            "$normalizedAccount@${uiModel.defaultDomain}"
        } else {
            // Used for empty input, for input containing "@", and for every WECOM account, whose
            // defaultDomain is null.
            normalizedAccount
        }

        viewModel.saveAccount(
            context,
            provider,
            resolvedAccount,
            credential
        )
    }

    // The page holds no state of its own; every value and event comes from the route.
    AuthorizationCodeEmailLoginPage(
        uiModel = uiModel,
        account = account,
        credential = credential,
        isLoggingIn = isLoggingIn,
        onAccountChange = onAccountChange,
        onCredentialChange = onCredentialChange,
        onBack = cancelAndBack,
        onLogin = onLogin
    )
}

/**
 * Lays the screen out as a full-size background box holding a column capped at 560dp and centred
 * at the top. That column stacks the fixed top bar over a scrollable body.
 */
@Composable
private fun AuthorizationCodeEmailLoginPage(
    uiModel: AuthorizationCodeEmailLoginUiModel,
    account: String,
    credential: String,
    isLoggingIn: Boolean,
    onAccountChange: (String) -> Unit,
    onCredentialChange: (String) -> Unit,
    onBack: () -> Unit,
    onLogin: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_f8f9fa)), contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 560.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AuthorizationCodeEmailLoginTopBar(onBack = onBack)
            // weight(1f) gives the body all the height left under the 44dp top bar. imePadding
            // comes before verticalScroll, so the scroll viewport shrinks when the keyboard opens
            // and the fields can scroll above it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .imePadding()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Fixed gaps of 78dp above and 48dp below the header set the vertical rhythm of
                // the form.
                Spacer(modifier = Modifier.height(78.dp))
                AuthorizationCodeEmailLoginHeader(uiModel = uiModel)
                Spacer(modifier = Modifier.height(48.dp))

                // Caps the form at 375dp and then pads 32dp on each side, so the fields are at
                // most 311dp wide.
                Column(
                    modifier = Modifier
                        .widthIn(max = 375.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 32.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Both fields and the button share the negation of isLoggingIn, so nothing can
                    // be edited or resubmitted while a login is running.
                    AuthorizationCodeEmailLoginInput(
                        label = LanguageManager.text("provider.login.account_label"),
                        value = account,
                        hint = LanguageManager.text(uiModel.accountHintKey),
                        iconName = "input_person.png",
                        keyboardType = KeyboardType.Email,
                        enabled = isLoggingIn.not(),
                        onValueChange = onAccountChange
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // Uses the password keyboard and masks the typed characters; the label and
                    // hint keys come from the provider's model.
                    AuthorizationCodeEmailLoginInput(
                        label = LanguageManager.text(uiModel.credentialLabelKey),
                        value = credential,
                        hint = LanguageManager.text(uiModel.credentialHintKey),
                        iconName = "input_lock.png",
                        keyboardType = KeyboardType.Password,
                        enabled = isLoggingIn.not(),
                        onValueChange = onCredentialChange,
                        visualTransformation = PasswordVisualTransformation()
                    )
                    Spacer(modifier = Modifier.height(80.dp))
                    // The disabled colours equal the enabled ones, so the button does not grey out
                    // during login. The spinner and the submitting text show the busy state
                    // instead.
                    Button(
                        onClick = onLogin,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        enabled = isLoggingIn.not(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.c_2563eb),
                            contentColor = colorResource(R.color.c_ffffff),
                            disabledContainerColor = colorResource(R.color.c_2563eb),
                            disabledContentColor = colorResource(R.color.c_ffffff)
                        ),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 1.dp)
                    ) {
                        // The 20dp spinner and its 8dp gap appear only while logging in, and they
                        // sit before the label inside the button's row.
                        if (isLoggingIn) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = colorResource(R.color.c_ffffff),
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                        }
                        Text(
                            text = LanguageManager.text(if (isLoggingIn) "login.submitting" else "login.submit"),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 24.sp
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Uses the same 375dp cap and 32dp padding as the form, so the icon lines up with the input
 * labels.
 */
@Composable
private fun AuthorizationCodeEmailLoginHeader(uiModel: AuthorizationCodeEmailLoginUiModel) {
    Row(
        modifier = Modifier
            .widthIn(max = 375.dp)
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AssetImage(
            imageName = uiModel.iconName,
            contentDescription = null,
            modifier = Modifier.size(50.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = LanguageManager.text(uiModel.titleKey),
            color = colorResource(R.color.c_1f2937),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp,
            maxLines = 1
        )
    }
}

/**
 * Draws a 44dp bar with one back icon. clickable comes before the 8dp padding, so the whole 44dp
 * square responds to taps while the image draws at 28dp.
 */
@Composable
private fun AuthorizationCodeEmailLoginTopBar(onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.c_f8f9fa))
            .padding(start = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        AssetImage(
            imageName = "navi_back.png",
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp)
                .clickable(onClick = onBack)
                .padding(8.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Emits the label, a 10dp gap and the field straight into the caller's Column, with no wrapping
 * container. The default visualTransformation leaves the text unmasked.
 */
@Composable
private fun AuthorizationCodeEmailLoginInput(
    label: String,
    value: String,
    hint: String,
    iconName: String,
    keyboardType: KeyboardType,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
    visualTransformation: VisualTransformation = VisualTransformation.None
) {
    Text(
        text = label,
        color = colorResource(R.color.c_1f2937),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 22.5.sp
    )
    Spacer(modifier = Modifier.height(10.dp))
    // The rounded background is applied before the horizontal padding, so it spans the full width
    // while the icon and text are inset 16dp. singleLine keeps the content within the 48dp height.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(colorResource(R.color.c_edeff2), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp),
        enabled = enabled,
        textStyle = TextStyle(
            color = colorResource(R.color.c_1f2937),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        visualTransformation = visualTransformation,
        decorationBox = { innerTextField ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The leading icon and its 12dp gap belong to the decoration, so they stay outside
                // the editable text.
                AssetImage(
                    imageName = iconName,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(modifier = Modifier.width(12.dp))
                Box(modifier = Modifier.weight(1f)) {
                    // The hint shows only while the value is empty. It shares a Box with
                    // innerTextField, so the cursor is drawn over the hint rather than beside it.
                    if (value.isEmpty()) {
                        Text(
                            text = hint,
                            color = colorResource(R.color.c_9ca3af),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    innerTextField()
                }
            }
        }
    )
}
