/*
 * Value holder for a country code, an area code, and English, simplified Chinese and traditional
 * Chinese names.
 */
package com.zalvafen.androidexample.data.business.reference

data class WMailCountry(
    val isoCountryCode: String,
    val areaCode: String,
    val englishName: String,
    val simplifiedChineseName: String,
    val traditionalChineseName: String
)
