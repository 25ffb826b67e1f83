/*
 * Caches IMAP message summaries, bodies and folder lists for several accounts in one local SQLite
 * database, with an FTS5 table kept in step for text search. Message rows are keyed by uid,
 * account and folder. Every write that changes searchable text deletes and reinserts the matching
 * index row inside the same transaction, so the two tables agree after each commit or rollback. On
 * construction the tables are created or widened, and rows from an older cache table are copied
 * across once before the index is rebuilt. Public methods are synchronized on the single shared
 * instance, and reads map cursor rows to CachedMail through one aliased projection.
 */
package com.zalvafen.androidexample.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalvafen.Address
import com.zalvafen.IMAPMessage
import com.zalvafen.MessageHeader
import com.zalvafen.androidexample.data.mailcore.MailAttachmentMetadata
import com.zalvafen.androidexample.data.mailcore.MailBodyRenderer
import com.tencent.wcdb.compat.SQLiteDatabase
import java.util.Date

class MailCacheStore private constructor(context: Context) {

    /**
     * The tokenizer is registered on the underlying database before init runs, because the FTS5
     * CREATE statement in createTables names it and would fail if it were not yet known. The
     * application context is used for the path so that holding the store does not keep an Activity
     * alive.
     */
    private val database: SQLiteDatabase = SQLiteDatabase.openDatabase(
        context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath
    ).apply { innerDB.addTokenizer(FTS_TOKENIZER) }

    /**
     * Serializes the attachment metadata lists to JSON text and reads them back.
     */
    private val gson = Gson()

    /**
     * The order matters: migrateLegacyCache inserts into and counts the tables that createTables
     * makes.
     */
    init {
        createTables()
        migrateLegacyCache()
    }

