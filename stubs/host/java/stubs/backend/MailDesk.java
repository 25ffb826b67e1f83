// Mail-server side of the WMail backend stand-in: scheduled mail (kept as a draft in the sender's
// Drafts, sent over SMTP at its time, copied to Sent, then announced on the SignalR hub) and recall of
// sent mail from local recipients' inboxes. Part of BackendServer; talks plain SMTP/IMAP on loopback.
package stubs.backend;

import static stubs.backend.BackendServer.BAD_PARAM;
import static stubs.backend.BackendServer.DENIED;
import static stubs.backend.BackendServer.NOT_FOUND;
import static stubs.backend.BackendServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.search.MessageIDTerm;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;

final class MailDesk {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final long RECALL_WINDOW_MILLIS = 24 * 3600_000L;

    private final BackendServer backend;
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(BackendServer.daemon("wmail-scheduled-mail"));
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> answered = new ConcurrentHashMap<>();
    private volatile String host;
    private volatile int smtpPort, imapPort;

    MailDesk(BackendServer backend) {
        this.backend = backend;
    }

    void configure(String host, int smtpPort, int imapPort) {
        this.host = host;
        this.smtpPort = smtpPort;
        this.imapPort = imapPort;
    }

    void stop() {
        timer.shutdownNow();
    }

