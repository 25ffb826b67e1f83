// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

import android.os.Handler;
import android.os.Looper;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Runs one session's operations one after another on its own thread and reports each outcome on
 * the Android main thread, unless the operation or all of the session's operations were cancelled.
 */
final class Worker {
    interface Task {
        void run() throws Exception;
    }

    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(Worker::daemon);
    private static Handler mainHandler;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(Worker::daemon);
    private volatile int generation;

    void run(Task task, BooleanSupplier cancelled, OperationCallback callback) {
        int started = generation;
        BooleanSupplier dropped = () -> cancelled.getAsBoolean() || started != generation;
        executor.execute(() -> {
            if (dropped.getAsBoolean()) return;
            MailException failure = null;
            try {
                task.run();
            } catch (Throwable error) {
                failure = MailException.from(error);
            }
            MailException outcome = failure;
            main().post(() -> {
                if (dropped.getAsBoolean() || callback == null) return;
                if (outcome == null) callback.succeeded();
                else callback.failed(outcome);
            });
        });
    }

    void cancelAll() {
        generation++;
    }

    private static synchronized Handler main() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "mail-session");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Angus properties for protocol "imap" or "smtp": connection type 4 uses the "s" protocol
     * (implicit TLS), 2 STARTTLS, else clear text; auth type picks the SASL mechanism.
     */
    static Properties properties(String protocol, int connectionType, int authType, boolean checkCertificate) {
        String name = connectionType == 4 ? protocol + "s" : protocol;
        String prefix = "mail." + name + ".";
        Properties props = new Properties();
        props.put(prefix + "connectiontimeout", "30000");
        props.put(prefix + "timeout", "120000");
        if (connectionType == 2) {
            props.put(prefix + "starttls.enable", "true");
            props.put(prefix + "starttls.required", String.valueOf(!Boolean.getBoolean("wmail.mail.starttlsOptional")));
        }
        if (!checkCertificate || Boolean.getBoolean("wmail.mail.trustAll")) {
            props.put(prefix + "ssl.trust", "*");
            props.put(prefix + "ssl.checkserveridentity", "false");
        }
        String mechanism = authType == AuthType.AuthTypeXOAuth2 ? "XOAUTH2"
            : authType == AuthType.AuthTypeSASLPlain ? "PLAIN"
            : authType == AuthType.AuthTypeSASLLogin ? "LOGIN" : null;
        if (mechanism != null) props.put(prefix + "auth.mechanisms", mechanism);
        return props;
    }
}
