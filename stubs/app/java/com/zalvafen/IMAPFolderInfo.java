// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** STATUS values of a folder; -1 or 0 where the server gives none. */
public class IMAPFolderInfo {
    int messageCount;
    long uidNext;
    long uidValidity;
    long modSequenceValue;
    long firstUnseenUid;

    public int messageCount() { return messageCount; }

    public long uidNext() { return uidNext; }

    public long uidValidity() { return uidValidity; }

    public long modSequenceValue() { return modSequenceValue; }

    public long firstUnseenUid() { return firstUnseenUid; }
}
