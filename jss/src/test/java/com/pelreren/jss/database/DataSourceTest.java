/*
 * Tests DataSource against a MariaDB database created for this run and dropped afterwards. Setup
 * writes DataBase.xml into a temporary web application folder and hands DataSource a proxy
 * ServletContext that resolves paths into that folder. All tests share one pool and the items
 * table, so rows left by one test stay visible to the others, and counts filter by name. Teardown
 * closes the pool before dropping the database.
 */
package com.pelreren.jss.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DataSource against an own MariaDB database: the pool read from DataBase.xml, statements that
 * give their connection back, the %batch% slices, and the database connection pages' paths.
 */
public class DataSourceTest
{
    /**
     * No database name in the URL, so CREATE and DROP DATABASE work before the database exists and
     * after it is gone.
     */
    private static final String SERVER = "jdbc:mysql://localhost:3306/";
    /**
     * Used as both user and password, by execute and in the password written to DataBase.xml.
     */
    private static final String USER = "jsstest";

    /**
     * The millisecond timestamp suffix keeps a run from reusing a database left behind by an
     * earlier run.
     */
    private static String database;
    private static ServletContext context;

    @BeforeClass
    public static void createDatabase() throws Exception
    {
        database = "jsstest_datasource_" + System.currentTimeMillis();
        execute("CREATE DATABASE " + database);

        File webapp = Files.createTempDirectory("jsstest_webapp").toFile();
        // Files.write in writeDatabaseXml does not create parent folders, so WEB-INF/xml must
        // exist first.
        new File(webapp, "WEB-INF/xml").mkdirs();
        // two connections at most and a short wait, so a statement that keeps its connection
        // makes the next ones fail; IN lists of two IDs
        writeDatabaseXml(new File(webapp, "WEB-INF/xml/DataBase.xml"), USER,
                "<MinPoolSize>1</MinPoolSize><MaxPoolSize>2</MaxPoolSize><ConnectionTimeoutMs>2000</ConnectionTimeoutMs>"
                + "<InStatementBatchSize>2</InStatementBatchSize>");
        // getRealPath("/WEB-INF/xml/DataBase.xml") resolves to that file inside the temporary
        // folder; every other method answers null.
        context = (ServletContext) Proxy.newProxyInstance(DataSourceTest.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);

        assertTrue(DataSource.createDataSource(context));
        // The table is created through a direct connection, not the pool, so its name is qualified
        // with the database.
        execute("CREATE TABLE " + database + ".items (item_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255))");
    }

    @AfterClass
    public static void dropDatabase() throws Exception
    {
        // The pool is closed first so none of its connections are still open on the database when
        // it is dropped.
        DataSource.closeDataSource();
        execute("DROP DATABASE IF EXISTS " + database);
    }

