// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Searches a folder; gives the matching UIDs. */
public class IMAPSearchOperation extends IMAPOperation {
    IndexSet uids;

    IMAPSearchOperation(Worker worker) {
        super(worker);
    }

    public IndexSet uids() { return uids; }
}
