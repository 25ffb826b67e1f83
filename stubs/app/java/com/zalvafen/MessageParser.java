// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A parsed RFC 822 message: its header, its MIME tree and renderings of its body. The body is the
 * text/html and text/plain parts that are not attachments; of a multipart/alternative the HTML
 * renderings take the last part holding HTML, the text renderings the last holding plain text.
 */
public class MessageParser {
    private final byte[] data;
    private final MessageHeader header;
    private final AbstractPart mainPart;

    private MessageParser(byte[] data) throws MessagingException, IOException {
        this.data = data;
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
        header = MessageHeader.fromPart(message);
        mainPart = AbstractPart.ofMessage(message, "");
    }

    public static MessageParser messageParserWithData(byte[] data) throws MessagingException, IOException {
        return new MessageParser(data);
    }

    public MessageHeader header() { return header; }

    public AbstractPart mainPart() { return mainPart; }

    public byte[] data() { return data; }

    /** A small header block followed by the body. */
    public String htmlRendering() {
        StringBuilder html = new StringBuilder("<div>");
        for (String[] line : headerLines()) {
            html.append("<b>").append(line[0]).append(":</b> ").append(escape(line[1])).append("<br/>");
        }
        return html.append("</div><hr/>").append(htmlBodyRendering()).toString();
    }

    /** The body as HTML; plain text parts are escaped with line breaks kept. */
    public String htmlBodyRendering() {
        StringBuilder html = new StringBuilder();
        for (AbstractPart part : body(mainPart, "text/html", new ArrayList<>())) {
            if (part.mimeType().equals("text/html")) html.append(part.text());
            else html.append("<div>").append(escape(part.text()).replace("\n", "<br/>")).append("</div>");
        }
        return html.toString();
    }

    /** The header lines followed by the body text. */
    public String plainTextRendering() {
        StringBuilder text = new StringBuilder();
        for (String[] line : headerLines()) text.append(line[0]).append(": ").append(line[1]).append('\n');
        return text.append('\n').append(plainTextBodyRendering()).toString();
    }

    /** The body as plain text: the text/plain parts, or the HTML parts without their markup. */
    public String plainTextBodyRendering() {
        StringBuilder plain = new StringBuilder();
        StringBuilder fromHtml = new StringBuilder();
        for (AbstractPart part : body(mainPart, "text/plain", new ArrayList<>())) {
            if (part.mimeType().equals("text/html")) fromHtml.append(htmlToText(part.text())).append('\n');
            else plain.append(part.text().replace("\r\n", "\n")).append('\n');
        }
        return (plain.length() > 0 ? plain : fromHtml).toString().trim();
    }

    /** Adds the body parts below part to body; preferred picks among alternatives. */
    private static List<AbstractPart> body(AbstractPart part, String preferred, List<AbstractPart> body) {
        if ("attachment".equals(part.disposition()) || part.mimeType().equals("message/rfc822")) return body;
        if (part.mimeType().equals("multipart/alternative") && !part.parts().isEmpty()) {
            AbstractPart chosen = part.parts().get(part.parts().size() - 1);
            for (AbstractPart child : part.parts()) {
                if (holds(child, preferred)) chosen = child;
            }
            body(chosen, preferred, body);
        } else if (part.mimeType().startsWith("multipart/")) {
            for (AbstractPart child : part.parts()) body(child, preferred, body);
        } else if ((part.mimeType().equals("text/plain") || part.mimeType().equals("text/html")) && part.filename() == null) {
            body.add(part);
        }
        return body;
    }

    private static boolean holds(AbstractPart part, String mimeType) {
        if (part.mimeType().equals(mimeType)) return true;
        for (AbstractPart child : part.parts()) {
            if (holds(child, mimeType)) return true;
        }
        return false;
    }

    private List<String[]> headerLines() {
        List<String[]> lines = new ArrayList<>();
        if (header.from() != null) lines.add(new String[] {"From", header.from().RFC822String()});
        if (header.to() != null && !header.to().isEmpty()) lines.add(new String[] {"To", Address.RFC822StringForAddresses(header.to())});
        if (header.cc() != null && !header.cc().isEmpty()) lines.add(new String[] {"Cc", Address.RFC822StringForAddresses(header.cc())});
        if (header.subject() != null) lines.add(new String[] {"Subject", header.subject()});
        if (header.date() != null) lines.add(new String[] {"Date", DateFormat.getDateTimeInstance().format(header.date())});
        return lines;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String htmlToText(String html) {
        return html.replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1>", "")
            .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|li|h\\d)>", "\n")
            .replaceAll("(?s)<[^>]+>", "")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&amp;", "&")
            .replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n");
    }
}
