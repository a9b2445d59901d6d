/*
 * Creates a database with a unique name on a local server, writes a DataBase.xml naming it into a
 * temporary web application folder, and opens the server's DataSource through a ServletContext
 * built with a dynamic proxy, all before any test runs. The first test runs VerifyDatabaseSchema
 * twice over the schema XML and compares the SHOW CREATE TABLE output of both runs. The second
 * reads an ENUM table's columns through the Table that the DataSource returns. Both tests share
 * the one database, which dropDatabase drops after closing the DataSource.
 */
package com.pelreren.jss.database.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletContext;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Applies the server's schema file to an empty MariaDB database through VerifyDatabaseSchema, as
 * the start does, then verifies the same database again.
 */
public class VerifyDatabaseSchemaTest
{
    /**
     * Relative path; schemaFile falls back to the same path under "jss", so the test finds the
     * file whether it runs from the module folder or from its parent.
     */
    private static final String SCHEMA = "src/main/webapp/WEB-INF/xml/PelreRenServerDatabaseSchema.xml";
    /**
     * The URL names no database, so execute can run CREATE and DROP DATABASE; showCreateTables
     * appends the database name itself.
     */
    private static final String SERVER = "jdbc:mysql://localhost:3306/";
    /**
     * Serves as both the user name and the password, in the written config and in every JDBC
     * connection.
     */
    private static final String USER = "jsstest";

    private static String database;
    private static File webapp;

