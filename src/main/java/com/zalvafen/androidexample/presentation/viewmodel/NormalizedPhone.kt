/*
 * Keeps an area code and phone number as separate strings, compared by value.
 */
package com.zalvafen.androidexample.presentation.viewmodel

internal data class NormalizedPhone(val areaCode: String, val phoneNo: String)
