/*
 * Immutable country-list state: loaded countries, in-progress and finished flags, and an optional
 * error message key.
 */
package com.zalvafen.androidexample.presentation.viewmodel

import com.zalvafen.androidexample.data.business.reference.WMailCountry

data class CountryUiState(
    val countries: List<WMailCountry> = emptyList(),
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false,
    val errorMessageKey: String? = null
)
