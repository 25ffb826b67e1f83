/*
 * Saves raw message bytes as an IMAP draft through a chain of asynchronous operations. The chain
 * finds the drafts folder, using the path cached on the session after the first lookup, then
 * appends the bytes. When the caller passes an older draft UID that differs from the new one, it
 * then removes that draft by moving it to trash or by flagging and expunging it. Four nullable
 * fields hold whichever operation is in flight, and save refuses to start while any of them is
 * set. Every path ends in finish, which clears those fields and hands one SaveResult to the
 * caller's callback.
 */
package com.zalvafen.androidexample.data.mailcore

import com.zalvafen.IMAPAppendMessageOperation
import com.zalvafen.IMAPFetchFoldersOperation
import com.zalvafen.IMAPOperation
import com.zalvafen.IndexSet
import com.zalvafen.MailException
import com.zalvafen.OperationCallback
import com.zalvafen.androidexample.common.LanguageManager

object MailDraftManager {
    /**
     * Each field is non-null only while its operation runs, and the four together act as the busy
     * flag that save checks.
     */
    private var folderOperation: IMAPFetchFoldersOperation? = null
    private var appendOperation: IMAPAppendMessageOperation? = null
    private var deleteOperation: IMAPOperation? = null
    private var expungeOperation: IMAPOperation? = null

    /**
     * A failed replace still carries uid, because the new draft was appended even though the old
     * one may remain.
     */
    data class SaveResult(
        val success: Boolean,
        val errorMessage: String? = null,
        val uid: Long? = null
    )

    /**
     * False means nothing was started, either because a save is in progress or because data is
     * empty. True means onResult will be called, possibly before this returns if no folder
     * operation can be created.
     */
    @Synchronized
    fun save(data: ByteArray, replaceUid: Long? = null, onResult: (SaveResult) -> Unit): Boolean {
        if (folderOperation != null || appendOperation != null || deleteOperation != null || expungeOperation != null) {
            return false
        }
        if (data.isEmpty()) return false

        val mailSession = MailSessionManager.getInstance()
        val cachedDraftsFolder = mailSession.draftsFolderPath
        /**
         * The cached path skips the folder listing, and it is only written after a successful
         * lookup in resolveDraftsFolder.
         */
        if (cachedDraftsFolder != null) {
            appendDraft(cachedDraftsFolder, data, replaceUid, onResult)
            return true
        }

        resolveDraftsFolder(data, replaceUid, onResult)
        return true
    }

    private fun resolveDraftsFolder(data: ByteArray, replaceUid: Long?, onResult: (SaveResult) -> Unit) {
        val mailSession = MailSessionManager.getInstance()
        val operation = mailSession.imapSession.fetchAllFoldersOperation()
        if (operation == null) {
            finish(SaveResult(false, LanguageManager.text("mail.compose.draft.folder_unavailable")), onResult)
            return
        }

        // Setting the field before start makes a save attempted in the meantime return false.
        folderOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                folderOperation = null
                // 0x200 marks the drafts folder
                val folder = (operation.folders() ?: emptyList())
                    .firstOrNull { (it.flags() and 0x200) != 0 }
                val draftsFolder = folder?.path()
                // An empty listing, or no folder carrying that flag, fails the save without
                // caching a path, so the next save lists folders again.
                if (draftsFolder.isNullOrBlank()) {
                    finish(SaveResult(false, LanguageManager.text("mail.compose.draft.folder_unavailable")), onResult)
                    return
                }
                mailSession.draftsFolderPath = draftsFolder
                appendDraft(draftsFolder, data, replaceUid, onResult)
            }

