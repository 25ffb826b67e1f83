/*
 * Pairs a WMailCountry with its display name, section letter, and module-internal sort key and
 * search tokens.
 */
package com.zalvafen.androidexample.presentation.page

import com.zalvafen.androidexample.data.business.reference.WMailCountry

data class CountryDisplayItem(
    val country: WMailCountry,
    val displayName: String,
    val section: Char,
    internal val sortKey: String,
    internal val searchTokens: Set<String>,
)
