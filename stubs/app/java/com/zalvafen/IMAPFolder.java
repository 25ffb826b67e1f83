// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** One folder from LIST: raw (modified UTF-7) path, hierarchy delimiter and folder flag bits. */
public class IMAPFolder {
    private final String path;
    private final char delimiter;
    private final int flags;

    IMAPFolder(String path, char delimiter, int flags) {
        this.path = path;
        this.delimiter = delimiter;
        this.flags = flags;
    }

    public String path() { return path; }

    public char delimiter() { return delimiter; }

    public int flags() { return flags; }
}
