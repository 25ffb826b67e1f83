/*
 * Loads the country list for the country picker and exposes it as LiveData state. Each load runs
 * two suspend providers, one for the asset text and one for the bundled asset text, passes both to
 * the reference gateway, and maps the ApiResult to a fresh CountryUiState. Construction starts
 * watching the resource version flow and then triggers the first load. A version change forces a
 * reload that cancels any load still running.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.zalvafen.androidexample.common.AssetResourceManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.data.business.BusinessComponent
import com.zalvafen.androidexample.data.business.reference.WMailReferenceGateway
import com.zalvafen.androidexample.data.network.ApiResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * 为国家选择界面提供国家数据加载与界面状态投影。
 */
class CountryViewModel(
    private val referenceGateway: WMailReferenceGateway = BusinessComponent.referenceRepository,
    private val countryJsonProvider: suspend () -> String = {
        withContext(Dispatchers.IO) {
            AssetResourceManager.readText(MyApplication.instance, COUNTRY_ASSET_FILE)
        }
    },
    private val bundledCountryJsonProvider: suspend () -> String = {
        withContext(Dispatchers.IO) {
            AssetResourceManager.readBundledText(MyApplication.instance, COUNTRY_ASSET_FILE)
        }
    },
    private val resourceVersionFlow: StateFlow<Long> = AssetResourceManager.resourceVersion
) : BaseViewModel() {

    private val mutableUiState = MutableLiveData(CountryUiState())
    val uiState: LiveData<CountryUiState> = mutableUiState

    // Seeded with the current version because a StateFlow replays its value to each new collector;
    // without this, the first collection would force a needless reload.
    private var observedResourceVersion = resourceVersionFlow.value
    private var countryLoadJob: Job? = null

    init {
        observeResourceVersion()
        loadCountries()
    }

    /**
     * 读取国家数据并转换为界面模型。
     */
    fun loadCountries() {
        loadCountries(forceReload = false)
    }

    /**
     * 资源版本变化后重新读取国家数据。
     */
    private fun observeResourceVersion() {
        viewModelScope.launch {
            resourceVersionFlow.collect { version ->
                if (version == observedResourceVersion) return@collect
                observedResourceVersion = version
                loadCountries(forceReload = true)
            }
        }
    }

    private fun loadCountries(forceReload: Boolean) {
        val currentState = mutableUiState.value ?: CountryUiState()
        // A plain call while a load is still active is ignored, so repeated calls share one load.
        if (!forceReload && countryLoadJob?.isActive == true) {
            return
        }
        if (forceReload) {
            // A forced reload cancels the older job so its stale result cannot overwrite the newer
            // one.
            countryLoadJob?.cancel()
        }
        // Countries already loaded stay in the state while loading; only the flags and the error
        // key are reset.
        mutableUiState.value = currentState.copy(
            isLoading = true,
            isLoaded = false,
            errorMessageKey = null
        )
        countryLoadJob = viewModelScope.launch {
            val result = try {
                val countryJson = countryJsonProvider()
                val bundledCountryJson = bundledCountryJsonProvider()
                referenceGateway.loadCountries(
                    countryJson,
                    bundledCountryJson
                )
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                ApiResult.Failure(CODE_COUNTRY_READ_FAILED, "Unable to read country data")
            }
            // Both outcomes build a new state from defaults, so a failure clears any countries
            // loaded earlier.
            mutableUiState.value = when (result) {
                is ApiResult.Success -> {
                    CountryUiState(
                        countries = result.data,
                        isLoaded = true
                    )
                }

                is ApiResult.Failure -> {
                    CountryUiState(errorMessageKey = ERROR_COUNTRY_LOAD_FAILED)
                }
            }
        }
    }

    private companion object {
        const val COUNTRY_ASSET_FILE = "other/country.json"
        const val CODE_COUNTRY_READ_FAILED = -3101
        const val ERROR_COUNTRY_LOAD_FAILED = "country.load_failed"
    }
}
