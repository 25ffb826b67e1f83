/*
 * Holds mail limits and policy settings as one immutable value, where every Int defaults to 0 and
 * every Boolean to false unless passed.
 */
package com.zalvafen.androidexample.data.business.accountsettings

/**
 * Data class equality compares all eleven fields, and copy() changes one setting while keeping the
 * rest.
 */
data class TenantMailConfigModel(
    val maxMessageSizeMb: Int = 0,
    val maxAttachmentCount: Int = 0,
    val allowExternalSend: Boolean = false,
    val spamRetentionDays: Int = 0,
    val normalAttachmentSizeMb: Int = 0,
    val largeAttachmentThresholdMb: Int = 0,
    val spamAttachmentRetentionDays: Int = 0,
    val largeAttachmentRetentionDays: Int = 0,
    val contentFilterLevel: Int = 0,
    val enableAccessControl: Boolean = false,
    val quarantinePolicy: Int = 0,
)
