// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import java.util.List;

/** Fetches messages by UID. */
public class IMAPFetchMessagesOperation extends IMAPOperation {
    List<IMAPMessage> messages;

    IMAPFetchMessagesOperation(Worker worker) {
        super(worker);
    }

    public List<IMAPMessage> messages() { return messages; }
}
