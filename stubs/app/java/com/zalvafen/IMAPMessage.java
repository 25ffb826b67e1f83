// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import java.util.List;

/** A message as listed from a folder; mutable, callers keep and update instances. */
public class IMAPMessage {
    private long uid;
    private long sequenceNumber;
    private int flags;
    private int originalFlags;
    private List<String> customFlags;
    private long size;
    private MessageHeader header;

    public long uid() { return uid; }

    public void setUid(long uid) { this.uid = uid; }

    public long sequenceNumber() { return sequenceNumber; }

    public void setSequenceNumber(long sequenceNumber) { this.sequenceNumber = sequenceNumber; }

    public int flags() { return flags; }

    public void setFlags(int flags) { this.flags = flags; }

    /** Flags as fetched from the server. */
    public int originalFlags() { return originalFlags; }

    public void setOriginalFlags(int originalFlags) { this.originalFlags = originalFlags; }

    /** Keywords (user flags) such as $MDNSent. */
    public List<String> customFlags() { return customFlags; }

    public void setCustomFlags(List<String> customFlags) { this.customFlags = customFlags; }

    public long size() { return size; }

    public void setSize(long size) { this.size = size; }

    public MessageHeader header() { return header; }

    public void setHeader(MessageHeader header) { this.header = header; }
}
