// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import jakarta.mail.Header;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The header of one message. Message-IDs are kept without angle brackets. Every header outside the
 * standard fields below is an extra header, looked up by name ignoring case.
 */
public class MessageHeader {
    private static final List<String> STANDARD = Arrays.asList("from", "sender", "to", "cc", "bcc", "reply-to",
        "subject", "date", "message-id", "in-reply-to", "references");
    private static final Pattern REPLY_PREFIX =
        Pattern.compile("^(?:\\s*(?:re|fw|fwd|aw|wg|回复|答复|转发)\\s*(?:\\[\\d+])?\\s*[:：]\\s*)+", Pattern.CASE_INSENSITIVE);
    private static final Pattern MESSAGE_ID = Pattern.compile("<([^>]*)>");

    private Address from;
    private Address sender;
    private List<Address> to;
    private List<Address> cc;
    private List<Address> bcc;
    private List<Address> replyTo;
    private String subject;
    private Date date;
    private Date receivedDate;
    /**
     * A new header has no Message-ID or date here, unlike the real class, which makes both up when
     * it is created. When a message is built, writeTo uses the current time, and the MIME message
     * adds an ID when it is saved.
     */
    private String messageID;
    private List<String> inReplyTo;
    private List<String> references;
    private final Map<String, String[]> extra = new LinkedHashMap<>();

    /** Reads the header fields of a parsed message or of an IMAP message whose headers were fetched. */
    static MessageHeader fromPart(Part part) throws MessagingException {
        MessageHeader header = new MessageHeader();
        header.from = first(Address.parse(value(part, "From")));
        header.sender = first(Address.parse(value(part, "Sender")));
        header.to = Address.parse(value(part, "To"));
        header.cc = Address.parse(value(part, "Cc"));
        header.bcc = Address.parse(value(part, "Bcc"));
        header.replyTo = Address.parse(value(part, "Reply-To"));
        String subject = value(part, "Subject");
        if (subject != null) {
            try {
                header.subject = MimeUtility.decodeText(subject);
            } catch (Exception e) {
                header.subject = subject;
            }
        }
        String date = value(part, "Date");
        if (date != null) {
            try {
                header.date = new MailDateFormat().parse(date);
            } catch (Exception ignored) {
                // An unreadable date stays unset.
            }
        }
        if (part instanceof MimeMessage) header.receivedDate = ((MimeMessage) part).getReceivedDate();
        List<String> ids = ids(value(part, "Message-ID"));
        header.messageID = ids.isEmpty() ? null : ids.get(0);
        header.inReplyTo = ids(value(part, "In-Reply-To"));
        header.references = ids(value(part, "References"));
        for (Enumeration<Header> all = part.getAllHeaders(); all.hasMoreElements(); ) {
            Header h = all.nextElement();
            if (!STANDARD.contains(h.getName().toLowerCase(Locale.ROOT)) && header.extraHeaderValueForName(h.getName()) == null) {
                header.setExtraHeader(h.getName(), MimeUtility.unfold(h.getValue()).trim());
            }
        }
        return header;
    }

    /** Writes these fields onto a message being built. */
    void writeTo(MimeMessage message) throws MessagingException {
        if (from != null) message.setFrom(from.internetAddress());
        if (sender != null) message.setSender(sender.internetAddress());
        message.setRecipients(MimeMessage.RecipientType.TO, Address.toInternet(to));
        message.setRecipients(MimeMessage.RecipientType.CC, Address.toInternet(cc));
        message.setRecipients(MimeMessage.RecipientType.BCC, Address.toInternet(bcc));
        if (replyTo != null && !replyTo.isEmpty()) message.setReplyTo(Address.toInternet(replyTo));
        if (subject != null) message.setSubject(subject, StandardCharsets.UTF_8.name());
        message.setSentDate(date != null ? date : new Date());
        if (messageID != null) message.setHeader("Message-ID", "<" + messageID + ">");
        if (inReplyTo != null && !inReplyTo.isEmpty()) message.setHeader("In-Reply-To", bracketed(inReplyTo));
        if (references != null && !references.isEmpty()) message.setHeader("References", bracketed(references));
        for (Map.Entry<String, String[]> entry : extra.entrySet()) {
            if (!entry.getValue()[0].toLowerCase(Locale.ROOT).startsWith("content-")) {
                message.setHeader(entry.getValue()[0], entry.getValue()[1]);
            }
        }
    }

