// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Fetches the decoded content of one part of a message. */
public class IMAPFetchContentOperation extends IMAPOperation {
    byte[] data;

    IMAPFetchContentOperation(Worker worker) {
        super(worker);
    }

    public byte[] data() { return data; }
}
