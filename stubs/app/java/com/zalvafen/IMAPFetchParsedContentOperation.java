// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Fetches a whole message by UID and parses it. */
public class IMAPFetchParsedContentOperation extends IMAPOperation {
    MessageParser parser;

    IMAPFetchParsedContentOperation(Worker worker) {
        super(worker);
    }

    public MessageParser parser() { return parser; }
}
