/*
 * Value holder for a country code plus the integers sortNo and responseIndex.
 */
package com.zalvafen.androidexample.data.business.reference

data class OrderedRemoteCountry(
    val isoCountryCode: String,
    val sortNo: Int,
    val responseIndex: Int
)
