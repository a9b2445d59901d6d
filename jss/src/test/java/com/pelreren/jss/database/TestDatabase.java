package com.pelreren.jss.database;

import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.PasswordService;
import com.pelreren.jss.utils.ServerUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A MariaDB database of its own with the server's whole schema, applied as a fresh install applies
 * it, and a web application folder around it with the settings files of WEB-INF/xml, for the tests
 * that run the server's helpers and monitors without the web application. Also a small local HTTP server that stands in for an outside
 * service and records what it was asked.
 */
public class TestDatabase
{
    /**
     * no database in the URL, so CREATE and DROP DATABASE can run
     */
    private static final String SERVER = "jdbc:mysql://localhost:3306/";
    private static final String USER = "jsstest";

    public final String name;
    public final File webapp;

    private TestDatabase(String prefix) throws Exception
    {
        // the prefix and the time make the name; drop() removes this database again
        name = "jsstest_" + prefix + "_" + System.currentTimeMillis();
        run(SERVER, "CREATE DATABASE " + name);
        webapp = Files.createTempDirectory("jsstest_webapp").toFile();
        // the real settings files are copied first, and DataBase.xml is then written over the
        // copied one to point at this database
        FileUtils.copyDirectory(sourceFile("WEB-INF/xml"), new File(webapp, "WEB-INF/xml"));
        write("WEB-INF/xml/DataBase.xml", "<DataBase><DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + USER
                + "</DataBasePassword><DataBaseName>" + name + "</DataBaseName><ServerName>localhost</ServerName><ServerPort>3306</ServerPort>"
                + "<DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver><DataBaseType>mysql</DataBaseType><MinPoolSize>1</MinPoolSize>"
                + "<MaxPoolSize>10</MaxPoolSize></DataBase>");

        // attributes live for as long as this context, so the start code can store values and read
        // them back as in a container
        final Map<String, Object> attributes = new HashMap<String, Object>();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(TestDatabase.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "getRealPath":
                            return new File(webapp, (String) args[0]).getPath();
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            // for setAttribute, a void method, the returned value is ignored
                            return attributes.put((String) args[0], args[1]);
                        case "removeAttribute":
                            return attributes.remove(args[0]);
                        // an empty context path, as for an application at the root
                        case "getContextPath":
                            return "";
                        default:
                            // null for anything else, so a method with a primitive return type
                            // would throw a NullPointerException
                            return null;
                    }
                });
        // order: the context for ServerUtils, the start's initialization, the pool, the schema,
        // then the encryption key
        ServerUtils.setContext(context);
        new InitializeServerThread(null, context);
        assertTrue(DataSource.createDataSource(context));
        assertTrue(new VerifyDatabaseSchema().verify(sourceFile("WEB-INF/xml/PelreRenServerDatabaseSchema.xml").getAbsolutePath()));
        assertTrue(PasswordService.updateEncryptionKey(null, null, PasswordService.getKeySeed(), PasswordService.EncryptionAlgorithm.AES256, true));
    }

    /** A fresh database with every table of the schema, its pool open and an encryption key stored. */
    public static TestDatabase create(String prefix) throws Exception
    {
        return new TestDatabase(prefix);
    }

    /** A file of the web application's sources (src/main/webapp). */
    private static File sourceFile(String path)
    {
        File file = new File("src/main/webapp", path);
        // tests run from the module folder or from the one above it, where the sources lie under
        // jss/
        return file.exists() ? file : new File("jss", file.getPath());
    }

    /** The text of a file of the web application, e.g. one of WEB-INF/xml. */
    public String read(String path) throws IOException
    {
        return FileUtils.readFileToString(new File(webapp, path), StandardCharsets.UTF_8);
    }

    /** Writes a file of the web application. */
    public void write(String path, String content) throws IOException
    {
        FileUtils.writeStringToFile(new File(webapp, path), content, StandardCharsets.UTF_8);
    }

    public void execute(String sql) throws Exception
    {
        // through its own connection, not the pool
        run(SERVER + name, sql);
    }

    /** The first column of the first row, or null. */
    public String value(String sql) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(SERVER + name, USER, USER);
             Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
        {
            // a SQL NULL in the first column gives null as well
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** A 2x2 PNG image, e.g. an app icon for a stand-in to serve. */
    public static byte[] png() throws IOException
    {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // the pixels of a new image are all 0, so the icon is fully transparent
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toByteArray();
    }

    public void drop() throws Exception
    {
        // the pool is closed before the database is dropped and the folder deleted last
        DataSource.closeDataSource();
        run(SERVER, "DROP DATABASE IF EXISTS " + name);
        FileUtils.deleteQuietly(webapp);
    }

    private static void run(String url, String sql) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(url, USER, USER); Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }

    /** What the stand-in answers to one request. */
    public interface Answer
    {
        /** @return {status, body} or {status, body, content type}; a null body sends none */
        Object[] answer(String method, String pathAndQuery, String body, Headers headers) throws Exception;
    }

    /** A stand-in for an outside service on localhost; {@link #requests} holds "METHOD path?query body" of each request. */
    public static class FakeService
    {
        public final HttpServer server;
        public final String url;
        /**
         * the server's handler thread adds while a test reads
         */
        public final List<String> requests = new CopyOnWriteArrayList<String>();

        public FakeService(Answer answer) throws IOException
        {
            // port 0 lets the system pick a free port; the URL is built after binding, so it holds
            // the real one
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            url = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", (HttpExchange exchange) -> {
                try
                {
                    String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
                    // raw path and query keep the percent-encoding as it was sent
                    String target = exchange.getRequestURI().getRawPath()
                            + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
                    requests.add(exchange.getRequestMethod() + " " + target + " " + body);
                    Object[] reply = answer.answer(exchange.getRequestMethod(), target, body, exchange.getRequestHeaders());
                    // byte arrays are sent as they are, anything else as its text in UTF-8
                    byte[] bytes = reply[1] == null ? new byte[0]
                            : reply[1] instanceof byte[] ? (byte[]) reply[1] : reply[1].toString().getBytes(StandardCharsets.UTF_8);
                    if (reply.length > 2)
                    {
                        exchange.getResponseHeaders().add("Content-Type", (String) reply[2]);
                    }
                    // -1 sends no body; 0 would mean a chunked body of any length
                    exchange.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                catch (Exception e)
                {
                    // any failure of the answer reaches the caller as status 599
                    exchange.sendResponseHeaders(599, -1);
                }
                finally
                {
                    // the exchange is always closed, so the caller never waits on an open response
                    exchange.close();
                }
            });
            server.start();
        }

        public void stop()
        {
            // stops at once, without waiting for exchanges still running
            server.stop(0);
        }
    }
}