    /**
     * Upserts one message from header-level data while keeping what only a full fetch provides.
     * Cached bodies, inline attachments and the full-detail mark are carried over from the stored
     * row, and custom flags are merged. The attachment list is replaced only when a non-empty one
     * is passed. The row and its search entry are then rewritten in one transaction.
     */
    @Synchronized
    fun save(
        accountKey: String,
        folderPath: String,
        message: IMAPMessage,
        preview: String = "",
        attachments: List<MailAttachmentMetadata> = emptyList()
    ) {
        // The header may be null; every header-derived column then falls back to an empty string
        // or SQL NULL.
        val header = message.header()
        // A bit set in either flag word counts. For example, flags 0 and originalFlags 1 give 1,
        // so is_read becomes 1.
        val imapFlags = message.flags() or message.originalFlags()
        // Both lookups must run before the write, because REPLACE discards the old row. findBody
        // returns raw stored strings that can be written back unchanged, while find returns the
        // decoded fields.
        val existing = findBody(accountKey, folderPath, message.uid())
        val existingMail = find(accountKey, folderPath, message.uid())
        // New flags come first, and distinct keeps the first copy of each. For example, ["A"] plus
        // cached ["A","B"] gives ["A","B"]. A flag that is already cached therefore stays through
        // later saves.
        val mergedCustomFlags = ((message.customFlags() ?: emptyList()) + (existingMail?.customFlags ?: emptyList()))
            .distinct()
        val values = ContentValues().apply {
            put("uid", message.uid())
            put("sequence_number", message.sequenceNumber())
            // Prefers the extracted subject unless it is null or blank, then the raw subject, then
            // an empty string.
            put(
                "subject",
                header?.extractedSubject()
                    ?.takeUnless { it.isNullOrBlank() }
                    ?: header?.subject()
                    .orEmpty()
            )
            put("from_name", header?.from()?.displayName().orEmpty())
            put("from_email", header?.from()?.mailbox().orEmpty())
            put("to_recipients", encodeAddresses(header?.to()))
            // The column is NOT NULL, so an empty string is written rather than a value.
            put("date_string", "")
            // Stores epoch milliseconds, or NULL when the header has no date; toCachedMail reads
            // the NULL back as a null Long.
            putDate("date", header?.date())
            putDate("received_date", header?.receivedDate())
            // Attachments count as present when the new list is non-empty or when the cached
            // attachment list is non-empty.
            put("has_attachments", if (attachments.isNotEmpty() || existingMail?.attachments.orEmpty().isNotEmpty()) 1 else 0)
            // Bit 1 = seen, bit 4 = flagged
            put("is_read", if (imapFlags and 1 != 0) 1 else 0)
            put("is_flagged", if (imapFlags and 4 != 0) 1 else 0)
            // A receipt counts as handled once marked locally, via the MDN-sent flag (0x20) or an MDN keyword
            put(
                "is_read_receipt_handled",
                if (existingMail?.isReadReceiptHandled == true ||
                    imapFlags and 0x20 != 0 ||
                    mergedCustomFlags.any { it.equals("\$MDNSent", ignoreCase = true) || it.equals("\$MDNDeclined", ignoreCase = true) }
                ) 1 else 0
            )
            // Takes the address from the current header first. When that is blank, it keeps the
            // one cached earlier.
            put("read_receipt_address", readReceiptAddress(header).orEmpty().ifBlank { existingMail?.readReceiptAddress.orEmpty() })
            put("preview", normalizeCachedPreview(preview))
            put("size", message.size())
            put("cc", encodeAddresses(header?.cc()))
            put("bcc", encodeAddresses(header?.bcc()))
            // The bodies are copied from the stored row because save gets no body text. Without
            // this, a header refresh would empty a fully fetched message.
            put("html_body", existing?.htmlBody.orEmpty())
            put("plain_text_body", existing?.plainTextBody.orEmpty())
            put("attachments", if (attachments.isNotEmpty()) encodeAttachments(attachments) else existing?.attachments.orEmpty())
            put("inline_attachments", existing?.inlineAttachments.orEmpty())
            put("message_id", header?.messageID().orEmpty())
            put("in_reply_to", encodeHeaderValues(header?.inReplyTo()))
            put("references_header", encodeHeaderValues(header?.references()))
            // Once a row is marked full detail, later header saves keep it marked.
            put("is_full_detail", if (existing?.isFullDetail == true) 1 else 0)
            put("is_external", 0)
            put("account_email", accountKey)
            put("folder", folderPath)
            // Stores the raw flag words alongside the derived is_read and is_flagged, so
            // markAsRead, markAsUnread and updateStarred can edit bits in SQL.
            put("flags", message.flags())
            put("original_flags", message.originalFlags())
            put("custom_flags", encodeFlags(mergedCustomFlags))
            put("updated_at", System.currentTimeMillis())
        }

        // FTS5 rows have no primary key for REPLACE to collide on, so the old index entry is
        // removed first; otherwise each save would add a duplicate match. If any step throws,
        // endTransaction without success rolls back both tables together.
        database.beginTransaction()
        try {
            deleteFts(accountKey, folderPath, message.uid())
            // REPLACE deletes any existing row with the same uid, account and folder before
            // inserting, which is why the previous values were read above.
            database.replaceOrThrow(TABLE_NAME, null, values)
            replaceFts(accountKey, folderPath, message.uid(), values)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Runs save first, which commits its own transaction with the header fields and attachments. A
     * second transaction then overwrites the body columns and marks the row full detail. The index
     * is rebuilt from the stored row, so it holds the header text and the new bodies together.
     */
    @Synchronized
    fun updateFullContent(
        accountKey: String,
        folderPath: String,
        message: IMAPMessage,
        htmlBody: String,
        plainTextBody: String,
        preview: String,
        attachments: List<MailAttachmentMetadata>
    ) {
        save(accountKey, folderPath, message, preview, attachments)
        val values = ContentValues().apply {
            put("html_body", htmlBody)
            put("plain_text_body", plainTextBody)
            // Encoded even when the list is empty, giving "[]", which decodeAttachments reads back
            // as an empty list.
            put("attachments", encodeAttachments(attachments))
            put("is_full_detail", 1)
            put("updated_at", System.currentTimeMillis())
        }
        database.beginTransaction()
        try {
            database.update(
                TABLE_NAME,
                values,
                "uid = ? AND account_email = ? AND folder = ?",
                arrayOf(message.uid().toString(), accountKey, folderPath)
            )
            // Re-reads the row rather than reusing the values just written, because the index also
            // needs subject, sender and recipients, which only the stored row holds after save.
            val current = database.query(
                false,
                TABLE_NAME,
                COLUMNS.toTypedArray(),
                "uid = ? AND account_email = ? AND folder = ?",
                arrayOf(message.uid().toString(), accountKey, folderPath),
                null,
                null,
                null,
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.toContentValues() else null
            }
            // Null when the update matched no row; the index is then left as save wrote it.
            if (current != null) {
                deleteFts(accountKey, folderPath, message.uid())
                replaceFts(accountKey, folderPath, message.uid(), current)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Only a non-indexed column changes, so no index work is needed. If no row matches, nothing
     * happens. A later save keeps the mark, because save ORs in the cached value.
     */
    @Synchronized
    fun appendReadReceiptMarker(accountKey: String, folderPath: String, uid: Long) {
        val values = ContentValues().apply {
            put("is_read_receipt_handled", 1)
            put("updated_at", System.currentTimeMillis())
        }
        database.update(
            TABLE_NAME,
            values,
            "uid = ? AND account_email = ? AND folder = ?",
            arrayOf(uid.toString(), accountKey, folderPath)
        )
    }

    /**
     * The message may be stored with or without angle brackets, so both forms are matched
     * case-insensitively. For example, "<abc@x>" trims to "abc@x" and matches stored "abc@x" or
     * "<ABC@X>". The flags are read from the first match only, but the UPDATE writes to every
     * match. When no row matches, the UPDATE changes nothing.
     */
    @Synchronized
    fun addCustomFlagByMessageId(accountKey: String, folderPath: String, messageId: String, flag: String) {
        val normalizedId = messageId.trim('<', '>')
        val currentFlags = database.rawQuery(
            "SELECT custom_flags FROM $TABLE_NAME WHERE account_email = ? AND folder = ? AND (LOWER(message_id) = LOWER(?) OR LOWER(message_id) = LOWER(?)) LIMIT 1",
            arrayOf(accountKey, folderPath, normalizedId, "<$normalizedId>")
        ).use { cursor ->
            if (cursor.moveToFirst()) decodeFlags(cursor.getString(0)) else emptyList()
        }
        val updatedFlags = (currentFlags + flag).distinct()
        database.execSQL(
            "UPDATE $TABLE_NAME SET custom_flags = ?, updated_at = ? WHERE account_email = ? AND folder = ? AND (LOWER(message_id) = LOWER(?) OR LOWER(message_id) = LOWER(?))",
            arrayOf<Any>(encodeFlags(updatedFlags), System.currentTimeMillis(), accountKey, folderPath, normalizedId, "<$normalizedId>")
        )
    }

    /**
     * The primary key allows at most one match, so firstOrNull is either that row or null.
     */
    @Synchronized
    fun find(accountKey: String, folderPath: String, uid: Long): CachedMail? {
        return queryMail(
            "$TABLE_NAME.account_email = ? AND $TABLE_NAME.folder = ? AND $TABLE_NAME.uid = ?",
            arrayOf(accountKey, folderPath, uid.toString())
        ).firstOrNull()
    }

    /**
     * Sets bit 1 in both flag words as well as is_read, so that any reader combining the two words
     * with OR agrees with is_read.
     */
    @Synchronized
    fun markAsRead(accountKey: String, folderPath: String, uid: Long) {
        database.beginTransaction()
        try {
            database.execSQL(
                "UPDATE $TABLE_NAME SET flags = flags | 1, original_flags = original_flags | 1, is_read = 1, updated_at = ? WHERE uid = ? AND account_email = ? AND folder = ?",
                arrayOf<Any>(System.currentTimeMillis(), uid, accountKey, folderPath)
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Clears bit 1 in both words. Clearing only one would still read as seen wherever the words
     * are ORed, as the legacy copy does.
     */
    @Synchronized
    fun markAsUnread(accountKey: String, folderPath: String, uid: Long) {
        database.beginTransaction()
        try {
            database.execSQL(
                "UPDATE $TABLE_NAME SET flags = flags & ~1, original_flags = original_flags & ~1, is_read = 0, updated_at = ? WHERE uid = ? AND account_email = ? AND folder = ?",
                arrayOf<Any>(System.currentTimeMillis(), uid, accountKey, folderPath)
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns every cached message in the folder, newest uid first, with no limit.
     */
    @Synchronized
    fun all(accountKey: String, folderPath: String): List<CachedMail> {
        return queryMail(
            "$TABLE_NAME.account_email = ? AND $TABLE_NAME.folder = ?",
            arrayOf(accountKey, folderPath)
        )
    }

    /**
     * Searches all folders of the account, because the selection has no folder condition.
     */
    @Synchronized
    fun starred(accountKey: String): List<CachedMail> {
        return queryMail("$TABLE_NAME.account_email = ? AND $TABLE_NAME.is_flagged = 1", arrayOf(accountKey))
    }

    /**
     * Replaces the account's whole folder list in one transaction. A blank key is ignored. A
     * duplicate path in the list makes insertOrThrow fail on the primary key, which rolls back and
     * keeps the old list. Every row gets the same timestamp.
     */
    @Synchronized
    fun saveFolders(accountKey: String, folders: List<CachedMailFolder>) {
        if (accountKey.isBlank()) return
        database.beginTransaction()
        try {
            database.delete(FOLDER_TABLE, "account_email = ?", arrayOf(accountKey))
            val now = System.currentTimeMillis()
            folders.forEach { folder ->
                val values = ContentValues().apply {
                    put("account_email", accountKey)
                    put("path", folder.path)
                    put("display_name", folder.displayName)
                    put("flags", folder.flags)
                    put("updated_at", now)
                }
                database.insertOrThrow(FOLDER_TABLE, null, values)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Returns an empty list for a blank key, to match saveFolders, which never stores one. Results
     * are sorted by path without regard to letter case.
     */
    @Synchronized
    fun allFolders(accountKey: String): List<CachedMailFolder> {
        if (accountKey.isBlank()) return emptyList()
        return database.query(
            false,
            FOLDER_TABLE,
            arrayOf("path", "display_name", "flags"),
            "account_email = ?",
            arrayOf(accountKey),
            null,
            null,
            "path COLLATE NOCASE ASC",
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        CachedMailFolder(
                            path = cursor.getString(cursor.getColumnIndexOrThrow("path")),
                            displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name")),
                            flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"))
                        )
                    )
                }
            }
        }
    }

    /**
     * A blank query returns the whole folder. Otherwise each word is wrapped in quotes, with inner
     * quotes doubled, and given a trailing star for prefix matching; the words are joined with
     * AND. For example, foo "bar becomes "foo"* AND """bar"*.
     */
    @Synchronized
    fun search(accountKey: String, folderPath: String, text: String): List<CachedMail> {
        val query = text.trim()
        if (query.isBlank()) {
            return all(accountKey, folderPath)
        }
        val ftsQuery = query
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" AND ") { "\"${it.replace("\"", "\"\"")}\"*" }
        // The join links each index row back to its message by uid, account and folder, so the
        // folder condition and the projection can use the main table's columns.
        return try {
            queryMail(
                selection = "$FTS_TABLE MATCH ? AND $TABLE_NAME.account_email = ? AND $TABLE_NAME.folder = ?",
                selectionArgs = arrayOf(ftsQuery, accountKey, folderPath),
                table = "$TABLE_NAME INNER JOIN $FTS_TABLE ON $TABLE_NAME.uid = $FTS_TABLE.uid AND $TABLE_NAME.account_email = $FTS_TABLE.account_email AND $TABLE_NAME.folder = $FTS_TABLE.folder"
            )
        } catch (_: Throwable) {
            // Fall back to a plain LIKE scan when the full-text query fails
            val pattern = "%$query%"
            // This fallback scans the header columns, preview and the attachments JSON, but not
            // the bodies that the full-text index covers. The seven pattern copies must match the
            // seven LIKE placeholders.
            queryMail(
                selection = "$TABLE_NAME.account_email = ? AND $TABLE_NAME.folder = ? AND (from_name LIKE ? OR from_email LIKE ? OR to_recipients LIKE ? OR cc LIKE ? OR subject LIKE ? OR preview LIKE ? OR attachments LIKE ?)",
                selectionArgs = arrayOf(accountKey, folderPath) + Array(7) { pattern }
            )
        }
    }

    /**
     * Same as search, but over every folder of the account; a blank query returns all of the
     * account's mail.
     */
    @Synchronized
    fun searchAllFolders(accountKey: String, text: String): List<CachedMail> {
        val query = text.trim()
        if (query.isBlank()) {
            return queryMail("$TABLE_NAME.account_email = ?", arrayOf(accountKey))
        }
        val ftsQuery = query
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" AND ") { "\"${it.replace("\"", "\"\"")}\"*" }
        return try {
            queryMail(
                selection = "$FTS_TABLE MATCH ? AND $TABLE_NAME.account_email = ?",
                selectionArgs = arrayOf(ftsQuery, accountKey),
                table = "$TABLE_NAME INNER JOIN $FTS_TABLE ON $TABLE_NAME.uid = $FTS_TABLE.uid AND $TABLE_NAME.account_email = $FTS_TABLE.account_email AND $TABLE_NAME.folder = $FTS_TABLE.folder"
            )
        } catch (_: Throwable) {
            // Fall back to a plain LIKE scan when the full-text query fails
            val pattern = "%$query%"
            queryMail(
                selection = "$TABLE_NAME.account_email = ? AND (from_name LIKE ? OR from_email LIKE ? OR to_recipients LIKE ? OR cc LIKE ? OR subject LIKE ? OR preview LIKE ? OR attachments LIKE ?)",
                selectionArgs = arrayOf(accountKey) + Array(7) { pattern }
            )
        }
    }

    /**
     * Keeps only mail whose full participant set, made of the sender plus the mailboxes found in
     * To, Cc and Bcc, is exactly the two addresses. For example, from a@x to b@x with cc c@x gives
     * {a,b,c} and is dropped. Equal or blank addresses return nothing, because a two-member set
     * could never match. Filtering runs in memory over the whole folder.
     */
    @Synchronized
    fun searchConversation(
        accountKey: String,
        folderPath: String,
        currentAccountEmail: String,
        contactEmail: String
    ): List<CachedMail> {
        val currentAddress = normalizeMailbox(currentAccountEmail)
        val contactAddress = normalizeMailbox(contactEmail)
        if (currentAddress.isBlank() || contactAddress.isBlank() || currentAddress == contactAddress) return emptyList()
        return all(accountKey, folderPath).filter { mail ->
            val participants = buildSet {
                val sender = normalizeMailbox(mail.senderMailbox)
                if (sender.isNotBlank()) add(sender)
                listOf(mail.toRecipients, mail.ccRecipients, mail.bccRecipients).forEach { addresses ->
                    addAll(extractMailboxes(addresses))
                }
            }
            participants == setOf(currentAddress, contactAddress)
        }
    }

    /**
     * The same exact-participant filter as searchConversation, applied to every cached message of
     * the account.
     */
    @Synchronized
    fun searchConversationAllFolders(
        accountKey: String,
        currentAccountEmail: String,
        contactEmail: String
    ): List<CachedMail> {
        val currentAddress = normalizeMailbox(currentAccountEmail)
        val contactAddress = normalizeMailbox(contactEmail)
        if (currentAddress.isBlank() || contactAddress.isBlank() || currentAddress == contactAddress) return emptyList()
        return queryMail("$TABLE_NAME.account_email = ?", arrayOf(accountKey)).filter { mail ->
            val participants = buildSet {
                val sender = normalizeMailbox(mail.senderMailbox)
                if (sender.isNotBlank()) add(sender)
                listOf(mail.toRecipients, mail.ccRecipients, mail.bccRecipients).forEach { addresses ->
                    addAll(extractMailboxes(addresses))
                }
            }
            participants == setOf(currentAddress, contactAddress)
        }
    }

    private fun normalizeMailbox(value: String): String {
        return value.trim().removePrefix("<").removeSuffix(">").lowercase()
    }

    /**
     * Pulls address-like tokens out of the stored address text. The text may hold display names,
     * and only the local@domain parts are kept.
     */
    private fun extractMailboxes(value: String): List<String> {
        return MAILBOX_PATTERN.findAll(value)
            .map { normalizeMailbox(it.value) }
            .filter { it.isNotBlank() }
            .toList()
    }

    /**
     * The mask is written into the SQL as a literal, and only these two expressions built here are
     * inlined; the values go through bind arguments. Both flag words and is_flagged change in one
     * statement, so no explicit transaction is needed.
     */
    @Synchronized
    fun updateStarred(accountKey: String, folderPath: String, uid: Long, starred: Boolean) {
        val flaggedMask = 4
        val imapFlags = if (starred) "flags | $flaggedMask" else "flags & ~($flaggedMask)"
        val originalFlags = if (starred) "original_flags | $flaggedMask" else "original_flags & ~($flaggedMask)"
        database.execSQL(
            "UPDATE $TABLE_NAME SET flags = $imapFlags, original_flags = $originalFlags, is_flagged = ?, updated_at = ? WHERE uid = ? AND account_email = ? AND folder = ?",
            arrayOf<Any>(if (starred) 1 else 0, System.currentTimeMillis(), uid, accountKey, folderPath)
        )
    }

    /**
     * Counts the UTF-8 bytes of the text columns across the three tables. It does not measure the
     * database file, and integer columns are left out.
     */
    @Synchronized
    fun cachedDataSizeBytes(): Long =
        tableTextSizeBytes(TABLE_NAME, CACHE_TEXT_COLUMNS) +
            tableTextSizeBytes(FOLDER_TABLE, FOLDER_CACHE_TEXT_COLUMNS) +
            tableTextSizeBytes(FTS_TABLE, FTS_CACHE_TEXT_COLUMNS)

    /**
     * Empties every table for every account in one transaction. VACUUM runs after the commit
     * because SQLite cannot vacuum inside a transaction; it shrinks the file to return the freed
     * space.
     */
    @Synchronized
    fun clearCachedData() {
        database.beginTransaction()
        try {
            database.delete(FTS_TABLE, null, null)
            database.delete(TABLE_NAME, null, null)
            database.delete(FOLDER_TABLE, null, null)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        database.execSQL("VACUUM")
    }

    /**
     * Removes the index entry and the row together, so search never returns a uid whose row is
     * gone. The folder list is not touched.
     */
    @Synchronized
    fun delete(accountKey: String, folderPath: String, uid: Long) {
        database.beginTransaction()
        try {
            deleteFts(accountKey, folderPath, uid)
            database.delete(
                TABLE_NAME,
                "uid = ? AND account_email = ? AND folder = ?",
                arrayOf(uid.toString(), accountKey, folderPath)
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * CREATE IF NOT EXISTS leaves an existing table unchanged, so columns added to the schema
     * later are added to older databases by ensureColumn.
     */
    private fun createTables() {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                uid INTEGER NOT NULL,
                sequence_number INTEGER NOT NULL,
                subject TEXT NOT NULL,
                from_name TEXT NOT NULL,
                from_email TEXT NOT NULL,
                to_recipients TEXT NOT NULL,
                date_string TEXT NOT NULL,
                date INTEGER,
                received_date INTEGER,
                has_attachments INTEGER NOT NULL,
                is_read INTEGER NOT NULL,
                is_flagged INTEGER NOT NULL,
                is_read_receipt_handled INTEGER NOT NULL,
                read_receipt_address TEXT NOT NULL DEFAULT '',
                preview TEXT NOT NULL,
                size INTEGER NOT NULL,
                cc TEXT NOT NULL,
                bcc TEXT NOT NULL,
                html_body TEXT NOT NULL,
                plain_text_body TEXT NOT NULL,
                attachments TEXT NOT NULL,
                inline_attachments TEXT NOT NULL,
                message_id TEXT NOT NULL,
                in_reply_to TEXT NOT NULL,
                references_header TEXT NOT NULL,
                is_full_detail INTEGER NOT NULL,
                is_external INTEGER NOT NULL,
                account_email TEXT NOT NULL,
                folder TEXT NOT NULL,
                flags INTEGER NOT NULL,
                original_flags INTEGER NOT NULL,
                custom_flags TEXT NOT NULL DEFAULT '',
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(uid, account_email, folder)
            )
            """.trimIndent()
        )
        ensureColumn(TABLE_NAME, "read_receipt_address", "TEXT NOT NULL DEFAULT ''")
        ensureColumn(TABLE_NAME, "custom_flags", "TEXT NOT NULL DEFAULT ''")
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $FOLDER_TABLE (
                account_email TEXT NOT NULL,
                path TEXT NOT NULL,
                display_name TEXT NOT NULL,
                flags INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                PRIMARY KEY(account_email, path)
            )
            """.trimIndent()
        )
        // The uid, account and folder columns are UNINDEXED: they are stored for the join and for
        // deletes, but MATCH does not search them. The body column holds the plain text and the
        // HTML concatenated.
        database.execSQL(
            """
            CREATE VIRTUAL TABLE IF NOT EXISTS $FTS_TABLE USING fts5(
                uid UNINDEXED,
                account_email UNINDEXED,
                folder UNINDEXED,
                subject,
                from_name,
                from_email,
                to_recipients,
                cc,
                preview,
                body,
                tokenize = '$FTS_TOKENIZER'
            )
            """.trimIndent()
        )
    }

    /**
     * Only inserts. Every caller removes the old entry with deleteFts first, in the same
     * transaction. The uid is stored as text, as rebuildSearchIndex also does.
     */
    private fun replaceFts(accountKey: String, folderPath: String, uid: Long, values: ContentValues) {
        database.insertOrThrow(
            FTS_TABLE,
            null,
            ContentValues().apply {
                put("uid", uid.toString())
                put("account_email", accountKey)
                put("folder", folderPath)
                put("subject", values.getAsString("subject"))
                put("from_name", values.getAsString("from_name"))
                put("from_email", values.getAsString("from_email"))
                put("to_recipients", values.getAsString("to_recipients"))
                put("cc", values.getAsString("cc"))
                put("preview", values.getAsString("preview"))
                put("body", values.getAsString("plain_text_body") + " " + values.getAsString("html_body"))
            }
        )
    }

    private fun deleteFts(accountKey: String, folderPath: String, uid: Long) {
        database.delete(
            FTS_TABLE,
            "uid = ? AND account_email = ? AND folder = ?",
            arrayOf(uid.toString(), accountKey, folderPath)
        )
    }

    /**
     * Each column is qualified with the main table and aliased to its bare name. This avoids
     * ambiguity with same-named index columns when the search join is passed as the table, and
     * lets toCachedMail look columns up by plain name. Results are ordered by uid descending.
     */
    private fun queryMail(
        selection: String,
        selectionArgs: Array<String>,
        table: String = TABLE_NAME
    ): List<CachedMail> {
        return database.query(
            false,
            table,
            COLUMNS.toTypedArray(),
            selection,
            selectionArgs,
            null,
            null,
            "$TABLE_NAME.uid DESC",
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.toCachedMail())
                }
            }
        }
    }

    /**
     * The preview is normalized again on read, because the legacy copy and other raw writes store
     * it without the check that save applies.
     */
    private fun Cursor.toCachedMail(): CachedMail {
        return CachedMail(
            accountKey = getString(getColumnIndexOrThrow("account_email")),
            folderPath = getString(getColumnIndexOrThrow("folder")),
            uid = getLong(getColumnIndexOrThrow("uid")),
            sequenceNumber = getLong(getColumnIndexOrThrow("sequence_number")),
            flags = getInt(getColumnIndexOrThrow("flags")),
            originalFlags = getInt(getColumnIndexOrThrow("original_flags")),
            customFlags = decodeFlags(getString(getColumnIndexOrThrow("custom_flags"))),
            messageId = getString(getColumnIndexOrThrow("message_id")),
            senderName = getString(getColumnIndexOrThrow("from_name")),
            senderMailbox = getString(getColumnIndexOrThrow("from_email")),
            toRecipients = getString(getColumnIndexOrThrow("to_recipients")),
            ccRecipients = getString(getColumnIndexOrThrow("cc")),
            bccRecipients = getString(getColumnIndexOrThrow("bcc")),
            subject = getString(getColumnIndexOrThrow("subject")),
            dateMillis = getNullableLong("date"),
            receivedDateMillis = getNullableLong("received_date"),
            preview = normalizeCachedPreview(getString(getColumnIndexOrThrow("preview"))),
            attachments = decodeAttachments(getString(getColumnIndexOrThrow("attachments"))),
            size = getLong(getColumnIndexOrThrow("size")),
            htmlBody = getString(getColumnIndexOrThrow("html_body")),
            plainTextBody = getString(getColumnIndexOrThrow("plain_text_body")),
            isFullDetail = getInt(getColumnIndexOrThrow("is_full_detail")) != 0,
            isReadReceiptHandled = getInt(getColumnIndexOrThrow("is_read_receipt_handled")) != 0,
            readReceiptAddress = getString(getColumnIndexOrThrow("read_receipt_address"))
        )
    }

    /**
     * Copies only the columns that replaceFts reads, enough to rebuild one index entry.
     */
    private fun Cursor.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("subject", getString(getColumnIndexOrThrow("subject")))
            put("from_name", getString(getColumnIndexOrThrow("from_name")))
            put("from_email", getString(getColumnIndexOrThrow("from_email")))
            put("to_recipients", getString(getColumnIndexOrThrow("to_recipients")))
            put("cc", getString(getColumnIndexOrThrow("cc")))
            put("preview", getString(getColumnIndexOrThrow("preview")))
            put("plain_text_body", getString(getColumnIndexOrThrow("plain_text_body")))
            put("html_body", getString(getColumnIndexOrThrow("html_body")))
        }
    }

    /**
     * Returns the stored strings undecoded, including the attachments JSON, so save can write them
     * back byte for byte. Returns null when no row exists.
     */
    private fun findBody(accountKey: String, folderPath: String, uid: Long): CachedBody? {
        return database.rawQuery(
            "SELECT html_body, plain_text_body, inline_attachments, attachments, is_full_detail FROM $TABLE_NAME WHERE uid = ? AND account_email = ? AND folder = ?",
            arrayOf(uid.toString(), accountKey, folderPath)
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                CachedBody(
                    htmlBody = cursor.getString(0),
                    plainTextBody = cursor.getString(1),
                    inlineAttachments = cursor.getString(2),
                    attachments = cursor.getString(3),
                    isFullDetail = cursor.getInt(4) != 0
                )
            }
        }
    }

    /**
     * The date columns are nullable; reading them with getLong alone would turn NULL into 0.
     */
    private fun Cursor.getNullableLong(name: String): Long? {
        val index = getColumnIndexOrThrow(name)
        return if (isNull(index)) null else getLong(index)
    }

    private fun ContentValues.putDate(name: String, date: Date?) {
        if (date == null) {
            putNull(name)
        } else {
            put(name, date.time)
        }
    }

    private fun encodeAttachments(value: List<MailAttachmentMetadata>): String {
        return gson.toJson(value)
    }

    /**
     * A null list or a formatting failure gives an empty string, which fits the NOT NULL address
     * columns.
     */
    private fun encodeAddresses(value: List<Address>?): String {
        return runCatching { Address.RFC822StringForAddresses(value.orEmpty()) }.getOrNull().orEmpty()
    }

    /**
     * Joins the values with a control-character separator. A null list gives an empty string.
     */
    private fun encodeHeaderValues(value: List<String>?): String {
        return value.orEmpty().joinToString(HEADER_VALUE_SEPARATOR)
    }

    private fun encodeFlags(value: List<String>): String {
        return value.joinToString(HEADER_VALUE_SEPARATOR)
    }

    /**
     * An empty string splits into [""], which the filter turns into an empty list, so rows with no
     * flags decode cleanly.
     */
    private fun decodeFlags(value: String): List<String> {
        return value.split(HEADER_VALUE_SEPARATOR).filter { it.isNotBlank() }
    }

    /**
     * Blank text, invalid JSON or a JSON null all give an empty list instead of an exception.
     */
    private fun decodeAttachments(value: String): List<MailAttachmentMetadata> {
        if (value.isBlank()) return emptyList()
        return runCatching {
            val type = object : TypeToken<List<MailAttachmentMetadata>>() {}.type
            gson.fromJson<List<MailAttachmentMetadata>>(value, type).orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Trims the text and blanks it when the renderer classifies it as a mail header artifact.
     */
    private fun normalizeCachedPreview(value: String): String {
        val preview = value.trim()
        return if (MailBodyRenderer.isMailHeaderArtifact(preview)) "" else preview
    }

    /**
     * Without a legacy table, this only refills the index when messages exist but the index is
     * empty. Otherwise it copies legacy rows with INSERT OR IGNORE, so rows already stored under
     * the same key win. It then rebuilds the index and drops the old tables, all in one
     * transaction; if any step fails, the legacy table stays and the copy is tried again on the
     * next construction.
     */
    private fun migrateLegacyCache() {
        if (!tableExists(LEGACY_TABLE_NAME)) {
            if (rowCount(TABLE_NAME) > 0 && rowCount(FTS_TABLE) == 0L) {
                rebuildSearchIndex()
            }
            return
        }
        database.beginTransaction()
        try {
            // Columns the legacy table lacks get '' or 0. read_receipt_address and custom_flags
            // are not listed, so they take their '' defaults. is_read and is_flagged come from the
            // OR of both flag words, and has_attachments is 1 when the attachments text is not
            // empty.
            database.execSQL(
                """
                INSERT OR IGNORE INTO $TABLE_NAME (
                    uid,
                    sequence_number,
                    subject,
                    from_name,
                    from_email,
                    to_recipients,
                    date_string,
                    date,
                    received_date,
                    has_attachments,
                    is_read,
                    is_flagged,
                    is_read_receipt_handled,
                    preview,
                    size,
                    cc,
                    bcc,
                    html_body,
                    plain_text_body,
                    attachments,
                    inline_attachments,
                    message_id,
                    in_reply_to,
                    references_header,
                    is_full_detail,
                    is_external,
                    account_email,
                    folder,
                    flags,
                    original_flags,
                    updated_at
                )
                SELECT
                    uid,
                    sequence_number,
                    subject,
                    sender_name,
                    sender_mailbox,
                    '',
                    '',
                    date_millis,
                    received_date_millis,
                    CASE WHEN attachments = '' THEN 0 ELSE 1 END,
                    CASE WHEN ((flags | original_flags) & 1) != 0 THEN 1 ELSE 0 END,
                    CASE WHEN ((flags | original_flags) & 4) != 0 THEN 1 ELSE 0 END,
                    0,
                    preview,
                    0,
                    '',
                    '',
                    '',
                    '',
                    attachments,
                    '',
                    message_id,
                    '',
                    '',
                    0,
                    0,
                    account_key,
                    folder_path,
                    flags,
                    original_flags,
                    updated_at
                FROM $LEGACY_TABLE_NAME
                """.trimIndent()
            )
            rebuildSearchIndex()
            database.execSQL("DROP TABLE IF EXISTS $LEGACY_FTS_TABLE")
            database.execSQL("DROP TABLE IF EXISTS $LEGACY_TABLE_NAME")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Clears the index and refills it from every message row. The uid is cast to text to match how
     * replaceFts stores it. This method opens no transaction of its own and relies on the
     * caller's.
     */
    private fun rebuildSearchIndex() {
        database.delete(FTS_TABLE, null, null)
        database.execSQL(
            """
            INSERT INTO $FTS_TABLE (
                uid,
                account_email,
                folder,
                subject,
                from_name,
                from_email,
                to_recipients,
                cc,
                preview,
                body
            )
            SELECT
                CAST(uid AS TEXT),
                account_email,
                folder,
                subject,
                from_name,
                from_email,
                to_recipients,
                cc,
                preview,
                plain_text_body || ' ' || html_body
            FROM $TABLE_NAME
            """.trimIndent()
        )
    }

    /**
     * Looks the name up in sqlite_master, so virtual and ordinary tables are both found.
     */
    private fun tableExists(tableName: String): Boolean {
        return database.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
            arrayOf(tableName)
        ).use { it.moveToFirst() }
    }

    private fun ensureColumn(tableName: String, columnName: String, definition: String) {
        val exists = database.rawQuery("PRAGMA table_info($tableName)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            generateSequence { if (cursor.moveToNext()) cursor.getString(nameIndex) else null }
                .any { it.equals(columnName, ignoreCase = true) }
        }
        if (!exists) {
            database.execSQL("ALTER TABLE $tableName ADD COLUMN $columnName $definition")
        }
    }

    /**
     * Prefers Disposition-Notification-To, falls back to Return-Receipt-To, and returns null when
     * both are missing or blank.
     */
    private fun readReceiptAddress(header: MessageHeader?): String? {
        return header?.extraHeaderValueForName("Disposition-Notification-To")?.takeIf { it.isNotBlank() }
            ?: header?.extraHeaderValueForName("Return-Receipt-To")?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns 0 if the count query yields no row.
     */
    private fun rowCount(tableName: String): Long {
        return database.rawQuery("SELECT COUNT(*) FROM $tableName", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    /**
     * The cursor's column positions follow the order of the given array, so index i is columns[i].
     * NULL cells are skipped.
     */
    private fun tableTextSizeBytes(tableName: String, columns: Array<String>): Long {
        var total = 0L
        database.query(
            tableName,
            columns,
            null,
            null,
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                for (index in columns.indices) {
                    if (cursor.isNull(index)) continue
                    val value = cursor.getString(index)
                    total += value.toByteArray(Charsets.UTF_8).size.toLong()
                }
            }
        }
        return total
    }

    companion object {
        /**
         * The message, folder and search tables all live in this one database file.
         */
        private const val DATABASE_NAME = "mail_accounts.db"
        private const val TABLE_NAME = "email_details"
        private const val FOLDER_TABLE = "email_folders"
        private const val FTS_TABLE = "email_search_fts"
        private const val FTS_TOKENIZER = "wcdb_verbatim"
        private const val LEGACY_TABLE_NAME = "mail_cache"
        private const val LEGACY_FTS_TABLE = "mail_cache_fts"
        private const val ATTACHMENT_SEPARATOR = "\u001F"
        /**
         * Separates stored header values and custom flags. A value that itself contains this
         * character would split into two on decode.
         */
        private const val HEADER_VALUE_SEPARATOR = "\u001E"
        /**
         * The text columns of the message table that are counted by cachedDataSizeBytes.
         */
        private val CACHE_TEXT_COLUMNS = arrayOf(
            "subject",
            "from_name",
            "from_email",
            "to_recipients",
            "date_string",
            "read_receipt_address",
            "preview",
            "cc",
            "bcc",
            "html_body",
            "plain_text_body",
            "attachments",
            "inline_attachments",
            "message_id",
            "in_reply_to",
            "references_header",
            "account_email",
            "folder",
            "custom_flags"
        )
        private val FOLDER_CACHE_TEXT_COLUMNS = arrayOf(
            "account_email",
            "path",
            "display_name"
        )
        /**
         * The search index's uid is counted here because replaceFts and rebuildSearchIndex store
         * it as text.
         */
        private val FTS_CACHE_TEXT_COLUMNS = arrayOf(
            "uid",
            "account_email",
            "folder",
            "subject",
            "from_name",
            "from_email",
            "to_recipients",
            "cc",
            "preview",
            "body"
        )
        /**
         * Matches local@domain with a letter, digit and punctuation set; quoted local parts are
         * not matched.
         */
        private val MAILBOX_PATTERN = Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9.\-]+""")

        /**
         * Volatile so that a fully built instance published by one thread is seen by the others.
         */
        @Volatile
        private var instance: MailCacheStore? = null

        /**
         * Double-checked locking: the first read skips the lock once the instance exists, and the
         * second read under the lock makes sure only one store is ever constructed.
         */
        fun getInstance(context: Context): MailCacheStore {
            return instance ?: synchronized(this) {
                instance ?: MailCacheStore(context).also { instance = it }
            }
        }

        /**
         * The projection shared by queryMail and by the re-read in updateFullContent. Its aliases
         * are the names toCachedMail and toContentValues look up.
         */
        private val COLUMNS = listOf(
            "$TABLE_NAME.account_email AS account_email",
            "$TABLE_NAME.folder AS folder",
            "$TABLE_NAME.uid AS uid",
            "$TABLE_NAME.sequence_number AS sequence_number",
            "$TABLE_NAME.flags AS flags",
            "$TABLE_NAME.original_flags AS original_flags",
            "$TABLE_NAME.custom_flags AS custom_flags",
            "$TABLE_NAME.message_id AS message_id",
            "$TABLE_NAME.from_name AS from_name",
            "$TABLE_NAME.from_email AS from_email",
            "$TABLE_NAME.subject AS subject",
            "$TABLE_NAME.date AS date",
            "$TABLE_NAME.received_date AS received_date",
            "$TABLE_NAME.preview AS preview",
            "$TABLE_NAME.to_recipients AS to_recipients",
            "$TABLE_NAME.cc AS cc",
            "$TABLE_NAME.bcc AS bcc",
            "$TABLE_NAME.attachments AS attachments",
            "$TABLE_NAME.size AS size",
            "$TABLE_NAME.html_body AS html_body",
            "$TABLE_NAME.plain_text_body AS plain_text_body",
            "$TABLE_NAME.is_full_detail AS is_full_detail",
            "$TABLE_NAME.is_read_receipt_handled AS is_read_receipt_handled",
            "$TABLE_NAME.read_receipt_address AS read_receipt_address"
        )
    }
}
