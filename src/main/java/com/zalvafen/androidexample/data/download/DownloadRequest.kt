/*
 * Everything needed to start one download, including optional headers, checksum and overwrite
 * permission.
 */
package com.zalvafen.androidexample.data.download

import java.io.File

data class DownloadRequest(
    val url: String,
    val destination: File,
    val headers: Map<String, String> = emptyMap(),
    val expectedSha256: String? = null,
    val overwriteExisting: Boolean = false,
)
