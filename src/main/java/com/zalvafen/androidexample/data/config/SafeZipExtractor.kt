/*
 * Unpacks a Zip archive into a directory while enforcing limits on paths, counts and sizes.
 * extract first checks the leading bytes through isZip, then streams entries one at a time. It
 * skips macOS metadata and rejects paths that resolve outside the destination, duplicate file
 * paths ignoring case, too many entries and overlong names. Every entry, skipped or written, is
 * drained through copyEntryWithLimits, which carries a running byte total across entries so both
 * the per-entry and the whole-archive caps hold. It returns the relative paths of written files,
 * or throws IllegalStateException on any rejection.
 */
package com.zalvafen.androidexample.data.config

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale
import java.util.zip.ZipInputStream

object SafeZipExtractor {
    private const val COPY_BUFFER_SIZE = 8 * 1024
    /**
     * These are the accepted four-byte headers; matching any one at the start of the file counts
     * as Zip.
     */
    private val ZIP_SIGNATURES = listOf(
        byteArrayOf(0x50, 0x4B, 0x03, 0x04),
        byteArrayOf(0x50, 0x4B, 0x05, 0x06),
        byteArrayOf(0x50, 0x4B, 0x07, 0x08)
    )
    private const val ZIP_SIGNATURE_SIZE = 4
    private const val MAX_ENTRY_COUNT = 10_000
    private const val MAX_ENTRY_NAME_LENGTH = 1024
    private const val MAX_ENTRY_UNCOMPRESSED_BYTE_COUNT = 256L * 1024L * 1024L
    private const val MAX_TOTAL_UNCOMPRESSED_BYTE_COUNT = 512L * 1024L * 1024L
    private const val MAC_OS_METADATA_DIRECTORY = "__MACOSX"
    private const val MAC_OS_DIRECTORY_METADATA_FILE = ".DS_Store"
    private const val MAC_OS_APPLE_DOUBLE_PREFIX = "._"

    fun isZip(archiveFile: File): Boolean {
        if (!archiveFile.isFile || archiveFile.length() < ZIP_SIGNATURE_SIZE) {
            return false
        }

        val header = ByteArray(ZIP_SIGNATURE_SIZE)
        // A single read may return fewer bytes than requested, so a short read is treated as not
        // Zip rather than retried.
        val readByteCount = archiveFile.inputStream().use { it.read(header) }
        return readByteCount == ZIP_SIGNATURE_SIZE && ZIP_SIGNATURES.any { header.contentEquals(it) }
    }

