/*
 * Serves asset reads from downloaded files under filesDir/assetfiles first and falls back to the
 * assets packaged with the app. activateRemoteResources checks a set of relative paths and builds
 * a new index keyed by lowercase path and by lowercase file name. It publishes that index through
 * a volatile field and raises resourceVersion, which collectors can observe. findRemoteFile and
 * open read the index without locking. Every entry point normalizes paths the same way, so
 * backslashes, leading slashes and "." segments are accepted and ".." is rejected.
 */
package com.zalvafen.androidexample.common

import android.content.Context
import android.util.Log
import java.io.File
import java.io.InputStream
import java.util.Locale
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AssetResourceManager {
    private const val LOG_TAG = "AssetResourceManager"
    private const val REMOTE_ASSET_DIRECTORY_NAME = "assetfiles"

    /**
     * Written only inside the synchronized activation and read without a lock; readers copy the
     * field once, so one lookup never mixes two indexes.
     */
    @Volatile
    private var activeResourceIndex: ActiveResourceIndex = ActiveResourceIndex()

    /**
     * Starts at 0 and goes up by one on each activation that changes the set of active paths.
     */
    private val mutableResourceVersion = MutableStateFlow(0L)
    val resourceVersion: StateFlow<Long> = mutableResourceVersion.asStateFlow()

    fun initialize(context: Context) {
        remoteAssetRoot(context).mkdirs()
    }

    fun remoteAssetRoot(context: Context): File {
        return File(context.applicationContext.filesDir, REMOTE_ASSET_DIRECTORY_NAME)
    }

    /**
     * Synchronized so two activations cannot interleave the index comparison, the index swap and
     * the version increment.
     */
    @Synchronized
    fun activateRemoteResources(
        context: Context,
        filePaths: Set<String>,
    ) {
        val root = remoteAssetRoot(context)
        val canonicalRoot = root.canonicalPath
        // Keyed by normalized path, so raw paths that normalize alike, e.g. "\\a\\b.png" and
        // "a/./b.png", end up as one entry.
        val files = linkedMapOf<String, File>()

        filePaths.forEach { rawPath ->
            val normalizedPath = normalizeAssetPath(rawPath) ?: return@forEach
            val file = File(root, normalizedPath)
            // canonicalPath resolves symlinks and can throw IOException; an entry whose path
            // cannot be resolved is dropped.
            val canonicalFile = runCatching { file.canonicalPath }.getOrNull() ?: return@forEach
            // Only accept regular files that resolve inside the remote asset root.
            if (!file.isFile || !canonicalFile.startsWith(canonicalRoot + File.separator)) {
                return@forEach
            }
            files[normalizedPath] = file
        }

        val activePaths = files.keys.toSet()
        // An unchanged accepted set keeps the current index and the current version; the
        // comparison is case-sensitive.
        if (activePaths == activeResourceIndex.paths) {
            return
        }

        // Case-folded keys can collide: for "a/x.png" and "b/x.png" the later entry in iteration
        // order wins the file-name slot.
        val pathFiles = linkedMapOf<String, File>()
        val fileNameFiles = linkedMapOf<String, File>()
        files.forEach { (path, file) ->
            pathFiles[path.indexKey()] = file
            fileNameFiles[file.name.indexKey()] = file
        }

        activeResourceIndex = ActiveResourceIndex(
            paths = activePaths,
            pathFiles = pathFiles,
            fileNameFiles = fileNameFiles,
        )
        mutableResourceVersion.value = mutableResourceVersion.value + 1L
    }

    fun findRemoteFile(assetPath: String): File? {
        val normalizedPath = normalizeAssetPath(assetPath) ?: return null
        val index = activeResourceIndex

        // isFile is checked again at lookup time, so a file deleted after activation falls through
        // instead of being returned.
        index.pathFiles[normalizedPath.indexKey()]?.takeIf { it.isFile }?.let { return it }

        // Fall back to a lookup by file name alone.
        val fileName = normalizedPath.substringAfterLast('/')
        return index.fileNameFiles[fileName.indexKey()]?.takeIf { it.isFile }
    }

    /**
     * Throws IllegalArgumentException for blank or ".." paths; the caller must close the returned
     * stream.
     */
    fun open(context: Context, assetPath: String): InputStream {
        val normalizedPath = normalizeAssetPath(assetPath)
            ?: throw IllegalArgumentException("Invalid asset path: $assetPath")

        findRemoteFile(normalizedPath)?.let { remoteFile ->
            try {
                return remoteFile.inputStream()
            } catch (error: Throwable) {
                Log.w(LOG_TAG, "" + normalizedPath, error)
            }
        }

        return openBundled(context, normalizedPath)
    }

    private fun openBundled(context: Context, assetPath: String): InputStream {
        val normalizedPath = normalizeAssetPath(assetPath)
            ?: throw IllegalArgumentException("Invalid asset path: $assetPath")
        // AssetManager.open throws IOException when no bundled asset exists at that path.
        return context.applicationContext.assets.open(normalizedPath)
    }

    fun readText(context: Context, assetPath: String): String {
        return open(context, assetPath).bufferedReader().use { it.readText() }
    }

    /**
     * Ignores the remote index and always reads the copy packaged with the app.
     */
    fun readBundledText(context: Context, assetPath: String): String {
        return openBundled(context, assetPath).bufferedReader().use { it.readText() }
    }

    // Returns null for blank paths and for paths containing ".." segments.
    private fun normalizeAssetPath(assetPath: String): String? {
        val path = assetPath
            .replace('\\', '/')
            .trim()
            .trimStart('/')
        if (path.isBlank()) {
            return null
        }

        // Trace: " /a\\./b//c.json " becomes "a/./b//c.json", then segments a, b, c.json, then
        // "a/b/c.json".
        val segments = path
            .split('/')
            .filter { it.isNotBlank() && it != "." }
        if (segments.any { it == ".." }) {
            return null
        }

        return segments.joinToString("/")
    }

    /**
     * Locale.ROOT keeps case folding the same on every device locale.
     */
    private fun String.indexKey(): String {
        return lowercase(Locale.ROOT)
    }
}
