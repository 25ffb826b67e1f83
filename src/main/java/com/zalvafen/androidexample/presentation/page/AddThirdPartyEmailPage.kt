/*
 * Renders a form for adding a mail account with custom IMAP and SMTP servers and submits it as a
 * login through CustomMailLoginViewModel. AddThirdPartyEmailRoute owns the field values in
 * saveable state and fills both server hosts from the e-mail domain as the address is typed. It
 * reads login progress, errors and success from the view model's LiveData, shows errors as a toast
 * and hands success to the caller. ServerSettingsPage and the private helpers below it are
 * stateless: they draw values passed down and send every edit back through callbacks. While a
 * login runs, every input, switch and button is disabled.
 */
package com.zalvafen.androidexample.presentation.page

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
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
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.PageTitleBar
import com.zalvafen.androidexample.presentation.viewmodel.CustomMailLoginRequest
import com.zalvafen.androidexample.presentation.viewmodel.CustomMailLoginUiState
import com.zalvafen.androidexample.presentation.viewmodel.CustomMailLoginViewModel

/**
 * Stateful entry point for the form. System back, the title bar back arrow and the Cancel button
 * all run the same cancelAndBack lambda, so cancelLogin is called on the view model before onBack
 * on every exit from this form.
 */
@Composable
internal fun AddThirdPartyEmailRoute(
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    loginViewModel: CustomMailLoginViewModel = viewModel()
) {
    // The initial CustomMailLoginUiState() gives the first composition a value before the LiveData
    // has emitted, so uiState is never null here.
    val uiState by loginViewModel.uiState.observeAsState(CustomMailLoginUiState())
    val context = LocalContext.current
    // rememberSaveable keeps each field across configuration changes and saved-state restoration.
    // Without it, rotating the device would clear the form.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var imapServer by rememberSaveable { mutableStateOf("") }
    // Ports are kept as strings so the field can be empty while the user is editing. They start at
    // the defaults declared at the bottom of this file.
    var imapPort by rememberSaveable { mutableStateOf(DEFAULT_IMAP_PORT) }
    var smtpServer by rememberSaveable { mutableStateOf("") }
    var smtpPort by rememberSaveable { mutableStateOf(DEFAULT_SMTP_PORT) }
    var imapSslTlsEnabled by rememberSaveable { mutableStateOf(true) }
    var smtpSslTlsEnabled by rememberSaveable { mutableStateOf(true) }

    // This lambda is shared by BackHandler, the title bar and the Cancel button. cancelLogin is
    // called first, so the view model is told before the caller leaves the screen.
    val cancelAndBack = {
        loginViewModel.cancelLogin()
        onBack()
    }
    // Intercepts the system back gesture so it takes the same cancel path as the on-screen buttons
    // and does not simply pop the screen.
    BackHandler(onBack = cancelAndBack)

    // Keyed on the error value, so the effect runs once each time the error changes and not on
    // every recomposition. A null error does nothing.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { error ->
            Toast.makeText(context, LanguageManager.text(error.messageKey), Toast.LENGTH_LONG).show()
            // onErrorHandled is reported only after the toast has been shown.
            loginViewModel.onErrorHandled()
        }
    }

    // Keyed on the success flag. A change back to false also restarts the effect, but the if check
    // makes that case do nothing.
    LaunchedEffect(uiState.loginSucceeded) {
        if (uiState.loginSucceeded) {
            // The flag is reported as handled before onLoginSuccess runs, so the view model is
            // told even if the caller navigates away at once.
            loginViewModel.onLoginSuccessHandled()
            onLoginSuccess()
        }
    }

    ServerSettingsPage(
        email = email,
        password = password,
        imapServer = imapServer,
        imapPort = imapPort,
        smtpServer = smtpServer,
        smtpPort = smtpPort,
        imapSslTlsEnabled = imapSslTlsEnabled,
        smtpSslTlsEnabled = smtpSslTlsEnabled,
        isLoggingIn = uiState.isLoggingIn,
        onEmailChange = { newEmail ->
            val oldServer = email.toServerHost()
            val newServer = newEmail.toServerHost()
            email = newEmail
            // Keep server fields in sync with the e-mail domain unless the user edited them
            if (imapServer.isBlank() || imapServer == oldServer) {
                imapServer = newServer
            }
            if (smtpServer.isBlank() || smtpServer == oldServer) {
                // The SMTP field is checked on its own, so one server can follow the domain while
                // the other keeps a value the user typed.
                smtpServer = newServer
            }
        },
        onPasswordChange = { password = it },
        onImapServerChange = { imapServer = it },
        onImapPortChange = { imapPort = it.onlyPortDigits() },
        onSmtpServerChange = { smtpServer = it },
        onSmtpPortChange = { smtpPort = it.onlyPortDigits() },
        onImapSslTlsChange = { imapSslTlsEnabled = it },
        onSmtpSslTlsChange = { smtpSslTlsEnabled = it },
        onBack = cancelAndBack,
        onConfirm = {
            loginViewModel.login(
                context = context.applicationContext,
                request = CustomMailLoginRequest(
                    email = email,
                    password = password,
                    imapServer = imapServer,
                    imapPort = imapPort,
                    smtpServer = smtpServer,
                    smtpPort = smtpPort
                )
            )
        }
    )
}

