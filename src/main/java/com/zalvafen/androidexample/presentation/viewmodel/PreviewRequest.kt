/*
 * Identifies a preview by uid, generation and folder path, visible only inside this module.
 */
package com.zalvafen.androidexample.presentation.viewmodel

internal data class PreviewRequest(
    val uid: Long,
    val generation: Int,
    val folderPath: String
)
