/*
 * Renders the login screen and keeps the form's own state: email, password, phone, SMS code, the
 * chosen country and its dialing prefix, the SMS resend countdown and the agreement flag. Each
 * user action is handed to the caller through the lambda parameters. LoginUiState decides which
 * mode is shown, the submitting and sending flags, the error key and any tenant or account list.
 * When such a list is non-empty, a selection page replaces the form entirely. The chosen country
 * is checked against the loaded whitelist and replaced by a fallback when it is missing, and in
 * SMS mode the submit button stays disabled until a prefix is verified.
 */
package com.zalvafen.androidexample.presentation.page.login

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.LocalAutofillHighlightBrush
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.business.reference.WMailCountry
import com.zalvafen.androidexample.domain.validation.kEmailMaxLength
import com.zalvafen.androidexample.domain.validation.kPassWordMaxLength
import com.zalvafen.androidexample.domain.validation.kPhoneMaxLength
import com.zalvafen.androidexample.domain.validation.kSMSCodeLength
import com.zalvafen.androidexample.presentation.activity.CountryActivity
import com.zalvafen.androidexample.presentation.adaptive.AdaptiveNavigationType
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.page.LoginAccountSuccessPage
import com.zalvafen.androidexample.presentation.page.LoginSuccessPage
import com.zalvafen.androidexample.presentation.page.common.ActionConfirmationDialog
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.common.FoldSafeCenteredContent
import com.zalvafen.androidexample.presentation.viewmodel.LoginUiState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * Used both to turn the countdown's remaining milliseconds into seconds and to cap each countdown
 * tick at one second.
 */
private const val MILLIS_PER_SECOND = 1_000L
/**
 * ISO code that preferredLoginCountry looks for first when the current selection is not in the
 * whitelist.
 */
private const val DEFAULT_ISO_COUNTRY_CODE = "CN"
/**
 * Upper bound on the form column width in the rail (pad) layout; in the phone layout the column
 * takes the full width.
 */
private val LOGIN_PANEL_MAX_WIDTH = 720.dp

