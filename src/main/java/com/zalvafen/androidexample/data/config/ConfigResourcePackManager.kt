/*
 * Downloads the zip resource packs listed in a remote config, installs them under the remote asset
 * root and records each pack's hash and installed files in ConfigLocalStore so unchanged packs are
 * skipped. sync picks the pending packs, and for each one syncResource downloads an archive into
 * the cache, extracts it to a staging directory, merges it into the asset root, prunes files the
 * pack no longer ships and saves the new state last. A failed pack stores a retry time that defers
 * it on later syncs. After the downloads, the completed packs are activated, then language and
 * asset-backed configuration are reloaded.
 */
package com.zalvafen.androidexample.data.config

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.zalvafen.androidexample.common.AssetResourceManager
import com.zalvafen.androidexample.common.LanguageManager
import com.zalvafen.androidexample.common.MyApplication
import com.zalvafen.androidexample.domain.model.ConfigResource
import com.zalvafen.androidexample.domain.model.RemoteAppConfig

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class ConfigResourcePackManager(
    context: Context,
    private val configLocalStore: ConfigLocalStore,
    private val okHttpClient: OkHttpClient,
) {
    private val applicationContext = context.applicationContext
    /**
     * Per-pack scratch space in the cache: "<safeName>.zip.part" holds the download and
     * "<safeName>-staging" holds the extracted files.
     */
    private val temporaryRoot = File(applicationContext.cacheDir, TEMPORARY_DIRECTORY_NAME)

    /**
     * Returns (listed, updated, failed) on the IO dispatcher. Example: 5 listed, 1 missing its
     * hash, 2 unchanged, 2 pending with one failing gives (5, 1, 2), since invalid entries and
     * failed downloads both count as failed.
     */
    suspend fun sync(config: RemoteAppConfig): ResourceSyncResult = withContext(Dispatchers.IO) {
        val resources = config.resources.orEmpty()
        val localHashes = configLocalStore.resourceHashes()
        val localFiles = configLocalStore.resourceFilePaths()
        val retryStates = configLocalStore.resourceRetryStates()
        val currentTimeMillis = System.currentTimeMillis()
        val valid = resources.filter(::hasRequiredFields)
        val failed = resources.size - valid.size
        // A resource is pending when it is not installed with the current hash and is not waiting for a retry.
        val pending = valid.filter { resource ->
            val name = resource.resourceName.orEmpty().trim()
            val hash = resource.resourceHash.orEmpty().trim()
            // A matching hash is not enough: every recorded file must still exist under the asset
            // root, so a pack whose files were removed is installed again.
            val unchanged = localHashes[name] == hash && areResourceFilesInstalled(localFiles[name])
            !unchanged && !isRetryDeferred(resource, retryStates[name], currentTimeMillis)
        }

        // Activates the packs that are already complete before any download starts. Only packs
        // listed in this config are activated.
        activateCompletedResources(resources)
        // With nothing pending, sync reloads and returns without creating the temporary directory.
        if (pending.isEmpty()) {
            LanguageManager.reload(applicationContext)
            MyApplication.reloadAssetBackedConfiguration()
            return@withContext ResourceSyncResult(resources.size, 0, failed)
        }
        temporaryRoot.mkdirs()

        var updated = 0
        var currentFailed = failed
        pending.forEach { resource ->
            val name = resource.resourceName.orEmpty().trim()
            val startedAt = SystemClock.elapsedRealtime()
            try {
                syncResource(config, resource)
                configLocalStore.clearResourceRetryState(requireNotNull(resource.resourceName).trim())
                updated += 1
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                Log.i(TAG, "资源包同步成功: name=$name, durationMs=$elapsed")
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that it does not store a retry state or count as a
                // failure.
                throw error
            } catch (error: Exception) {
                // The retry time is based on the time captured when sync started, not on when this
                // pack failed.
                saveRetryState(resource, currentTimeMillis)
                currentFailed += 1
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                Log.w(TAG, "资源包同步失败: name=$name, durationMs=$elapsed, message=${error.message}")
            }
        }

        // Activates again so the packs installed in this run are included.
        activateCompletedResources(resources)
        LanguageManager.reload(applicationContext)
        MyApplication.reloadAssetBackedConfiguration()
        ResourceSyncResult(resources.size, updated, currentFailed)
    }

    @Throws(IOException::class)
    private fun syncResource(config: RemoteAppConfig, resource: ConfigResource) {
        val resourceName = requireNotNull(resource.resourceName).trim()
        val resourceHash = requireNotNull(resource.resourceHash).trim()
        val url = resolveResourceUrl(config, resource)
        val safeName = toSafeFileName(resourceName)
        val archive = File(temporaryRoot, "$safeName.zip.part")
        val staging = File(temporaryRoot, "$safeName-staging")
        // Clears leftovers from an interrupted earlier attempt before the download begins.
        archive.delete()
        staging.deleteRecursively()
        try {
            download(url, archive)
            check(SafeZipExtractor.isZip(archive)) { "Unsupported config resource format" }
            val installedFiles = SafeZipExtractor.extract(archive, staging)
            mergeStagingDirectory(staging, AssetResourceManager.remoteAssetRoot(applicationContext))
            // Must run before saveResourceState, because it reads the pack's previous file list
            // from the store.
            deleteStaleFilesForPack(resourceName, installedFiles)
            configLocalStore.saveResourceState(resourceName, resourceHash, installedFiles)
        } finally {
            archive.delete()
            staging.deleteRecursively()
        }
    }

    /**
     * A null or empty set counts as not installed. The check on the canonical path plus separator
     * rejects any entry that resolves to the root itself or outside it, such as "../x".
     */
    private fun areResourceFilesInstalled(filePaths: Set<String>?): Boolean {
        if (filePaths.isNullOrEmpty()) return false
        val assetRoot = AssetResourceManager.remoteAssetRoot(applicationContext)
        val canonicalRoot = assetRoot.canonicalPath
        return filePaths.all { relativePath ->
            val file = File(assetRoot, relativePath)
            val canonicalPath = file.canonicalPath
            file.isFile && canonicalPath.startsWith("$canonicalRoot${File.separator}")
        }
    }

    /**
     * Null, empty and whitespace-only values all fail.
     */
    private fun hasRequiredFields(resource: ConfigResource): Boolean {
        return !resource.resourceName.orEmpty().isNullOrBlank() &&
            !resource.resourceUrl.orEmpty().isNullOrBlank() &&
            !resource.resourceHash.orEmpty().isNullOrBlank()
    }

    private fun isRetryDeferred(
        resource: ConfigResource,
        retryState: ConfigResourceRetryState?,
        currentTimeMillis: Long,
    ): Boolean {
        // The deferral applies only while the window is open and only if the hash and URL are
        // unchanged. A config that ships a new hash or URL retries at once.
        return retryState != null &&
            retryState.retryAfterMillis > currentTimeMillis &&
            retryState.resourceHash == resource.resourceHash?.trim() &&
            retryState.resourceUrl == resource.resourceUrl?.trim()
    }

    private fun saveRetryState(resource: ConfigResource, currentTimeMillis: Long) {
        configLocalStore.saveResourceRetryState(
            resourceName = requireNotNull(resource.resourceName).trim(),
            resourceHash = requireNotNull(resource.resourceHash).trim(),
            resourceUrl = requireNotNull(resource.resourceUrl).trim(),
            retryAfterMillis = currentTimeMillis + RESOURCE_FAILURE_RETRY_DELAY_MILLIS,
        )
    }

    /**
     * Collects the union of files of listed packs whose stored hash equals the config hash and
     * whose files are all present. A path shared by several packs appears once.
     */
    private fun activateCompletedResources(resources: List<ConfigResource>) {
        val localHashes = configLocalStore.resourceHashes()
        val localFiles = configLocalStore.resourceFilePaths()
        val filePaths = resources.flatMap { resource ->
            val name = resource.resourceName.orEmpty().trim()
            val hash = resource.resourceHash.orEmpty().trim()
            val files = localFiles[name]
            if (hasRequiredFields(resource) &&
                localHashes[name] == hash &&
                areResourceFilesInstalled(files)
            ) {
                files.orEmpty()
            } else {
                emptySet<String>()
            }
        }.toSet()
        AssetResourceManager.activateRemoteResources(applicationContext, filePaths)
    }

    private fun resolveResourceUrl(config: RemoteAppConfig, resource: ConfigResource): String {
        val resourceUrl = resource.resourceUrl.orEmpty().trim()
        // An absolute http(s) URL is used as parsed. Anything else is resolved against
        // appResourceUrl.
        return resourceUrl.toHttpUrlOrNull()?.toString()
            ?: run {
                // Relative URLs are resolved against the configured resource base URL.
                val base = config.appResourceUrl.orEmpty().trim().let { value ->
                    if (value.endsWith("/")) value else "$value/"
                }.toHttpUrlOrNull() ?: error("Relative resource URL has no valid appResourceUrl")
                base.resolve(resourceUrl)?.toString() ?: error("Unable to resolve resource URL")
            }
    }

    @Throws(IOException::class)
    private fun download(url: String, destination: File) {
        checkNotNull(destination.parentFile).mkdirs()
        val request = Request.Builder().url(url).get().build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Resource download HTTP ${response.code}")
            val body = response.body ?: error("Resource download body is empty")
            val contentLength = body.contentLength()
            // A length of -1 means the size is unknown, so only a declared length is checked up
            // front. The streaming loop enforces the same limit either way.
            if (contentLength >= 0) {
                check(contentLength <= MAX_DOWNLOAD_BYTE_COUNT) { "Resource download is too large" }
            }
            FileOutputStream(destination).use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_SIZE)
                    var downloaded = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        downloaded += count
                        check(downloaded <= MAX_DOWNLOAD_BYTE_COUNT) { "Resource download is too large" }
                        output.write(buffer, 0, count)
                    }
                }
            }
        }
        // Rejects a missing or zero-byte archive, for example from a 200 response with an empty
        // body.
        check(destination.isFile && destination.length() > 0) { "Downloaded resource archive is empty" }
    }

    @Throws(IOException::class)
    private fun mergeStagingDirectory(stagingDirectory: File, assetRoot: File) {
        val canonicalRoot = assetRoot.canonicalPath
        // Walking top-down creates each directory before the files inside it are copied.
        stagingDirectory.walkTopDown().forEach { source ->
            if (source == stagingDirectory) return@forEach
            val relativePath = source.relativeTo(stagingDirectory).invariantSeparatorsPath
            val target = File(assetRoot, relativePath)
            val canonicalTarget = target.canonicalPath
            // Every target must stay at or under the asset root after canonicalization.
            check(
                canonicalTarget == canonicalRoot ||
                    canonicalTarget.startsWith("$canonicalRoot${File.separator}")
            ) { "Unsafe resource target path" }
            if (source.isDirectory) {
                target.mkdirs()
            } else {
                target.parentFile?.mkdirs()
                // The ".new" sibling sits in the target's directory so the following move stays
                // within one directory.
                val temporary = File(target.parentFile, "${target.name}.new")
                source.copyTo(temporary, overwrite = true)
                replaceAtomically(temporary, target)
            }
        }
    }

    // Falls back to a plain replacing move when the file system does not support atomic moves.
    @Throws(IOException::class)
    private fun replaceAtomically(source: File, target: File) {
        // Any failure of the atomic move, including an unsupported option, falls back to a plain
        // replacing move.
        runCatching {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        }.getOrElse {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    @Throws(IOException::class)
    private fun deleteStaleFilesForPack(resourceName: String, retainedFilePaths: Set<String>) {
        val allLocalFiles = configLocalStore.resourceFilePaths()
        val oldFiles = allLocalFiles[resourceName].orEmpty()
        if (oldFiles.isEmpty()) return
        val filesFromOtherPacks = allLocalFiles
            .filterKeys { it != resourceName }
            .values
            .flatten()
            .toSet()
        val assetRoot = AssetResourceManager.remoteAssetRoot(applicationContext)
        oldFiles
            .filter { it !in retainedFilePaths && it !in filesFromOtherPacks }
            .forEach { deleteTrackedFile(assetRoot, it) }
    }

    @Throws(IOException::class)
    private fun deleteTrackedFile(assetRoot: File, relativePath: String) {
        val canonicalRoot = assetRoot.canonicalPath
        val target = File(assetRoot, relativePath)
        val canonicalTarget = target.canonicalPath
        check(canonicalTarget.startsWith("$canonicalRoot${File.separator}")) {
            "Unsafe stale resource path"
        }
        // A file that is already gone is fine. An existing path must be a regular file that
        // deletes successfully, or the sync of this pack fails.
        if (target.exists()) check(target.isFile && target.delete()) {
            "Unable to delete stale resource file"
        }
        deleteEmptyParentDirectories(target.parentFile, assetRoot)
    }

    @Throws(IOException::class)
    private fun deleteEmptyParentDirectories(directory: File?, assetRoot: File) {
        val canonicalRoot = assetRoot.canonicalPath
        var current = directory
        // Walks upward, deleting directories and stopping at the root, at a path outside it, at
        // the first non-empty directory or one that cannot be listed (list() returns null), or at
        // a failed delete.
        while (current != null && current.canonicalPath != canonicalRoot) {
            if (!current.canonicalPath.startsWith("$canonicalRoot${File.separator}")) return
            if (current.list()?.isNotEmpty() != false) return
            if (!current.delete()) return
            current = current.parentFile
        }
    }

    private fun toSafeFileName(resourceName: String): String {
        // Example: "zh CN/ui" becomes "zh_CN_ui". "../" becomes ".._", which is trimmed to empty
        // and rejected.
        val safeName = resourceName
            .replace(UNSAFE_FILE_NAME_CHARACTER, "_")
            .trim('_', '.')
        check(safeName.isNotBlank()) { "Resource name cannot form a safe file name" }
        return safeName
    }

    companion object {
        private const val TAG = "ConfigResourcePack"
        private const val TEMPORARY_DIRECTORY_NAME = "configResourceDownloads"
        private const val DOWNLOAD_BUFFER_SIZE = 8192
        /**
         * 256 MiB, applied to both the declared and the streamed size.
         */
        private const val MAX_DOWNLOAD_BYTE_COUNT = 256L * 1024L * 1024L
        /**
         * 15 minutes.
         */
        private const val RESOURCE_FAILURE_RETRY_DELAY_MILLIS = 15L * 60L * 1000L
        private val UNSAFE_FILE_NAME_CHARACTER = Regex("[^A-Za-z0-9._-]")
    }
}
