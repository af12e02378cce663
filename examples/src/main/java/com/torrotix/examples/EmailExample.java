/*
 * Starts a GreenMail SMTP server on a free loopback port and points an EmailService at it. The
 * service sends one message straight away with sendEmail, then a second message goes through an
 * EmailSpoolManager backed by a new temporary directory. The code waits for both messages to reach
 * GreenMail and prints the subject and first recipient of each. GreenMail must be running before
 * either send, and the finally block stops it even when a step throws.
 */
package com.torrotix.examples;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Sends one email directly and one through the spool to a GreenMail server on a loopback port.
 */
public class EmailExample {

    public static void main(String[] args) throws Exception {
        // The host's part: a real SMTP server on a free loopback port.
        GreenMail greenMail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
        greenMail.start();
        try {
            // The port is read back from the running GreenMail rather than from freePort again, so
            // the service always targets the port GreenMail actually bound.
            EmailService service = new EmailService("127.0.0.1", greenMail.getSmtp().getPort(),
                    "sender@example.com", null, null, false);

            MimeBodyPart body = new MimeBodyPart();
            body.setText("Sent directly");
            // EmailService copies these two headers of the body onto the message.
            body.setHeader("Content-Type", "text/plain");
            // These body headers are set because the service copies them onto the outgoing message
            // (see the comment above).
            body.setHeader("Content-Transfer-Encoding", "7bit");
            service.sendEmail(new InternetAddress[] {new InternetAddress("ann@example.com")},
                    "Direct email", body);

            // The spool directory is a fresh temporary directory, so no messages from earlier runs
            // are queued.
            EmailSpoolManager spool = new EmailSpoolManager(
                    Files.createTempDirectory("spool").toFile(), service, 2);
            MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
            message.setFrom(new InternetAddress("sender@example.com"));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress("bob@example.com"));
            message.setSubject("Spooled email");
            message.setText("Sent through the spool");
            // The message is queued before start() is called; shutdown follows only after the wait
            // below has returned.
            spool.spool(message);
            spool.start();
            // Waits at most 15000 ms for two messages in total, the direct one and the spooled
            // one. The boolean result is not checked, so on a timeout the loop below prints
            // whatever has arrived.
            greenMail.waitForIncomingEmail(15000, 2);
            spool.shutdown();

            for (MimeMessage received : greenMail.getReceivedMessages()) {
                // Each message was sent to exactly one address, so index 0 is that address.
                System.out.println("Received: " + received.getSubject() + " to "
                        + received.getAllRecipients()[0]);
            }
        } finally {
            greenMail.stop();
        }
    }

    /**
     * Binding port 0 lets the operating system pick a free port. The socket is closed before
     * returning so that GreenMail can bind the same port.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
