// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import java.net.URLConnection;

/** Attachment helpers. */
public class Attachment {
    /** MIME type known for the file name's extension, or null. */
    public static String mimeTypeForFilename(String filename) {
        return filename == null ? null : URLConnection.guessContentTypeFromName(filename);
    }
}
