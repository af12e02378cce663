/*
 * Drives EmailSpoolManager end to end against GreenMail. It checks the send order by dir
 * modification time and the moving of unsendable dirs to the failed dir with an _error file. It
 * also checks start, stop and shutdown of the collector thread, and that the lock decides which
 * emails are sent. tearDown shuts down only the manager field; managers created inside a test are
 * shut down by that test.
 */
package com.torrotix.air.notification.email.spooler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.EmailServiceTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmailSpoolManagerTest {

    @Rule
    public GreenMailRule greenMail = new GreenMailRule(
            new ServerSetup(EmailServiceTest.freePort(), "127.0.0.1", "smtp"));
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EmailService service;
    private EmailSpoolManager manager;

    @Before
    public void setUp() throws Exception {
        service = new EmailService("127.0.0.1", greenMail.getSmtp().getPort(), "sender@example.com",
                null, null, false);
    }

    /**
     * Ends the collector thread that the test started.
     */
    @After
    public void tearDown() {
        if (manager != null) {
            manager.shutdown();
        }
    }

    private static MimeMessage message(String subject) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress("ann@example.com"));
        message.setSubject(subject);
        message.setText(subject);
        return message;
    }

    /**
     * Polls every 50 ms for up to 20 s and fails with "timed out" after that. A condition that is
     * already true returns at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void sendsSpooledEmailsOldestFirstAndEmptiesSpool() throws Exception {
        manager = new EmailSpoolManager(folder.getRoot(), service, 1);
        File first = manager.spool(message("first"));
        File second = manager.spool(message("second"));
        // The ready marker exists by the time spool returns.
        assertTrue(new File(second, "_ready").exists());
        // first is made 60 s older than second, so the expected order comes from modification
        // times and not from the order of creation.
        second.setLastModified(System.currentTimeMillis());
        first.setLastModified(System.currentTimeMillis() - 60000);

        manager.start();
        // An empty working dir means both emails were sent and their dirs deleted.
        waitFor(() -> manager.getWorkingDir().list().length == 0);

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("first", received[0].getSubject());
        assertEquals("second", received[1].getSubject());
    }

    @Test
    public void movesUnsendableEmailToFailedDirWithErrorFile() throws Exception {
        manager = new EmailSpoolManager(folder.getRoot(), service, 2);
        // This dir has a ready marker but no message file, so sending it fails; its name is kept
        // when it moves to the failed dir.
        File broken = new File(manager.getWorkingDir(), "broken");
        broken.mkdir();
        new File(broken, "_ready").createNewFile();
        manager.spool(message("good"));

        manager.start();
        File failed = new File(manager.getFailedEmailDir(), "broken");
        // Waits until the broken dir has moved and the good email has left the working dir.
        waitFor(() -> failed.isDirectory() && manager.getWorkingDir().list().length == 0);

        assertEquals(1, greenMail.getReceivedMessages().length);
        // The _error file holds a positive number on its first line and the exception class on its
        // second; \R splits on any line break.
        String errorText = new String(Files.readAllBytes(new File(failed, "_error").toPath()));
        String[] lines = errorText.split("\\R");
        assertTrue(Long.parseLong(lines[0]) > 0);
        assertTrue(lines[1].contains("NotificationException"));
    }

    @Test
    public void collectorStartsStopsAndShutsDown() throws Exception {
        manager = new EmailSpoolManager(folder.getRoot(), service, 1);
        manager.start();
        // The collector is a thread, reachable here through the package-private field.
        assertTrue(manager.collector.isAlive());
        manager.stop();
        waitFor(() -> !manager.collector.isAlive());

        // A second manager on its own folder sends its queued email, and shutdown then ends its
        // thread.
        EmailSpoolManager other = new EmailSpoolManager(folder.newFolder(), service, 1);
        other.spool(message("queued"));
        other.start();
        waitFor(() -> greenMail.getReceivedMessages().length == 1);
        other.shutdown();
        waitFor(() -> !other.collector.isAlive());

        // stop() while a batch is being sent, then shutdown() from another thread must return
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The first lock call signals sending and blocks until release; later calls pass at once.
        // This lets stop() land while a batch is mid-send.
        EmailLock blocking = new EmailLock() {
            public boolean lock(File spooledEmailDir) {
                sending.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
                return true;
            }
            public void unlock(File spooledEmailDir) {}
        };
        EmailSpoolManager busy = new EmailSpoolManager(folder.newFolder(), service, 1, blocking);
        for (int i = 0; i < 3; i++) {
            busy.spool(message("batch " + i));
        }
        busy.start();
        assertTrue(sending.await(20, TimeUnit.SECONDS));
        // stop() comes while the first of three emails is blocked in the lock, and release then
        // frees it.
        busy.stop();
        release.countDown();
        // shutdown runs on its own thread, so a hang shows up as a waitFor timeout instead of a
        // blocked test.
        Thread shutdown = new Thread(busy::shutdown);
        shutdown.start();
        waitFor(() -> !shutdown.isAlive() && !busy.collector.isAlive());
        // One "queued" email plus all three batch emails makes 4, so stop() does not drop a batch
        // already in flight.
        assertEquals(4, greenMail.getReceivedMessages().length);
    }

    @Test
    public void emailerSendsOnlyUnderTheLock() throws Exception {
        // The one-element array lets the anonymous lock see the dir that is assigned after the
        // manager exists.
        final File[] refused = new File[1];
        EmailLock lock = new EmailLock() {
            public boolean lock(File spooledEmailDir) {
                // Refuses only the dir that was spooled first.
                return !spooledEmailDir.equals(refused[0]);
            }
            public void unlock(File spooledEmailDir) {}
        };
        manager = new EmailSpoolManager(folder.getRoot(), service, 2, lock);
        refused[0] = manager.spool(message("held elsewhere"));
        manager.spool(message("free"));

        manager.start();
        waitFor(() -> greenMail.getReceivedMessages().length == 1);
        // One entry remains: the refused dir is neither sent, deleted nor moved to failed.
        waitFor(() -> manager.getWorkingDir().list().length == 1);

        assertEquals("free", greenMail.getReceivedMessages()[0].getSubject());
        assertTrue(refused[0].isDirectory());
    }
}
