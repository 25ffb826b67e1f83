/*
 * Holds one login result as an immutable data class; every property has a default, so absent text
 * stays null and numeric fields stay 0.
 */
package com.zalvafen.androidexample.data.business.auth

data class WMailLoginResult(
    val token: String? = null,
    val refreshToken: String? = null,
    val expire: Int = 0,
    val userId: Long = 0,
    val nickName: String? = null,
    val email: String? = null,
    val phoneNo: String? = null,
    val areaCode: String? = null,
    val avatar: String? = null,
    val tenantId: Int = 0,
    val tenantName: String? = null,
    val userType: Int = 0,
    val tenantEmailId: Long = 0,
)
