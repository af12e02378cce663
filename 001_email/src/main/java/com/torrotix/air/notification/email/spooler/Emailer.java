/*
 * Sends one spooled email as a task of a batch. It takes the lock on the spool dir, sends the
 * message file through the email service and then deletes the whole dir. Any failure is recorded
 * in the shared ErrorHandler instead of being thrown. The latch is counted down on every path, so
 * whoever awaits the batch can finish.
 */
package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * Sends one spooled email and removes its spool dir once sent.
 */
public class Emailer implements Runnable {

    private static Logger logger = Logger.getLogger(Emailer.class);

    private final EmailService emailService;
    private final CountDownLatch latch;
    private final File spoolDir;
    private final ErrorHandler errorHandler;
    private final EmailLock emailLock;

    public Emailer(EmailService emailService, CountDownLatch latch, File spoolDir,
                   ErrorHandler errorHandler, EmailLock emailLock) throws NotificationException {
        // This check lets run() rely on a real dir; null and plain files are rejected at
        // construction time with a checked exception.
        if (spoolDir == null || !spoolDir.isDirectory()) {
            throw new NotificationException("Not a spool directory: " + spoolDir);
        }
        this.emailService = emailService;
        this.latch = latch;
        this.spoolDir = spoolDir;
        this.errorHandler = errorHandler;
        this.emailLock = emailLock;
    }

    public void run() {
        // This flag records whether this run took the lock, so that finally releases only a lock
        // it holds.
        boolean locked = false;
        try {
            // Another sender holding the lock sends this email itself.
            locked = emailLock.lock(spoolDir);
            if (locked) {
                emailService.sendEmail(new File(spoolDir, EmailSpoolManager.MESSAGE_FILE));
                // The dir is deleted only after the send returns; a failed send leaves it in
                // place.
                delete(spoolDir);
                logger.debug("Sent " + spoolDir.getName());
            }
        } catch (Exception e) {
            errorHandler.addError(new Error(spoolDir, e));
        } finally {
            if (locked) {
                emailLock.unlock(spoolDir);
            }
            // The countdown sits in finally, so the latch also drops on a refused lock or a
            // failure.
            latch.countDown();
        }
    }

    /**
     * The delete runs depth first, because File.delete fails on a non-empty directory; listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