@Composable
fun LoginPage(
    uiState: LoginUiState,
    availableCountries: List<WMailCountry>,
    isCountryWhitelistLoaded: Boolean,
    onRefreshCountries: () -> Unit,
    onSelectPasswordLogin: () -> Unit,
    onSelectSmsLogin: () -> Unit,
    onEmailPasswordLogin: (String, String, Boolean) -> Unit,
    onSendSmsCode: (String, String) -> Unit,
    onSmsLogin: (String, String, String, Boolean) -> Unit,
    onTenantEmailSelected: (Int, Long) -> Unit,
    onContinueAccountSelection: () -> Unit,
    onCancelAccountSelection: () -> Unit,
    onClearLoginError: () -> Unit,
    onClose: () -> Unit,
    onOpenTermsOfService: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit
) {
    // Needed only to build the Intent that opens CountryActivity.
    val context = LocalContext.current
    val adaptiveLayoutState = rememberAdaptiveLayoutState()
    val loginScrollState = rememberScrollState()
    // Saveable fields survive configuration changes and process recreation, so typed input and the
    // chosen country are restored.
    var email by rememberSaveable { mutableStateOf("") }
    // Unlike the other inputs, the password is held with plain remember, so it is not restored
    // after the activity is recreated.
    var password by remember { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // countryCode and phonePrefix start empty and are filled either from CountryActivity's result
    // or by the whitelist effect below; the prefix is what is sent with the phone number.
    var countryCode by rememberSaveable { mutableStateOf("") }
    var phonePrefix by rememberSaveable { mutableStateOf("") }
    // True only while the current prefix comes from the loaded whitelist or from a picker result;
    // it gates the submit button and is passed to SmsLoginPage in SMS mode.
    var availableCountriesVerified by remember { mutableStateOf(false) }
    // Epoch milliseconds at which the SMS resend cooldown ends, with 0 meaning no countdown; being
    // saveable, it lets the countdown resume after recreation.
    var countdownDeadline by rememberSaveable { mutableLongStateOf(0L) }
    // Initialised from the restored deadline, so a recreated screen shows the right number of
    // seconds before the ticking effect runs its first pass.
    var countdownSeconds by remember { mutableIntStateOf(remainingCountdownSeconds(countdownDeadline)) }
    var agreementAccepted by rememberSaveable { mutableStateOf(false) }
    var agreementDialogVisible by rememberSaveable { mutableStateOf(false) }
    // Clears the password and code before leaving the selection page, so returning to the form
    // never shows stale secret input.
    val cancelAccountSelection = {
        password = ""
        code = ""
        onCancelAccountSelection()
    }

    // Chooses the login call by the current mode; the flag is forwarded as the agreement
    // acceptance, and both callers below pass true.
    val submitLogin: (Boolean) -> Unit = { accepted ->
        if (uiState.isPasswordLogin) {
            onEmailPasswordLogin(email, password, accepted)
        } else {
            onSmsLogin(phonePrefix, phone, code, accepted)
        }
    }

    // Both extras must be present and non-blank after trimming; if either is missing the result is
    // ignored and the current selection stays as it was.
    val countryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        val selectedCountryCode = activityResult.data
            ?.getStringExtra("countryCode")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return@rememberLauncherForActivityResult
        val selectedPhonePrefix = activityResult.data
            ?.getStringExtra("code")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return@rememberLauncherForActivityResult

        countryCode = selectedCountryCode
        phonePrefix = selectedPhonePrefix
        // Marks the pick as verified at once and asks for a fresh whitelist; the effect below
        // re-checks the pair whenever the list or its loaded flag changes.
        availableCountriesVerified = true
        onRefreshCountries()
    }

    // Runs on first composition and again whenever the country list or its loaded flag changes.
    LaunchedEffect(availableCountries, isCountryWhitelistLoaded) {
        if (isCountryWhitelistLoaded) {
            // A match needs both the ISO code and the area code to agree, so a saved pair whose
            // area code differs counts as unavailable.
            val selectedCountryStillAvailable = availableCountries.any {
                it.isoCountryCode == countryCode && it.areaCode == phonePrefix
            }
            if (!selectedCountryStillAvailable) {
                // With an empty list the fallback is null, so both fields become empty and the
                // prefix stays unverified.
                val fallbackCountry = availableCountries.preferredLoginCountry()
                countryCode = fallbackCountry?.isoCountryCode ?: ""
                phonePrefix = fallbackCountry?.areaCode ?: ""
            }
            // Ends verified only if a non-empty prefix remains, either the kept selection or the
            // fallback's.
            availableCountriesVerified = phonePrefix.isNotEmpty()
        } else {
            // While the whitelist is not loaded, SMS submission stays disabled even for a saved
            // selection.
            availableCountriesVerified = false
        }
    }

    // Only positive deadlines are copied, so a state value of 0 never cancels a countdown already
    // running locally.
    LaunchedEffect(uiState.smsCodeCountdownDeadlineMillis) {
        if (uiState.smsCodeCountdownDeadlineMillis > 0L) {
            countdownDeadline = uiState.smsCodeCountdownDeadlineMillis
        }
    }

    // A new deadline cancels the previous loop and starts another. Example: with 2,500 ms left it
    // shows 3 and waits 1,000 ms; then shows 2 and waits 1,000 ms; then shows 1 and waits the last
    // 500 ms; then shows 0 and stops.
    LaunchedEffect(countdownDeadline) {
        while (countdownDeadline > 0L) {
            val remainingMillis = countdownDeadline - System.currentTimeMillis()
            countdownSeconds = remainingCountdownSeconds(countdownDeadline)
            if (remainingMillis <= 0L) {
                break
            }
            // Never sleeps past the deadline, so the final 0 appears as soon as the cooldown ends.
            delay(minOf(remainingMillis, MILLIS_PER_SECOND).milliseconds)
        }
    }

    // A non-empty tenant or account list replaces the whole form; the early return below means
    // neither the agreement dialog nor the form is composed in that case.
    if (uiState.availableTenants.isNotEmpty() || uiState.availableAccounts.isNotEmpty()) {
        // Back is always consumed here; it only cancels when no submission is running.
        BackHandler {
            if (!uiState.isSubmitting) {
                cancelAccountSelection()
            }
        }
        // Accounts take precedence: tenants are shown only when the account list is empty.
        if (uiState.availableAccounts.isNotEmpty()) {
            LoginAccountSuccessPage(
                accounts = uiState.availableAccounts,
                selectedTenantEmailId = uiState.selectedTenantEmailId,
                isSubmitting = uiState.isSubmitting,
                errorMessageKey = uiState.errorMessageKey,
                onAccountSelected = onTenantEmailSelected,
                onContinue = onContinueAccountSelection
            )
        } else {
            // Shares the selection and continue callbacks with the account page, along with the
            // same submitting flag and error key.
            LoginSuccessPage(
                tenants = uiState.availableTenants,
                selectedTenantEmailId = uiState.selectedTenantEmailId,
                isSubmitting = uiState.isSubmitting,
                errorMessageKey = uiState.errorMessageKey,
                onTenantSelected = onTenantEmailSelected,
                onContinue = onContinueAccountSelection
            )
        }
        return
    }

    // Shown when the user submits without having accepted the agreement; confirming both records
    // acceptance and submits in one step.
    if (agreementDialogVisible) {
        ActionConfirmationDialog(
            title = LanguageManager.text("login.agreement_dialog_title"),
            message = LanguageManager.text("login.agreement_dialog_message"),
            confirmText = LanguageManager.text("login.agreement_dialog_agree"),
            onDismiss = { agreementDialogVisible = false },
            onConfirm = {
                agreementDialogVisible = false
                agreementAccepted = true
                onClearLoginError()
                submitLogin(true)
            }
        )
    }

    // The rail navigation type selects the pad layout: the wider header asset, a clamped header
    // height and a width-capped panel.
    val isPad = adaptiveLayoutState.navigationType == AdaptiveNavigationType.NavigationRail
    Surface(color = Color.White) {
        FoldSafeCenteredContent(adaptiveState = adaptiveLayoutState) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                val headerImage = if (isPad) {
                    "mail_header_pad.png"
                } else {
                    "mail_header_phone.png"
                }
                // Header height is derived by dividing the available width by this ratio.
                val headerAspectRatio = if (isPad) {
                    2.6806283f
                } else {
                    1.3392857f
                }
                // Example: at 1,000 dp wide in the pad layout, 1000 / 2.6806283 is about 373 dp,
                // clamped to 360 dp; at 500 dp it gives about 187 dp, raised to 220 dp.
                val headerHeight = if (isPad) {
                    (maxWidth / headerAspectRatio)
                        .coerceIn(
                            220.dp,
                            360.dp
                        )
                } else {
                    // The phone layout has only a lower bound. Example: at 360 dp wide, 360 /
                    // 1.3392857 is about 269 dp, so the height becomes 280 dp; at 412 dp it is
                    // about 308 dp and is kept.
                    maxOf(280.dp, maxWidth / headerAspectRatio)
                }
                val panelWidth = if (isPad) {
                    minOf(maxWidth, LOGIN_PANEL_MAX_WIDTH)
                } else {
                    maxWidth
                }

                // imePadding after verticalScroll lets the form scroll above the keyboard rather
                // than be covered by it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(loginScrollState)
                        .imePadding()
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        AssetImage(
                            imageName = headerImage,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(headerHeight),
                            contentScale = ContentScale.Crop
                        )
                        // The close icon exists only while adding an account, the same condition
                        // that hides the mode tabs below.
                        if (uiState.isAddingAccount) {
                            // The outer padding and size give a 48 dp touch target; the inner
                            // padding after clickable shrinks only the drawn icon to 24 dp inside
                            // it.
                            AssetImage(
                                imageName = "navi_close.png",
                                contentDescription = LanguageManager.text("common.cancel"),
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(12.dp)
                                    .size(48.dp)
                                    .clickable(onClick = onClose)
                                    .padding(12.dp)
                            )
                        }
                    }

                    // The panel overlaps the bottom of the header image by 24dp.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset(y = (-24).dp)
                            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                            .background(Color.White),
                        contentAlignment = Alignment.TopCenter
                    ) {
                        // The panel column uses panelWidth; the enclosing Box centers it when the
                        // panel is narrower than the screen.
                        Column(
                            modifier = Modifier
                                .width(panelWidth)
                                .padding(horizontal = 32.dp, vertical = 32.dp)
                        ) {
                            // When adding an account there are no tabs, so the page stays in
                            // whichever mode uiState already holds.
                            if (!uiState.isAddingAccount) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    LoginTab(
                                        text = LanguageManager.text("login.tab.email"),
                                        selected = uiState.isPasswordLogin,
                                        modifier = Modifier.weight(1f),
                                        onClick = onSelectPasswordLogin
                                    )
                                    LoginTab(
                                        text = LanguageManager.text("login.tab.phone"),
                                        selected = !uiState.isPasswordLogin,
                                        modifier = Modifier.weight(1f),
                                        onClick = onSelectSmsLogin
                                    )
                                }
                                Spacer(modifier = Modifier.height(32.dp))
                            }

                            if (uiState.isPasswordLogin) {
                                // Replaces the autofill highlight with a transparent brush, so
                                // autofilled email and password fields keep their normal
                                // background.
                                CompositionLocalProvider(
                                    LocalAutofillHighlightBrush provides SolidColor(Color.Transparent)
                                ) {
                                    // Each edit first clears any shown error, then truncates to
                                    // the length limit, so extra pasted characters are dropped.
                                    PasswordLoginPage(
                                        email = email,
                                        password = password,
                                        onEmailChange = { value ->
                                            onClearLoginError()
                                            email = value.take(kEmailMaxLength)
                                        },
                                        onPasswordChange = { value ->
                                            onClearLoginError()
                                            password = value.take(kPassWordMaxLength)
                                        }
                                    )
                                }
                            } else {
                                // Input is disabled while a login or a code request is in flight.
                                // Phone and code edits keep digits only before truncating, so
                                // "12-34 5" becomes "12345". The code request sends the current
                                // prefix and phone as they stand.
                                SmsLoginPage(
                                    phone = phone,
                                    verificationCode = code,
                                    areaCode = phonePrefix,
                                    countdownSeconds = countdownSeconds,
                                    isSendingCode = uiState.isSendingSmsCode,
                                    isAreaCodeVerified = availableCountriesVerified,
                                    inputsEnabled = !uiState.isSubmitting && !uiState.isSendingSmsCode,
                                    onPhoneChange = { value ->
                                        onClearLoginError()
                                        phone = value.filter { it in '0'..'9' }.take(kPhoneMaxLength)
                                    },
                                    onCodeChange = { value ->
                                        onClearLoginError()
                                        code = value.filter { it in '0'..'9' }.take(kSMSCodeLength)
                                    },
                                    onSelectCountry = {
                                        val intent = Intent(context, CountryActivity::class.java)
                                        countryLauncher.launch(intent)
                                    },
                                    onGetCode = {
                                        onSendSmsCode(phonePrefix, phone)
                                    }
                                )
                            }

                            Spacer(modifier = Modifier.height(32.dp))

                            // In password mode the button is enabled whenever nothing is in
                            // flight; in SMS mode it also needs a verified prefix.
                            Button(
                                onClick = {
                                    // Without an accepted agreement, ask for confirmation first.
                                    if (agreementAccepted) {
                                        // With acceptance already recorded, the login is sent
                                        // directly without the dialog.
                                        submitLogin(true)
                                    } else {
                                        // Clears the error before the dialog appears, so the old
                                        // message is not left showing behind it.
                                        onClearLoginError()
                                        agreementDialogVisible = true
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(48.dp),
                                enabled = !uiState.isSubmitting &&
                                    !uiState.isSendingSmsCode &&
                                    (uiState.isPasswordLogin || availableCountriesVerified),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.c_2563eb))
                            ) {
                                // While submitting, a small spinner precedes the label, which also
                                // switches to the submitting text.
                                if (uiState.isSubmitting) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = colorResource(R.color.c_ffffff),
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                }
                                Text(
                                    text = LanguageManager.text(
                                        if (uiState.isSubmitting) {
                                            "login.submitting"
                                        } else {
                                            "login.submit"
                                        }
                                    ),
                                    fontSize = 16.sp
                                )
                            }

                            // The key is looked up through LanguageManager; with no key nothing is
                            // rendered.
                            uiState.errorMessageKey?.let { messageKey ->
                                Text(
                                    text = LanguageManager.text(messageKey),
                                    modifier = Modifier.padding(top = 12.dp),
                                    color = colorResource(R.color.c_ef4444),
                                    fontSize = 13.sp
                                )
                            }

                            // Toggling the checkbox clears any error and sets the flag the submit
                            // button checks; the links open the terms and privacy pages through
                            // the caller.
                            AgreementText(
                                checked = agreementAccepted,
                                onCheckedChange = { accepted ->
                                    onClearLoginError()
                                    agreementAccepted = accepted
                                },
                                onUserAgreementClick = onOpenTermsOfService,
                                onPrivacyPolicyClick = onOpenPrivacyPolicy,
                                modifier = Modifier.padding(top = 48.dp, bottom = 8.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

// Rounds any partial second up so the countdown only shows 0 once the deadline has passed.
private fun remainingCountdownSeconds(
    deadlineMillis: Long,
    nowMillis: Long = System.currentTimeMillis()
): Int {
    // Past deadlines give 0 rather than a negative count.
    val remainingMillis = (deadlineMillis - nowMillis).coerceAtLeast(0L)
    val wholeSeconds = remainingMillis / MILLIS_PER_SECOND
    // Example: 1,001 ms left gives 1 whole second plus 1 for the remainder, so 2; exactly 1,000 ms
    // gives 1.
    val roundedUpSeconds = wholeSeconds + if (remainingMillis % MILLIS_PER_SECOND == 0L) 0L else 1L
    // Clamped so a very distant deadline cannot overflow the Int result.
    return roundedUpSeconds.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}

/**
 * Returns the entry with the default ISO code, else the first entry, else null for an empty list;
 * the area code plays no part in the choice.
 */
private fun List<WMailCountry>.preferredLoginCountry(): WMailCountry? {
    return find { it.isoCountryCode == DEFAULT_ISO_COUNTRY_CODE } ?: firstOrNull()
}
