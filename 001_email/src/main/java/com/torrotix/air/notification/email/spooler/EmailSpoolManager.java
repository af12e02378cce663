package com.torrotix.air.notification.email.spooler;

import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Owns the email spool: a working dir where emails wait to be sent and a failed dir for those
 * that could not be. Its collector sends the spooled emails in the background.
 */
public class EmailSpoolManager {

    static final String MESSAGE_FILE = "message";
    static final String READY_FILE = "_ready";

    private final File workingDir;
    private final File failedEmailDir;
    private final EmailService emailService;
    private final int maxSendingThreads;
    final SpooledEmailCollector collector;

    public EmailSpoolManager(File spoolDir, EmailService emailService, int maxSendingThreads) {
        this(spoolDir, emailService, maxSendingThreads, null);
    }

    /**
     * @param emailLock (or null) the lock the senders take, the default lock when null
     */
    public EmailSpoolManager(File spoolDir, EmailService emailService, int maxSendingThreads,
                             EmailLock emailLock) {
        this.workingDir = new File(spoolDir, "working");
        this.failedEmailDir = new File(spoolDir, "failed");
        workingDir.mkdirs();
        failedEmailDir.mkdirs();
        this.emailService = emailService;
        this.maxSendingThreads = maxSendingThreads;
        this.collector = emailLock == null ? new SpooledEmailCollector(this)
                                           : new SpooledEmailCollector(this, emailLock);
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public File getFailedEmailDir() {
        return failedEmailDir;
    }

    public EmailService getEmailService() {
        return emailService;
    }

    public int getMaxSendingThreads() {
        return maxSendingThreads;
    }

    /**
     * Writes the message into a new spool dir; the ready marker comes last.
     *
     * @return the spool dir
     */
    public File spool(MimeMessage message) throws NotificationException {
        try {
            File dir = Files.createTempDirectory(workingDir.toPath(), "email").toFile();
            OutputStream out = new FileOutputStream(new File(dir, MESSAGE_FILE));
            try {
                message.writeTo(out);
            } finally {
                out.close();
            }
            new File(dir, READY_FILE).createNewFile();
            return dir;
        } catch (IOException e) {
            throw new NotificationException("Cannot spool email: " + e.getMessage(), e);
        } catch (MessagingException e) {
            throw new NotificationException("Cannot spool email: " + e.getMessage(), e);
        }
    }

    public void start() {
        collector.start();
    }

    public void stop() {
        collector.stop();
    }

    public void shutdown() {
        collector.shutdown();
    }
}
