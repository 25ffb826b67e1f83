/*
 * Hosts the settings area as a two-pane layout, where the secondary pane is a NavHost whose start
 * destination "settings/empty" means that no child screen is open. The current back stack route
 * decides three things: what the primary pane shows, whether a child is reported as visible to the
 * caller, and whether an account-detail screen is active. The composable also runs the Gmail
 * (on-device or browser) and Outlook OAuth flows used to add third-party accounts. Start lambdas
 * set running flags and launch activity results, and shared callbacks clear those flags, save the
 * credentials, configure the mail session and notify the host. A lifecycle flag turns callbacks
 * into no-ops after disposal, and an effect keyed on the on-device handle enforces a timeout.
 */
package com.zalvafen.androidexample.presentation.page.setting

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import androidx.compose.runtime.saveable.rememberSaveable
import com.zalvafen.androidexample.R
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.LanguageSelection
import com.zalvafen.androidexample.data.auth.GoogleAuthManager
import com.zalvafen.androidexample.data.auth.GoogleBrowserAuthManager
import com.zalvafen.androidexample.data.auth.MicrosoftOAuthManager
import com.zalvafen.androidexample.data.config.ConfigComponent
import com.zalvafen.androidexample.data.local.MailAccountStore
import com.zalvafen.androidexample.data.mailcore.MailSessionManager
import com.zalvafen.androidexample.domain.model.EmailProvider
import com.zalvafen.androidexample.presentation.activity.ConfigUpdateActivity
import com.zalvafen.androidexample.presentation.activity.LoginActivity
import com.zalvafen.androidexample.presentation.activity.PolicyWebViewActivity
import com.zalvafen.androidexample.presentation.adaptive.rememberAdaptiveLayoutState
import com.zalvafen.androidexample.presentation.adaptive.supportsDualPane
import com.zalvafen.androidexample.presentation.page.AccountManagementRoute
import com.zalvafen.androidexample.presentation.page.AddThirdPartyEmailRoute
import com.zalvafen.androidexample.presentation.page.AuthorizationCodeEmailLoginRoute
import com.zalvafen.androidexample.presentation.page.ChangePasswordRoute
import com.zalvafen.androidexample.presentation.page.EmailSignatureSettingsRoute
import com.zalvafen.androidexample.presentation.page.EmailUserSettingsRoute
import com.zalvafen.androidexample.presentation.page.LanguageSettingsPage
import com.zalvafen.androidexample.presentation.page.ThirdPartyEmailProviderRoute
import com.zalvafen.androidexample.presentation.page.common.AdaptivePaneScaffold
import com.zalvafen.androidexample.presentation.page.common.AssetImage
import com.zalvafen.androidexample.presentation.page.login.LoginPolicyPage
import com.zalvafen.androidexample.presentation.page.login.resolveLoginPolicyUrl
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/**
 * This pattern is both registered as a destination below and compared against currentRoute, so the
 * two uses must stay identical.
 */
private const val EmailSettingsRoutePattern = "settings/account-management/user/{tenantId}/{tenantEmailId}/{userId}/{email}"

private const val EmailSignatureSettingsRoutePattern = "settings/account-management/user/{email}/signature"

/**
 * 20 000 ms, so the on-device Google request may stay pending for 20 seconds before the timeout
 * effect cancels it.
 */
private const val GOOGLE_AUTHORIZATION_TIMEOUT_MILLIS = 20_000L

/**
 * Opens account management as a single-top entry. A non-inclusive popUpTo keeps "settings/empty"
 * and drops everything above it, so calling this from any depth leaves the stack as [empty,
 * account-management].
 */
fun NavHostController.navigateToAccountManagement() {
    navigate("settings/account-management") {
        launchSingleTop = true
        popUpTo("settings/empty")
    }
}

/**
 * Pops back to the start destination and keeps it. For example, [empty, account-management,
 * user/...] becomes [empty], which makes isChildVisible false.
 */
fun NavHostController.navigateToSettingsRoot() {
    popBackStack("settings/empty", inclusive = false)
}

/**
 * The onChildVisibilityChanged callback receives true only when a child route is shown on a
 * single-pane screen, meaning the secondary pane covers the primary one.
 */
