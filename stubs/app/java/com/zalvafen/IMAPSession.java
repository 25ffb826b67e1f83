// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
//
// Each IMAPSession keeps one Angus IMAPStore, connected on first use and again after its settings
// change or an operation fails. Operations run one at a time on the session's own thread and
// report on the Android main thread (see Worker). Folder paths given to and returned by the
// session are raw IMAP names (modified UTF-7), except createFolderOperation, which takes a name.
// Folder flags come from the LIST attributes (\Sent, \Drafts, ...) and INBOX; on a server without
// SPECIAL-USE, usual folder names (Sent, Drafts, Trash, Junk, ...) give them instead.
//
// TLS: connection type 4 = implicit TLS (imaps), 2 = STARTTLS, anything else = clear text.
// Two system properties, off by default and set only by a test or start host, let the session
// reach a local test server such as GreenMail:
//   wmail.mail.trustAll=true        trust any server certificate and skip the host name check
//                                   (GreenMail's self-signed certificate);
//   wmail.mail.starttlsOptional=true  with type 2, use STARTTLS when the server offers it and go
//                                   on in clear text when it does not (GreenMail offers none).
// setCheckCertificateEnabled(false) trusts any certificate as well.
package com.zalvafen;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.BASE64MailboxDecoder;
import org.eclipse.angus.mail.imap.protocol.BASE64MailboxEncoder;
import org.eclipse.angus.mail.imap.protocol.Status;

/** An IMAP account connection whose work is done by operations. */
public class IMAPSession {
    /** Folder flag bits for LIST attributes (RFC 3501 and RFC 6154). */
    private static final Map<String, Integer> ATTRIBUTE_FLAGS = Map.ofEntries(
        Map.entry("\\marked", 1), Map.entry("\\unmarked", 2), Map.entry("\\noselect", 4),
        Map.entry("\\noinferiors", 8), Map.entry("\\sent", 0x20), Map.entry("\\flagged", 0x40),
        Map.entry("\\all", 0x80), Map.entry("\\trash", 0x100), Map.entry("\\drafts", 0x200),
        Map.entry("\\junk", 0x400), Map.entry("\\important", 0x800), Map.entry("\\archive", 0x1000));
    /** Usual folder names, used only when the server has no SPECIAL-USE attributes. */
    private static final Map<String, Integer> NAME_FLAGS = Map.of("sent", 0x20, "sent messages", 0x20,
        "sent items", 0x20, "drafts", 0x200, "trash", 0x100, "deleted messages", 0x100, "deleted items", 0x100,
        "junk", 0x400, "spam", 0x400, "archive", 0x1000);
    private static final int INBOX = 0x10;
    private static final String MDN_SENT = "$MDNSent";
    private static final Flags.Flag[] SYSTEM_FLAGS = {Flags.Flag.SEEN, Flags.Flag.ANSWERED, Flags.Flag.FLAGGED,
        Flags.Flag.DELETED, Flags.Flag.DRAFT};

    private final Worker worker = new Worker();
    private volatile String hostname;
    private volatile int port;
    private volatile int connectionType;
    private volatile int authType;
    private volatile String username;
    private volatile String password;
    private volatile String oAuth2Token;
    private volatile boolean checkCertificate = true;
    private IMAPStore store;
    private List<Object> storeSettings;
    private volatile IMAPIdleOperation activeIdle;

    public void setHostname(String hostname) { this.hostname = hostname; }

    public void setPort(int port) { this.port = port; }

    public void setConnectionType(int connectionType) { this.connectionType = connectionType; }

    public void setAuthType(int authType) { this.authType = authType; }

    public void setUsername(String username) { this.username = username; }

    public void setPassword(String password) { this.password = password; }

    public void setOAuth2Token(String oAuth2Token) { this.oAuth2Token = oAuth2Token; }

    public void setCheckCertificateEnabled(boolean enabled) { this.checkCertificate = enabled; }

    /** Drops the outcome of every queued or running operation and ends a running IDLE. */
    public void cancelAllOperations() {
        worker.cancelAll();
        IMAPIdleOperation idle = activeIdle;
        if (idle != null) idle.interruptIdle();
    }

    public IMAPOperation checkAccountOperation() {
        IMAPOperation op = new IMAPOperation(worker);
        op.task = task(this::store);
        return op;
    }

