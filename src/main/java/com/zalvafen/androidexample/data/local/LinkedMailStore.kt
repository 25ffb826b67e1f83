/*
 * Keeps linked mail accounts in a local SQLite database, storing each credential only as
 * ciphertext plus IV next to its server settings, active flag and timestamps. Construction creates
 * the table and index, then moves rows from an older table into it, encrypting their credentials
 * on the way. Callers take the shared instance from getInstance, then save, activate, delete, list
 * or look up accounts; every public method is synchronized on that instance, and multi-row writes
 * run inside one transaction. Writes that set the active flag first clear it on every row, and
 * deleting the active account passes the flag to the most recently updated remaining row.
 */
package com.zalvafen.androidexample.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalvafen.androidexample.data.mailcore.LinkedMail
import com.zalvafen.androidexample.domain.model.EmailProvider
import com.tencent.wcdb.compat.SQLiteDatabase

/**
 * The constructor is private, so instances come only from getInstance and the process shares one
 * database handle and one lock.
 */
class LinkedMailStore private constructor(context: Context) {
    /**
     * The file sits in the app's database directory under DATABASE_NAME; only its absolute path
     * reaches openDatabase, so the Context is not kept.
     */
    private val database = SQLiteDatabase.openDatabase(
        context.applicationContext.getDatabasePath(DATABASE_NAME).absolutePath,
    )
    private val credentialCipher = MailCredentialCipher()

    /**
     * The table must exist before migration runs, because migration writes the legacy rows into
     * it.
     */
    init {
        createAccountTable()
        migrateLegacyAccounts()
    }

