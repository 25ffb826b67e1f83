// Stand-in replacement of the missing mail library, written from the app's callers; the work is done on Angus Mail.
package com.zalvafen;

/** Waits in IDLE until the server reports a change, the time is up or interruptIdle() is called. */
public class IMAPIdleOperation extends IMAPOperation {
    volatile org.eclipse.angus.mail.imap.IMAPFolder folder;
    volatile boolean idling;
    volatile boolean interrupted;

    IMAPIdleOperation(Worker worker) {
        super(worker);
    }

    /** Ends the wait; the operation then succeeds unless cancelled. */
    public void interruptIdle() {
        interrupted = true;
        org.eclipse.angus.mail.imap.IMAPFolder idleFolder = folder;
        if (idleFolder == null) return;
        // Any command on the folder from another thread ends IDLE; it is repeated while the
        // worker may still be entering IDLE.
        Worker.TIMER.execute(() -> {
            while (idling) {
                try {
                    idleFolder.doCommand(protocol -> null);
                    Thread.sleep(20);
                } catch (Exception e) {
                    return;
                }
            }
        });
    }

    @Override
    public void cancel() {
        super.cancel();
        interruptIdle();
    }
}
