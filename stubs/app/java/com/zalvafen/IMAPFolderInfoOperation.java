// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Reads a folder's STATUS. */
public class IMAPFolderInfoOperation extends IMAPOperation {
    IMAPFolderInfo info;

    IMAPFolderInfoOperation(Worker worker) {
        super(worker);
    }

    public IMAPFolderInfo info() { return info; }
}
