/*
 * Hosts the login screen in Compose by wiring LoginPage callbacks to LoginViewModel and
 * CountryViewModel and rendering their LiveData states. The add-account flag from the launch
 * intent is handed to the login view model in onCreate, before the screen content is set. Login
 * state is watched twice: the Compose tree renders it, and a lifecycle observer reacts to a
 * successful login by acknowledging it and replacing the task with MainActivity. Policy links
 * build a URL from the current config and language and open it in PolicyWebViewActivity.
 */
package com.zalvafen.androidexample.presentation.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.ViewModelProvider
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.data.config.ConfigComponent
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.login.LoginPage
import com.zalvafen.androidexample.presentation.page.login.LoginPolicyPage
import com.zalvafen.androidexample.presentation.page.login.resolveLoginPolicyUrl
import com.zalvafen.androidexample.presentation.viewmodel.CountryUiState
import com.zalvafen.androidexample.presentation.viewmodel.CountryViewModel
import com.zalvafen.androidexample.presentation.viewmodel.LoginUiState
import com.zalvafen.androidexample.presentation.viewmodel.LoginViewModel

class LoginActivity : BaseComposeActivity() {

    /**
     * Both view models are assigned in onCreate, so reading either field before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: LoginViewModel
    private lateinit var countryViewModel: CountryViewModel

    companion object {
        private const val EXTRA_ADD_ACCOUNT_MODE = "extra_add_account_mode"

        /**
         * Intents built here carry the add-account extra set to true; a plain launch without the
         * extra reads as false in onCreate.
         */
        fun createAddAccountIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
                .putExtra(EXTRA_ADD_ACCOUNT_MODE, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SOFT_INPUT_ADJUST_NOTHING stops the window from resizing or panning when the keyboard
        // opens, so any keyboard avoidance has to happen inside the Compose layout.
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // Providers scoped to this activity return the same view model instances after a
        // configuration change, so login and country state outlive recreation.
        viewModel = ViewModelProvider(this)[LoginViewModel::class.java]
        countryViewModel = ViewModelProvider(this)[CountryViewModel::class.java]
        // Runs on every onCreate, recreation included, with the flag read from the same intent.
        viewModel.configureAddAccountMode(intent.getBooleanExtra(EXTRA_ADD_ACCOUNT_MODE, false))

        // 观察登录状态
        viewModel.uiState.observe(this, ::handleLoginState)

        setAppContent {
            // Until the LiveData emits, the page is drawn with a default LoginUiState and
            // CountryUiState.
            val state by viewModel.uiState.observeAsState(LoginUiState())
            val countryState by countryViewModel.uiState.observeAsState(CountryUiState())

            // Method references are remembered, keyed on their view model, so LoginPage receives
            // the same callback objects across recompositions instead of fresh ones each time.
            val onCountriesLoadRequested = remember(countryViewModel) {
                countryViewModel::loadCountries
            }
            val onSwitchToPassword = remember(viewModel) {
                viewModel::selectPasswordLogin
            }
            val onSwitchToSms = remember(viewModel) {
                viewModel::selectSmsLogin
            }
            val onLoginRequested = remember(viewModel) {
                viewModel::loginByEmailPassword
            }
            val onSmsLoginRequested = remember(viewModel) {
                viewModel::loginByPhoneCode
            }
            val onSendCodeRequested = remember(viewModel) {
                viewModel::sendSmsLoginCode
            }
            val onTenantEmailSelected = remember(viewModel) {
                viewModel::selectTenantEmail
            }
            val onContinueAccountSelection = remember(viewModel) {
                viewModel::continueAccountSelection
            }
            val onCancelAccountSelection = remember(viewModel) {
                viewModel::cancelAccountSelection
            }
            val onClearErrorRequested = remember(viewModel) {
                viewModel::clearLoginError
            }
            // Closing the page simply finishes this activity.
            val onBackRequested = remember(this@LoginActivity) { ::finish }
            val onOpenTermsRequested = remember(this@LoginActivity) {
                { openPolicy(LoginPolicyPage.TERMS_OF_SERVICE) }
            }
            val onOpenPrivacyRequested = remember(this@LoginActivity) {
                { openPolicy(LoginPolicyPage.PRIVACY_POLICY) }
            }

            LoginPage(
                uiState = state,
                availableCountries = countryState.countries,
                isCountryWhitelistLoaded = countryState.isLoaded,
                onRefreshCountries = onCountriesLoadRequested,
                onSelectPasswordLogin = onSwitchToPassword,
                onSelectSmsLogin = onSwitchToSms,
                onEmailPasswordLogin = onLoginRequested,
                onSendSmsCode = onSendCodeRequested,
                onSmsLogin = onSmsLoginRequested,
                onTenantEmailSelected = onTenantEmailSelected,
                onContinueAccountSelection = onContinueAccountSelection,
                onCancelAccountSelection = onCancelAccountSelection,
                onClearLoginError = onClearErrorRequested,
                onClose = onBackRequested,
                onOpenTermsOfService = onOpenTermsRequested,
                onOpenPrivacyPolicy = onOpenPrivacyRequested
            )
        }
    }

    private fun openPolicy(page: LoginPolicyPage) {
        val currentConfig = ConfigComponent.repository.currentConfig()
        // When no URL can be resolved, including when there is no current config and the base URL
        // is null, the method returns and nothing opens.
        val targetUrl = resolveLoginPolicyUrl(
            policyBaseUrl = currentConfig?.policyUrl,
            languageCode = LanguageManager.currentLanguageCode(),
            page = page
        ) ?: return
        PolicyWebViewActivity.start(
            context = this,
            pageUrl = targetUrl,
            policyPage = page
        )
    }

    private fun handleLoginState(state: LoginUiState) {
        // The isFinishing check keeps a repeated success emission from navigating again while the
        // activity is already closing; the success is acknowledged to the view model before
        // leaving.
        if (state.loginSucceeded && !isFinishing) {
            viewModel.onLoginSuccessHandled()
            openMain()
        }
    }

    private fun openMain() {
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK empties the existing task, so MainActivity
                // becomes its root and Back does not return to login.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        )
        finish()
    }
}