            override fun failed(error: MailException?) {
                folderOperation = null
                finish(SaveResult(false, errorMessage(error)), onResult)
            }
        })
    }

    private fun appendDraft(
        folderPath: String,
        data: ByteArray,
        replaceUid: Long?,
        onResult: (SaveResult) -> Unit
    ) {
        val mailSession = MailSessionManager.getInstance()
        // seen and draft message flags
        val flags = 17
        val operation = mailSession.imapSession.appendMessageOperation(folderPath, data, flags)
        if (operation == null) {
            finish(SaveResult(false, errorMessage(null)), onResult)
            return
        }

        appendOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                appendOperation = null
                // A UID of zero or below counts as none and skips replacement; for example,
                // createdUID 0 with replaceUid 42 reports success with uid null and leaves draft
                // 42 in place.
                val uid = operation.createdUID().takeIf { it > 0L }
                if (replaceUid == null || uid == null || replaceUid == uid) {
                    finish(SaveResult(true, uid = uid), onResult)
                    return
                }
                removeReplacedDraft(folderPath, replaceUid, uid, onResult)
            }

            override fun failed(error: MailException?) {
                appendOperation = null
                finish(SaveResult(false, errorMessage(error)), onResult)
            }
        })
    }

    private fun removeReplacedDraft(
        folderPath: String,
        oldUid: Long,
        newUid: Long,
        onResult: (SaveResult) -> Unit
    ) {
        val mailSession = MailSessionManager.getInstance()
        val trashFolder = mailSession.trashFolderPath
        // Moving to trash is only tried when a trash path is known and differs from the drafts
        // folder; otherwise, or if no move operation is returned, the code falls through to
        // flag-and-expunge.
        if (!trashFolder.isNullOrBlank() && trashFolder != folderPath) {
            val moveOperation = mailSession.imapSession.moveMessagesOperation(
                folderPath,
                IndexSet.indexSetWithIndex(oldUid),
                trashFolder
            )
            if (moveOperation != null) {
                deleteOperation = moveOperation
                moveOperation.start(object : OperationCallback {
                    override fun succeeded() {
                        deleteOperation = null
                        finish(SaveResult(true, uid = newUid), onResult)
                    }

                    override fun failed(error: MailException?) {
                        deleteOperation = null
                        finish(SaveResult(false, errorMessage(error), uid = newUid), onResult)
                    }
                })
                return
            }
        }

        // add the deleted flag to the old draft, then expunge the folder
        val operation = mailSession.imapSession.storeFlagsByUIDOperation(
            folderPath,
            IndexSet.indexSetWithIndex(oldUid),
            0,
            8
        ) ?: run {
            finish(SaveResult(false, errorMessage(null), uid = newUid), onResult)
            return
        }

        deleteOperation = operation
        operation.start(object : OperationCallback {
            override fun succeeded() {
                deleteOperation = null
                // Expunge acts on the whole drafts folder, so any other message there already
                // flagged deleted is removed as well.
                val expunge = mailSession.imapSession.expungeOperation(folderPath) ?: run {
                    finish(SaveResult(false, errorMessage(null), uid = newUid), onResult)
                    return
                }
                expungeOperation = expunge
                expunge.start(object : OperationCallback {
                    override fun succeeded() {
                        expungeOperation = null
                        finish(SaveResult(true, uid = newUid), onResult)
                    }

                    override fun failed(error: MailException?) {
                        expungeOperation = null
                        finish(SaveResult(false, errorMessage(error), uid = newUid), onResult)
                    }
                })
            }

            override fun failed(error: MailException?) {
                deleteOperation = null
                finish(SaveResult(false, errorMessage(error), uid = newUid), onResult)
            }
        })
    }

    /**
     * All fields are cleared before the callback, so onResult can start a new save straight away.
     */
    private fun finish(result: SaveResult, onResult: (SaveResult) -> Unit) {
        folderOperation = null
        appendOperation = null
        deleteOperation = null
        expungeOperation = null
        onResult(result)
    }

    /**
     * The exception message fills the {error} placeholder of the localized text, falling back to
     * the literal IMAP when there is no exception or message.
     */
    private fun errorMessage(error: MailException?): String {
        return LanguageManager.text("mail.compose.draft.save_failed")
            .replace("{error}", error?.message ?: "IMAP")
    }
}
