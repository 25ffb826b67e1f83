// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * One node of a message's MIME tree, numbered as IMAP numbers body sections ("1", "1.2", ...).
 * Multiparts hold their children; a message/rfc822 part holds its raw bytes and the nested tree.
 */
public class AbstractPart {
    /** Content-Transfer-Encoding numbers: 7bit, 8bit, binary, base64, quoted-printable, other. */
    private static final List<String> ENCODINGS = List.of("7bit", "8bit", "binary", "base64", "quoted-printable");

    private final String partID;
    private final String mimeType;
    private final String charset;
    private final String filename;
    private final String contentID;
    private final String disposition;
    private final int encoding;
    private final byte[] data;
    private final List<AbstractPart> parts = new ArrayList<>();

    private AbstractPart(Part part, String partID, boolean container) throws MessagingException, IOException {
        this.partID = partID;
        ContentType type = contentType(part);
        mimeType = type.getBaseType().toLowerCase(Locale.ROOT);
        charset = type.getParameter("charset");
        String name = part.getFileName();
        filename = name != null && name.contains("=?") ? MimeUtility.decodeText(name) : name;
        String id = part instanceof MimePart ? ((MimePart) part).getContentID() : null;
        contentID = id == null ? null : id.trim().replaceAll("^<|>$", "");
        disposition = part.getDisposition() == null ? null : part.getDisposition().toLowerCase(Locale.ROOT);
        String transfer = part instanceof MimePart ? ((MimePart) part).getEncoding() : null;
        int index = transfer == null ? 0 : ENCODINGS.indexOf(transfer.toLowerCase(Locale.ROOT));
        encoding = index < 0 ? ENCODINGS.size() : index;
        data = container ? null : read(part);
    }

    /** The tree of a whole message (prefix "") or of a message nested in part prefix. */
    static AbstractPart ofMessage(Part message, String prefix) throws MessagingException, IOException {
        if (message.isMimeType("multipart/*")) return of(message, prefix);
        return of(message, prefix.isEmpty() ? "1" : prefix + ".1");
    }

    private static AbstractPart of(Part part, String partID) throws MessagingException, IOException {
        Object content = part.isMimeType("multipart/*") || part.isMimeType("message/rfc822") ? part.getContent() : null;
        AbstractPart node = new AbstractPart(part, partID, content instanceof Multipart);
        if (content instanceof Multipart) {
            Multipart multipart = (Multipart) content;
            for (int i = 0; i < multipart.getCount(); i++) {
                node.parts.add(of(multipart.getBodyPart(i), partID.isEmpty() ? String.valueOf(i + 1) : partID + "." + (i + 1)));
            }
        } else if (content instanceof Part) {
            node.parts.add(ofMessage((Part) content, partID));
        }
        return node;
    }

    public String partID() { return partID; }

    /** Lower-case type/subtype. */
    public String mimeType() { return mimeType; }

    public String filename() { return filename; }

    /** Content-ID without angle brackets, or null. */
    public String contentID() { return contentID; }

    /** Lower-case Content-Disposition ("inline", "attachment") or null. */
    public String disposition() { return disposition; }

    public int encoding() { return encoding; }

    /** Decoded content; null for a multipart. */
    public byte[] data() { return data; }

    public long size() { return data == null ? 0 : data.length; }

    public List<AbstractPart> parts() { return Collections.unmodifiableList(parts); }

    /** This part or the first part below it with the given id. */
    AbstractPart partForPartID(String id) {
        if (partID.equals(id)) return this;
        for (AbstractPart child : parts) {
            AbstractPart found = child.partForPartID(id);
            if (found != null) return found;
        }
        return null;
    }

    /** The content as text in its declared charset (UTF-8 when none or unknown). */
    String text() {
        if (data == null) return "";
        try {
            return new String(data, MimeUtility.javaCharset(charset == null ? "UTF-8" : charset));
        } catch (Exception e) {
            return new String(data, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static ContentType contentType(Part part) {
        try {
            return new ContentType(part.getContentType());
        } catch (Exception e) {
            return new ContentType("application", "octet-stream", null);
        }
    }

    private static byte[] read(Part part) throws MessagingException, IOException {
        try (InputStream in = part.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
