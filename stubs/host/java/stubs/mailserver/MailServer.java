// Stand-in mail server for the host side (tests and the start on this machine): GreenMail 2.1.13
// from Maven Central on 127.0.0.1 with IMAP, IMAPS, SMTP and SMTPS, one account per given
// (email, password) pair, login = email, each with INBOX, Sent, Drafts, Trash and Junk.
//
// Findings for GreenMail 2.1.13:
// - STARTTLS: not offered, neither on SMTP nor on IMAP. The app picks STARTTLS (type 2) for every
//   port other than 993 (IMAP) and 465 (SMTP), which can't be bound here, so the host sets
//   wmail.mail.starttlsOptional=true and the mail library goes on in clear text on the plain ports
//   when the server offers no STARTTLS. IMAPS/SMTPS use GreenMail's bundled self-signed
//   certificate, which the library trusts with wmail.mail.trustAll=true.
// - XOAUTH2: IMAP AUTHENTICATE XOAUTH2 and SMTP AUTH XOAUTH2 are both accepted; the bearer token
//   is checked like a password, so the token that signs in is the account's password. The user
//   name is the login (the email). SMTP also offers PLAIN and LOGIN; IMAP has the LOGIN command.
// - No SPECIAL-USE folder attributes (LIST gives only \Noselect) and no ID command: the mail
//   library then finds Sent/Drafts/Trash/Junk by name, and IMAP ID fails (the app ignores that).
package stubs.mailserver;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A running GreenMail; close() stops it. */
public final class MailServer implements AutoCloseable {
    public static final String HOST = "127.0.0.1";
    private static final String[] FOLDERS = {"Sent", "Drafts", "Trash", "Junk"};

    private final GreenMail greenMail;
    private final int imapPort;
    private final int imapsPort;
    private final int smtpPort;
    private final int smtpsPort;

    private MailServer(int imapPort, int imapsPort, int smtpPort, int smtpsPort) {
        this.imapPort = imapPort;
        this.imapsPort = imapsPort;
        this.smtpPort = smtpPort;
        this.smtpsPort = smtpsPort;
        greenMail = new GreenMail(new ServerSetup[] {
            new ServerSetup(imapPort, HOST, ServerSetup.PROTOCOL_IMAP),
            new ServerSetup(imapsPort, HOST, ServerSetup.PROTOCOL_IMAPS),
            new ServerSetup(smtpPort, HOST, ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(smtpsPort, HOST, ServerSetup.PROTOCOL_SMTPS)});
    }

    /** Starts the server; a port of 0 takes a free one. users maps email to password. */
    public static MailServer start(int imapPort, int imapsPort, int smtpPort, int smtpsPort, Map<String, String> users) {
        int[] ports = free(imapPort, imapsPort, smtpPort, smtpsPort);
        MailServer server = new MailServer(ports[0], ports[1], ports[2], ports[3]);
        server.greenMail.start();
        users.forEach(server::addUser);
        return server;
    }

    /** Adds an account, or sets a new password for an existing one. */
    public void addUser(String email, String password) {
        GreenMailUser user = greenMail.setUser(email, email, password);
        try {
            for (String folder : FOLDERS) {
                if (greenMail.getManagers().getImapHostManager().getFolder(user, folder) == null) {
                    greenMail.getManagers().getImapHostManager().createMailbox(user, folder);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Folders not created for " + email, e);
        }
    }

    /**
     * Points the app at this server: wmail.mail.host, wmail.mail.imapPort and wmail.mail.smtpPort
     * (the plain ports), and the mail library's wmail.mail.starttlsOptional and wmail.mail.trustAll.
     */
    public void exportSystemProperties() {
        System.setProperty("wmail.mail.host", HOST);
        System.setProperty("wmail.mail.imapPort", String.valueOf(imapPort));
        System.setProperty("wmail.mail.smtpPort", String.valueOf(smtpPort));
        System.setProperty("wmail.mail.starttlsOptional", "true");
        System.setProperty("wmail.mail.trustAll", "true");
    }

    public String host() { return HOST; }

    public int imapPort() { return imapPort; }

    public int imapsPort() { return imapsPort; }

    public int smtpPort() { return smtpPort; }

    public int smtpsPort() { return smtpsPort; }

    /** The GreenMail instance, e.g. to deliver or inspect mail. */
    public GreenMail greenMail() { return greenMail; }

    @Override
    public void close() {
        greenMail.stop();
    }

    /** Each 0 becomes a free port; the sockets are held until all are chosen, so no two are the same. */
    private static int[] free(int... ports) {
        List<ServerSocket> held = new ArrayList<>();
        try {
            for (int i = 0; i < ports.length; i++) {
                if (ports[i] != 0) continue;
                ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                held.add(socket);
                ports[i] = socket.getLocalPort();
            }
            for (ServerSocket socket : held) socket.close();
            return ports;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