    public Address from() { return from; }

    public Address sender() { return sender; }

    public List<Address> to() { return to; }

    public List<Address> cc() { return cc; }

    public List<Address> bcc() { return bcc; }

    public List<Address> replyTo() { return replyTo; }

    public String subject() { return subject; }

    /** The subject without leading reply and forward prefixes. */
    public String extractedSubject() {
        return subject == null ? null : REPLY_PREFIX.matcher(subject).replaceFirst("").trim();
    }

    public Date date() { return date; }

    public Date receivedDate() { return receivedDate; }

    public String messageID() { return messageID; }

    public List<String> inReplyTo() { return inReplyTo; }

    public List<String> references() { return references; }

    public String extraHeaderValueForName(String name) {
        String[] entry = name == null ? null : extra.get(name.toLowerCase(Locale.ROOT));
        return entry == null ? null : entry[1];
    }

    public List<String> allExtraHeadersNames() {
        List<String> names = new ArrayList<>();
        for (String[] entry : extra.values()) names.add(entry[0]);
        return names;
    }

    public void setFrom(Address from) { this.from = from; }

    public void setTo(List<Address> to) { this.to = to; }

    public void setCc(List<Address> cc) { this.cc = cc; }

    public void setBcc(List<Address> bcc) { this.bcc = bcc; }

    public void setSubject(String subject) { this.subject = subject; }

    public void setDate(Date date) { this.date = date; }

    public void setReceivedDate(Date receivedDate) { this.receivedDate = receivedDate; }

    public void setMessageID(String messageID) {
        List<String> ids = ids(messageID);
        this.messageID = ids.isEmpty() ? null : ids.get(0);
    }

    public void setInReplyTo(List<String> inReplyTo) { this.inReplyTo = idList(inReplyTo); }

    public void setReferences(List<String> references) { this.references = idList(references); }

    public void setExtraHeader(String name, String value) {
        if (value == null) removeExtraHeader(name);
        else extra.put(name.toLowerCase(Locale.ROOT), new String[] {name, value});
    }

    public void removeExtraHeader(String name) {
        extra.remove(name.toLowerCase(Locale.ROOT));
    }

    private static String value(Part part, String name) throws MessagingException {
        String[] values = part.getHeader(name);
        return values == null || values.length == 0 ? null : MimeUtility.unfold(String.join(", ", values)).trim();
    }

    private static Address first(List<Address> addresses) {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /** Message-IDs in a header value: the text inside each pair of angle brackets, or the bare words. */
    private static List<String> ids(String value) {
        List<String> ids = new ArrayList<>();
        if (value == null || value.isBlank()) return ids;
        Matcher matcher = MESSAGE_ID.matcher(value);
        while (matcher.find()) {
            if (!matcher.group(1).isBlank()) ids.add(matcher.group(1).trim());
        }
        if (ids.isEmpty()) {
            for (String word : value.trim().split("[\\s,]+")) ids.add(word);
        }
        return ids;
    }

    private static List<String> idList(List<String> values) {
        List<String> ids = new ArrayList<>();
        if (values != null) {
            for (String value : values) ids.addAll(ids(value));
        }
        return ids;
    }

    private static String bracketed(List<String> ids) {
        StringBuilder text = new StringBuilder();
        for (String id : ids) text.append(text.length() == 0 ? "" : " ").append('<').append(id).append('>');
        return text.toString();
    }
}
