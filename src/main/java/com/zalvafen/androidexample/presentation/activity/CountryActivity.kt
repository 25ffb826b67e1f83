/*
 * Lets the user pick a country and hands its ISO code and area code back to the caller as an
 * activity result. The ViewModel supplies the country list, loading flag and error key through
 * LiveData. The page reads these as Compose state, and its retry calls loadCountries again. Going
 * back finishes without setting a result.
 */
package com.zalvafen.androidexample.presentation.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.lifecycle.ViewModelProvider
import com.zalvafen.androidexample.data.business.reference.WMailCountry
import com.zalvafen.androidexample.presentation.base.BaseComposeActivity
import com.zalvafen.androidexample.presentation.page.CountryPage
import com.zalvafen.androidexample.presentation.viewmodel.CountryUiState
import com.zalvafen.androidexample.presentation.viewmodel.CountryViewModel

class CountryActivity : BaseComposeActivity() {

    private lateinit var viewModel: CountryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[CountryViewModel::class.java]

        setAppContent {
            // CountryUiState() is shown until the LiveData emits its first value.
            val uiState by viewModel.uiState.observeAsState(CountryUiState())

            CountryPage(
                countries = uiState.countries,
                isLoading = uiState.isLoading,
                errorMessageKey = uiState.errorMessageKey,
                onBack = ::finish,
                onRetry = viewModel::loadCountries,
                onCountrySelected = ::finishWithCountry
            )
        }
    }

    private fun finishWithCountry(country: WMailCountry) {
        // Callers read the two extras only on RESULT_OK; leaving through onBack sets no result.
        setResult(Activity.RESULT_OK, Intent()
            .putExtra(EXTRA_COUNTRY_CODE, country.isoCountryCode)
            .putExtra(EXTRA_AREA_CODE, country.areaCode)
        )
        finish()
    }

    companion object {
        /**
         * These keys are public so the caller can read the result extras with the same names.
         */
        const val EXTRA_COUNTRY_CODE = "countryCode"
        const val EXTRA_AREA_CODE = "code"
    }
}
