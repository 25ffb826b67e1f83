/*
 * Carries a maintenance flag, off by default, and an optional end date kept as an unparsed string.
 */
package com.zalvafen.androidexample.domain.model

data class ConfigMaintenance(
    val isMaintenance: Boolean = false,
    val maintenanceEndDate: String? = null
)