    private static void writeDatabaseXml(File file, String password, String settings) throws Exception
    {
        // The password is a parameter so a test can write a wrong one; settings are inserted raw
        // inside the DataBase element.
        String xml = "<DataBase><DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + password + "</DataBasePassword>"
                + "<DataBaseName>" + database + "</DataBaseName><ServerName>localhost</ServerName><ServerPort>3306</ServerPort>"
                + "<DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver><DataBaseType>mysql</DataBaseType>" + settings + "</DataBase>";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void execute(String sql) throws SQLException
    {
        // Each call opens and closes its own connection outside the pool, so it works before the
        // pool exists and after it is closed.
        try (Connection connection = DriverManager.getConnection(SERVER, USER, USER); Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }

    private static int insert(String name) throws SQLException
    {
        // Goes through the pool; the returned number is the generated item_id.
        PreparedStatement ps = DataSource.prepareStatementForAutoID("INSERT INTO items (name) VALUES (?)");
        ps.setString(1, name);
        return DataSource.executeInsertAndReturnAutoID(ps);
    }

    @Test
    public void urlForMySqlAndMariaDb() throws Exception
    {
        // Traced from the expected string: "jdbc:" + type + "://" + host + ":" + port + "/" +
        // database + options.
        String url = DataSource.generateURL("mysql", "localhost", "3306", "jamfsoftware", "?characterEncoding=utf8&useUnicode=true");
        assertEquals("jdbc:mysql://localhost:3306/jamfsoftware?characterEncoding=utf8&useUnicode=true", url);
        // The MariaDB driver must accept the jdbc:mysql form, since DataBase.xml names that
        // driver.
        assertTrue(new org.mariadb.jdbc.Driver().acceptsURL(url));
        // An empty port drops the ":port" part, and type "MySQL" yields the lower-case
        // "jdbc:mysql".
        assertEquals("jdbc:mysql://db.example/jamfsoftware", DataSource.generateURL("MySQL", "db.example", "", "jamfsoftware", ""));
    }

    @Test
    public void everyStatementGivesItsConnectionBack() throws Exception
    {
        // more rounds than the pool has connections, and the executed statements are not closed
        // by the caller: a kept connection would make a later prepare wait out the timeout and fail
        for (int i = 0; i < 5; i++)
        {
            int id = insert("item " + i);
            assertTrue(id > 0);

            PreparedStatement ps = DataSource.prepareStatementForExecute("UPDATE items SET name=? WHERE item_id=?");
            ps.setString(1, "renamed " + i);
            ps.setInt(2, id);
            assertEquals(1, DataSource.execute(ps));

            ps = DataSource.prepareStatementForExecuteQuery("SELECT name FROM items WHERE item_id=?");
            ps.setInt(1, id);
            ResultSet rs = DataSource.executeQuery(ps);
            assertTrue(rs.next());
            assertEquals("renamed " + i, rs.getString(1));
            // Closing goes through DataSource with both the statement and the result set, so the
            // query's connection can go back to the pool.
            DataSource.closeResultSet(ps, rs);

            // The lock belongs to the returned connection, so that same connection must be passed
            // to unlockTables.
            Connection locked = DataSource.lockTable("items", DataSource.MySQLLockType.WRITE);
            DataSource.unlockTables(locked);
        }
        // Still available after five rounds on a pool of at most two connections.
        assertTrue(DataSource.isAvailable());
    }

    @Test
    public void batchesBindTheirParametersForEverySliceOfIds() throws Exception
    {
        // With InStatementBatchSize 2, these five IDs form slices of 2, 2 and 1; the fourth, named
        // "other", sits in the second slice.
        List<Integer> ids = Arrays.asList(insert("batch"), insert("batch"), insert("batch"), insert("other"), insert("batch"));

        // The expected result holds rows from all three slices, so name=? must be bound for each
        // slice's statement, not only the first.
        List<Integer> found = DataSource.batchSelect("SELECT item_id FROM items WHERE item_id IN %batch% AND name=?", ids,
                new DataSource.BatchSelector<Integer>()
                {
                    @Override
                    public void prepare(PreparedStatement ps) throws SQLException
                    {
                        ps.setString(1, "batch");
                    }

                    @Override
                    public Integer process(ResultSet rs) throws SQLException
                    {
                        return rs.getInt(1);
                    }
                });
        // The order of rows across slices is not fixed, so the result is sorted before comparing.
        Collections.sort(found);
        assertEquals(Arrays.asList(ids.get(0), ids.get(1), ids.get(2), ids.get(4)), found);

        DataSource.batchExecute("DELETE FROM items WHERE item_id IN %batch%", ids);
        // Zero means every slice of the DELETE ran; rows from other tests have different names and
        // are not counted.
        assertEquals(0, DataSource.runSelect("SELECT COUNT(*) FROM items WHERE name IN ('batch', 'other')", Logger.getLogger(DataSourceTest.class),
                rs -> rs.next() ? rs.getInt(1) : -1).intValue());
    }

    @Test
    public void updatesAfterABatchOnTheSameConnectionAreKept() throws Exception
    {
        // a batch of one row, then one of none, each followed by an insert through the same helper
        for (int rows = 1; rows >= 0; rows--)
        {
            ConnectionHelper helper = DataSource.getConnectionHelper();
            try
            {
                BatchHelper batch = helper.prepareBatch("INSERT INTO items (name) VALUES (?)");
                for (int i = 0; i < rows; i++)
                {
                    batch.setString("batched");
                    batch.addBatch();
                }
                // On the second round no row was added, so this runs an empty batch.
                batch.execute();
                helper.execute("INSERT INTO items (name) VALUES (?)", "after batch " + rows);
            }
            finally
            {
                // Closed in finally so the helper's connection goes back even when a step throws.
                helper.close();
            }
        }
        // 3 = one "batched" row from the first round plus one "after batch" insert from each
        // round.
        assertEquals(3, DataSource.runSelect("SELECT COUNT(*) FROM items WHERE name IN ('batched', 'after batch 1', 'after batch 0')",
                Logger.getLogger(DataSourceTest.class), rs -> rs.next() ? rs.getInt(1) : -1).intValue());
    }

    @Test
    public void aDatabaseThatCannotBeReachedIsReportedAndAnEditedConnectionIsWritten() throws Exception
    {
        File xml = new File(context.getRealPath("/WEB-INF/xml/DataBase.xml"));
        // The working file is kept so the finally block can restore it.
        byte[] good = Files.readAllBytes(xml.toPath());
        try
        {
            // The pool sizes are left out here, so the edit below is expected to keep only what
            // the file already holds.
            writeDatabaseXml(xml, "wrong password", "<ConnectionTimeoutMs>2000</ConnectionTimeoutMs>");
            assertFalse(DataSource.createDataSource(context));
            assertFalse(DataSource.isAvailable());

            // the edit page corrects the password; the settings it does not show are kept
            Map<String, String> parameters = new TreeMap<>();
            // Only the password is sent; the proxy's getParameter answers null for every other
            // field.
            parameters.put("DataBasePassword", USER);
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {HttpServletRequest.class},
                    (proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
            DataSource.writeNewDatabaseXML(request, null, context, xml.getPath());

            DatabaseConfiguration written = DataSource.getDatabaseConfiguration(xml);
            assertEquals(USER, written.getPassword());
            assertEquals(database, written.getDatabase());
            // The timeout came from the file, not from the request, so it shows which settings the
            // edit keeps.
            assertEquals(2000, written.getConnectionTimeoutMs());
            assertTrue(DataSource.createDataSource(context));
        }
        finally
        {
            Files.write(xml.toPath(), good);
            // The pool is rebuilt from the restored file, so other tests see the two-connection
            // pool again.
            assertTrue(DataSource.createDataSource(context));
        }
    }
}
