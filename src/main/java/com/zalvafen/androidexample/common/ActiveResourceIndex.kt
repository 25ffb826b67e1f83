/*
 * Holds a path set plus File maps keyed by path and by file name.
 */
package com.zalvafen.androidexample.common

import java.io.File

internal data class ActiveResourceIndex(
    val paths: Set<String> = emptySet(),
    val pathFiles: Map<String, File> = emptyMap(),
    val fileNameFiles: Map<String, File> = emptyMap()
)
