package com.pelreren.jss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application in Tomcat 9 (embedded) against an own MariaDB database, as a new user meets
 * it: the start runs to its end without an error, "/" leads to the setup assistant, which refuses
 * a wrong activation code, the REST API answers 401 without credentials and XML with an account's,
 * and stopping Tomcat closes the server down, its database pools included.
 */
public class ServerStartTest
{
    /**
     * Threads alive before the start. Any new live thread after the stop counts as left behind.
     */
    private static final Set<Thread> threadsBefore = new HashSet<Thread>();
    private static TestServer server;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Taken before the start, so threads of the test framework and of earlier tests are not
        // counted.
        threadsBefore.addAll(Thread.getAllStackTraces().keySet());
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        if (server != null)
        {
            server.stop();
        }
    }

    @Test
    public void startSetupAssistantRestAndStop() throws Exception
    {
        String url = server.url;
        try (CloseableHttpClient browser = TestServer.browser())
        {
            // The browser follows no redirect, so the 302 itself is checked.
            HttpResponse response = browser.execute(new HttpGet(url + "/"));
            EntityUtils.consume(response.getEntity());
            assertEquals(302, response.getStatusLine().getStatusCode());
            assertTrue(response.getFirstHeader("Location").getValue().endsWith("setupAssistant.html"));

            // a wrong activation code keeps the assistant on its first step and saves nothing
            String page = EntityUtils.toString(browser.execute(new HttpGet(url + "/setupAssistant.html")).getEntity());
            assertTrue(page, page.contains("setupAssistantActivationCode.jsp"));
            HttpPost post = new HttpPost(url + "/setupAssistant.html");
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            // Copies every hidden field, so the post reaches the activation code check instead of
            // being refused earlier. The pattern needs type, name and value in exactly this order.
            Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
            while (hidden.find())
            {
                form.add(new BasicNameValuePair(hidden.group(1), hidden.group(2)));
            }
            form.add(new BasicNameValuePair("institutionName", "Example School"));
            form.add(new BasicNameValuePair("activationCode", "ABCD-EFGH-IJKL-MNOP-QRST-UVWX-YZ12-3456"));
            form.add(new BasicNameValuePair("action", "Next"));
            post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
            response = browser.execute(post);
            page = EntityUtils.toString(response.getEntity());
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertTrue(page, page.contains("setupAssistantActivationCode.jsp") && !page.contains("setupAssistantAccount.jsp"));
            // No activation code row may exist after a refused code.
            assertEquals(0, server.count("activation_code"));
        }

        TestServer.createAdmin();
        // Without credentials the REST API answers 401, even once an account exists.
        assertEquals(401, server.send(new HttpGet("/JSSResource/activationcode"), null, null).status);
        TestServer.Reply reply = server.send(new HttpGet("/JSSResource/activationcode"), TestServer.ADMIN, TestServer.ADMIN_PASSWORD);
        assertEquals(200, reply.status);
        assertTrue(reply.header("Content-Type").startsWith("text/xml"));
        assertTrue(reply.body, reply.body.contains("<activation_code>"));

        // the stop closes the server down: no thread that the web application started is left but
        // the JDBC driver's own, which the test's connections share
        server.stop();
        // Cleared so @AfterClass does not stop the server a second time.
        server = null;
        List<String> left = new ArrayList<String>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            // The JDBC driver's threads are named MariaDb-..., and the test's own connections
            // share them, so they are excluded.
            if (thread.isAlive() && !threadsBefore.contains(thread) && !thread.getName().startsWith("MariaDb-"))
            {
                left.add(thread.getName());
            }
        }
        assertEquals(Collections.emptyList(), left);
    }
}
