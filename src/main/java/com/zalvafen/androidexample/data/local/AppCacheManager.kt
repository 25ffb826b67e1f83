/*
 * Measures and empties the app's cache. The size is the cached data that the mail cache store
 * reports plus every byte under the internal and external cache directories. Clearing empties
 * those directories, then clears the store's data, and then measures again.
 */
package com.zalvafen.androidexample.data.local

import android.content.Context
import java.io.File
import java.io.IOException

object AppCacheManager {

    // 1 GiB
    const val MAX_CACHE_SIZE_BYTES = 1073741824L

    fun cacheSizeBytes(context: Context): Long {
        val appContext = context.applicationContext
        val databaseBytes = MailCacheStore.getInstance(appContext).cachedDataSizeBytes()
        // Each directory is walked recursively, and the path de-duplication in cacheDirectories
        // keeps one folder from being counted twice.
        val fileBytes = cacheDirectories(appContext).sumOf { directorySizeBytes(it) }
        return databaseBytes + fileBytes
    }

    fun clearCache(context: Context): Long {
        val appContext = context.applicationContext
        // Directories are emptied before the store is cleared, so a failed delete throws here and
        // leaves the store's data untouched.
        cacheDirectories(appContext).forEach(::clearDirectory)
        MailCacheStore.getInstance(appContext).clearCachedData()
        // The result is a fresh measurement and can be non-zero if files reappear meanwhile.
        return cacheSizeBytes(appContext)
    }

    private fun cacheDirectories(context: Context): List<File> =
        listOfNotNull(context.cacheDir, context.externalCacheDir)
            .distinctBy { it.absolutePath }

    private fun directorySizeBytes(file: File): Long {
        if (!file.exists()) {
            return 0L
        }
        if (file.isFile) {
            return file.length()
        }
        // A directory that cannot be listed (listFiles returns null) counts as zero bytes.
        return file.listFiles()?.sumOf(::directorySizeBytes) ?: 0L
    }

    private fun clearDirectory(directory: File) {
        directory.listFiles().orEmpty().forEach { child ->
            if (!child.deleteRecursively() && child.exists()) {
                throw IOException("Unable to delete cache path: ${child.absolutePath}")
            }
        }
    }
}
