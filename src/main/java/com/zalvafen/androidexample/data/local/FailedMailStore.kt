/*
 * Keeps outgoing mails that failed to send in one SQLite table, opened through WCDB's compat
 * SQLiteDatabase. Callers get the single shared instance from getInstance. Each row holds the raw
 * MIME bytes, display fields, the last error text and a retrying flag. Every public method is
 * synchronized on the store, so calls from different threads never overlap. Rows are keyed by id:
 * save writes a whole row, while setRetrying and updateFailure change only the status columns and
 * stamp updated_at.
 */
package com.zalvafen.androidexample.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.tencent.wcdb.compat.SQLiteDatabase

class FailedMailStore private constructor(context: Context) {
    /**
     * The path comes from the application context, so the file location is the same whichever
     * Context is passed in.
     */
    private val database = SQLiteDatabase.openDatabase(
        context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath
    )

    /**
     * Runs each time an instance is built; IF NOT EXISTS leaves an existing table and its columns
     * untouched.
     */
    init {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                id TEXT PRIMARY KEY,
                account_email TEXT NOT NULL,
                from_address TEXT NOT NULL,
                recipients TEXT NOT NULL,
                to_recipients TEXT NOT NULL,
                cc_recipients TEXT NOT NULL,
                bcc_recipients TEXT NOT NULL,
                subject TEXT NOT NULL,
                preview TEXT NOT NULL,
                error_message TEXT NOT NULL,
                mime BLOB NOT NULL,
                created_at INTEGER NOT NULL,
                updated_at INTEGER NOT NULL,
                is_retrying INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()
        )
    }

    @Synchronized
    fun save(mail: FailedMail) {
        // A row with the same id is replaced entirely, created_at included; a failed insert throws
        // instead of returning -1.
        database.replaceOrThrow(TABLE_NAME, null, mail.toContentValues())
    }

    @Synchronized
    fun all(accountEmail: String): List<FailedMail> {
        return database.query(
            false,
            TABLE_NAME,
            COLUMNS,
            "account_email = ?",
            arrayOf(accountEmail.normalizedAccount()),
            null,
            null,
            "updated_at DESC",
            null
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.toFailedMail())
                }
            }
        }
    }

    @Synchronized
    fun find(id: String): FailedMail? {
        // The id is the primary key, so at most one row can match; the limit of "1" only makes
        // that explicit.
        return database.query(
            false,
            TABLE_NAME,
            COLUMNS,
            "id = ?",
            arrayOf(id),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toFailedMail() else null
        }
    }

    @Synchronized
    fun setRetrying(id: String, retrying: Boolean) {
        // An unknown id updates no rows and raises no error.
        database.update(
            TABLE_NAME,
            ContentValues().apply {
                put("is_retrying", if (retrying) 1 else 0)
                put("updated_at", System.currentTimeMillis())
            },
            "id = ?",
            arrayOf(id)
        )
    }

    @Synchronized
    fun updateFailure(id: String, errorMessage: String) {
        database.update(
            TABLE_NAME,
            ContentValues().apply {
                put("error_message", errorMessage)
                // Recording a failure also clears the retrying flag, so a row set by
                // setRetrying(id, true) goes back to not retrying.
                put("is_retrying", 0)
                put("updated_at", System.currentTimeMillis())
            },
            "id = ?",
            arrayOf(id)
        )
    }

    @Synchronized
    fun delete(id: String) {
        database.delete(TABLE_NAME, "id = ?", arrayOf(id))
    }

    private fun FailedMail.toContentValues(): ContentValues {
        return ContentValues().apply {
            put("id", id)
            put("account_email", accountEmail.normalizedAccount())
            put("from_address", fromAddress)
            put("recipients", recipients.joinToString(ADDRESS_SEPARATOR))
            put("to_recipients", toRecipients)
            put("cc_recipients", ccRecipients)
            put("bcc_recipients", bccRecipients)
            put("subject", subject)
            put("preview", preview)
            put("error_message", errorMessage)
            put("mime", mime)
            put("created_at", createdAtMillis)
            put("updated_at", updatedAtMillis)
            put("is_retrying", if (isRetrying) 1 else 0)
        }
    }

    /**
     * Each read column must be in COLUMNS, or getColumnIndexOrThrow throws. An empty recipients
     * list is stored as "", which splits to [""] and is filtered back to an empty list.
     */
    private fun Cursor.toFailedMail(): FailedMail {
        return FailedMail(
            id = getString(getColumnIndexOrThrow("id")),
            accountEmail = getString(getColumnIndexOrThrow("account_email")),
            fromAddress = getString(getColumnIndexOrThrow("from_address")),
            recipients = getString(getColumnIndexOrThrow("recipients"))
                .split(ADDRESS_SEPARATOR)
                .filter { it.isNotBlank() },
            toRecipients = getString(getColumnIndexOrThrow("to_recipients")),
            ccRecipients = getString(getColumnIndexOrThrow("cc_recipients")),
            bccRecipients = getString(getColumnIndexOrThrow("bcc_recipients")),
            subject = getString(getColumnIndexOrThrow("subject")),
            preview = getString(getColumnIndexOrThrow("preview")),
            errorMessage = getString(getColumnIndexOrThrow("error_message")),
            mime = getBlob(getColumnIndexOrThrow("mime")),
            createdAtMillis = getLong(getColumnIndexOrThrow("created_at")),
            updatedAtMillis = getLong(getColumnIndexOrThrow("updated_at")),
            isRetrying = getInt(getColumnIndexOrThrow("is_retrying")) != 0
        )
    }

    companion object {
        private const val DATABASE_NAME = "failed_mail.db"
        private const val TABLE_NAME = "failed_mail"
        /**
         * The ASCII unit-separator control character. It is used because it is unlikely to appear
         * inside an address.
         */
        private const val ADDRESS_SEPARATOR = "\u001F"

        @Volatile
        private var instance: FailedMailStore? = null

        /**
         * The columns the queries fetch; they must match the names read in toFailedMail.
         */
        private val COLUMNS = arrayOf(
            "id",
            "account_email",
            "from_address",
            "recipients",
            "to_recipients",
            "cc_recipients",
            "bcc_recipients",
            "subject",
            "preview",
            "error_message",
            "mime",
            "created_at",
            "updated_at",
            "is_retrying"
        )

        /**
         * Uses double-checked locking on the companion with a volatile field. Only the Context
         * from the first call is used to open the database.
         */
        fun getInstance(context: Context): FailedMailStore {
            return instance ?: synchronized(this) {
                instance ?: FailedMailStore(context).also { instance = it }
            }
        }
    }
}
