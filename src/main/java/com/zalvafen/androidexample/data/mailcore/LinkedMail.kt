/*
 * Holds one linked mail address, its mark, optional server hosts and ports, an active flag and
 * timestamps.
 */
package com.zalvafen.androidexample.data.mailcore

data class LinkedMail(
    val mail: String,
    val mark: String,
    val providerKey: String = "",
    val imapHost: String = "",
    val imapPort: Int = 0,
    val smtpHost: String = "",
    val smtpPort: Int = 0,
    val isActive: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
) {
    /**
     * True only when both hosts are non-blank and both ports are positive, so the defaults (blank,
     * 0) always give false.
     */
    fun hasCustomServerSettings(): Boolean =
        imapHost.isNotBlank() && imapPort > 0 && smtpHost.isNotBlank() && smtpPort > 0
}
