// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import java.util.List;

/** Lists all folders. */
public class IMAPFetchFoldersOperation extends IMAPOperation {
    List<IMAPFolder> folders;

    IMAPFetchFoldersOperation(Worker worker) {
        super(worker);
    }

    public List<IMAPFolder> folders() { return folders; }
}
