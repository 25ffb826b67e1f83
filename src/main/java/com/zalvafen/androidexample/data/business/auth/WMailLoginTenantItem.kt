/*
 * Holds one tenant entry as an immutable data class; every property defaults, so absent strings
 * and emailAliases are null rather than empty, and numbers 0.
 */
package com.zalvafen.androidexample.data.business.auth

data class WMailLoginTenantItem(
    val tenantId: Int = 0,
    val tenantEmailId: Long = 0,
    val userName: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    val tenantName: String? = null,
    val tenantStatus: Int = 0,
    val userType: Int = 0,
    val mainDomain: String? = null,
    val emailAliases: List<String>? = null,
)
