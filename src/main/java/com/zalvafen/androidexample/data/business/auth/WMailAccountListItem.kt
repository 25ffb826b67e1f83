/*
 * Describes one mailbox account from the account list: its identity, tenant, flags and storage
 * figures in bytes.
 */
package com.zalvafen.androidexample.data.business.auth

/**
 * Every property has a default, so an instance can be built with no arguments.
 */
data class WMailAccountListItem(
    val userId: Long = 0L,
    val tenantId: Int = 0,
    val tenantEmailId: Long = 0L,
    val tenantName: String? = null,
    val email: String? = null,
    val userName: String? = null,
    val picture: String? = null,
    val userType: Int = 0,
    val lastLoginDate: String? = null,
    val isCurrent: Boolean = false,
    val needPassword: Boolean = false,
    val emailAliases: List<String>? = null,
    val mainDomain: String? = null,
    val mailUid: String? = null,
    val isVip: Boolean = false,
    val totalCapacityBytes: Long = 0L,
    val usedMailBytes: Long = 0L,
    val usedFileBytes: Long = 0L,
    val usedBytes: Long = 0L
)
