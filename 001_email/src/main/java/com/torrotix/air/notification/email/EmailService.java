package com.torrotix.air.notification.email;

import com.torrotix.air.notification.NotificationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Simple Email sender.  Builds on the Java Mail API.
 *
 */
public class EmailService {

    /*
     * Logging object
     */
    private static final Logger log = 
        Logger.getLogger(EmailService.class.getName());

    /*
     * Details of the SMTP server
     */
    private final String host;
    private final int port;
    private final String sender;
    private final String userName;
    private final String password;
    private final boolean useTls;
    
     private final EmailFilter emailFilter;

     /*
      * Session shared by all sends, created on first use
      */
    private Session session = null;

    /**
     * Constructor using SMTP server details
     * 
     * @param host SMTP server address.
     * @param port SMTP port.
     * @param sender Email address to send "from".
     * @param userName (or null) user name at the SMTP server.
     * @param password (or null) password for this userName.
     * @param useTls true to enable STARTTLS
     * @throws NotificationException when invalid* arguments
     */
    public EmailService(String host, 
                      int port, 
                      String sender, 
                      String userName, 
                      String password,
                      boolean useTls) throws NotificationException {
        // This passes a null filter, which installs the pass-through filter below.
        this(host, port, sender, userName, password, useTls, null);
    }

