/*
 * Tests EmailService against a GreenMail SMTP server on a free local port. The cases cover sending
 * a prepared message file, sending a body to recipients, cc and bcc with attachments and headers,
 * recipient filtering, login, and rejecting bad constructor arguments. Each test builds its
 * service through service(), which points at the rule's server.
 */
package com.torrotix.air.notification.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.torrotix.air.notification.NotificationException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmailServiceTest {

    /**
     * The rule starts a fresh server for each test, on the port that freePort() picks when the
     * test instance is created.
     */
    @Rule
    public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Port 0 lets the OS choose a free port; try-with-resources closes the socket before the
     * number is returned, so GreenMail can bind it.
     */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The filter is the last argument, and null means recipients pass unchanged; the credentials
     * are null and the flag is false.
     */
    private EmailService service(EmailFilter filter) throws NotificationException {
        return new EmailService("127.0.0.1", greenMail.getSmtp().getPort(), "sender@example.com",
                null, null, false, filter);
    }

    /**
     * The part is given explicit text/plain and 7bit headers; the "Plain" case below checks that a
     * part without them is also sent.
     */
    public static MimeBodyPart body(String text) throws Exception {
        MimeBodyPart body = new MimeBodyPart();
        body.setText(text);
        body.setHeader("Content-Type", "text/plain");
        body.setHeader("Content-Transfer-Encoding", "7bit");
        return body;
    }

    /**
     * Builds addresses in argument order; an invalid string makes InternetAddress throw.
     */
    private static InternetAddress[] to(String... addresses) throws Exception {
        InternetAddress[] result = new InternetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            result[i] = new InternetAddress(addresses[i]);
        }
        return result;
    }

    @Test
    public void sendsPreparedMessageFile() throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
        message.setRecipients(Message.RecipientType.TO, to("ann@example.com"));
        message.setSubject("Prepared");
        message.setText("prepared body");
        File file = folder.newFile("message");
        try (FileOutputStream out = new FileOutputStream(file)) {
            message.writeTo(out);
        }

        // sendEmail(File) reports true for a delivered file.
        assertTrue(service(null).sendEmail(file));

        MimeMessage received = greenMail.getReceivedMessages()[0];
        assertEquals("Prepared", received.getSubject());
        assertEquals("sender@example.com", received.getFrom()[0].toString());
        // Both a null file and a path that does not exist must raise NotificationException.
        for (File missing : new File[] {null, new File(folder.getRoot(), "none")}) {
            try {
                service(null).sendEmail(missing);
                fail("NotificationException expected");
            } catch (NotificationException expected) {
            }
        }
    }

    @Test
    public void sendsBodyToRecipientsAndNothingWithoutRecipients() throws Exception {
        // Two TO recipients give two received messages, because GreenMail stores one copy per
        // recipient.
        assertTrue(service(null).sendEmail(to("ann@example.com", "bob@example.com"), "Hello", body("Hi")));

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Hello", received[0].getSubject());
        // The body is trimmed, because transport can append a line ending.
        assertEquals("Hi", ((String) received[0].getContent()).trim());

        // An empty recipient array yields false and sends nothing, so the count stays at 2.
        assertFalse(service(null).sendEmail(new InternetAddress[0], "None", body("Hi")));
        assertEquals(2, greenMail.getReceivedMessages().length);

        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("No headers");
        assertTrue(service(null).sendEmail(to("ann@example.com"), "Plain", plain));
        // Each delivered body must match its subject: "Plain" carries "No headers", and all the
        // others carry "Hi".
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            assertEquals(message.getSubject().equals("Plain") ? "No headers" : "Hi",
                    ((String) message.getContent()).trim());
        }
    }

    @Test
    public void sendsCcBccAttachmentsAndHeaders() throws Exception {
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("attached");
        attachment.setFileName("notes.txt");

        // The arguments are to, cc, bcc, subject, body, attachments and a header map.
        assertTrue(service(null).sendEmail(to("ann@example.com"), to("cc@example.com"),
                to("bcc@example.com"), "Report", body("See attached"),
                new MimeBodyPart[] {attachment}, Collections.singletonMap("X-Release", "1.2")));

        MimeMessage[] received = greenMail.getReceivedMessages();
        // One copy for each of the to, cc and bcc recipients makes 3.
        assertEquals(3, received.length);
        MimeMessage message = received[0];
        assertEquals("cc@example.com", message.getRecipients(Message.RecipientType.CC)[0].toString());
        // The Bcc recipient is delivered to, but no Bcc header shows in the message.
        assertNull(message.getHeader("Bcc"));
        assertEquals("1.2", message.getHeader("X-Release")[0]);
        // With an attachment the message becomes multipart/mixed, with the body first and the
        // attachment second.
        assertTrue(message.getContentType().startsWith("multipart/mixed"));
        MimeMultipart multipart = (MimeMultipart) message.getContent();
        assertEquals(2, multipart.getCount());
        assertEquals("See attached", ((String) multipart.getBodyPart(0).getContent()).trim());
        assertEquals(Part.ATTACHMENT, multipart.getBodyPart(1).getDisposition());
        assertEquals("notes.txt", multipart.getBodyPart(1).getFileName());
    }

    @Test
    public void filterNarrowsRecipients() throws Exception {
        // This filter drops addresses that start with "bob" and treats a null array as empty.
        EmailFilter dropBob = new EmailFilter() {
            public Address[] filter(Address[] emails) {
                List<Address> kept = new ArrayList<Address>();
                for (Address address : emails == null ? new Address[0] : emails) {
                    if (!address.toString().startsWith("bob")) {
                        kept.add(address);
                    }
                }
                return kept.toArray(new Address[0]);
            }
            public void configure(String paramName, String paramValue) {}
        };
        assertTrue(service(dropBob).sendEmail(to("ann@example.com", "bob@example.com"), "Filtered", body("Hi")));
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        // The TO header itself lists only ann, so the filter narrows the header and not only the
        // delivery.
        assertArrayEquals(to("ann@example.com"), received[0].getRecipients(Message.RecipientType.TO));

        EmailFilter dropAll = new EmailFilter() {
            // A filter that returns null leaves no recipients; sendEmail returns false and the
            // count stays at 1.
            public Address[] filter(Address[] emails) { return null; }
            public void configure(String paramName, String paramValue) {}
        };
        assertFalse(service(dropAll).sendEmail(to("ann@example.com"), "Dropped", body("Hi")));
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    public void logsInAndRefusesInvalidArguments() throws Exception {
        // Registers an account on the server that the service logs in with.
        greenMail.setUser("user@example.com", "user", "secret");
        EmailService service = new EmailService("127.0.0.1", greenMail.getSmtp().getPort(),
                "sender@example.com", "user", "secret", true);
        assertTrue(service.sendEmail(to("ann@example.com"), "Login", body("Hi")));
        assertEquals(1, greenMail.getReceivedMessages().length);
        // The password must not appear in the service's string form.
        assertFalse(service.toString().contains("secret"));

        // The same user with a wrong password must fail at send time with NotificationException.
        EmailService wrongPassword = new EmailService("127.0.0.1", greenMail.getSmtp().getPort(),
                "sender@example.com", "user", "wrong", false);
        try {
            wrongPassword.sendEmail(to("ann@example.com"), "Login", body("Hi"));
            fail("NotificationException expected");
        } catch (NotificationException expected) {
        }

        // A host containing a space, and a malformed sender address, must each make the
        // constructor itself throw.
        String[][] invalid = {{"bad host", "sender@example.com"}, {"127.0.0.1", "not an@address@"}};
        for (String[] hostAndSender : invalid) {
            try {
                new EmailService(hostAndSender[0], 25, hostAndSender[1], null, null, false);
                fail("NotificationException expected");
            } catch (NotificationException expected) {
            }
        }
    }
}
