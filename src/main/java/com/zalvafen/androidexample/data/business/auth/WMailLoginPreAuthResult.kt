/*
 * Holds the phone-login pre-authorization response, whose preAuthTicket feeds the tenant-list and
 * enter-tenant calls.
 */
package com.zalvafen.androidexample.data.business.auth

data class WMailLoginPreAuthResult(
    val preAuthTicket: String? = null,
    val userId: Long = 0L,
    val nickName: String? = null,
    val email: String? = null,
    val phoneNo: String? = null,
    val areaCode: String? = null,
    val avatar: String? = null
)
