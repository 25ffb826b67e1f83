// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Appends a message; createdUID() is the new UID from APPENDUID, or 0 when unknown. */
public class IMAPAppendMessageOperation extends IMAPOperation {
    long createdUID;

    IMAPAppendMessageOperation(Worker worker) {
        super(worker);
    }

    public long createdUID() { return createdUID; }
}
