// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/**
 * Message flag bits as the app stores them: Seen 1, Answered 2, Flagged 4, Deleted 8, Draft 16,
 * MDNSent 32 (the keyword $MDNSent).
 */
public class MessageFlag {
    public static final int MessageFlagDraft = 1 << 4;
    public static final int MessageFlagMDNSent = 1 << 5;
}
