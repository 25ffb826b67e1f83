/*
 * Groups a pre-auth ticket, a user id and a list of WMailLoginTenantItem values.
 */
package com.zalvafen.androidexample.data.business.auth

data class PhoneLoginChallenge(
    val preAuthTicket: String,
    val userId: Long,
    val tenants: List<WMailLoginTenantItem>
)
