// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Sends the IMAP ID command. */
public class IMAPIdentityOperation extends IMAPOperation {
    IMAPIdentityOperation(Worker worker) {
        super(worker);
    }
}
