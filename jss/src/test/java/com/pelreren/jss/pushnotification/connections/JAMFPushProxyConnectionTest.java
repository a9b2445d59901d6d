package com.pelreren.jss.pushnotification.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.TestDatabase;
import com.pelreren.jss.objects.advancedsearch.IOSSelfServiceDeviceWrapperForPushNotifications;
import com.pelreren.jss.objects.pushnotification.ApplicationPushToken;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.notifications.IOSSelfServiceNotification;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Self Service notifications through the push proxy that WEB-INF/xml/PushURLs.xml names, here a
 * stand-in on localhost.
 */
public class JAMFPushProxyConnectionTest
{
    private static TestDatabase database;
    private static TestDatabase.FakeService proxy;
    /**
     * Marked volatile so the value the test sets is seen by the proxy handler, which reads it on
     * every request.
     */
    private static volatile int messageStatus = 200;

    @BeforeClass
    public static void setUp() throws Exception
    {
        database = TestDatabase.create("pushproxy");
        // The handler answers every path, so only /push/message can be made to fail through
        // messageStatus.
        proxy = new TestDatabase.FakeService((method, path, body, headers) -> new Object[] {path.equals("/push/message") ? messageStatus : 200, "{}"});
        database.write("WEB-INF/xml/PushURLs.xml", database.read("WEB-INF/xml/PushURLs.xml").replace("https://pushproxy.example", proxy.url));
        database.execute("INSERT INTO push_proxy_settings (server_identifier, authorization_key_encrypted, access_token, expires_on, is_dev)"
                + " VALUES ('server-1', '" + PasswordService.encrypt("key") + "', 'access-1', 0, 0)");
        database.execute("INSERT INTO application_push_tokens (target_id, target_object_id, application, push_token) VALUES (1, 21, -1, 'ab cd'), (2, 21, -1, 'ef01')");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        proxy.stop();
        database.drop();
    }

    /**
     * A mass Self Service notification: after a health check, the pushes of equal content go to the
     * proxy as one message with the server's identity and access token; when the proxy refuses it,
     * every push is reported as not sent.
     */
    @Test
    public void selfServicePushesGoToTheProxyInOneMessage() throws Exception
    {
        List<ApplicationPushToken> tokens = DataSource.runSelect("SELECT * FROM application_push_tokens ORDER BY target_id", Logger.getLogger(getClass()), rs -> {
            List<ApplicationPushToken> list = new ArrayList<ApplicationPushToken>();
            while (rs.next())
            {
                list.add(new ApplicationPushToken(rs));
            }
            return list;
        });
        List<PushNotification<?, ?>> pushes = new ArrayList<PushNotification<?, ?>>();
        for (ApplicationPushToken token : tokens)
        {
            // The wrapper's 7 becomes the payload id "7", "Hello" becomes the alert text, and 1
            // becomes the badge in the sent data.
            pushes.add(new IOSSelfServiceNotification(new IOSSelfServiceDeviceWrapperForPushNotifications(token, 7), "Hello", 1));
        }

        // An empty result means no push failed.
        assertTrue(PushNotificationUtility.sendPushNotifications(pushes, false).isEmpty());

        // Two requests in all, a health check and then a single message, show that the two pushes
        // of equal content were merged into one.
        assertEquals(2, proxy.requests.size());
        assertTrue(proxy.requests.get(0), proxy.requests.get(0).startsWith("GET /health "));
        assertTrue(proxy.requests.get(1), proxy.requests.get(1).startsWith("POST /push/message "));
        // Each recorded request is the method, path and a space followed by the body, so cutting
        // the prefix leaves the JSON body.
        JsonObject sent = new JsonParser().parse(proxy.requests.get(1).substring("POST /push/message ".length())).getAsJsonObject();
        assertEquals("access-1", sent.get("authToken").getAsString());
        assertEquals("server-1", sent.get("serverIdentifier").getAsString());
        JsonObject message = sent.getAsJsonObject("message");
        assertEquals("APNS", message.get("type").getAsString());
        assertEquals("IOS_SELF_SERVICE_APPSTORE", message.get("application").getAsString());
        assertEquals("[\"abcd\",\"ef01\"]", message.get("tokens").toString());
        assertEquals("{\"alert\":\"Hello\",\"badge\":1,\"sound\":\"default\",\"payload\":{\"id\":\"7\"}}", message.get("data").toString());

        messageStatus = 503;
        // With the message refused, both pushes come back as not sent, not just one.
        assertEquals(2, PushNotificationUtility.sendPushNotifications(pushes, false).size());
    }
}
