package com.pelreren.jss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.objects.user.Account;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.tomcat.util.scan.StandardJarScanner;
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
    private static final String SERVER = "jdbc:mysql://localhost:3306/";
    private static final String USER = "jsstest";

    private static String database;
    private static File base;
    private static Tomcat tomcat;
    private static String url;

    private static final CountDownLatch started = new CountDownLatch(1);
    private static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    private static final Set<Thread> threadsBefore = new HashSet<Thread>();

    @BeforeClass
    public static void startServer() throws Exception
    {
        database = "jsstest_server_" + System.currentTimeMillis();
        execute("CREATE DATABASE " + database);

        // the web application, its DataBase.xml naming the test's database
        base = Files.createTempDirectory("jsstest_tomcat").toFile();
        File webapp = new File(base, "webapp");
        FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
        String xml = "<DataBase><DataBaseType>mysql</DataBaseType><DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver>"
                + "<ServerName>localhost</ServerName><ServerPort>3306</ServerPort><DataBaseName>" + database + "</DataBaseName>"
                + "<DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + USER + "</DataBasePassword>"
                + "<MinPoolSize>2</MinPoolSize><MaxPoolSize>20</MaxPoolSize></DataBase>";
        Files.write(new File(webapp, "WEB-INF/xml/DataBase.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));

        // errors logged until the start's end
        Logger.getRootLogger().addAppender(new AppenderSkeleton()
        {
            @Override
            protected void append(LoggingEvent event)
            {
                if (started.getCount() == 0)
                {
                    return;
                }
                if ("Finished JSS Initialization.".equals(event.getRenderedMessage()))
                {
                    started.countDown();
                }
                else if (event.getLevel().isGreaterOrEqual(Level.ERROR) || event.getThrowableInformation() != null)
                {
                    errors.add(event.getLoggerName() + ": " + event.getRenderedMessage()
                            + (event.getThrowableInformation() != null ? " " + event.getThrowableInformation().getThrowable() : ""));
                }
            }

            @Override
            public boolean requiresLayout()
            {
                return false;
            }

            @Override
            public void close()
            {
            }
        });

        threadsBefore.addAll(Thread.getAllStackTraces().keySet());
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addWebapp("", webapp.getPath());
        // the classes are on the class path already: no jar needs a scan
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        assertTrue("the web application did not start", context.getState().isAvailable());
        url = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    @AfterClass
    public static void dropDatabase() throws Exception
    {
        if (tomcat != null)
        {
            tomcat.stop();
            tomcat.destroy();
        }
        execute("DROP DATABASE IF EXISTS " + database);
        FileUtils.deleteQuietly(base);
    }

    @Test
    public void startSetupAssistantRestAndStop() throws Exception
    {
        assertTrue("the start did not finish", started.await(3, TimeUnit.MINUTES));
        assertEquals("errors during the start", Collections.emptyList(), errors);

        try (CloseableHttpClient browser = HttpClients.custom().disableRedirectHandling().build())
        {
            HttpResponse response = browser.execute(new HttpGet(url + "/"));
            EntityUtils.consume(response.getEntity());
            assertEquals(302, response.getStatusLine().getStatusCode());
            assertTrue(response.getFirstHeader("Location").getValue().endsWith("setupAssistant.html"));

            // a wrong activation code keeps the assistant on its first step and saves nothing
            String page = EntityUtils.toString(browser.execute(new HttpGet(url + "/setupAssistant.html")).getEntity());
            assertTrue(page, page.contains("setupAssistantActivationCode.jsp"));
            HttpPost post = new HttpPost(url + "/setupAssistant.html");
            List<NameValuePair> form = new ArrayList<NameValuePair>();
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
            assertEquals(0, count("activation_code"));
        }

        // the first account, made as the setup assistant makes it
        Account admin = new Account();
        admin.setName("admin");
        admin.setNewPassword("Secret-123");
        admin.setAccessLevel(Account.FULL_ACCESS);
        admin.setPrivilegeLevel(Account.ADMINISTRATOR);
        admin.setAccountStatus(Account.AccountStatus.Enabled);
        assertTrue(admin.create(null));

        try (CloseableHttpClient api = HttpClients.createDefault())
        {
            HttpGet get = new HttpGet(url + "/JSSResource/activationcode");
            HttpResponse response = api.execute(get);
            EntityUtils.consume(response.getEntity());
            assertEquals(401, response.getStatusLine().getStatusCode());

            get.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:Secret-123".getBytes(StandardCharsets.UTF_8)));
            response = api.execute(get);
            String xml = EntityUtils.toString(response.getEntity());
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertTrue(response.getFirstHeader("Content-Type").getValue().startsWith("text/xml"));
            assertTrue(xml, xml.contains("<activation_code>"));
        }

        // the stop closes the server down: no thread that the web application started is left but
        // the JDBC driver's own, which the test's connections share
        tomcat.stop();
        tomcat.destroy();
        tomcat = null;
        List<String> left = new ArrayList<String>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.isAlive() && !threadsBefore.contains(thread) && !thread.getName().startsWith("MariaDb-"))
            {
                left.add(thread.getName());
            }
        }
        assertEquals(Collections.emptyList(), left);
    }

    private static int count(String table) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(SERVER + database, USER, USER);
                Statement statement = connection.createStatement())
        {
            ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + table);
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void execute(String sql) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(SERVER, USER, USER);
                Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }
}