    public IMAPFetchFoldersOperation fetchAllFoldersOperation() {
        IMAPFetchFoldersOperation op = new IMAPFetchFoldersOperation(worker);
        op.task = task(() -> {
            IMAPStore imap = store();
            boolean specialUse = imap.hasCapability("SPECIAL-USE");
            List<IMAPFolder> folders = new ArrayList<>();
            for (Folder listed : imap.getDefaultFolder().list("*")) {
                org.eclipse.angus.mail.imap.IMAPFolder folder = (org.eclipse.angus.mail.imap.IMAPFolder) listed;
                int flags = folder.getFullName().equalsIgnoreCase("INBOX") ? INBOX : 0;
                for (String attribute : folder.getAttributes()) {
                    flags |= ATTRIBUTE_FLAGS.getOrDefault(attribute.toLowerCase(Locale.ROOT), 0);
                }
                if (!specialUse) flags |= NAME_FLAGS.getOrDefault(folder.getName().toLowerCase(Locale.ROOT), 0);
                folders.add(new IMAPFolder(BASE64MailboxEncoder.encode(folder.getFullName()), folder.getSeparator(), flags));
            }
            op.folders = folders;
        });
        return op;
    }

    public IMAPOperation createFolderOperation(String name) {
        IMAPOperation op = new IMAPOperation(worker);
        op.task = task(() -> {
            if (!store().getFolder(name).create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS)) {
                throw new MessagingException("Folder not created: " + name);
            }
        });
        return op;
    }

    public IMAPFolderInfoOperation folderInfoOperation(String path) {
        IMAPFolderInfoOperation op = new IMAPFolderInfoOperation(worker);
        op.task = task(() -> {
            org.eclipse.angus.mail.imap.IMAPFolder folder = folder(path);
            List<String> items = new ArrayList<>(Arrays.asList("MESSAGES", "UIDNEXT", "UIDVALIDITY", "UNSEEN"));
            if (store().hasCapability("CONDSTORE")) items.add("HIGHESTMODSEQ");
            Status status = (Status) folder.doCommand(p -> p.status(folder.getFullName(), items.toArray(new String[0])));
            IMAPFolderInfo info = new IMAPFolderInfo();
            info.messageCount = Math.max(status.total, 0);
            info.uidNext = Math.max(status.uidnext, 0);
            info.uidValidity = Math.max(status.uidvalidity, 0);
            info.modSequenceValue = Math.max(status.highestmodseq, 0);
            if (status.unseen > 0) {
                folder.open(Folder.READ_ONLY);
                try {
                    Message[] unseen = folder.search(IMAPSearchExpression.searchUnread().term);
                    if (unseen.length > 0) info.firstUnseenUid = folder.getUID(unseen[0]);
                } finally {
                    folder.close(false);
                }
            }
            op.info = info;
        });
        return op;
    }

    public IMAPSearchOperation searchOperation(String path, IMAPSearchExpression expression) {
        IMAPSearchOperation op = new IMAPSearchOperation(worker);
        op.task = inFolder(path, Folder.READ_ONLY, folder -> {
            Message[] found = expression.term == null ? folder.getMessages() : folder.search(expression.term);
            FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(found, profile);
            IndexSet uids = IndexSet.indexSet();
            for (Message message : found) uids.addIndex(folder.getUID(message));
            op.uids = uids;
        });
        return op;
    }

    /**
     * requestKind bits: 1 flags, 2 headers, 512 extra headers. With 2 the whole header is fetched,
     * so extra headers such as X-WMail-Attachments are always there.
     */
    public IMAPFetchMessagesOperation fetchMessagesByUIDOperation(String path, int requestKind, IndexSet uids) {
        IMAPFetchMessagesOperation op = new IMAPFetchMessagesOperation(worker);
        op.task = inFolder(path, Folder.READ_ONLY, folder -> {
            Message[] found = messages(folder, uids);
            FetchProfile profile = new FetchProfile();
            profile.add(UIDFolder.FetchProfileItem.UID);
            // Only the flag bit (1) and the header bit (2) are read. Other request kinds, such as
            // message structure, fetch nothing here, unlike the real operation.
            if ((requestKind & 1) != 0) profile.add(FetchProfile.Item.FLAGS);
            if ((requestKind & 2) != 0) {
                profile.add(org.eclipse.angus.mail.imap.IMAPFolder.FetchProfileItem.HEADERS);
                profile.add(org.eclipse.angus.mail.imap.IMAPFolder.FetchProfileItem.INTERNALDATE);
                profile.add(FetchProfile.Item.SIZE);
            }
            folder.fetch(found, profile);
            List<IMAPMessage> messages = new ArrayList<>();
            for (Message fetched : found) {
                IMAPMessage message = new IMAPMessage();
                message.setUid(folder.getUID(fetched));
                message.setSequenceNumber(fetched.getMessageNumber());
                if ((requestKind & 1) != 0) {
                    Flags flags = fetched.getFlags();
                    message.setFlags(flagBits(flags));
                    message.setOriginalFlags(message.flags());
                    message.setCustomFlags(new ArrayList<>(Arrays.asList(flags.getUserFlags())));
                }
                if ((requestKind & 2) != 0) {
                    message.setHeader(MessageHeader.fromPart(fetched));
                    message.setSize(Math.max(fetched.getSize(), 0));
                }
                messages.add(message);
            }
            op.messages = messages;
        });
        return op;
    }

    public IMAPFetchParsedContentOperation fetchParsedMessageByUIDOperation(String path, long uid) {
        IMAPFetchParsedContentOperation op = new IMAPFetchParsedContentOperation(worker);
        op.task = inFolder(path, Folder.READ_ONLY, folder -> op.parser = MessageParser.messageParserWithData(fetchData(folder, uid)));
        return op;
    }

    /** The encoding is not needed: the part is read from the parsed message and always decoded. */
    public IMAPFetchContentOperation fetchMessageAttachmentByUIDOperation(String path, long uid, String partID, int encoding) {
        IMAPFetchContentOperation op = new IMAPFetchContentOperation(worker);
        op.task = inFolder(path, Folder.READ_ONLY, folder -> {
            AbstractPart part = MessageParser.messageParserWithData(fetchData(folder, uid)).mainPart().partForPartID(partID);
            if (part == null || part.data() == null) throw new MessagingException("No part " + partID + " in message " + uid);
            op.data = part.data();
        });
        return op;
    }

    /** kind 0 adds, 1 removes, 2 replaces the flags; MDNSent and customFlags are keywords. */
    public IMAPOperation storeFlagsByUIDOperation(String path, IndexSet uids, int kind, int flags, List<String> customFlags) {
        IMAPOperation op = new IMAPOperation(worker);
        op.task = inFolder(path, Folder.READ_WRITE, folder -> {
            Message[] found = messages(folder, uids);
            if (found.length == 0) return;
            // With kind 2, keywords other than $MDNSent and those passed in stay set. This differs
            // from a real FLAGS replace, which drops every keyword it is not given.
            if (kind == 2) folder.setFlags(found, toFlags(~flags & 0x3f, null), false);
            Flags change = toFlags(flags, customFlags);
            if (change.getSystemFlags().length > 0 || change.getUserFlags().length > 0) folder.setFlags(found, change, kind != 1);
        });
        return op;
    }

    public IMAPOperation storeFlagsByUIDOperation(String path, IndexSet uids, int kind, int flags) {
        return storeFlagsByUIDOperation(path, uids, kind, flags, null);
    }

    /** UID MOVE when offered, else COPY, \Deleted and EXPUNGE. */
    public IMAPOperation moveMessagesOperation(String path, IndexSet uids, String destination) {
        IMAPOperation op = new IMAPOperation(worker);
        op.task = inFolder(path, Folder.READ_WRITE, folder -> {
            Message[] found = messages(folder, uids);
            if (found.length == 0) return;
            Folder target = folder(destination);
            if (store().hasCapability("MOVE")) {
                folder.moveMessages(found, target);
            } else {
                folder.copyMessages(found, target);
                folder.setFlags(found, new Flags(Flags.Flag.DELETED), true);
                folder.expunge();
            }
        });
        return op;
    }

    public IMAPOperation expungeOperation(String path) {
        IMAPOperation op = new IMAPOperation(worker);
        op.task = inFolder(path, Folder.READ_WRITE, Folder::expunge);
        return op;
    }

    public IMAPAppendMessageOperation appendMessageOperation(String path, byte[] data, int flags) {
        IMAPAppendMessageOperation op = new IMAPAppendMessageOperation(worker);
        op.task = task(() -> {
            MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()), new ByteArrayInputStream(data));
            message.setFlags(toFlags(flags, null), true);
            AppendUID[] created = folder(path).appendUIDMessages(new Message[] {message});
            op.createdUID = created.length > 0 && created[0] != null ? created[0].uid : 0;
        });
        return op;
    }

    /** maxSeconds ends the wait with success; so does any untagged response from the server. */
    public IMAPIdleOperation idleOperation(String path, long maxSeconds) {
        IMAPIdleOperation op = new IMAPIdleOperation(worker);
        op.task = inFolder(path, Folder.READ_ONLY, folder -> {
            op.folder = folder;
            op.idling = true;
            activeIdle = op;
            ScheduledFuture<?> timer = maxSeconds > 0 ? Worker.TIMER.schedule(op::interruptIdle, maxSeconds, TimeUnit.SECONDS) : null;
            try {
                if (!op.interrupted) folder.idle(true);
            } finally {
                op.idling = false;
                activeIdle = null;
                if (timer != null) timer.cancel(false);
            }
        });
        return op;
    }

    public IMAPIdentityOperation identityOperation(IMAPIdentity identity) {
        IMAPIdentityOperation op = new IMAPIdentityOperation(worker);
        op.task = task(() -> {
            Map<String, String> fields = new HashMap<>();
            if (identity.vendor != null) fields.put("vendor", identity.vendor);
            if (identity.name != null) fields.put("name", identity.name);
            if (identity.version != null) fields.put("version", identity.version);
            store().id(fields);
        });
        return op;
    }

    private interface FolderWork {
        void run(org.eclipse.angus.mail.imap.IMAPFolder folder) throws Exception;
    }

    /** Wraps work so that a failure drops the connection; the next operation connects again. */
    private Worker.Task task(Worker.Task work) {
        return () -> {
            try {
                work.run();
            } catch (Exception e) {
                closeStore();
                throw e;
            }
        };
    }

    private Worker.Task inFolder(String path, int mode, FolderWork work) {
        return task(() -> {
            org.eclipse.angus.mail.imap.IMAPFolder folder = folder(path);
            folder.open(mode);
            try {
                work.run(folder);
            } finally {
                if (folder.isOpen()) folder.close(false);
            }
        });
    }

    private org.eclipse.angus.mail.imap.IMAPFolder folder(String path) throws MessagingException {
        return (org.eclipse.angus.mail.imap.IMAPFolder) store().getFolder(BASE64MailboxDecoder.decode(path));
    }

    private IMAPStore store() throws MessagingException {
        List<Object> settings = Arrays.asList(hostname, port, connectionType, authType, username, password, oAuth2Token, checkCertificate);
        if (store != null && (!settings.equals(storeSettings) || !store.isConnected())) closeStore();
        if (store == null) {
            java.util.Properties props = Worker.properties("imap", connectionType, authType, checkCertificate);
            props.put(connectionType == 4 ? "mail.imaps.peek" : "mail.imap.peek", "true");
            IMAPStore connecting = (IMAPStore) Session.getInstance(props).getStore(connectionType == 4 ? "imaps" : "imap");
            connecting.connect(hostname, port, username, authType == AuthType.AuthTypeXOAuth2 ? oAuth2Token : password);
            store = connecting;
            storeSettings = settings;
        }
        return store;
    }

    private void closeStore() {
        try {
            if (store != null) store.close();
        } catch (MessagingException ignored) {
            // The connection is dropped either way.
        }
        store = null;
    }

    private static Message[] messages(org.eclipse.angus.mail.imap.IMAPFolder folder, IndexSet uids) throws MessagingException {
        if (uids == null || uids.count() == 0) return new Message[0];
        return Arrays.stream(folder.getMessagesByUID(uids.toArray())).filter(Objects::nonNull).toArray(Message[]::new);
    }

    private static byte[] fetchData(org.eclipse.angus.mail.imap.IMAPFolder folder, long uid) throws Exception {
        Message message = folder.getMessageByUID(uid);
        if (message == null) throw new MessagingException("No message with UID " + uid);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    private static int flagBits(Flags flags) {
        int bits = 0;
        for (int i = 0; i < SYSTEM_FLAGS.length; i++) {
            if (flags.contains(SYSTEM_FLAGS[i])) bits |= 1 << i;
        }
        for (String keyword : flags.getUserFlags()) {
            if (keyword.equalsIgnoreCase(MDN_SENT)) bits |= MessageFlag.MessageFlagMDNSent;
        }
        return bits;
    }

    private static Flags toFlags(int bits, List<String> keywords) {
        Flags flags = new Flags();
        for (int i = 0; i < SYSTEM_FLAGS.length; i++) {
            if ((bits & (1 << i)) != 0) flags.add(SYSTEM_FLAGS[i]);
        }
        if ((bits & MessageFlag.MessageFlagMDNSent) != 0) flags.add(MDN_SENT);
        if (keywords != null) {
            for (String keyword : keywords) flags.add(keyword);
        }
        return flags;
    }
}