    @Synchronized
    fun save(
        mail: LinkedMail,
        activate: Boolean = true,
    ) {
        val normalizedMail = mail.mail.trim()
        require(normalizedMail.isNotEmpty()) { "Email address cannot be empty" }
        require(mail.mark.isNotEmpty()) { "Email credential cannot be empty" }

        val now = System.currentTimeMillis()
        val existingCreatedAt = findCreatedAt(normalizedMail)
        // A re-saved address keeps its stored created_at whatever the passed value is; a new
        // address with createdAt 0 gets now.
        val createdAt = existingCreatedAt ?: mail.createdAt.takeIf { it > 0L } ?: now
        // Encryption runs before the transaction opens; queryAccounts later passes the stored
        // email back to decrypt, so both calls see the same trimmed address.
        val encryptedCredential = credentialCipher.encrypt(normalizedMail, mail.mark)

        database.beginTransaction()
        try {
            // Clearing every flag in the same transaction as the write keeps activation to one
            // account. When the saved row is not active, other rows keep their flags.
            if (activate || mail.isActive) deactivateAllAccounts()
            val accountToSave = mail.copy(mail = normalizedMail)
            val shouldActivate = activate || mail.isActive
            // replace overwrites any row with the same email key, so saving a known address
            // updates it instead of failing on the primary key.
            database.replace(
                TABLE_NAME,
                null,
                accountValues(
                    account = accountToSave,
                    encryptedCredential = encryptedCredential,
                    isActive = shouldActivate,
                    createdAt = createdAt,
                    updatedAt = now,
                ),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    @Synchronized
    fun activate(email: String): Boolean {
        val normalizedEmail = email.trim()
        // An unknown address returns false before any flag is cleared, so it cannot leave every
        // account inactive.
        if (find(normalizedEmail) == null) return false

        var updated = false
        database.beginTransaction()
        try {
            deactivateAllAccounts()
            val values = ContentValues().apply {
                put("is_active", 1)
                put("updated_at", System.currentTimeMillis())
            }
            // The update matches the trimmed address exactly; the result is true only when a row
            // was changed.
            updated = database.update(TABLE_NAME, values, "email = ?", arrayOf(normalizedEmail)) > 0
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        return updated
    }

    @Synchronized
    fun delete(email: String): LinkedMail? {
        val normalizedEmail = email.trim()
        // The active account is read before the delete because its flag disappears with its row.
        val activeBeforeDelete = active()
        // A null active account gives false here, so no replacement is chosen.
        val deletedActiveAccount = activeBeforeDelete?.mail.equals(normalizedEmail, ignoreCase = true)

        database.beginTransaction()
        try {
            database.delete(TABLE_NAME, "email = ?", arrayOf(normalizedEmail))
            if (deletedActiveAccount) {
                // The newest remaining row by updated_at receives the flag; when none remain, no
                // account is active and the method returns null.
                val replacementEmail = newestAccountEmail()
                if (replacementEmail != null) {
                    val values = ContentValues().apply { put("is_active", 1) }
                    database.update(TABLE_NAME, values, "email = ?", arrayOf(replacementEmail))
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }

        // Returns whichever account is active afterwards: the unchanged one if another address was
        // deleted, the replacement, or null.
        return active()
    }

    @Synchronized
    fun clear() {
        // Deletes every row; the table and its index remain.
        database.delete(TABLE_NAME, null, null)
    }

    @Synchronized
    fun all(): List<LinkedMail> = queryAccounts(
        selection = null,
        selectionArgs = null,
        orderBy = "is_active DESC, updated_at DESC",
    )

    @Synchronized
    fun active(): LinkedMail? = queryAccounts(
        selection = "is_active = 1",
        selectionArgs = null,
        orderBy = "updated_at DESC",
        limit = "1",
    ).firstOrNull()

    @Synchronized
    fun find(email: String): LinkedMail? = queryAccounts(
        selection = "email = ?",
        selectionArgs = arrayOf(email.trim()),
        orderBy = "updated_at DESC",
        limit = "1",
    ).firstOrNull()

    private fun createAccountTable() {
        // email is the primary key, so there is one row per address; host and port columns default
        // to empty text and 0.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
              email TEXT PRIMARY KEY NOT NULL,
              provider TEXT NOT NULL,
              credential_ciphertext TEXT NOT NULL,
              credential_iv TEXT NOT NULL,
              imap_host TEXT NOT NULL DEFAULT '',
              imap_port INTEGER NOT NULL DEFAULT 0,
              smtp_host TEXT NOT NULL DEFAULT '',
              smtp_port INTEGER NOT NULL DEFAULT 0,
              is_active INTEGER NOT NULL DEFAULT 0,
              created_at INTEGER NOT NULL,
              updated_at INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // The index covers the is_active filter together with the updated_at ordering used by
        // active() and all().
        database.execSQL(
            "CREATE INDEX IF NOT EXISTS ${TABLE_NAME}_active_idx ON $TABLE_NAME(is_active, updated_at DESC)",
        )
    }

    private fun migrateLegacyAccounts() {
        // A successful migration drops the legacy table, so later constructions return here
        // immediately.
        if (!tableExists(LEGACY_TABLE_NAME)) return

        val legacyAccounts = readLegacyAccounts()
        // A legacy table with no usable rows is dropped without starting a transaction.
        if (legacyAccounts.isEmpty()) {
            database.execSQL("DROP TABLE IF EXISTS $LEGACY_TABLE_NAME")
            return
        }

        // Legacy rows carry updatedAt equal to createdAt, so the newest becomes active: rows
        // created at 100 and 200 make the 200 row active; on a tie maxByOrNull keeps the first.
        val activeEmail = legacyAccounts.maxByOrNull { it.updatedAt }?.mail
        database.beginTransaction()
        try {
            // Clears flags on rows already in the new table so the migrated account ends up as the
            // only active one.
            deactivateAllAccounts()
            legacyAccounts.forEach { account ->
                val encryptedCredential = credentialCipher.encrypt(account.mail, account.mark)
                database.replace(
                    TABLE_NAME,
                    null,
                    accountValues(
                        account = account,
                        encryptedCredential = encryptedCredential,
                        isActive = account.mail == activeEmail,
                        createdAt = account.createdAt,
                        updatedAt = account.updatedAt,
                    ),
                )
            }
            // The drop sits inside the transaction; if any insert throws, the transaction is not
            // marked successful and the legacy table stays for the next construction.
            database.execSQL("DROP TABLE IF EXISTS $LEGACY_TABLE_NAME")
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun readLegacyAccounts(): List<LinkedMail> {
        val accounts = mutableListOf<LinkedMail>()
        // Older tables may lack created_at, in which case rows come back in no stated order.
        val legacyOrderBy = if (columnExists(LEGACY_TABLE_NAME, "created_at")) "created_at ASC" else null
        database.query(LEGACY_TABLE_NAME, null, null, null, null, null, legacyOrderBy).use { cursor ->
            val mailIndex = cursor.getColumnIndexOrThrow("mail")
            val markIndex = cursor.getColumnIndexOrThrow("mark")
            // getColumnIndex returns -1 for a column the legacy table lacks; the Cursor helpers
            // below turn that into "" or 0.
            val imapHostIndex = cursor.getColumnIndex("imap_host")
            val imapPortIndex = cursor.getColumnIndex("imap_port")
            val smtpHostIndex = cursor.getColumnIndex("smtp_host")
            val smtpPortIndex = cursor.getColumnIndex("smtp_port")
            val createdAtIndex = cursor.getColumnIndex("created_at")

            while (cursor.moveToNext()) {
                val mail = cursor.getString(mailIndex).orEmpty().trim()
                val mark = cursor.getString(markIndex).orEmpty()
                // Rows without an address or a credential are skipped rather than migrated.
                if (mail.isEmpty() || mark.isEmpty()) continue

                val imapHost = cursor.stringOrEmpty(imapHostIndex)
                val imapPort = cursor.intOrZero(imapPortIndex)
                val smtpHost = cursor.stringOrEmpty(smtpHostIndex)
                val smtpPort = cursor.intOrZero(smtpPortIndex)
                // A missing or non-positive created_at becomes the current time, which also serves
                // as updatedAt.
                val createdAt = cursor.longOrZero(createdAtIndex).takeIf { it > 0L } ?: System.currentTimeMillis()
                accounts += LinkedMail(
                    mail = mail,
                    mark = mark,
                    providerKey = inferProviderKey(mail, imapHost, smtpHost),
                    imapHost = imapHost,
                    imapPort = imapPort,
                    smtpHost = smtpHost,
                    smtpPort = smtpPort,
                    createdAt = createdAt,
                    updatedAt = createdAt,
                )
            }
        }
        return accounts
    }

    private fun queryAccounts(
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?,
        limit: String? = null,
    ): List<LinkedMail> {
        val accounts = mutableListOf<LinkedMail>()
        database.query(
            false,
            TABLE_NAME,
            ACCOUNT_COLUMNS,
            selection,
            selectionArgs,
            null,
            null,
            orderBy,
            limit,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val email = cursor.getString(cursor.getColumnIndexOrThrow("email"))
                val ciphertext = cursor.getString(cursor.getColumnIndexOrThrow("credential_ciphertext"))
                val iv = cursor.getString(cursor.getColumnIndexOrThrow("credential_iv"))
                // A credential that fails to decrypt becomes an empty mark instead of an
                // exception, so one unreadable row does not hide the others.
                val mark = runCatching {
                    credentialCipher.decrypt(email, ciphertext, iv)
                }.getOrDefault("")

                accounts += LinkedMail(
                    mail = email,
                    mark = mark,
                    providerKey = cursor.getString(cursor.getColumnIndexOrThrow("provider")),
                    imapHost = cursor.getString(cursor.getColumnIndexOrThrow("imap_host")),
                    imapPort = cursor.getInt(cursor.getColumnIndexOrThrow("imap_port")),
                    smtpHost = cursor.getString(cursor.getColumnIndexOrThrow("smtp_host")),
                    smtpPort = cursor.getInt(cursor.getColumnIndexOrThrow("smtp_port")),
                    isActive = cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) == 1,
                    createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                    updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at")),
                )
            }
        }
        return accounts
    }

    private fun accountValues(
        account: LinkedMail,
        encryptedCredential: EncryptedMailCredential,
        isActive: Boolean,
        createdAt: Long,
        updatedAt: Long,
    ): ContentValues = ContentValues().apply {
        put("email", account.mail.trim())
        // A blank provider key is rebuilt from the address and hosts before the row is written.
        put("provider", account.providerKey.ifBlank {
            inferProviderKey(account.mail, account.imapHost, account.smtpHost)
        })
        put("credential_ciphertext", encryptedCredential.cipherText)
        put("credential_iv", encryptedCredential.initializationVector)
        put("imap_host", account.imapHost.trim())
        put("imap_port", account.imapPort)
        put("smtp_host", account.smtpHost.trim())
        put("smtp_port", account.smtpPort)
        put("is_active", if (isActive) 1 else 0)
        put("created_at", createdAt)
        put("updated_at", updatedAt)
    }

    private fun deactivateAllAccounts() {
        val values = ContentValues().apply { put("is_active", 0) }
        database.update(TABLE_NAME, values, null, null)
    }

    /**
     * save reads this before replace, since replace rewrites the whole row and would otherwise
     * lose the original creation time.
     */
    private fun findCreatedAt(email: String): Long? =
        database.query(
            TABLE_NAME,
            arrayOf("created_at"),
            "email = ?",
            arrayOf(email),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }

    /**
     * delete calls this inside its transaction after the removal, so the deleted address cannot
     * come back as the replacement.
     */
    private fun newestAccountEmail(): String? =
        database.query(
            TABLE_NAME,
            arrayOf("email"),
            null,
            null,
            null,
            null,
            "updated_at DESC",
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    private fun tableExists(tableName: String): Boolean =
        database.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
            arrayOf(tableName),
        ).use { cursor ->
            cursor.moveToFirst()
        }

    private fun columnExists(tableName: String, columnName: String): Boolean =
        database.rawQuery("SELECT * FROM $tableName LIMIT 0", null).use { cursor ->
            cursor.getColumnIndex(columnName) >= 0
        }

    /**
     * With no hosts, the key is the name of the provider matched by EmailProvider.fromEmail, or
     * CUSTOM when it returns null; any host set gives CUSTOM.
     */
    private fun inferProviderKey(email: String, imapHost: String, smtpHost: String): String =
        if (imapHost.isBlank() && smtpHost.isBlank()) {
            EmailProvider.fromEmail(email)?.name ?: CUSTOM_PROVIDER_KEY
        } else {
            CUSTOM_PROVIDER_KEY
        }

    /**
     * A negative index means the column is absent from the queried table.
     */
    private fun Cursor.stringOrEmpty(index: Int): String =
        if (index < 0 || isNull(index)) "" else getString(index).orEmpty()

    private fun Cursor.intOrZero(index: Int): Int =
        if (index < 0 || isNull(index)) 0 else getInt(index)

    private fun Cursor.longOrZero(index: Int): Long =
        if (index < 0 || isNull(index)) 0L else getLong(index)

    companion object {
        const val DATABASE_NAME = "mail_accounts.db"
        const val TABLE_NAME = "email_accounts"
        private const val LEGACY_TABLE_NAME = "linked_mail"
        private const val CUSTOM_PROVIDER_KEY = "CUSTOM"
        private val ACCOUNT_COLUMNS = arrayOf(
            "email",
            "provider",
            "credential_ciphertext",
            "credential_iv",
            "imap_host",
            "imap_port",
            "smtp_host",
            "smtp_port",
            "is_active",
            "created_at",
            "updated_at",
        )

        // Volatile together with the second null check inside synchronized means concurrent first
        // calls construct only one store.
        @Volatile
        private var instance: LinkedMailStore? = null

        fun getInstance(context: Context): LinkedMailStore =
            instance ?: synchronized(this) {
                instance ?: LinkedMailStore(context).also { instance = it }
            }
    }
}