    @BeforeClass
    public static void createDatabase() throws Exception
    {
        // The millisecond suffix gives each run its own database: a run at millisecond 1000 would
        // use jsstest_schema_1000.
        database = "jsstest_schema_" + System.currentTimeMillis();
        // Registers the MariaDB driver with DriverManager before execute opens its first
        // connection.
        Class.forName("org.mariadb.jdbc.Driver");
        execute("CREATE DATABASE " + database);

        // The temporary folder acts as the web application root, because servletContext resolves
        // every getRealPath call against it.
        webapp = Files.createTempDirectory("jsstest_webapp").toFile();
        File xml = new File(webapp, "WEB-INF/xml");
        xml.mkdirs();
        // Names the new database and the test credentials, with a pool of one to five connections.
        String config = "<DataBase><DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + USER + "</DataBasePassword>"
                + "<DataBaseName>" + database + "</DataBaseName><ServerName>localhost</ServerName><ServerPort>3306</ServerPort>"
                + "<DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver><DataBaseType>mysql</DataBaseType>"
                + "<MinPoolSize>1</MinPoolSize><MaxPoolSize>5</MaxPoolSize></DataBase>";
        Files.write(new File(xml, "DataBase.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));

        // The same context is registered with ServerUtils, handed to InitializeServerThread and
        // then used by createDataSource.
        ServletContext context = servletContext(webapp);
        ServerUtils.setContext(context);
        new InitializeServerThread(null, context);
        // If createDataSource returns false, the class fails here, before either test runs.
        assertTrue(DataSource.createDataSource(context));
    }

    @AfterClass
    public static void dropDatabase() throws Exception
    {
        // Closing the pool first releases its connections before the database they use is dropped.
        DataSource.closeDataSource();
        // IF EXISTS keeps teardown from throwing when CREATE DATABASE failed, because the name was
        // assigned before that call.
        execute("DROP DATABASE IF EXISTS " + database);
    }

    @Test
    public void freshDatabaseGetsEveryTableAndASecondVerificationChangesNothing() throws Exception
    {
        String schema = schemaFile().getAbsolutePath();

        VerifyDatabaseSchema first = new VerifyDatabaseSchema();
        // On an empty database the first verification must succeed and report a fresh install.
        assertTrue(first.verify(schema));
        assertTrue(first.isFreshInstall());

        Map<String, String> created = showCreateTables();
        // The tables on the server must match the table_name entries of the schema file exactly,
        // with none missing and none extra.
        assertEquals(specTableNames(), created.keySet());

        VerifyDatabaseSchema second = new VerifyDatabaseSchema();
        assertTrue(second.verify(schema));
        // The second run finds every table present, so it is no fresh install, it changes no data,
        // and the DDL is identical.
        assertFalse(second.isFreshInstall());
        assertFalse(VerifyDatabaseSchema.didDataChangeDuringStartup());
        assertEquals(created, showCreateTables());
    }

    @Test
    public void aTableWithAnEnumColumnIsReadInFull() throws Exception
    {
        // The enum's quoted, comma-separated values sit between two plain columns, so a reading
        // that stopped at or split on them would show up as a missing "kind" or "name".
        execute("CREATE TABLE " + database + ".with_enum (id INT, kind ENUM('a','b'), name VARCHAR(10))");
        try
        {
            // The Table subclass comes from the DataSource, which was configured for the mysql
            // type.
            Table table = DataSource.getTableForDatabaseType();
            table.setName("with_enum");
            table.lookupExistingTableSchema();
            assertEquals(new TreeSet<String>(java.util.Arrays.asList("id", "kind", "name")), new TreeSet<String>(table.getColumnsHM().keySet()));
        }
        finally
        {
            // Dropping the table in finally keeps with_enum out of the first test's comparison
            // against the schema's table names, whichever test runs first.
            execute("DROP TABLE " + database + ".with_enum");
        }
    }

    private static File schemaFile()
    {
        File file = new File(SCHEMA);
        return file.exists() ? file : new File("jss", SCHEMA);
    }

    private static TreeSet<String> specTableNames() throws Exception
    {
        TreeSet<String> names = new TreeSet<String>();
        Element root = new SAXBuilder().build(schemaFile()).getRootElement();
        // Each table element under database_schema; the JDOM list is untyped, hence the Object
        // loop variable and the cast.
        for (Object table : root.getChild("database_schema").getChildren("table"))
        {
            names.add(((Element) table).getChildText("table_name"));
        }
        return names;
    }

    private static Map<String, String> showCreateTables() throws Exception
    {
        // A TreeMap keeps keys sorted, so the two snapshots compare equal whenever their contents
        // match.
        Map<String, String> tables = new TreeMap<String, String>();
        // This connection names the database, so SHOW TABLES lists its tables.
        try (Connection connection = DriverManager.getConnection(SERVER + database, USER, USER);
             Statement statement = connection.createStatement())
        {
            // Names are collected before any SHOW CREATE TABLE runs, because running a new query
            // on the same Statement closes its open ResultSet.
            List<String> names = new java.util.ArrayList<String>();
            try (ResultSet rs = statement.executeQuery("SHOW TABLES"))
            {
                while (rs.next())
                {
                    names.add(rs.getString(1));
                }
            }
            for (String name : names)
            {
                // Backquotes keep any table name usable as an identifier.
                try (ResultSet rs = statement.executeQuery("SHOW CREATE TABLE `" + name + "`"))
                {
                    // SHOW CREATE TABLE returns one row: the table name, then its DDL.
                    rs.next();
                    // the next AUTO_INCREMENT value is data, not schema
                    tables.put(name, rs.getString(2).replaceAll(" AUTO_INCREMENT=\\d+", ""));
                }
            }
        }
        return tables;
    }

    private static void execute(String sql) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(SERVER, USER, USER);
             Statement statement = connection.createStatement())
        {
            // The connection names no database, so callers must qualify table names, as the enum
            // test does with database + ".with_enum".
            statement.execute(sql);
        }
    }

    /**
     * The servlet context of a web application whose root is the given folder: real paths and
     * attributes, as the start uses them.
     */
    private static ServletContext servletContext(final File root)
    {
        // Holds the context attributes across calls; only getRealPath and the three attribute
        // methods are answered.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (ServletContext) Proxy.newProxyInstance(VerifyDatabaseSchemaTest.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, new InvocationHandler()
                {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        String name = method.getName();
                        if (name.equals("getRealPath"))
                        {
                            // getRealPath("WEB-INF/xml") becomes <root>/WEB-INF/xml, which is
                            // where createDatabase wrote DataBase.xml.
                            return new File(root, (String) args[0]).getPath();
                        }
                        if (name.equals("getAttribute"))
                        {
                            return attributes.get(args[0]);
                        }
                        if (name.equals("setAttribute"))
                        {
                            attributes.put((String) args[0], args[1]);
                            return null;
                        }
                        if (name.equals("removeAttribute"))
                        {
                            attributes.remove(args[0]);
                            return null;
                        }
                        // Every other ServletContext method returns null.
                        return null;
                    }
                });
    }
}