/**
 * Stateless layout for the form. A title bar sits at the top, a scrolling body holds three
 * sections (account, IMAP, SMTP) and a fixed action bar sits at the bottom. Every value comes in
 * as a parameter and every edit goes out through a callback.
 */
@Composable
private fun ServerSettingsPage(
    email: String,
    password: String,
    imapServer: String,
    imapPort: String,
    smtpServer: String,
    smtpPort: String,
    imapSslTlsEnabled: Boolean,
    smtpSslTlsEnabled: Boolean,
    isLoggingIn: Boolean,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onImapServerChange: (String) -> Unit,
    onImapPortChange: (String) -> Unit,
    onSmtpServerChange: (String) -> Unit,
    onSmtpPortChange: (String) -> Unit,
    onImapSslTlsChange: (Boolean) -> Unit,
    onSmtpSslTlsChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onConfirm: () -> Unit
) {
    // imePadding shrinks the box by the keyboard height, so the action bar stays above the soft
    // keyboard and is not covered by it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7))
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // widthIn caps the column at SERVER_SETTINGS_MAX_WIDTH and align centers it. On a wide
        // screen the form stays 560dp wide with background on both sides.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = SERVER_SETTINGS_MAX_WIDTH)
                .fillMaxSize()
        ) {
            PageTitleBar(title = LanguageManager.text("settings.third_party.server_settings"), onBack = onBack)
            // weight(1f) gives this column the height left between the title bar and the action
            // bar. That bounded height is what lets verticalScroll work while both bars stay in
            // place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                Spacer(modifier = Modifier.height(12.dp))
                ServerSettingsSection {
                    ServerSettingsInput(
                        label = LanguageManager.text("settings.third_party.server_email_label"),
                        value = email,
                        hint = LanguageManager.text("settings.third_party.email_hint"),
                        iconName = "input_email.png",
                        keyboardType = KeyboardType.Email,
                        enabled = !isLoggingIn,
                        onValueChange = onEmailChange
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    // PasswordVisualTransformation only masks what is drawn. The value passed up
                    // through onPasswordChange is the plain text.
                    ServerSettingsInput(
                        label = LanguageManager.text("settings.third_party.password_label"),
                        value = password,
                        hint = LanguageManager.text("settings.third_party.password_hint"),
                        iconName = "input_verifycode.png",
                        keyboardType = KeyboardType.Password,
                        enabled = !isLoggingIn,
                        onValueChange = onPasswordChange,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                ServerSettingsSection {
                    // KeyboardType.Uri asks the IME for a layout suited to host names. Unlike the
                    // port fields, the typed text reaches onImapServerChange unfiltered.
                    ServerSettingsInput(
                        label = LanguageManager.text("settings.third_party.imap_server"),
                        value = imapServer,
                        hint = LanguageManager.text("settings.third_party.imap_hint"),
                        iconName = "mail_sever_url.png",
                        keyboardType = KeyboardType.Uri,
                        enabled = !isLoggingIn,
                        onValueChange = onImapServerChange
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    // This field uses KeyboardType.Number. The route still filters the text
                    // through onlyPortDigits, because a keyboard type does not stop pasted or
                    // other non-digit input.
                    ServerSettingsInput(
                        label = LanguageManager.text("settings.third_party.port"),
                        value = imapPort,
                        hint = LanguageManager.text("settings.third_party.imap_port_hint"),
                        iconName = "mail_sever_port.png",
                        keyboardType = KeyboardType.Number,
                        enabled = !isLoggingIn,
                        onValueChange = onImapPortChange
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    ServerSettingsTlsRow(
                        checked = imapSslTlsEnabled,
                        enabled = !isLoggingIn,
                        onCheckedChange = onImapSslTlsChange
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))
                ServerSettingsSection {
                    ServerSettingsInput(
                        label = LanguageManager.text("settings.third_party.smtp_server"),
                        value = smtpServer,
                        hint = LanguageManager.text("settings.third_party.smtp_hint"),
                        iconName = "mail_sever_url.png",
                        keyboardType = KeyboardType.Uri,
                        enabled = !isLoggingIn,
                        onValueChange = onSmtpServerChange
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    ServerSettingsInput(
                        label = LanguageManager.text("settings.third_party.port"),
                        value = smtpPort,
                        hint = LanguageManager.text("settings.third_party.smtp_port_hint"),
                        iconName = "mail_sever_port.png",
                        keyboardType = KeyboardType.Number,
                        enabled = !isLoggingIn,
                        onValueChange = onSmtpPortChange
                    )
                    Spacer(modifier = Modifier.height(18.dp))
                    ServerSettingsTlsRow(
                        checked = smtpSslTlsEnabled,
                        enabled = !isLoggingIn,
                        onCheckedChange = onSmtpSslTlsChange
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            ServerSettingsActionBar(
                isLoggingIn = isLoggingIn,
                onCancel = onBack,
                onConfirm = onConfirm
            )
        }
    }
}

/**
 * Shared background and 16dp padding for one group of fields. The content lambda runs in
 * ColumnScope, so its children stack vertically.
 */
@Composable
private fun ServerSettingsSection(
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_f8f9fa))
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        content()
    }
}

/**
 * One labeled single-line text field. The label is drawn above, and the decoration box places an
 * icon, the hint and the editable text inside a rounded 48dp field.
 */
@Composable
private fun ServerSettingsInput(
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
    // BasicTextField is used with its own decorationBox. It does not draw a hint, icon or
    // background itself, so this code adds them.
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
                // The icon is decorative, so its contentDescription is null and accessibility
                // services skip it.
                AssetImage(
                    imageName = iconName,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) lets the text area take the row width left after the 20dp icon and
                // the 12dp spacer.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The hint is shown only while the value is empty. It is drawn in the same Box
                    // as the inner field, so the two overlap at the top start.
                    if (value.isEmpty()) {
                        Text(
                            text = hint,
                            color = colorResource(R.color.c_9ca3af),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                    // BasicTextField requires innerTextField to be called exactly once inside
                    // decorationBox. This call is where the editable text and the cursor are
                    // placed.
                    innerTextField()
                }
            }
        }
    )
}

/**
 * Label on the left and switch on the right. SpaceBetween pushes them to opposite edges of the
 * row.
 */
@Composable
private fun ServerSettingsTlsRow(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = LanguageManager.text("settings.third_party.ssl_tls"),
            color = colorResource(R.color.c_1f2937),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.5.sp
        )
        ServerSettingsSwitch(
            checked = checked,
            enabled = enabled,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * Custom-drawn switch. The track is 48 by 28dp, and the 4dp padding leaves a 40 by 20dp inner
 * area. The 20dp thumb therefore fills the height and moves 20dp between the two ends.
 */
@Composable
private fun ServerSettingsSwitch(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // A blue track means checked and a gray track means unchecked. The value is recomputed on each
    // recomposition from checked.
    val trackColor = if (checked) colorResource(R.color.c_2563eb) else colorResource(R.color.c_cbd5e1)
    // toggleable follows clip and background, so the whole rounded 48 by 28dp track is the touch
    // target. It calls onCheckedChange with the opposite of checked.
    Box(
        modifier = Modifier
            .width(48.dp)
            .height(28.dp)
            .clip(CircleShape)
            .background(trackColor)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange
            )
            .padding(4.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .shadow(elevation = 1.dp, shape = CircleShape)
                .background(colorResource(R.color.c_ffffff), CircleShape)
        )
    }
}

/**
 * Bottom bar with Cancel and OK buttons of equal width. navigationBarsPadding keeps the buttons
 * clear of the system navigation bar.
 */
@Composable
private fun ServerSettingsActionBar(
    isLoggingIn: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.c_f8f9fa))
            .navigationBarsPadding()
    ) {
        HorizontalDivider(color = colorResource(R.color.c_1a2563eb))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The disabled colors match the enabled ones, so the Cancel button looks the same
            // while a login runs even though it cannot be clicked.
            Button(
                onClick = onCancel,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = !isLoggingIn,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.c_1a2563eb),
                    contentColor = colorResource(R.color.c_2563eb),
                    disabledContainerColor = colorResource(R.color.c_1a2563eb),
                    disabledContentColor = colorResource(R.color.c_2563eb)
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp)
            ) {
                Text(
                    text = LanguageManager.text("common.cancel"),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // OK also keeps its colors when disabled. The only visible change during a login is
            // the spinner in place of the text.
            Button(
                onClick = onConfirm,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = !isLoggingIn,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.c_2563eb),
                    contentColor = Color.White,
                    disabledContainerColor = colorResource(R.color.c_2563eb),
                    disabledContentColor = Color.White
                )
            ) {
                // The spinner is 20dp with a thin stroke so it fits inside the 48dp button and
                // does not change the button's height.
                if (isLoggingIn) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = LanguageManager.text("common.ok"),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

// Domain part of an e-mail address, or "" if it does not look like a host name
private fun String.toServerHost(): String {
    val host = substringAfter('@', "").trim()
    // A host needs at least one dot and no spaces. Example: "user@localhost" gives "", and "a@b
    // c.com" gives "". A result of "" counts as blank in the route's check, so the server fields
    // can still be filled later.
    return if (host.contains('.') && ' ' !in host) host else ""
}

/**
 * Keeps only the digits, then at most five of them, since the highest port, 65535, has five
 * digits. Example: "99a3x" gives "993", and "1234567" gives "12345".
 */
private fun String.onlyPortDigits(): String = filter { it.isDigit() }.take(5)

/**
 * 993 is the well-known port for IMAP over SSL/TLS.
 */
private const val DEFAULT_IMAP_PORT = "993"
/**
 * 587 is the well-known port for SMTP message submission.
 */
private const val DEFAULT_SMTP_PORT = "587"
/**
 * Maximum width of the form column, used by widthIn in ServerSettingsPage.
 */
private val SERVER_SETTINGS_MAX_WIDTH = 560.dp
