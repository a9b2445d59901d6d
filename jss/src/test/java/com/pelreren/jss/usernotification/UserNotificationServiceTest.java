/*
 * Tests that notifying of an event sends mail to every account subscribed to it, through a small
 * SMTP-style listener on the loopback address. setUp creates the test database, starts the
 * listener on a daemon thread and inserts a settings row that points at the listener's port. The
 * test then calls notify twice: once while the listener accepts recipients, once after it is told
 * to refuse them. The listener and the test share two statics: the received transcript and the
 * reply given to RCPT. tearDown closes the socket, which ends the listener loop.
 */
package com.pelreren.jss.usernotification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications.UserNotificationEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Email notifications through the SMTP server of the settings row, here a small listener on
 * localhost that takes one message per connection and keeps what it was told.
 */
public class UserNotificationServiceTest
{
    /**
     * Created once for the whole class and dropped in tearDown.
     */
    private static TestDatabase database;
    /**
     * Port 0 lets the system pick a free port; the chosen one is read back with getLocalPort when
     * the settings row is written.
     */
    private static ServerSocket smtp;
    /**
     * A StringBuffer, so the listener thread's appends and the test thread's toString are
     * synchronized; it collects the commands and message text of every connection.
     */
    private static final StringBuffer received = new StringBuffer();
    /**
     * Volatile because the test thread changes it between the two notify calls while the listener
     * thread reads it for each RCPT.
     */
    private static volatile String recipientReply = "250 OK";

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("smtp");
        // A backlog of 5 pending connections, bound to loopback only, so no other host can reach
        // the listener.
        smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Serves one connection at a time; a second client waits in the backlog until the current
        // conversation ends.
        Thread listener = new Thread(() -> {
            while (!smtp.isClosed())
            {
                // Try-with-resources closes each client socket when its conversation ends or
                // fails, and the loop then accepts the next one.
                try (Socket client = smtp.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                    // The 220 greeting must come first, because an SMTP client waits for it before
                    // sending any command.
                    out.print("220 localhost\r\n");
                    out.flush();
                    // Reads until the client closes the connection; the loop's update step flushes
                    // each reply after the body has queued it.
                    for (String line; (line = in.readLine()) != null; out.flush())
                    {
                        received.append(line).append('\n');
                        // Upper-cased so commands match whatever case the client sends them in.
                        String command = line.toUpperCase();
                        // After DATA the message headers and text arrive as plain lines up to a
                        // line holding only a dot; they go into the transcript too, so the test
                        // can search for the Subject header and the body.
                        if (command.startsWith("DATA"))
                        {
                            out.print("354 go on\r\n");
                            out.flush();
                            while (!".".equals(line = in.readLine()))
                            {
                                received.append(line).append('\n');
                            }
                        }
                        // QUIT gets 221 and RCPT gets the current recipientReply; everything else,
                        // including the end of DATA, gets 250, which accepts the message.
                        out.print(command.startsWith("QUIT") ? "221 bye\r\n" : command.startsWith("RCPT") ? recipientReply + "\r\n" : "250 OK\r\n");
                    }
                }
                catch (Exception e)
                {
                    // the next connection, or the end
                }
            }
        });
        // A daemon thread, so the blocked accept call does not keep the JVM alive after the tests.
        listener.setDaemon(true);
        listener.start();
        // Enabled, no authentication and a 5 second timeout, with the sender address that the test
        // later expects in MAIL FROM.
        database.execute("INSERT INTO smtp_server (enabled, hostname, port, send_from, send_from_name, timeout, requires_auth, username,"
                + " password_encrypted, encryption) VALUES (1, '127.0.0.1', " + smtp.getLocalPort() + ", 'jss@school.example', 'School JSS', 5, 0, '', '', 0)");
        // Called only after the row is inserted, so whatever the helper reads from the table
        // already holds the listener's port.
        new SMTPServerHelper().refresh();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        // Closing the socket makes the blocked accept throw; the exception is swallowed and the
        // while check then ends the loop.
        smtp.close();
        database.drop();
    }

    /**
     * The accounts that chose to be told of an event get a mail from the configured sender; a
     * mail the server refuses is reported as not sent.
     */
    @Test
    public void subscribedAccountsAreMailed() throws Exception
    {
        Account admin = new Account();
        admin.setName("admin");
        admin.setNewPassword("Secret-123");
        admin.setEmail("admin@school.example");
        admin.setAccessLevel(Account.FULL_ACCESS);
        admin.setPrivilegeLevel(Account.ADMINISTRATOR);
        admin.setAccountStatus(Account.AccountStatus.Enabled);
        // create must succeed, or no account would exist for the preference row below to refer to.
        assertTrue(admin.create(null));
        // Subscribes the account named admin to the restart event by storing that event's
        // preference key under emailNotification.
        database.execute("INSERT INTO user_preferences VALUES ('emailNotification', '" + UserNotificationEvent.JSS_SERVICE_RESTART.getPreferenceKey() + "', 'admin')");

        // The callback supplies the subject and text that the next assertions look for in the
        // transcript.
        assertTrue(UserNotificationService.notify(UserNotificationEvent.JSS_SERVICE_RESTART, new ServiceStopped()));
        // Taken after notify returns, so the whole conversation with the listener is already in
        // the buffer.
        String mail = received.toString();
        // The envelope sender comes from the settings row and the recipient comes from the
        // account's email.
        assertTrue(mail, mail.contains("MAIL FROM:<jss@school.example>"));
        assertTrue(mail, mail.contains("RCPT TO:<admin@school.example>"));
        assertTrue(mail, mail.contains("Subject: JSS Service Stopped"));
        assertTrue(mail, mail.contains("The JSS webapp has been stopped."));

        // From now on every RCPT gets a 550 refusal, and notify must then report the mail as not
        // sent.
        recipientReply = "550 no such user";
        assertFalse(UserNotificationService.notify(UserNotificationEvent.JSS_SERVICE_RESTART, new ServiceStopped()));
    }

    /** What the server sends when it stops, and waits for. */
    private static class ServiceStopped extends UserNotificationService.UserNotificationCallback
    {
        @Override
        public String getSubject()
        {
            return "JSS Service Stopped";
        }

        @Override
        public String getMessage()
        {
            return "The JSS webapp has been stopped.";
        }

        @Override
        public boolean isBackground()
        {
            return false;
        }
    }
}
