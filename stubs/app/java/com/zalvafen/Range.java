// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** UIDs location through location + length. */
public class Range {
    public final long location;
    public final long length;

    Range(long location, long length) {
        this.location = location;
        this.length = length;
    }
}