    fun extract(archiveFile: File, destination: File): Set<String> {
        if (!isZip(archiveFile)) {
            throw IllegalStateException("Resource archive is not a Zip file")
        }

        // The directory is created before its canonical path is taken, so the prefix check below
        // compares against its resolved location.
        destination.mkdirs()
        val destinationPath = destination.canonicalPath
        val extractedFilePaths = mutableSetOf<String>()
        val extractedCanonicalPaths = mutableSetOf<String>()
        var entryCount = 0
        var totalExtractedByteCount = 0L

        ZipInputStream(archiveFile.inputStream().buffered()).use { zipInput ->
            while (true) {
                val entry = zipInput.nextEntry ?: break
                // The count is raised before the check, so the 10,001st entry throws.
                entryCount++
                if (entryCount > MAX_ENTRY_COUNT) {
                    throw IllegalStateException("Resource archive has too many entries")
                }
                if (entry.name.length > MAX_ENTRY_NAME_LENGTH) {
                    throw IllegalStateException("Resource archive entry name is too long")
                }
                // Backslashes are turned into slashes so Windows-style names split and resolve the
                // same way as Unix ones.
                val normalizedEntryName = entry.name.replace('\\', '/')
                if (shouldIgnore(normalizedEntryName)) {
                    // Ignored entries are still read through, so their bytes count toward the
                    // total cap.
                    totalExtractedByteCount = copyEntryWithLimits(zipInput, output = null, totalExtractedByteCount)
                    zipInput.closeEntry()
                    continue
                }

                val outputFile = File(destination, normalizedEntryName)
                val outputCanonicalPath = outputFile.canonicalPath
                // A name such as ../x resolves outside destinationPath and is rejected. The
                // separator suffix stops a sibling such as dest2 from passing as a child of dest.
                if (
                    outputCanonicalPath != destinationPath &&
                    !outputCanonicalPath.startsWith(destinationPath + File.separator)
                ) {
                    throw IllegalStateException("Unsafe resource archive path")
                }

                if (entry.isDirectory) {
                    // mkdirs returns false when the directory already exists, so isDirectory
                    // decides whether that is a real failure.
                    if (!outputFile.mkdirs() && !outputFile.isDirectory) {
                        throw IllegalStateException("Unable to create resource directory")
                    }
                    totalExtractedByteCount = copyEntryWithLimits(zipInput, output = null, totalExtractedByteCount)
                } else {
                    // The path is lower-cased so that A.txt and a.txt count as duplicates, which
                    // matters on case-insensitive file systems.
                    val normalizedCanonicalPath = outputCanonicalPath.lowercase(Locale.ROOT)
                    if (!extractedCanonicalPaths.add(normalizedCanonicalPath)) {
                        throw IllegalStateException("Duplicate resource archive path")
                    }
                    outputFile.parentFile?.let { parentDirectory ->
                        if (!parentDirectory.mkdirs() && !parentDirectory.isDirectory) {
                            throw IllegalStateException("Unable to create resource parent directory")
                        }
                    }
                    FileOutputStream(outputFile).use { output ->
                        totalExtractedByteCount = copyEntryWithLimits(
                            zipInput = zipInput,
                            output = output,
                            extractedByteCountBeforeEntry = totalExtractedByteCount
                        )
                    }
                    // The recorded path is relative to destination and always uses '/' separators.
                    extractedFilePaths.add(outputFile.relativeTo(destination).invariantSeparatorsPath)
                }
                zipInput.closeEntry()
            }
        }

        // An archive holding only directories or ignored metadata produces no files and is
        // rejected.
        if (extractedFilePaths.isEmpty()) {
            throw IllegalStateException("Resource archive contains no usable files")
        }
        return extractedFilePaths
    }

    /**
     * Reads the current entry to its end, writing to output only when it is non-null, and returns
     * the updated running total. Both caps are checked after counting a chunk but before writing
     * it, so the chunk that crosses a cap is never written. For example, an entry fails on the 8
     * KiB read that takes it past 256 MiB.
     */
    private fun copyEntryWithLimits(
        zipInput: ZipInputStream,
        output: OutputStream?,
        extractedByteCountBeforeEntry: Long
    ): Long {
        val buffer = ByteArray(COPY_BUFFER_SIZE)
        var entryByteCount = 0L
        var totalExtractedByteCount = extractedByteCountBeforeEntry

        while (true) {
            val readByteCount = zipInput.read(buffer)
            if (readByteCount < 0) {
                break
            }

            entryByteCount += readByteCount
            totalExtractedByteCount += readByteCount
            if (entryByteCount > MAX_ENTRY_UNCOMPRESSED_BYTE_COUNT) {
                throw IllegalStateException("Resource archive entry is too large")
            }
            if (totalExtractedByteCount > MAX_TOTAL_UNCOMPRESSED_BYTE_COUNT) {
                throw IllegalStateException("Resource archive is too large after extraction")
            }
            output?.write(buffer, 0, readByteCount)
        }

        return totalExtractedByteCount
    }

    /**
     * Matches __MACOSX in any path segment or a .DS_Store file name, both ignoring case, or a name
     * starting with ._ (case-sensitive). For example, res/._icon.png is ignored. Blank segments
     * are dropped, so a trailing slash still leaves the last real name to test.
     */
    private fun shouldIgnore(entryName: String): Boolean {
        val parts = entryName.split('/').filter { it.isNotBlank() }
        val fileName = parts.lastOrNull().orEmpty()
        return parts.any { it.equals(MAC_OS_METADATA_DIRECTORY, ignoreCase = true) } ||
                fileName.equals(MAC_OS_DIRECTORY_METADATA_FILE, ignoreCase = true) ||
                fileName.startsWith(MAC_OS_APPLE_DOUBLE_PREFIX)
    }
}