    /**
     * Constructor using SMTP server details and EmailFilter
     * 
     * @param host SMTP server address.
     * @param port SMTP port.
     * @param sender Email address to send "from".
     * @param userName (or null) user name at the SMTP server.
     * @param password (or null) password for this userName.
     * @param useTls true to enable STARTTLS
     * @param emailFilter (or null) filter applied to the recipients
     * @throws NotificationException when invalid* arguments
     */
    public EmailService(String host, 
                        int port, 
                        String sender, 
                        String userName, 
                        String password,
                        boolean useTls,
                        EmailFilter emailFilter) 
                throws NotificationException {
        /*
         * check for invalid* arguments;
         */
        try {
            // check for host
            new InternetAddress(host);
        } catch (AddressException e) {
            // The host goes through the address parser only as a syntax check, and nothing is
            // contacted here. A parse failure is rethrown as a NotificationException so callers
            // handle a single exception type.
            throw new NotificationException("Invalid host address", e);
        }

        try {
            // The sender is parsed here so a bad From address fails at construction rather than on
            // the first send. Each send parses it again when setting From.
            new InternetAddress(sender);
        } catch (AddressException e) {
            throw new NotificationException(
                    "Invalid sender email address", e);
        }
        
        /*
         * Save parameters for connection to an email server
         */
        this.host = host;
        this.port = port;
        this.sender = sender;
        this.userName = userName;
        this.password = password;
        this.useTls = useTls;
        
        // The filter is never null after construction. Without one, a pass-through filter is
        // installed so filterRecipientsAndSend can call it unconditionally.
        if( emailFilter != null ) {
            this.emailFilter = emailFilter;
        }
        else {
            this.emailFilter = new EmailFilter() {
                // This returns the same array it was given, so a null recipient list from the
                // message stays null.
                public Address[] filter(Address[] emails) { return emails; }
                public void configure(String paramName, String paramValue) {}
            };
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getSender() {
        return sender;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseTls() {
        return useTls;
    }

    /**
     * Send a MIME email message (prepare a pre-build message).
     * 
     * @param mimeMessageFile file containing the MIME message
     * @return true if email was sent successfully
     * @throws NotificationException on error (e.g. unknown host)
     * @throws IOException
     */
    public synchronized boolean sendEmail(File mimeMessageFile)
            throws NotificationException, IOException
    {
        boolean result = false;

        // open the MIME message file
        if ((mimeMessageFile != null) && mimeMessageFile.exists()) {
            /*
             * read MIME message from the file            
             */
            FileInputStream inStream = null;
            // This also fails if the file disappeared or became unreadable after the exists()
            // check above.
            try {
                inStream = new FileInputStream(mimeMessageFile);
            } catch (FileNotFoundException e) {
                throw new NotificationException(
                        "File containing mime message does not exist: "
                                + mimeMessageFile.getAbsolutePath(),
                        e);
            }

            // Send message
            try {

                log.debug("sendEmail() smtp.host: " + getHost());
                log.debug("sendEmail() smtp.port: " + getPort());
                log.debug("sendEmail() smtp.usetls: " + isUseTls());
                log.debug("sendEmail() smtp.auth: " 
                        + (getUserName() != null && getPassword() != null));

                /*
                 * if using smtp with credentials we have to authenticate
                 */
                Authenticator authenticator = null;
                // The authenticator is built on every call but only used when the session is first
                // created. Later calls reuse the session's own authenticator.
                if ((getUserName() != null) && (getPassword() != null)) {
                    authenticator = new Authenticator() {
                        protected PasswordAuthentication
                                           getPasswordAuthentication() {
                            String username = getUserName();
                            String password = getPassword();
                            return new PasswordAuthentication(username, 
                                                              password);
                        }
                    };
                }

                // Create a new session using smtp username and password, 
                // otherwise create with no authentication
                if (session == null) {
                    // The session is built once from the final connection fields, so every later
                    // send shares these settings. The synchronized methods keep two callers from
                    // creating it at the same time.
                    Properties props = new Properties();
                    props.setProperty("mail.transport.protocol", "smtp");
                    props.setProperty("mail.smtp.host", getHost());
                    if (isUseTls()) {
                        props.setProperty("mail.smtp.starttls.enable", "true");
                    }
                    if ((getUserName() != null)
                            && (getUserName().trim().length() > 0)) {
                        props.setProperty("mail.smtp.auth", "true");
                    }

                    props.setProperty("mail.smtp.port", String.valueOf(getPort()));
                    
                    /*
                     * IMPORTANT - set sendpartial to true to tell the email
                     * client to send valid emails to valid recipients even
                     * when some recipients are invalid
                     */
                    props.setProperty("mail.smtp.sendpartial", "true");
                    
                    // getInstance rather than getDefaultInstance gives this service its own
                    // session instead of the JVM-wide default.
                    session = Session.getInstance(props, authenticator);
                }

                // MimeMessage parses the whole stream in its constructor, so the stream can be
                // closed before the message is sent.
                MimeMessage message;
                try {
                    message = new MimeMessage(session, inStream);
                } finally {
                    inStream.close();
                }
                // This is false when the filter removed every recipient.
                result = filterRecipientsAndSend(message);

            } catch (SendFailedException e) {
                // SendFailedException is a subclass of MessagingException and must be caught
                // first. Both are wrapped the same way.
                throw new NotificationException("Error sending email: " 
                        + e.getMessage(), e);
            } catch (MessagingException e) {
                throw new NotificationException("Error sending email: " 
                        + e.getMessage(), e);
            }
        } else {
            // A null file is reported with the path "null".
            throw new NotificationException(
                    "File containing mime message does not exist: "
                            + (mimeMessageFile != null
                                    ? mimeMessageFile.getAbsolutePath() : null));
        }

        return result;
    }

    /**
     * Send a mime body part email message with no attachments.
     * 
     * @param toRecipientArray array of e-mail addresses to be used on To field
     * @param subject subject of e-mail
     * @param body the body
     * @return true if email was sent
     * @throws NotificationException on error (e.g. invalid TO e-mail address)
     */
    public synchronized boolean sendEmail(InternetAddress[] toRecipientArray,
                                          String subject,
                                          MimeBodyPart body)
            throws NotificationException
    {
        // No cc, bcc or attachments. The empty map is required because the full overload iterates
        // the headers without a null check.
        return sendEmail(toRecipientArray,
                         null,
                         null,
                         subject,
                         body,
                         null,
                         new HashMap<String, String>());
    }

    /**
     * Send a mime body part email message, with optional attachments
     * and extra headers.
     * 
     * @param toRecipientArray array of e-mail addresses to be used on To field
     * @param ccRecipientArray array of e-mail addresses to be used on cc field
     * @param bccRecipientArray array of e-mail addresses to be used on bcc field
     * @param subject subject of e-mail
     * @param body the body
     * @param attachmentArray array of attachments of the email
     * @param headerProperties list with extra headers to add to the email
     * @return true if email was sent
     * @throws NotificationException on error (e.g. invalid TO e-mail address)
     */
    public synchronized boolean sendEmail(
            InternetAddress[] toRecipientArray,
            InternetAddress[] ccRecipientArray,
            InternetAddress[] bccRecipientArray,
            String subject,
            MimeBodyPart body,
            MimeBodyPart[] attachmentArray,
            Map<String, String> headerProperties)
            throws NotificationException {
        boolean result = false;
        try {
            boolean toRecipientsExist = 
                toRecipientArray != null && toRecipientArray.length > 0;
            boolean ccRecipientsExist = 
                ccRecipientArray != null && ccRecipientArray.length > 0;
            boolean bccRecipientsExist = 
                    bccRecipientArray != null && bccRecipientArray.length > 0;

            
            // With no recipients in any field, this returns false without creating a session or
            // building a message.
            if(!(toRecipientsExist || ccRecipientsExist 
                 || bccRecipientsExist)) {
                log.info("Email not sent. No recipients.");
            }
            else {
                log.debug("sendEmail() smtp.host: " + getHost());
                log.debug("sendEmail() smtp.port: " + getPort());
                log.debug("sendEmail() smtp.usetls: " + isUseTls());
                log.debug("sendEmail() smtp.auth: "
                                  + (getUserName() != null && getPassword() != null));

                /*
                * if using smtp with credentials we have to authenticate
                */
                Authenticator authenticator = null;
                if ((getUserName() != null) && (getPassword() != null)) {
                    authenticator = new Authenticator() {
                        protected PasswordAuthentication
                        getPasswordAuthentication() {
                            String username = getUserName();
                            String password = getPassword();
                            return new PasswordAuthentication(username,
                                                              password);
                        }
                    };
                }

                // Create a new session using smtp username and password, 
                // otherwise create with no authentication
                if (session == null) {
                    Properties props = new Properties();
                    props.setProperty("mail.transport.protocol", "smtp");
                    props.setProperty("mail.smtp.host", getHost());
                    if (isUseTls()) {
                        props.setProperty("mail.smtp.starttls.enable", "true");
                    }
                    if ((getUserName() != null)
                        && (getUserName().trim().length() > 0)) {
                        props.setProperty("mail.smtp.auth", "true");
                    }

                    props.setProperty("mail.smtp.port", String.valueOf(getPort()));
                    
                    /*
                     * IMPORTANT - set sendpartial to true to tell the email
                     * client to send valid emails to valid recipients even
                     * when some recipients are invalid
                     */
                    props.setProperty("mail.smtp.sendpartial", "true");

                    session = Session.getInstance(props, authenticator);
                }

                MimeMessage message = new MimeMessage(session);
                // From is set here and set again just before sending in filterRecipientsAndSend.
                message.setFrom(new InternetAddress(getSender()));
                log.debug("sendEmail() from: " + getSender());

                if (toRecipientsExist) {
                    log.debug("sendEmail() to: " + Arrays.asList(toRecipientArray));
                    message.addRecipients(Message.RecipientType.TO, toRecipientArray);
                }
                if (ccRecipientsExist) {
                    log.debug("sendEmail() cc: " + Arrays.asList(ccRecipientArray));
                    message.addRecipients(Message.RecipientType.CC, ccRecipientArray);
                }
                if (bccRecipientsExist) {
                    log.debug("sendEmail() bcc: " + Arrays.asList(bccRecipientArray));
                    message.addRecipients(Message.RecipientType.BCC, bccRecipientArray);
                }

                message.setSubject(subject);
                message.setHeader("X-Mailer", "Anthill3");
                // The sent date is the time the message is built, not the time the server accepts
                // it.
                message.setSentDate(new Date());

                // headerProperties must not be null. These are applied after the fixed headers, so
                // an entry named Subject or X-Mailer replaces the value set above.
                Set<Map.Entry<String, String>> entrySet = headerProperties.entrySet();
                Iterator<Map.Entry<String, String>> it = entrySet.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String propName = entry.getKey();
                    String propValue = entry.getValue();
                    message.setHeader(propName, propValue);
                }
                
                // With attachments, the body becomes the first part of a multipart/mixed message.
                // The caller's attachment parts are changed in place to carry an attachment
                // disposition.
                if( attachmentArray != null && attachmentArray.length > 0 ) {
                    // create the Multipart and add its parts to it
                    MimeMultipart multipart = new MimeMultipart();
                    multipart.addBodyPart( body);
                    
                    for( int i=0; i<attachmentArray.length; i++) {
                        MimeBodyPart part = attachmentArray[i];
                        part.setDisposition(Part.ATTACHMENT);
                        multipart.addBodyPart(part);
                    }
                    
                    // add the Multipart to the message
                    message.setContent(multipart);
                }
                else {
                    // Without attachments, the body's content is copied directly into the message.
                    // The body's Content-Type and transfer encoding, where it carries them, are
                    // copied after the data handler, so they are the ones that take effect.
                    message.setDataHandler(body.getDataHandler());
                    String contentType = body.getHeader("Content-Type",
                        null);
                    String contentTransferEncoding = 
                        body.getHeader("Content-Transfer-Encoding", null); 
                    if (contentType != null) {
                        message.setHeader("Content-Type", contentType);
                    }
                    if (contentTransferEncoding != null) {
                        message.setHeader("Content-Transfer-Encoding",
                            contentTransferEncoding);
                    }
                }

                result = filterRecipientsAndSend(message);
            }


        } catch (SendFailedException sfe) {
            throw new NotificationException("Error sending email: " 
                    + sfe.getMessage(), sfe);
        } catch (MessagingException e) {
            throw new NotificationException("Error sending email: " 
                    + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Filter the recipients and subsequently send an email
     * @param message
     * @return - Boolean. True if this email was successfully sent
     * @throws MessagingException
     */
    private synchronized boolean filterRecipientsAndSend(MimeMessage message) 
        throws MessagingException {
        
        boolean result = false;
        
        // getRecipients returns null for a type that has no recipients, so the filter must accept
        // null.
        Address[] toRecipients = message.getRecipients(Message.RecipientType.TO);
        toRecipients = emailFilter.filter(toRecipients);

        Address[] ccRecipients = message.getRecipients(Message.RecipientType.CC);
        ccRecipients = emailFilter.filter(ccRecipients);
        
        Address[] bccRecipients = message.getRecipients(Message.RecipientType.BCC);
        bccRecipients = emailFilter.filter(bccRecipients);

        // If every field is empty after filtering, nothing is sent and the result is false. The
        // message still holds the unfiltered lists at this point, which is why the original
        // recipients can be logged.
        if((toRecipients == null || toRecipients.length == 0)
           && (ccRecipients == null || ccRecipients.length == 0)
           && (bccRecipients == null || bccRecipients.length == 0)) {
            log.debug("EmailFilter rejected all recipients" + 
                      " for message " + message.getSubject());
            log.debug("Original recipient list:");
            log.debug("\tTO: " + Arrays.toString(message.getRecipients(Message.RecipientType.TO)));
            log.debug("\tCC: " + Arrays.toString(message.getRecipients(Message.RecipientType.CC)));
            log.debug("\tBCC: " + Arrays.toString(message.getRecipients(Message.RecipientType.BCC)));
            result = false;
        }
        else {
            // Setting a null or empty list removes that header, so the send goes only to the
            // filtered addresses.
            message.setRecipients(Message.RecipientType.TO, toRecipients);
            message.setRecipients(Message.RecipientType.CC, ccRecipients);
            message.setRecipients(Message.RecipientType.BCC, bccRecipients);
            message.setFrom(new InternetAddress(getSender()));
            log.debug("sending email from '" + message.getSubject() +
                      "' from " + getSender() );
            // Because sendpartial is on, a SendFailedException can still arrive here after the
            // message has already reached the valid addresses. In that case it propagates and the
            // result stays unset.
            Transport.send(message);
            

            result = true;
        }
        
        return result;
    }
    
   
    
    @Override
    public String toString() {
        String s = "EmailService [";
        s += " host: " + getHost();
        s += " port: " + String.valueOf(getPort());
        s += " sender: " + getSender();
        s += " userName: " + getUserName();
        s += " password: " + (getPassword() != null ? "****" : null);
        s += " use tls: " + String.valueOf(isUseTls());
        s += "]";
        return s;
    }
}
