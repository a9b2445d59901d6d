/*
 * Builds and sends one email through JavaMail using the stored SMTP server settings. A caller
 * creates an instance, which picks up the configured sender name and address, and sets the
 * subject, body and recipients through chainable setters. It then calls send, which reads the
 * server settings again and builds session properties for SSL or STARTTLS, authentication and
 * timeouts. Success is returned as a boolean, and the failure text is kept in error. The static
 * sendMessage methods wrap this for lists of accounts or addresses, optionally running the send on
 * the thread pool.
 */
package com.pelreren.jss.objects.system.smtpserver;

import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.SecurityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SendMail {
    private static final Logger jamfLog;

    static {
        jamfLog = Logger.getLogger(SendMail.class);
    }

    /**
     * Holds the failure text of the last send. It is reset at the start of each send, and an empty
     * value means that send succeeded.
     */
    private String error = "";
    private SMTPServer smtpServer = null;
    private String sendFromName = "JAMF Software Server";
    /**
     * Stays empty unless the stored server has a non-empty send-from email.
     */
    private String sendFromEmail = "";
    private String subject = "";
    private String body = "";
    private boolean htmlEmail = false;
    private List<String> recipients = new ArrayList<String>();
    private boolean blindCC = false;
    private String replyTo = "";

    /**
     * Sender values are copied only when the stored ones are non-empty, so the defaults above
     * survive blank settings. If no server is returned, both defaults are kept.
     */
    public SendMail() {
        smtpServer = SMTPServerHelper.getSMTPServer();
        if (smtpServer != null) {
            if (!smtpServer.getSendFromEmail().equals("")) {
                sendFromEmail = smtpServer.getSendFromEmail();
            }
            if (!smtpServer.getSendFromName().equals("")) {
                sendFromName = smtpServer.getSendFromName();
            }
        }
    }

    public void setSendFromName(String sendFromName) {
        this.sendFromName = sendFromName;
    }

    public void setHtmlEmail(boolean htmlEmail) {
        this.htmlEmail = htmlEmail;
    }

    public void setSendFromEmail(String sendFromEmail) {
        this.sendFromEmail = sendFromEmail;
    }

    public SendMail setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public SendMail setBody(String body) {
        this.body = body;
        return this;
    }

    /**
     * Empty strings are skipped. No other checks are made, so adding the same address twice
     * produces two entries.
     */
    public SendMail addRecipient(String emailAddress) {
        if (!emailAddress.equals("")) {
            recipients.add(emailAddress);
        }
        return this;
    }

    public SendMail addRecipient(Account user) {
        if (!user.getEmail().equals("")) {
            recipients.add(user.getEmail());
        }
        return this;
    }

    public SendMail addRecipient(LocationInformation user) {
        if (!user.getEmail().equals("")) {
            recipients.add(user.getEmail());
        }
        return this;
    }

    /**
     * Dispatches on each element's runtime type; elements of any other type are silently ignored.
     */
    public SendMail addRecipients(List<?> users) {
        for (Object object : users) {
            if (object instanceof String) {
                addRecipient((String) object);
            } else if (object instanceof Account) {
                addRecipient((Account) object);
            } else if (object instanceof LocationInformation) {
                addRecipient((LocationInformation) object);
            }
        }
        return this;
    }

    public void setBlindCC(boolean blindCC) {
        this.blindCC = blindCC;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public boolean send() {
        // Host, port, security and credentials are re-read here, while the sender name and address
        // stay as they were set at construction or through the setters.
        SMTPServer smtpServer = SMTPServerHelper.getSMTPServer();
        error = "";

        if (!SMTPServerHelper.isSMTPServerConfigured()) {
            error = "SMTP Server is not configured or required info is missing.";
            return false;
        }

        // The authenticator is always built, but the session consults it only when mail.smtp.auth
        // is set below.
        Authenticator auth = new SMTPAuthenticator(smtpServer.getUsername(), smtpServer.getPassword());
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", smtpServer.getHost());
        props.setProperty("mail.smtp.port", Integer.toString(smtpServer.getPort()));

        // SSL is checked first, so when both SSL and TLS are enabled only the SSL socket factory
        // is configured.
        if (smtpServer.isSSL()) {
            jamfLog.debug("SMTP: Enabling SSL.");
            SecurityUtils.getBouncyCastleProvider();
            // With implicit SSL, the connection is wrapped in SSL from the start, on the
            // configured port.
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail.smtp.socketFactory.port", Integer.toString(smtpServer.getPort()));
        } else if (smtpServer.isTLS()) {
            jamfLog.debug("SMTP: Enabling TLS.");
            SecurityUtils.getBouncyCastleProvider();
            // Upgrades the connection with STARTTLS. Setting it to required makes the connection
            // fail if the server does not offer STARTTLS.
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.starttls.required", "true");
        } else {
            jamfLog.debug("SMTP: No Security enabled.");
        }

        if (smtpServer.isAuthRequired()) {
            jamfLog.debug("SMTP: Enabling Authentication.");
            props.setProperty("mail.smtp.user", smtpServer.getUsername());
            props.setProperty("mail.smtp.auth", "true");
        }

        int timeout = smtpServer.getTimeout();
        // The stored timeout is in seconds and JavaMail expects milliseconds, so 30 becomes
        // "30000". The same value is used for both the read and the connect timeout.
        props.setProperty("mail.smtp.timeout", Integer.toString(timeout * 1000));
        props.setProperty("mail.smtp.connectiontimeout", Integer.toString(timeout * 1000));

        Session session = Session.getInstance(props, auth);

        try {
            Message msg = new MimeMessage(session);
            if (htmlEmail) {
                msg.setHeader("Content-Type", "text/html; charset=UTF-8");
            } else {
                msg.setHeader("Content-Type", "text/plain; charset=UTF-8");
            }

            InternetAddress from = new InternetAddress(sendFromEmail, sendFromName);
            msg.setFrom(from);

            // The array is sized for every recipient, while i counts only the addresses that
            // parsed.
            InternetAddress[] address = new InternetAddress[recipients.size()];
            int i = 0;
            for (String u : recipients) {
                try {
                    address[i] = new InternetAddress(u);
                    i++;
                } catch (AddressException e) {
                    jamfLog.debug("Unable to send email to " + u + ". InternetAddress could not parse the address.");
                }
            }
            // Drop the unused slots left by addresses that could not be parsed
            if (i < address.length) {
                address = Arrays.copyOf(address, i);
            }
            // With BCC, recipients do not see one another's addresses.
            if (blindCC) {
                msg.setRecipients(Message.RecipientType.BCC, address);
            } else {
                msg.setRecipients(Message.RecipientType.TO, address);
            }

            msg.setSubject(subject);
            // A reply-to address that fails to parse throws AddressException, which the outer
            // catch turns into a failed send.
            if (StringUtils.isNotBlank(replyTo)) {
                InternetAddress[] replyToAddresses = new InternetAddress[1];
                replyToAddresses[0] = new InternetAddress(replyTo);
                msg.setReplyTo(replyToAddresses);
            }
            if (htmlEmail) {
                msg.setContent(body, "text/html; charset=UTF-8");
            } else {
                msg.setContent(body, "text/plain; charset=UTF-8");
            }

            // When authentication is required, a separate connection is opened with the stored
            // credentials and then closed, so bad credentials fail here. Transport.send then opens
            // its own connection using the session properties and the authenticator.
            Transport tr = session.getTransport("smtp");
            if (smtpServer.isAuthRequired()) {
                jamfLog.debug("SMTP: Authenticating.");
                tr.connect(smtpServer.getHost(), smtpServer.getUsername(), smtpServer.getPassword());
                tr.close();
            }
            msg.saveChanges();
            Transport.send(msg);
        } catch (Exception mex) {
            jamfLog.error("SendMail exception:" + mex.toString(), mex);
            error = mex.toString();
        }

        return StringUtils.isBlank(error);
    }

    /**
     * Hands the stored username and password to the session whenever the server asks for
     * authentication.
     */
    private class SMTPAuthenticator extends Authenticator {
        private String username = "";
        private String password = "";

        public SMTPAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }
    }

    public String getError() {
        return error;
    }

    /**
     * Accounts with a blank email are dropped before delegating.
     */
    public static boolean sendMessage(List<Account> recipients, String subject, String body, boolean background) {
        List<String> emails = new LinkedList<String>();
        for(Account u : recipients) {
            if(StringUtils.isNotBlank(u.getEmail())) {
                emails.add(u.getEmail());
            }
        }
        return sendMessage(subject, body, emails, background);
    }

    public static boolean sendMessage(String subject, String body, List<String> recipients, boolean background) {
        // An unconfigured server or an empty recipient list returns true without sending anything.
        if(!SMTPServerHelper.isSMTPServerConfigured() || recipients.isEmpty()) {
            return true;
        }

        // In the background case, true is returned as soon as the task is submitted, so a later
        // failure is only logged by send. The task uses the caller's list as-is, without copying
        // it.
        if(background) {
            final String fSubject = subject;
            final List<String> fRecipients = recipients;
            final String fBody = body;
            ThreadPool.submit(new PriorityRunnable() {
                @Override
                public void run() {
                    sendMessageHelper(fSubject, fBody, fRecipients);
                }
            });
            return true;
        } else {
            return sendMessageHelper(subject, body, recipients);
        }
    }

    /**
     * Blank entries are skipped. If none are left, false is returned without trying to send; for
     * example, ["", " "] gives a count of 0 and returns false.
     */
    private static boolean sendMessageHelper(String subject, String body, List<String> recipients) {
        SendMail sendMail = new SendMail();

        sendMail.setSubject(subject);
        sendMail.setBody(body);
        int recipientCount = 0;
        for(String s : recipients) {
            if(StringUtils.isNotBlank(s)) {
                sendMail.addRecipient(s);
                recipientCount++;
            }
        }
        if(recipientCount > 0) {
            return sendMail.send();
        } else {
            return false;
        }
    }

}
