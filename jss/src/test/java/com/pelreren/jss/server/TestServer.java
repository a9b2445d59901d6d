package com.pelreren.jss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.frontend.HTMLController;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The web application in Tomcat 9 (embedded), a fresh copy on a free port against its own MariaDB
 * database, for the tests that go through the running server's entry points. {@link #start()}
 * returns once the start has finished; {@link #stop()} stops Tomcat, drops the database and the copy.
 */
public class TestServer
{
    /**
     * URL with no database name. CREATE and DROP DATABASE run on it, and query() appends the
     * database.
     */
    public static final String SERVER = "jdbc:mysql://localhost:3306/";
    public static final String USER = "jsstest";
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "Secret-123";

    /**
     * The web interface's pages past the licence check, for the tests of a page: a logged-in
     * account's request to PAST_CHECK + page goes to what HTMLController does after its checks.
     * The check stays in force on the pages' own addresses (*.html).
     */
    public static final String PAST_CHECK = "/pastcheck/";

    /**
     * A millisecond suffix gives each instance its own database. Two starts in the same
     * millisecond would collide.
     */
    public final String database = "jsstest_server_" + System.currentTimeMillis();
    public final String url;

    /**
     * Synchronized because log events arrive on Tomcat's threads.
     */
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    private final File base;
    private Tomcat tomcat;

    /**
     * Opened by the log line that ends the start, and awaited by start().
     */
    private final CountDownLatch started = new CountDownLatch(1);

    private TestServer() throws Exception
    {
        // Created first so DataBase.xml can name it. The web application starts against an empty
        // database.
        execute("CREATE DATABASE " + database);

        // the web application, its DataBase.xml naming the test's database
        base = Files.createTempDirectory("jsstest_tomcat").toFile();
        File webapp = new File(base, "webapp");
        // The copy keeps the tests' writes, such as DataBase.xml and JAMFNation.xml, off
        // src/main/webapp. The relative path requires the module directory as the working
        // directory.
        FileUtils.copyDirectory(new File("src/main/webapp"), webapp);
        String xml = "<DataBase><DataBaseType>mysql</DataBaseType><DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver>"
                + "<ServerName>localhost</ServerName><ServerPort>3306</ServerPort><DataBaseName>" + database + "</DataBaseName>"
                + "<DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + USER + "</DataBasePassword>"
                + "<MinPoolSize>2</MinPoolSize><MaxPoolSize>20</MaxPoolSize></DataBase>";
        Files.write(new File(webapp, "WEB-INF/xml/DataBase.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));

        // Collects errors only until the start has finished. Once the latch is open, every event
        // is ignored, so errors raised later by tests do not count. The appender stays on the root
        // logger, and those of earlier instances fall silent the same way.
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

        tomcat = new Tomcat();
        tomcat.setBaseDir(base.getPath());
        // Port 0 lets the system pick a free port. The real port is read after the start.
        tomcat.setPort(0);
        // Creates the default connector, without which embedded Tomcat 9 serves no port.
        tomcat.getConnector();
        Context context = tomcat.addWebapp("", webapp.getPath());
        // the classes are on the class path already: no jar needs a scan
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        Tomcat.addServlet(context, "pastCheck", new PastCheck());
        context.addServletMappingDecoded(PAST_CHECK + "*", "pastCheck");
        tomcat.start();
        // The context is not available when the web application failed to deploy.
        assertTrue("the web application did not start", context.getState().isAvailable());
        url = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    /** Starts the server and waits for the start's end, which must log no error. */
    public static TestServer start() throws Exception
    {
        TestServer server = new TestServer();
        assertTrue("the start did not finish", server.started.await(3, TimeUnit.MINUTES));
        // Only events before the start's end are in the list.
        assertEquals("errors during the start", Collections.emptyList(), server.errors);
        return server;
    }

    /** The first account, full access administrator, made as the setup assistant makes it. */
    public static void createAdmin() throws Exception
    {
        Account admin = new Account();
        admin.setName(ADMIN);
        admin.setNewPassword(ADMIN_PASSWORD);
        admin.setAccessLevel(Account.FULL_ACCESS);
        admin.setPrivilegeLevel(Account.ADMINISTRATOR);
        admin.setAccountStatus(Account.AccountStatus.Enabled);
        assertTrue(admin.create(null));
    }

    /** An enabled full-access account that holds only the given privilege. */
    public static void createAccount(String name, String password, String privilege) throws Exception
    {
        Account account = new Account();
        account.setName(name);
        account.setNewPassword(password);
        account.setAccountStatus(Account.AccountStatus.Enabled);
        // No access or privilege level is set, so this privilege is all the account has.
        account.addPrivilege(new Privilege(privilege));
        assertTrue(account.create(null));
    }

    /** A browser: keeps its cookies, follows no redirect. */
    public static CloseableHttpClient browser()
    {
        // The client keeps cookies for its own lifetime only. send() builds a new one each time,
        // so no session carries between sends.
        return HttpClients.custom().disableRedirectHandling().build();
    }

    /** A response's status and body. */
    public static class Reply
    {
        public final int status;
        public final String body;
        public final HttpResponse response;

        public Reply(HttpResponse response) throws Exception
        {
            this.response = response;
            this.status = response.getStatusLine().getStatusCode();
            // A response with no entity gives an empty body, not null.
            this.body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }

        public String header(String name)
        {
            return response.getFirstHeader(name) == null ? null : response.getFirstHeader(name).getValue();
        }
    }

    /** Sends a request (a path relative to the server's URL) as the given account, or without one where user is null. */
    public Reply send(HttpRequestBase request, String user, String password) throws Exception
    {
        if (!request.getURI().isAbsolute())
        {
            // A relative path is prefixed with this server's URL, and an absolute URI is left as
            // it is.
            request.setURI(java.net.URI.create(url + request.getURI()));
        }
        if (user != null)
        {
            // Sent preemptively, with no 401 challenge round trip.
            request.setHeader("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try (CloseableHttpClient client = browser())
        {
            // Reply reads the body before the client closes.
            return new Reply(client.execute(request));
        }
    }

    /** Hands the request of a logged-in account to HTMLController's dispatch to the page's responder. */
    private static class PastCheck extends HttpServlet
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
        {
            response.setContentType("text/html;charset=UTF-8");
            request.setCharacterEncoding("utf-8");
            // Null when the session has no logged-in account, and passed on as null.
            Account user = (Account) request.getSession().getAttribute(AccountHelper.UserLoginType.JSSLogin.toString());
            try
            {
                HTMLController controller = new HTMLController();
                controller.init(getServletConfig());
                // dispatch is not public. If its signature changes, the lookup fails here and is
                // wrapped in a ServletException.
                Method dispatch = HTMLController.class.getDeclaredMethod("dispatch", HttpServletRequest.class, HttpServletResponse.class, String.class, Account.class);
                dispatch.setAccessible(true);
                // The page is the path after the servlet mapping without its slash, so
                // /pastcheck/foo.html gives "foo.html".
                dispatch.invoke(controller, request, response, request.getPathInfo().substring(1), user);
            }
            catch (ReflectiveOperationException e)
            {
                throw new ServletException(e);
            }
        }
    }

    /** Stops Tomcat (once), drops the database and the webapp copy. */
    public void stop() throws Exception
    {
        if (tomcat != null)
        {
            // destroy follows stop so Tomcat releases its resources. Setting tomcat to null lets a
            // second stop skip Tomcat, while the DROP IF EXISTS stays harmless.
            tomcat.stop();
            tomcat.destroy();
            tomcat = null;
        }
        execute("DROP DATABASE IF EXISTS " + database);
        FileUtils.deleteQuietly(base);
    }

    public int count(String table) throws Exception
    {
        // table may carry a WHERE clause, as in "jss_metrics WHERE collection_level=1".
        return Integer.parseInt(query("SELECT COUNT(*) FROM " + table));
    }

    /** The first column of the first row of the query on this server's database, or null for no row. */
    public String query(String sql) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(SERVER + database, USER, USER);
                Statement statement = connection.createStatement())
        {
            ResultSet rs = statement.executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The request with the XML as its body. */
    public static <T extends HttpEntityEnclosingRequestBase> T xml(T request, String body)
    {
        request.setEntity(new StringEntity(body, "UTF-8"));
        request.setHeader("Content-Type", "text/xml");
        return request;
    }

    /** The request with one file as its multipart body, as a form's file field sends it. */
    public static <T extends HttpEntityEnclosingRequestBase> T file(T request, String filename, String contentType, byte[] contents) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The boundary "jsstest" must not occur in contents. Parts are separated by CRLF, as
        // multipart requires.
        body.write(("--jsstest\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\nContent-Type: " + contentType
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(contents);
        body.write("\r\n--jsstest--\r\n".getBytes(StandardCharsets.UTF_8));
        request.setEntity(new ByteArrayEntity(body.toByteArray()));
        request.setHeader("Content-Type", "multipart/form-data; boundary=jsstest");
        return request;
    }

    public static void execute(String sql) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(SERVER, USER, USER);
                Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }
}
