/*
 * Contract that loads countries from a countryJson string and an optional fallback string,
 * returning an ApiResult of WMailCountry.
 */
package com.zalvafen.androidexample.data.business.reference

import com.zalvafen.androidexample.data.network.ApiResult

interface WMailReferenceGateway {
    suspend fun loadCountries(
        countryJson: String,
        fallbackCountryJson: String? = null
    ): ApiResult<List<WMailCountry>>
}