    /** POST scheduledmail/mail/send: sends now when no future time is given, else keeps a draft until then. */
    synchronized JsonObject schedule(BackendServer.Mailbox mailbox, JsonObject request) throws Exception {
        String requestId = str(request, "clientRequestId");
        if (requestId != null && answered.containsKey(requestId)) return answered.get(requestId);
        if (host == null) throw new IllegalStateException("No mail server is configured");
        List<String> recipients = new ArrayList<>(strings(request, "to"));
        recipients.addAll(strings(request, "cc"));
        recipients.addAll(strings(request, "bcc"));
        if (recipients.isEmpty()) throw new BackendServer.ApiError(BAD_PARAM, "No recipients");
        JsonObject config = mailbox.tenant.mailConfig;
        boolean external = config == null || !config.has("allowExternalSend") || config.get("allowExternalSend").getAsBoolean();
        for (String recipient : recipients) {
            InternetAddress address = address(recipient);
            if (!external && !address.getAddress().toLowerCase().endsWith("@" + mailbox.tenant.mainDomain)) {
                throw new BackendServer.ApiError(DENIED, "Sending outside the organization is not allowed");
            }
        }
        for (JsonObject attachment : attachments(request)) {
            if (backend.files.get(fileId(attachment)) == null) throw new BackendServer.ApiError(BAD_PARAM, "Attachment not found");
        }
        String date = str(request, "scheduledDate");
        Instant when = null;
        if (date != null && !date.isEmpty()) {
            try {
                when = LocalDateTime.parse(date, DATE).atZone(ZONE).toInstant();
            } catch (DateTimeParseException e) {
                throw new BackendServer.ApiError(BAD_PARAM, "scheduledDate must be yyyy-MM-ddTHH:mm:ss");
            }
        }
        String taskNo = str(request, "taskNo");
        if (taskNo != null && !taskNo.isEmpty()) {
            Task old = tasks.get(taskNo);
            if (old == null || old.mailbox != mailbox) throw new BackendServer.ApiError(NOT_FOUND, "The scheduled mail was sent or does not exist");
            tasks.remove(taskNo);
            old.future.cancel(false);
            deleteDraft(old);
        } else {
            taskNo = "SM" + System.currentTimeMillis() + BackendServer.RANDOM.nextInt(1000);
        }
        Task task = new Task(taskNo, mailbox, request);
        JsonObject response = new JsonObject();
        response.addProperty("taskNo", taskNo);
        if (when == null || !when.isAfter(Instant.now())) {
            deliver(task);
            response.addProperty("sent", true);
            response.addProperty("scheduled", false);
        } else {
            appendDraft(task, date);
            tasks.put(taskNo, task);
            task.future = timer.schedule(() -> fire(task), when.toEpochMilli() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            response.addProperty("sent", false);
            response.addProperty("scheduled", true);
            response.addProperty("draftUid", task.draftUid);
            response.addProperty("scheduledDate", date);
            BackendServer.log("scheduled " + taskNo + " from " + mailbox.email + " for " + date);
        }
        if (requestId != null) answered.put(requestId, response);
        return response;
    }

    private void fire(Task task) {
        synchronized (this) {
            if (tasks.remove(task.taskNo) != task) return;
        }
        String event = "sent";
        try {
            deliver(task);
            deleteDraft(task);
        } catch (Exception e) {
            event = "failed";
            BackendServer.log("scheduled mail " + task.taskNo + " failed: " + e);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("draftUid", task.draftUid);
        payload.addProperty("event", event);
        payload.addProperty("folder", task.draftFolder);
        payload.addProperty("taskNo", task.taskNo);
        payload.addProperty("userId", task.mailbox.user.id);
        backend.hub.push("scheduled_mail_sent", session -> session.mailbox.user == task.mailbox.user, payload);
    }

    /** Sends over SMTP as the sender (one message per recipient when sendSeparately), then files a copy in Sent. */
    private void deliver(Task task) throws Exception {
        List<MimeMessage> messages = new ArrayList<>();
        List<String> to = strings(task.request, "to"), cc = strings(task.request, "cc"), bcc = strings(task.request, "bcc");
        if (task.request.has("sendSeparately") && task.request.get("sendSeparately").getAsBoolean()) {
            Set<String> everyone = new LinkedHashSet<>(to);
            everyone.addAll(cc);
            everyone.addAll(bcc);
            for (String one : everyone) messages.add(message(task, List.of(one), List.of(), List.of(), null));
        } else {
            messages.add(message(task, to, cc, bcc, null));
        }
        BackendServer.Mailbox sender = task.mailbox;
        try (Transport transport = session().getTransport("smtp")) {
            transport.connect(host, smtpPort, sender.email, sender.mailPassword);
            for (MimeMessage message : messages) transport.sendMessage(message, message.getAllRecipients());
        }
        try (Store store = connect(sender)) {
            for (MimeMessage message : messages) message.setFlag(Flags.Flag.SEEN, true);
            folder(store, "\\Sent", "Sent").appendMessages(messages.toArray(new Message[0]));
        }
        BackendServer.log("sent " + task.taskNo + " from " + sender.email);
        for (MimeMessage message : messages) {
            for (Address address : message.getAllRecipients()) backend.notifyNewMail(((InternetAddress) address).getAddress());
        }
    }

    private void appendDraft(Task task, String date) throws Exception {
        MimeMessage draft = message(task, strings(task.request, "to"), strings(task.request, "cc"), strings(task.request, "bcc"), date);
        draft.setFlag(Flags.Flag.DRAFT, true);
        try (Store store = connect(task.mailbox)) {
            IMAPFolder folder = folder(store, "\\Drafts", "Drafts");
            AppendUID[] uids = folder.appendUIDMessages(new Message[] {draft});
            long uid = uids != null && uids.length > 0 && uids[0] != null ? uids[0].uid : 0;
            if (uid == 0) {
                folder.open(Folder.READ_ONLY);
                Message[] found = folder.search(new MessageIDTerm(draft.getMessageID()));
                if (found.length > 0) uid = folder.getUID(found[found.length - 1]);
                folder.close(false);
            }
            task.draftUid = uid;
            task.draftFolder = folder.getFullName();
        }
    }

    private void deleteDraft(Task task) throws MessagingException {
        if (task.draftFolder == null || task.draftUid <= 0) return;
        try (Store store = connect(task.mailbox)) {
            IMAPFolder folder = (IMAPFolder) store.getFolder(task.draftFolder);
            folder.open(Folder.READ_WRITE);
            Message draft = folder.getMessageByUID(task.draftUid);
            if (draft != null) draft.setFlag(Flags.Flag.DELETED, true);
            folder.close(true);
        }
    }

    /** POST mailrecall/recall: removes a sent mail (within 24 h) from the inboxes of this server's recipients. */
    void recall(BackendServer.Mailbox sender, String folderName, long uid, String reason) throws Exception {
        if (folderName == null || folderName.isEmpty() || uid < 1) throw new BackendServer.ApiError(BAD_PARAM, "Invalid recall request");
        if (host == null) throw new IllegalStateException("No mail server is configured");
        String messageId;
        Address[] recipients;
        try (Store store = connect(sender)) {
            IMAPFolder folder = (IMAPFolder) store.getFolder(folderName);
            if (!folder.exists()) throw new BackendServer.ApiError(NOT_FOUND, "Folder not found");
            folder.open(Folder.READ_ONLY);
            Message message = folder.getMessageByUID(uid);
            if (message == null) throw new BackendServer.ApiError(NOT_FOUND, "Mail not found");
            Date sent = message.getSentDate() != null ? message.getSentDate() : message.getReceivedDate();
            if (sent != null && sent.getTime() < System.currentTimeMillis() - RECALL_WINDOW_MILLIS) {
                throw new BackendServer.ApiError(DENIED, "Mail sent more than 24 hours ago cannot be recalled");
            }
            String[] ids = message.getHeader("Message-ID");
            if (ids == null || ids.length == 0) throw new BackendServer.ApiError(BAD_PARAM, "The mail has no Message-ID");
            messageId = ids[0].trim();
            recipients = message.getAllRecipients();
            folder.close(false);
        }
        Set<BackendServer.Mailbox> local = new LinkedHashSet<>();
        for (Address address : recipients == null ? new Address[0] : recipients) {
            BackendServer.Mailbox mailbox = backend.mailboxByEmail(((InternetAddress) address).getAddress());
            if (mailbox != null) local.add(mailbox);
        }
        if (local.isEmpty()) throw new BackendServer.ApiError(DENIED, "None of the recipients can be recalled");
        int removed = 0;
        for (BackendServer.Mailbox mailbox : local) {
            try (Store store = connect(mailbox)) {
                Folder inbox = store.getFolder("INBOX");
                inbox.open(Folder.READ_WRITE);
                for (Message copy : inbox.search(new MessageIDTerm(messageId))) {
                    copy.setFlag(Flags.Flag.DELETED, true);
                    removed++;
                }
                inbox.close(true);
            }
        }
        BackendServer.log("recalled " + messageId + " of " + sender.email + ": " + removed + " cop" + (removed == 1 ? "y" : "ies")
                + (reason == null ? "" : " (" + reason + ")"));
    }

    /** Bytes of the mail in all the mailbox's folders (their RFC822.SIZE); 0 without a mail server. */
    long usedBytes(BackendServer.Mailbox mailbox) throws MessagingException {
        if (host == null) return 0;
        long total = 0;
        try (Store store = connect(mailbox)) {
            FetchProfile size = new FetchProfile();
            size.add(FetchProfile.Item.SIZE);
            for (Folder folder : store.getDefaultFolder().list("*")) {
                if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) continue;
                folder.open(Folder.READ_ONLY);
                Message[] messages = folder.getMessages();
                folder.fetch(messages, size);
                for (Message message : messages) total += message.getSize();
                folder.close(false);
            }
        }
        return total;
    }

    private MimeMessage message(Task task, List<String> to, List<String> cc, List<String> bcc, String scheduledDate) throws Exception {
        JsonObject r = task.request;
        BackendServer.Mailbox sender = task.mailbox;
        MimeMessage message = new MimeMessage(session());
        String fromName = str(r, "fromName");
        message.setFrom(new InternetAddress(sender.email, fromName == null || fromName.isEmpty() ? sender.userName : fromName, "UTF-8"));
        message.setRecipients(Message.RecipientType.TO, addresses(to));
        if (!cc.isEmpty()) message.setRecipients(Message.RecipientType.CC, addresses(cc));
        if (!bcc.isEmpty()) message.setRecipients(Message.RecipientType.BCC, addresses(bcc));
        message.setSubject(str(r, "subject") == null ? "" : str(r, "subject"), "UTF-8");
        String text = str(r, "textBody"), html = str(r, "htmlBody");
        if (text != null && html != null) {
            MimeBodyPart plain = new MimeBodyPart();
            plain.setText(text, "UTF-8");
            MimeBodyPart rich = new MimeBodyPart();
            rich.setText(html, "UTF-8", "html");
            message.setContent(new MimeMultipart("alternative", plain, rich));
        } else if (html != null) {
            message.setText(html, "UTF-8", "html");
        } else {
            message.setText(text == null ? "" : text, "UTF-8");
        }
        // Same header the app writes for file-service attachments: [{url: fileId, size, name, fileType}].
        JsonArray attachments = new JsonArray();
        for (JsonObject attachment : attachments(r)) {
            FileStore.StoredFile file = backend.files.get(fileId(attachment));
            JsonObject item = new JsonObject();
            item.addProperty("url", file.id());
            item.addProperty("size", file.data().length);
            item.addProperty("name", str(attachment, "fileName") == null ? file.name() : str(attachment, "fileName"));
            item.addProperty("fileType", file.type());
            attachments.add(item);
        }
        if (!attachments.isEmpty()) {
            String json = attachments.toString();
            boolean ascii = json.chars().allMatch(c -> c < 128);
            message.setHeader("X-WMail-Attachments", ascii ? json
                    : "b64:" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        }
        if (r.has("requestReadReceipt") && r.get("requestReadReceipt").getAsBoolean()) {
            message.setHeader("Disposition-Notification-To", sender.email);
            message.setHeader("Return-Receipt-To", sender.email);
        }
        if (scheduledDate != null) message.setHeader("X-WMail-Scheduled-Date", scheduledDate);
        message.setSentDate(new Date());
        message.saveChanges();
        return message;
    }

    private Session session() {
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.localhost", "localhost");
        props.put("mail.from", "scheduler@wmail-backend.localhost");
        for (String protocol : new String[] {"smtp", "imap"}) {
            props.put("mail." + protocol + ".connectiontimeout", "10000");
            props.put("mail." + protocol + ".timeout", "30000");
        }
        return Session.getInstance(props);
    }

    private Store connect(BackendServer.Mailbox mailbox) throws MessagingException {
        Store store = session().getStore("imap");
        store.connect(host, imapPort, mailbox.email, mailbox.mailPassword);
        return store;
    }

    /** The folder with this special-use attribute, else the one with this name, else a new one. */
    private static IMAPFolder folder(Store store, String attribute, String name) throws MessagingException {
        Folder[] all = store.getDefaultFolder().list("*");
        for (Folder f : all) {
            if (Arrays.asList(((IMAPFolder) f).getAttributes()).contains(attribute)) return (IMAPFolder) f;
        }
        for (Folder f : all) {
            if (f.getName().equalsIgnoreCase(name)) return (IMAPFolder) f;
        }
        IMAPFolder created = (IMAPFolder) store.getFolder(name);
        created.create(Folder.HOLDS_MESSAGES);
        return created;
    }

    private static InternetAddress address(String text) {
        try {
            return new InternetAddress(text, true);
        } catch (AddressException e) {
            throw new BackendServer.ApiError(BAD_PARAM, "Invalid recipient: " + text);
        }
    }

    private static InternetAddress[] addresses(List<String> list) {
        return list.stream().map(MailDesk::address).toArray(InternetAddress[]::new);
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> values = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) if (!e.isJsonNull() && !e.getAsString().isBlank()) values.add(e.getAsString().trim());
        }
        return values;
    }

    private static List<JsonObject> attachments(JsonObject request) {
        List<JsonObject> list = new ArrayList<>();
        if (request.has("attachments") && request.get("attachments").isJsonArray()) {
            for (JsonElement e : request.getAsJsonArray("attachments")) list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static String fileId(JsonObject attachment) {
        String url = str(attachment, "downloadUrl");
        return url == null ? null : BackendServer.query(URI.create(url).getRawQuery()).get("fileId");
    }

    private static final class Task {
        final String taskNo;
        final BackendServer.Mailbox mailbox;
        final JsonObject request;
        volatile ScheduledFuture<?> future;
        volatile long draftUid;
        volatile String draftFolder;

        Task(String taskNo, BackendServer.Mailbox mailbox, JsonObject request) {
            this.taskNo = taskNo;
            this.mailbox = mailbox;
            this.request = request;
        }
    }
}
