/*
 * Sets up a throwaway MariaDB database with just the categories and object_history tables, then
 * points the static DataSource at it through a generated DataBase.xml and a proxy ServletContext.
 * CategoryHelper and CRUDObjectHistory are then run against that database. createDatabase must run
 * before any test, because the helpers reach the database only through DataSource. dropDatabase
 * closes that pool before dropping the database. The tests share one database, so counts are
 * filtered by id or name rather than taken over whole tables.
 */
package com.pelreren.jss.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objectmanagement.CRUDObjectHistory;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.user.Account;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A stored object's way through CRUDHelper (privilege check, storage, history) on its own MariaDB
 * database, with categories as the object.
 */
public class CRUDHelperTest
{
    /**
     * This name is used as both user name and password, in DataBase.xml and in the direct JDBC
     * connections of execute. A local account with that name must be able to create and drop
     * databases.
     */
    private static final String USER = "jsstest";
    private static String database;

    @BeforeClass
    public static void createDatabase() throws Exception
    {
        // The millisecond suffix gives each run its own database name, so leftovers from an
        // aborted run do not clash with it.
        database = "jsstest_crud_" + System.currentTimeMillis();
        execute("CREATE DATABASE " + database);
        // Table names are qualified with the database because execute connects without selecting
        // one.
        execute("CREATE TABLE " + database + ".categories (category_id INT AUTO_INCREMENT PRIMARY KEY, category_name VARCHAR(255) NOT NULL DEFAULT '',"
                + " category_priority INT NOT NULL DEFAULT 9)");
        execute("CREATE TABLE " + database + ".object_history (object_history_id INT AUTO_INCREMENT PRIMARY KEY, object_type INT, object_id INT,"
                + " username VARCHAR(255), details TEXT, timestamp_epoch BIGINT, object_description TEXT)");

        // DataSource looks for WEB-INF/xml/DataBase.xml under the path the context resolves, so
        // this temporary directory serves as the web application root.
        File webapp = Files.createTempDirectory("jsstest_webapp").toFile();
        new File(webapp, "WEB-INF/xml").mkdirs();
        String xml = "<DataBase><DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + USER + "</DataBasePassword>"
                + "<DataBaseName>" + database + "</DataBaseName><ServerName>localhost</ServerName><ServerPort>3306</ServerPort>"
                + "<DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver><DataBaseType>mysql</DataBaseType></DataBase>";
        Files.write(new File(webapp, "WEB-INF/xml/DataBase.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The dynamic proxy answers getRealPath by resolving the path under the temporary
        // directory and returns null for every other method, so createDataSource finds the file
        // written above.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(CRUDHelperTest.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);
        assertTrue(DataSource.createDataSource(context));
    }

    @AfterClass
    public static void dropDatabase() throws Exception
    {
        // The pool is closed first so the static DataSource holds no connections to a database
        // that is about to disappear.
        DataSource.closeDataSource();
        execute("DROP DATABASE IF EXISTS " + database);
    }

    private static void execute(String sql) throws Exception
    {
        // The URL names no database, so SQL passed here must use database.table. Going around
        // DataSource lets this work both before the pool exists and after it is closed.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/", USER, USER);
             Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }

    private static int count(String sql)
    {
        // This goes through the pool, so queries see the test database without qualified table
        // names. It returns the first column of the first row, or -1 when there is no row.
        return DataSource.runSelect(sql, org.apache.log4j.Logger.getLogger(CRUDHelperTest.class), rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    public void anObjectIsCreatedReadUpdatedAndDeletedWithItsHistory()
    {
        CategoryHelper helper = new CategoryHelper();
        Category category = new Category();
        category.setName("Utilities");
        category.setPriority(3);

        // Every helper call in this test passes a null account and succeeds, while the privilege
        // test below shows that a new Account is refused.
        assertTrue(helper.save(category, null));
        // Saving a new object must store the generated key in it; -1 would mean it still has no
        // id.
        assertNotEquals(-1, category.getID());

        Category stored = helper.read(category.getID(), null);
        assertEquals("Utilities", stored.getName());
        assertEquals(3, stored.getPriority());

        stored.setName("Tools");
        // Saving an object that already has an id writes the changed name back, as the read below
        // confirms.
        assertTrue(helper.save(stored, null));
        assertEquals("Tools", helper.read(category.getID(), null).getName());

        assertTrue(helper.delete(stored, null));
        // Once the row is deleted, read returns null for that id.
        assertNull(helper.read(category.getID(), null));
        // created and deleted are recorded without a user, an edit only with one
        assertEquals(2, count("SELECT COUNT(*) FROM object_history WHERE object_id=" + category.getID()));
    }

    /** An object created by one account and edited by another was last changed by the second. */
    @Test
    public void theLastChangeIsTheNewestHistoryRow() throws Exception
    {
        Category category = new Category();
        // The id is set directly and no category row is created, so getLastModified works from the
        // history rows alone.
        category.setID(4242);
        // getObjectID gives the object_type value for categories. The two rows have
        // timestamp_epoch 1000 and then 2000, so the newest row is bob's edit.
        execute("INSERT INTO " + database + ".object_history (object_type, object_id, username, details, timestamp_epoch) VALUES ("
                + category.getObjectID() + ", 4242, 'alice', 'Created', 1000), (" + category.getObjectID() + ", 4242, 'bob', 'Edited', 2000)");

        // The list form writes the last change it finds into each listed object's last-change
        // record.
        CRUDObjectHistory.getLastModified(category, Collections.<CRUDObject>singletonList(category));
        assertEquals("bob", category.getLastChangeManagement().getUsername());
        assertEquals("Edited", category.getLastChangeManagement().getDetails());
    }

    @Test
    public void anAccountWithoutThePrivilegeChangesNothing()
    {
        Category category = new Category();
        category.setName("Forbidden");

        // Unlike the null used above, a freshly constructed Account makes create return false.
        assertFalse(new CategoryHelper().create(category, new Account()));
        // The count proves that no row was written, not just that false was returned.
        assertEquals(0, count("SELECT COUNT(*) FROM categories WHERE category_name='Forbidden'"));
    }
}
