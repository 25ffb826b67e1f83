/*
 * Runs downloads over OkHttp in background coroutines and publishes every task's state in one flow
 * keyed by a random id. enqueue records a QUEUED task and launches download, which streams the
 * body into "<id>.part" under directory while hashing it, checks length and optional SHA-256, then
 * moves the file to its destination; the job then writes SUCCEEDED or FAILED. cancel marks a task
 * CANCELLED before cancelling its job, and neither progress updates nor the job's ending change a
 * CANCELLED task. Every write to the state map goes through update.
 */
package com.zalvafen.androidexample.data.download

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads each request on the IO dispatcher into a partial file under [directory], then moves it
 * to its destination. Task states are kept per id and can be observed until the process ends.
 */
class DownloadManager(
    private val directory: File,
    private val client: OkHttpClient,
) {
    /**
     * SupervisorJob keeps one failed download from cancelling the scope and the other downloads;
     * IO suits the blocking execute and stream reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val tasks = MutableStateFlow<Map<String, DownloadTask>>(emptyMap())
    private val jobs = ConcurrentHashMap<String, Job>()

    fun enqueue(request: DownloadRequest): String {
        val id = UUID.randomUUID().toString()
        update(DownloadTask(id, request, DownloadTaskState.QUEUED, downloadedBytes = 0L))
        jobs[id] = scope.launch {
            // runCatching also catches the CancellationException of a cancelled job, so the state
            // checks below decide the final state.
            val result = runCatching { download(id, request) }
            jobs.remove(id)
            val task = tasks.value[id] ?: return@launch
            if (task.state == DownloadTaskState.CANCELLED) return@launch
            // A DownloadException keeps the failure it carries; it is checked first because it is
            // also an IOException, which toFailure would label NETWORK.
            val failure = result.exceptionOrNull()?.let { (it as? DownloadException)?.failure ?: it.toFailure() }
            update(
                task.copy(
                    state = if (failure == null) DownloadTaskState.SUCCEEDED else DownloadTaskState.FAILED,
                    failure = failure,
                )
            )
        }
        return id
    }

    fun observe(id: String): Flow<DownloadTask?> = tasks.map { it[id] }

    fun cancel(id: String) {
        val task = tasks.value[id] ?: return
        // Finished tasks cannot be cancelled; a QUEUED or DOWNLOADING task is marked first, so the
        // job's ending sees CANCELLED and keeps it.
        if (task.state == DownloadTaskState.SUCCEEDED || task.state == DownloadTaskState.FAILED) return
        update(task.copy(state = DownloadTaskState.CANCELLED))
        jobs.remove(id)?.cancel()
    }

    private suspend fun download(id: String, request: DownloadRequest) {
        val destination = request.destination
        // An existing file is kept unless overwriting is asked, and the task then ends as
        // SUCCEEDED with no bytes read.
        if (destination.isFile && !request.overwriteExisting) return
        val httpRequest = Request.Builder().url(request.url)
            .apply { request.headers.forEach { (name, value) -> header(name, value) } }
            .build()
        client.newCall(httpRequest).execute().use { response ->
            if (!response.isSuccessful) {
                throw DownloadException(DownloadFailure(DownloadErrorCode.HTTP, "HTTP ${response.code}", response.code))
            }
            val body = response.body ?: throw DownloadException(DownloadFailure(DownloadErrorCode.EMPTY_BODY, "Empty body"))
            // contentLength is -1 when the length is unknown; null then skips the length check
            // below.
            val total = body.contentLength().takeIf { it >= 0L }
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw DownloadException(DownloadFailure(DownloadErrorCode.FILE_SYSTEM, "Cannot create $directory"))
            }
            val partial = File(directory, "$id.part")
            val digest = MessageDigest.getInstance("SHA-256")
            var downloaded = 0L
            try {
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // Checked between reads, so a cancel stops the loop at the next chunk
                            // and the finally block removes the partial file.
                            coroutineContext.ensureActive()
                            output.write(buffer, 0, count)
                            digest.update(buffer, 0, count)
                            downloaded += count
                            tasks.value[id]?.takeIf { it.state != DownloadTaskState.CANCELLED }?.let {
                                update(it.copy(state = DownloadTaskState.DOWNLOADING, downloadedBytes = downloaded, totalBytes = total))
                            }
                        }
                    }
                }
                // Example: a Content-Length of 1000 with only 900 bytes read fails as INCOMPLETE
                // instead of keeping a truncated file.
                if (total != null && downloaded != total) {
                    throw DownloadException(DownloadFailure(DownloadErrorCode.INCOMPLETE, "Got $downloaded of $total bytes"))
                }
                // The 32-byte digest becomes 64 lowercase hex characters; the expected value is
                // compared ignoring case.
                val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
                if (request.expectedSha256 != null && !request.expectedSha256.equals(sha256, ignoreCase = true)) {
                    throw DownloadException(DownloadFailure(DownloadErrorCode.CHECKSUM, "Checksum mismatch"))
                }
                destination.parentFile?.mkdirs()
                // When renameTo reports failure the bytes are copied instead, and the finally
                // block then deletes the partial file.
                if (!partial.renameTo(destination)) {
                    partial.copyTo(destination, overwrite = true)
                }
            } finally {
                partial.delete()
            }
        }
    }

    @Synchronized
    private fun update(task: DownloadTask) {
        // Adding a pair replaces the entry with the same id; synchronizing keeps concurrent jobs
        // from losing each other's writes to the map.
        tasks.value = tasks.value + (task.id to task)
    }

    private fun Throwable.toFailure(): DownloadFailure = DownloadFailure(
        code = if (this is IOException) DownloadErrorCode.NETWORK else DownloadErrorCode.UNKNOWN,
        message = message.orEmpty(),
        cause = this,
    )

    private class DownloadException(val failure: DownloadFailure) : IOException(failure.message)

    private companion object {
        const val BUFFER_SIZE = 64 * 1024
    }
}
