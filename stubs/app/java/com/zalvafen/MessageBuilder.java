// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Builds an RFC 822 message from a header, a text body and an optional HTML body (multipart/alternative). */
public class MessageBuilder {
    private MessageHeader header = new MessageHeader();
    private String textBody;
    private String htmlBody;

    public void setHeader(MessageHeader header) { this.header = header; }

    public void setTextBody(String textBody) { this.textBody = textBody; }

    public void setHTMLBody(String htmlBody) { this.htmlBody = htmlBody; }

    public byte[] data() throws MessagingException, IOException {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties())) {
            @Override
            protected void updateMessageID() throws MessagingException {
                // A Message-ID given by the header is kept.
                if (getHeader("Message-ID") == null) super.updateMessageID();
            }
        };
        header.writeTo(message);
        String text = textBody == null ? "" : textBody;
        String utf8 = StandardCharsets.UTF_8.name();
        if (htmlBody == null) {
            message.setText(text, utf8);
        } else {
            MimeBodyPart plain = new MimeBodyPart();
            plain.setText(text, utf8);
            MimeBodyPart html = new MimeBodyPart();
            html.setText(htmlBody, utf8, "html");
            message.setContent(new MimeMultipart("alternative", plain, html));
        }
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }
}
