// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
// TLS, certificate and test-server settings are the same as IMAPSession's (see there).
package com.zalvafen;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Properties;
import org.eclipse.angus.mail.smtp.SMTPMessage;

/** An SMTP account; each operation opens its own connection. */
public class SMTPSession {
    private final Worker worker = new Worker();
    private volatile String hostname;
    private volatile int port;
    private volatile int connectionType;
    private volatile int authType;
    private volatile String username;
    private volatile String password;
    private volatile String oAuth2Token;
    private volatile boolean checkCertificate = true;

    public void setHostname(String hostname) { this.hostname = hostname; }

    public void setPort(int port) { this.port = port; }

    public void setConnectionType(int connectionType) { this.connectionType = connectionType; }

    public void setAuthType(int authType) { this.authType = authType; }

    public void setUsername(String username) { this.username = username; }

    public void setPassword(String password) { this.password = password; }

    public void setOAuth2Token(String oAuth2Token) { this.oAuth2Token = oAuth2Token; }

    public void setCheckCertificateEnabled(boolean enabled) { this.checkCertificate = enabled; }

    public void cancelAllOperations() {
        worker.cancelAll();
    }

    /** Connects and signs in. */
    public SMTPOperation checkAccountOperation(Address from) {
        return new SMTPOperation(worker, () -> connect(session()).close());
    }

    /** Sends data as is to the given envelope; a Bcc header in data is not transmitted. */
    public SMTPOperation sendMessageOperation(Address from, List<Address> recipients, byte[] data) {
        return new SMTPOperation(worker, () -> {
            Session session = session();
            SMTPMessage message = new SMTPMessage(session, new ByteArrayInputStream(data));
            if (from != null) message.setEnvelopeFrom(from.mailbox());
            try (Transport transport = connect(session)) {
                transport.sendMessage(message, Address.toInternet(recipients));
            }
        });
    }

    private Session session() {
        Properties props = Worker.properties("smtp", connectionType, authType, checkCertificate);
        boolean signIn = username != null && !username.isEmpty();
        props.put(connectionType == 4 ? "mail.smtps.auth" : "mail.smtp.auth", String.valueOf(signIn));
        return Session.getInstance(props);
    }

    private Transport connect(Session session) throws MessagingException {
        Transport transport = session.getTransport(connectionType == 4 ? "smtps" : "smtp");
        String secret = authType == AuthType.AuthTypeXOAuth2 ? oAuth2Token : password;
        transport.connect(hostname, port, username, secret);
        return transport;
    }
}
