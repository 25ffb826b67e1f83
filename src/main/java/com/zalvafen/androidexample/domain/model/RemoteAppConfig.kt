/*
 * Holds configuration values with null or zero defaults, so any subset can be supplied, and
 * chooses which download link to offer for an update.
 */
package com.zalvafen.androidexample.domain.model

data class RemoteAppConfig(
    val appDownloadUrl: String? = null,
    val appWebDownloadUrl: String? = null,
    val supportEmail: String? = null,
    val isUpdate: Int = 0,
    val updateContent: String? = null,
    val apiUrl: String? = null,
    val apiVersion: String? = null,
    val resources: List<ConfigResource>? = null,
    val maintenance: ConfigMaintenance? = null,
    val wMailOfficialWebsite: String? = null,
    val fileChunkSize: Long = 0L,
    val appResourceUrl: String? = null,
    val fileUrl: String? = null,
    val mailSignalRUrl: String? = null,
    val policyUrl: String? = null
) {
    fun resolveUpdateUrl(): String {
        // A blank appDownloadUrl is skipped, but appWebDownloadUrl is returned even when blank; ("
        // ", null) yields "" because both fallbacks fail.
        return appDownloadUrl?.takeIf { it.isNotBlank() }
            ?: appWebDownloadUrl
            ?: ""
    }

}