@Composable
fun SettingsNavigation(
    navController: NavHostController,
    selectedLanguage: LanguageSelection,
    onLanguageSelected: (LanguageSelection) -> Unit,
    onNotificationClick: () -> Unit,
    onLogoutConfirmed: () -> Unit,
    onMailAccountLoginSuccess: () -> Unit,
    onThirdPartyAccountRemoved: () -> Unit,
    onChildVisibilityChanged: (Boolean) -> Unit,
    primaryPaneBottomBar: @Composable () -> Unit = {},
) {
    // Observing the entry as state recomposes on every navigation. A null entry, before the
    // NavHost has set its graph, counts as the empty route.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route ?: "settings/empty"
    val isChildVisible = currentRoute != "settings/empty"
    val adaptiveState = rememberAdaptiveLayoutState()
    val supportsDualPane = adaptiveState.supportsDualPane
    // Route templates are compared rather than filled-in routes, because destination.route holds
    // the template. "settings/account-management" itself is not in this set, so on that route the
    // primary pane still shows the settings menu.
    val isAccountDetailVisible = currentRoute in setOf(
        EmailSettingsRoutePattern,
        EmailSignatureSettingsRoutePattern,
        "settings/account-management/user/{email}/change-password",
        "settings/account-management/add-third-party-email",
        "settings/account-management/add-third-party-email/app-password/{provider}",
        "settings/account-management/add-third-party-email/other",
    )
    // The email is read from the current entry's arguments. On routes without an email it becomes
    // "", which takeIf(isNotBlank) later turns into null, so no account is highlighted.
    val selectedCorporateEmail = backStackEntry?.arguments
        ?.getString("email")
        ?.let(Uri::decode)
        .orEmpty()
    val context = LocalContext.current
    // A single remembered AtomicBoolean is shared by every auth callback. It is read before any
    // state or UI work, which lets late results be ignored.
    val authorizationLifecycleActive = remember { AtomicBoolean(true) }
    // The running flags, the method dialog and the progress dialog survive configuration changes
    // through rememberSaveable. The handle uses plain remember.
    var isGmailAuthorizationRunning by rememberSaveable { mutableStateOf(false) }
    var isOutlookAuthorizationRunning by rememberSaveable { mutableStateOf(false) }
    var showGmailLoginMethodDialog by rememberSaveable { mutableStateOf(false) }
    var showGmailAuthorizationProgress by rememberSaveable { mutableStateOf(false) }
    // The handle is not saveable, so it is null after recreation. The LaunchedEffect(Unit) below
    // uses that to detect a lost request.
    var deviceGmailAuthorizationHandle by remember {
        mutableStateOf<GoogleAuthManager.AuthorizationHandle?>(null)
    }
    // Lets onDispose cancel the latest handle rather than the one captured when the effect first
    // ran.
    val currentDeviceGmailAuthorizationHandle by rememberUpdatedState(deviceGmailAuthorizationHandle)
    // A new callback object is built on every recomposition. Launchers and start lambdas read it
    // through currentGmailAuthorizationCallback, so a result delivered later reaches the latest
    // instance. The on-device and browser flows share it.
    val gmailAuthorizationCallback = object : GoogleAuthManager.AuthorizationCallback {
        override fun onSuccess(email: String, accessToken: String) {
            // After disposal, no state is changed and no toast is shown.
            if (!authorizationLifecycleActive.get()) {
                return
            }
            // Clearing the handle changes the key of the timeout effect, which cancels its pending
            // countdown.
            deviceGmailAuthorizationHandle?.cancel()
            deviceGmailAuthorizationHandle = null
            showGmailAuthorizationProgress = false
            isGmailAuthorizationRunning = false
            // Credentials are saved with the application context before the session is configured,
            // and only then is the host notified.
            MailAccountStore.saveOAuthCredentials(
                context = context.applicationContext,
                provider = EmailProvider.GMAIL,
                email = email,
                accessToken = accessToken,
            )
            MailSessionManager.getInstance()
                .configureOAuthSession(EmailProvider.GMAIL, email, accessToken)
            onMailAccountLoginSuccess()
        }

        override fun onFailure(error: Exception) {
            if (!authorizationLifecycleActive.get()) {
                return
            }
            deviceGmailAuthorizationHandle?.cancel()
            deviceGmailAuthorizationHandle = null
            showGmailAuthorizationProgress = false
            isGmailAuthorizationRunning = false
            // The "{error}" placeholder is replaced with the exception message, or with the
            // class's simple name (for example "IllegalStateException") when the message is null.
            val message = LanguageManager.text("login.error.gmail_oauth_failed")
                .replace("{error}", error.localizedMessage ?: error.javaClass.simpleName)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
    val currentGmailAuthorizationCallback by rememberUpdatedState(gmailAuthorizationCallback)
    // Mirrors the Gmail callback, but there is no handle or progress dialog to clear, only the
    // running flag.
    val outlookAuthorizationCallback = object : MicrosoftOAuthManager.AuthorizationCallback {
        override fun onSuccess(email: String, accessToken: String) {
            if (!authorizationLifecycleActive.get()) {
                return
            }
            isOutlookAuthorizationRunning = false
            MailAccountStore.saveOAuthCredentials(
                context = context.applicationContext,
                provider = EmailProvider.OUTLOOK,
                email = email,
                accessToken = accessToken,
            )
            MailSessionManager.getInstance()
                .configureOAuthSession(EmailProvider.OUTLOOK, email, accessToken)
            onMailAccountLoginSuccess()
        }

        override fun onFailure(error: Exception) {
            if (!authorizationLifecycleActive.get()) {
                return
            }
            isOutlookAuthorizationRunning = false
            val message = LanguageManager.text("login.error.outlook_oauth_failed")
                .replace("{error}", error.localizedMessage ?: error.javaClass.simpleName)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }
    val currentOutlookAuthorizationCallback by rememberUpdatedState(outlookAuthorizationCallback)

    // Receives the result of the Google resolution IntentSender and passes its data to
    // GoogleAuthManager with the latest callback.
    val gmailAuthorizationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            GoogleAuthManager.handleAuthorizationResult(
                context = context,
                data = result.data,
                callback = currentGmailAuthorizationCallback,
            )
        }
    // Receives the browser sign-in result for GoogleBrowserAuthManager, which reports through the
    // same Gmail callback.
    val gmailBrowserAuthorizationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            GoogleBrowserAuthManager.handleAuthorizationResult(
                context = context,
                data = result.data,
                callback = currentGmailAuthorizationCallback,
            )
        }
    // Receives the Microsoft sign-in result and passes it to MicrosoftOAuthManager with the latest
    // Outlook callback.
    val outlookAuthorizationLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            MicrosoftOAuthManager.handleAuthorizationResult(
                context = context,
                data = result.data,
                callback = currentOutlookAuthorizationCallback,
            )
        }
    // Ignored while a Gmail attempt is already running. With no activity, the failure callback
    // only toasts and resets flags. Without Play Services, only a toast appears. Otherwise the
    // running flag and progress dialog are set before authorize is called.
    val startDeviceGmailAuthorization: () -> Unit = {
        if (!isGmailAuthorizationRunning) {
        val activity = findActivity(context)
        when {
            activity == null -> {
                currentGmailAuthorizationCallback.onFailure(IllegalStateException("Unable to find host activity"))
            }

            !GoogleAuthManager.hasGooglePlayServices(activity) -> {
                isGmailAuthorizationRunning = false
                Toast.makeText(
                    context,
                    LanguageManager.text("login.error.google_play_services_unavailable"),
                    Toast.LENGTH_LONG,
                ).show()
            }

            else -> {
                isGmailAuthorizationRunning = true
                showGmailAuthorizationProgress = true
                // Storing the returned handle keys the timeout effect, which starts the 20-second
                // countdown.
                deviceGmailAuthorizationHandle = GoogleAuthManager.authorize(
                    context = activity,
                    onResolution = { pendingIntent ->
                        if (authorizationLifecycleActive.get()) {
                            deviceGmailAuthorizationHandle?.cancel()
                            deviceGmailAuthorizationHandle = null
                            showGmailAuthorizationProgress = false
                            val request = IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                            // launch throws IllegalStateException when the launcher cannot start.
                            // The error goes to the failure callback, which resets the Gmail
                            // state.
                            try {
                                gmailAuthorizationLauncher.launch(request)
                            } catch (error: IllegalStateException) {
                                currentGmailAuthorizationCallback.onFailure(error)
                            }
                        }
                    },
                    callback = currentGmailAuthorizationCallback,
                )
            }
        }
        }
    }
    // The browser flow has no progress dialog or timeout. Only the running flag guards against
    // re-entry, and a short toast is shown before the launch.
    val startBrowserGmailAuthorization: () -> Unit = {
        if (!isGmailAuthorizationRunning) {
        val activity = findActivity(context)
        if (activity == null) {
            currentGmailAuthorizationCallback.onFailure(IllegalStateException("Unable to find host activity"))
        } else {
            isGmailAuthorizationRunning = true
            Toast.makeText(
                context,
                LanguageManager.text("login.signing_in_with_google"),
                Toast.LENGTH_SHORT,
            ).show()
            // Any exception from building the intent or launching it is reported through the
            // failure callback, which clears the running flag.
            try {
                gmailBrowserAuthorizationLauncher.launch(
                    GoogleBrowserAuthManager.createAuthorizationIntent(activity),
                )
            } catch (error: Exception) {
                currentGmailAuthorizationCallback.onFailure(error)
            }
        }
        }
    }
    // Configuration is checked before the activity lookup, so an unconfigured setup only shows a
    // toast and never sets the running flag.
    val startOutlookAuthorization: () -> Unit = {
        if (!isOutlookAuthorizationRunning) {
        val activity = findActivity(context)
        when {
            !MicrosoftOAuthManager.isConfigured() -> {
                Toast.makeText(
                    context,
                    LanguageManager.text("login.error.outlook_oauth_not_configured"),
                    Toast.LENGTH_LONG,
                ).show()
            }

            activity == null -> {
                currentOutlookAuthorizationCallback.onFailure(IllegalStateException("Unable to find host activity"))
            }

            else -> {
                isOutlookAuthorizationRunning = true
                Toast.makeText(
                    context,
                    LanguageManager.text("login.signing_in_with_microsoft"),
                    Toast.LENGTH_SHORT,
                ).show()
                try {
                    outlookAuthorizationLauncher.launch(
                        MicrosoftOAuthManager.createAuthorizationIntent(activity),
                    )
                } catch (error: Exception) {
                    currentOutlookAuthorizationCallback.onFailure(error)
                }
            }
        }
        }
    }

    // Shared by the progress dialog's cancel button and its dismiss action. It resets all Gmail
    // state so a new attempt can start, and clearing the handle also ends the timeout countdown.
    val cancelDeviceGmailAuthorization: () -> Unit = {
        deviceGmailAuthorizationHandle?.cancel()
        deviceGmailAuthorizationHandle = null
        showGmailAuthorizationProgress = false
        isGmailAuthorizationRunning = false
    }

    // From an account-detail screen, the stack is first popped back to account management when
    // that entry is on it. For example, [empty, account-management, user/A] followed by opening B
    // gives [empty, account-management, user/B] instead of stacking both accounts.
    val openEmailUserSettings: (String, Int, Long, Long) -> Unit = { email, tenantId, tenantEmailId, userId ->
        navController.navigate(
            SettingsRoute.emailUserSettings(email, tenantId, tenantEmailId, userId),
        ) {
            if (isAccountDetailVisible) {
                popUpTo("settings/account-management")
            }
            launchSingleTop = true
        }
    }

    // The provider is carried in the route, and its destination parses the name back with
    // EmailProvider.valueOf.
    val openAuthorizationCodeLogin: (EmailProvider) -> Unit = { provider ->
        navController.navigate(SettingsRoute.authorizationCodeEmailLogin(provider)) {
            launchSingleTop = true
        }
    }
    // Builds the URL from the current config's policy base URL, the current language code and the
    // page. When the resolver returns null, a toast replaces the web view.
    val openPolicyPage: (LoginPolicyPage) -> Unit = { page ->
        val currentConfig = ConfigComponent.repository.currentConfig()
        val url = resolveLoginPolicyUrl(
            policyBaseUrl = currentConfig?.policyUrl,
            languageCode = LanguageManager.currentLanguageCode(),
            page = page,
        )
        if (url == null) {
            Toast.makeText(context, LanguageManager.text("about.open_page_failed"), Toast.LENGTH_SHORT).show()
        } else {
            PolicyWebViewActivity.start(context, url, page)
        }
    }
    // Starts the add-account login from the host activity. Nothing happens when no activity can be
    // found.
    val openEnterpriseAccountLogin: () -> Unit = {
        findActivity(context)?.let { activity ->
            activity.startActivity(LoginActivity.createAddAccountIntent(activity))
        }
    }

    // Callbacks arriving after this composition has left must be ignored.
    DisposableEffect(Unit) {
        authorizationLifecycleActive.set(true)
        onDispose {
            authorizationLifecycleActive.set(false)
            // Cancels whichever handle was current at disposal, read through updated state because
            // this lambda was created at first composition.
            currentDeviceGmailAuthorizationHandle?.cancel()
        }
    }

    // A restored progress state without a handle means the pending on-device request was lost,
    // so the Gmail state is reset and a new attempt can start.
    LaunchedEffect(Unit) {
        // For example, a rotation during on-device auth restores progress=true and running=true
        // with a null handle. Without this reset the dialog would stay open and the Gmail entry
        // would stay blocked.
        if (showGmailAuthorizationProgress && deviceGmailAuthorizationHandle == null) {
            showGmailAuthorizationProgress = false
            isGmailAuthorizationRunning = false
        }
    }

    // Gives up on the on-device Google authorization if it has not resolved in time.
    LaunchedEffect(deviceGmailAuthorizationHandle) {
        // Each new handle restarts the countdown, and a null handle means there is nothing to time
        // out.
        val handle = deviceGmailAuthorizationHandle ?: return@LaunchedEffect
        delay(GOOGLE_AUTHORIZATION_TIMEOUT_MILLIS)
        // Confirms the handle is still the one this countdown started for before cancelling it.
        if (deviceGmailAuthorizationHandle !== handle) {
            return@LaunchedEffect
        }
        handle.cancel()
        deviceGmailAuthorizationHandle = null
        showGmailAuthorizationProgress = false
        isGmailAuthorizationRunning = false
        Toast.makeText(
            context,
            LanguageManager.text("login.error.google_connection_timeout"),
            Toast.LENGTH_LONG,
        ).show()
    }

    // For example, "settings/language" on a single-pane screen reports true, while on a dual-pane
    // screen it reports false because both panes stay visible.
    LaunchedEffect(isChildVisible, supportsDualPane) {
        onChildVisibilityChanged(isChildVisible && !supportsDualPane)
    }

    // The confirm button starts the on-device flow and the dismiss button starts the browser flow.
    // Dismissing from outside only closes the dialog.
    if (showGmailLoginMethodDialog) {
        AlertDialog(
            onDismissRequest = { showGmailLoginMethodDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showGmailLoginMethodDialog = false
                        startDeviceGmailAuthorization()
                    },
                ) {
                    androidx.compose.material3.Text(
                        LanguageManager.text("login.gmail_method.device_oauth"),
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showGmailLoginMethodDialog = false
                        startBrowserGmailAuthorization()
                    },
                ) {
                    androidx.compose.material3.Text(
                        LanguageManager.text("login.gmail_method.browser_oauth"),
                    )
                }
            },
            title = {
                androidx.compose.material3.Text(
                    LanguageManager.text("login.gmail_method.title"),
                )
            },
            text = {
                androidx.compose.material3.Text(
                    LanguageManager.text("login.gmail_method.message"),
                )
            },
        )
    }
    // Shown while the on-device request is pending. Both dismissing and pressing cancel abandon
    // the request through cancelDeviceGmailAuthorization.
    if (showGmailAuthorizationProgress) {
        AlertDialog(
            onDismissRequest = cancelDeviceGmailAuthorization,
            confirmButton = {
                TextButton(onClick = cancelDeviceGmailAuthorization) {
                    androidx.compose.material3.Text(LanguageManager.text("common.cancel"))
                }
            },
            title = {
                androidx.compose.material3.Text(
                    LanguageManager.text("login.gmail_authorizing_title"),
                )
            },
            text = {
                androidx.compose.material3.Text(
                    LanguageManager.text("login.gmail_authorizing_message"),
                )
            },
        )
    }

    AdaptivePaneScaffold(
        adaptiveState = adaptiveState,
        secondaryPaneVisible = isChildVisible,
        primaryPane = {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The weight gives the bottom bar its measured height and lets the content take
                // the rest.
                Box(modifier = Modifier.weight(1f)) {
                    // On dual pane during account detail, the account list stays beside the detail
                    // with the selected email highlighted. It has no back button, and its back
                    // action pops the entire child stack.
                    if (supportsDualPane && isAccountDetailVisible) {
                        AccountManagementRoute(
                            onBack = {
                                navController.popBackStack("settings/empty", inclusive = false)
                            },
                            onLoginEnterpriseClick = openEnterpriseAccountLogin,
                            onAddThirdPartyClick = {
                                navController.navigate("settings/account-management/add-third-party-email") {
                                    launchSingleTop = true
                                }
                            },
                            onThirdPartyAccountActivated = onMailAccountLoginSuccess,
                            onThirdPartyAccountRemoved = onThirdPartyAccountRemoved,
                            onAllCorporateAccountsRemoved = onLogoutConfirmed,
                            onEnterpriseAccountClick = openEmailUserSettings,
                            selectedCorporateEmail = selectedCorporateEmail.takeIf(String::isNotBlank),
                            showBackButton = false,
                            title = LanguageManager.text("settings.title"),
                        )
                    } else {
                        // Otherwise the settings menu is shown, and each entry opens its child as
                        // single top so repeated taps add no duplicates.
                        SettingPage(
                            onAccountManagementClick = {
                                navController.navigate("settings/account-management") {
                                    launchSingleTop = true
                                }
                            },
                            onLanguageClick = {
                                navController.navigate("settings/language") {
                                    launchSingleTop = true
                                }
                            },
                            onAboutClick = {
                                navController.navigate("settings/about") {
                                    launchSingleTop = true
                                }
                            },
                            onLogoutConfirmed = onLogoutConfirmed,
                        )
                    }
                }
                primaryPaneBottomBar()
            }
        },
        secondaryPane = {
            NavHost(
                navController = navController,
                startDestination = "settings/empty",
                modifier = Modifier.fillMaxSize(),
            ) {
                // The placeholder destination shown in the secondary pane when nothing is
                // selected.
                composable("settings/empty") {
                    SettingsEmptyPane()
                }
                composable("settings/account-management") {
                    AccountManagementRoute(
                        onBack = { navController.popBackStack() },
                        onLoginEnterpriseClick = openEnterpriseAccountLogin,
                        onAddThirdPartyClick = {
                            navController.navigate("settings/account-management/add-third-party-email") {
                                launchSingleTop = true
                            }
                        },
                        onThirdPartyAccountActivated = onMailAccountLoginSuccess,
                        onThirdPartyAccountRemoved = onThirdPartyAccountRemoved,
                        onAllCorporateAccountsRemoved = onLogoutConfirmed,
                        onEnterpriseAccountClick = openEmailUserSettings,
                    )
                }
                // The email argument is URI-decoded because it travels as an encoded path segment.
                // Missing numeric arguments fall back to 0.
                composable(
                    route = EmailSettingsRoutePattern,
                    arguments = listOf(
                        navArgument("email") { type = NavType.StringType },
                        navArgument("tenantId") { type = NavType.IntType },
                        navArgument("tenantEmailId") { type = NavType.LongType },
                        navArgument("userId") { type = NavType.LongType },
                    ),
                ) { entry ->
                    val email = Uri.decode(entry.arguments?.getString("email").orEmpty())
                    // The detail screen is treated as the primary window only on single-pane
                    // screens.
                    EmailUserSettingsRoute(
                        tenantId = entry.arguments?.getInt("tenantId") ?: 0,
                        tenantEmailId = entry.arguments?.getLong("tenantEmailId") ?: 0L,
                        userId = entry.arguments?.getLong("userId") ?: 0L,
                        email = email,
                        isPrimaryWindow = !supportsDualPane,
                        onBackClick = { navController.popBackStack() },
                        onChangePasswordClick = {
                            navController.navigate(
                                SettingsRoute.changePassword(email),
                            ) {
                                launchSingleTop = true
                            }
                        },
                        onNotificationClick = onNotificationClick,
                        onSignatureClick = {
                            navController.navigate(
                                SettingsRoute.emailSignature(email),
                            ) {
                                launchSingleTop = true
                            }
                        },
                        onLogoutConfirmed = onLogoutConfirmed,
                    )
                }
                composable(
                    route = EmailSignatureSettingsRoutePattern,
                    arguments = listOf(navArgument("email") { type = NavType.StringType }),
                ) {
                    // On dual pane the back button is hidden, matching the other child
                    // destinations.
                    EmailSignatureSettingsRoute(
                        showBackButton = !supportsDualPane,
                        onBack = { navController.popBackStack() },
                    )
                }
                // The email is decoded the same way as on the user-settings destination. A
                // successful password change runs the logout callback.
                composable(
                    route = "settings/account-management/user/{email}/change-password",
                    arguments = listOf(navArgument("email") { type = NavType.StringType }),
                ) { entry ->
                    ChangePasswordRoute(
                        email = Uri.decode(entry.arguments?.getString("email").orEmpty()),
                        showBackButton = !supportsDualPane,
                        onBack = { navController.popBackStack() },
                        onPasswordChanged = onLogoutConfirmed,
                    )
                }
                // Tapping Gmail only opens the method dialog when no Gmail attempt is running.
                // Outlook has its own guard inside startOutlookAuthorization.
                composable("settings/account-management/add-third-party-email") {
                    ThirdPartyEmailProviderRoute(
                        onBack = { navController.popBackStack() },
                        onGmailClick = {
                            if (!isGmailAuthorizationRunning) {
                                showGmailLoginMethodDialog = true
                            }
                        },
                        onWeComClick = { openAuthorizationCodeLogin(EmailProvider.WECOM) },
                        onEmail163Click = { openAuthorizationCodeLogin(EmailProvider.NETEASE_163) },
                        onQqClick = { openAuthorizationCodeLogin(EmailProvider.QQ) },
                        onOutlookClick = startOutlookAuthorization,
                        onEmail126Click = { openAuthorizationCodeLogin(EmailProvider.NETEASE_126) },
                        onOtherEmailClick = {
                            navController.navigate("settings/account-management/add-third-party-email/other") {
                                launchSingleTop = true
                            }
                        },
                    )
                }
                composable(
                    route = "settings/account-management/add-third-party-email/app-password/{provider}",
                    arguments = listOf(navArgument("provider") { type = NavType.StringType }),
                ) { entry ->
                    val providerName = entry.arguments?.getString("provider")
                    // An unknown provider name makes valueOf throw. runCatching turns that into
                    // null, and the destination then renders nothing.
                    val provider = providerName
                        ?.let { runCatching { EmailProvider.valueOf(it) }.getOrNull() }
                    if (provider != null) {
                        AuthorizationCodeEmailLoginRoute(
                            provider = provider,
                            onBack = { navController.popBackStack() },
                            onLoginSuccess = onMailAccountLoginSuccess,
                        )
                    }
                }
                // A generic login screen for providers that are not in the list. Success reports
                // through the same callback as the other login paths.
                composable("settings/account-management/add-third-party-email/other") {
                    AddThirdPartyEmailRoute(
                        onBack = { navController.popBackStack() },
                        onLoginSuccess = onMailAccountLoginSuccess,
                    )
                }
                // The selection is owned by the caller, so this screen only reports taps and
                // displays the value it is given.
                composable("settings/language") {
                    LanguageSettingsPage(
                        selectedLanguage = selectedLanguage,
                        onBack = { navController.popBackStack() },
                        onLanguageSelected = onLanguageSelected,
                    )
                }
                composable("settings/about") {
                    AboutPage(
                        versionName = "1.0.0",
                        onBack = { navController.popBackStack() },
                        onTermsOfServiceClick = { openPolicyPage(LoginPolicyPage.TERMS_OF_SERVICE) },
                        onPrivacyPolicyClick = { openPolicyPage(LoginPolicyPage.PRIVACY_POLICY) },
                        onCheckUpdateClick = {
                            val config = ConfigComponent.repository.currentConfig()
                            if (config?.isUpdate == 1 || config?.isUpdate == 2) {
                                ConfigUpdateActivity.start(context, config)
                            } else {
                                Toast.makeText(
                                    context,
                                    LanguageManager.text("about.no_update"),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                    )
                }
            }
        },
    )
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. It returns null
 * at the first context that is neither, for example the application context.
 */
private fun findActivity(context: Context): Activity? {
    var current = context
    while (current !is Activity) {
        if (current !is ContextWrapper) {
            return null
        }
        current = current.baseContext
    }
    return current
}

/**
 * Content for the empty destination: a 140 dp asset image centred on a coloured background.
 */
@Composable
private fun SettingsEmptyPane() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.c_edf1f7)),
        contentAlignment = Alignment.Center,
    ) {
        AssetImage(
            imageName = "settings_empty.png",
            contentDescription = null,
            modifier = Modifier.size(140.dp),
            contentScale = ContentScale.Fit,
        )
    }
}
