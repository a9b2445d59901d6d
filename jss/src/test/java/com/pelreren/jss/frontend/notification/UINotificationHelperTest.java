/*
 * Gives UINotificationHelper a MariaDB database of its own, holding just the two notification
 * tables. It does this by writing a DataBase.xml into a temporary web application directory and
 * handing DataSource a ServletContext proxy that resolves paths there. The single test saves,
 * updates, lists, counts and clears notifications through the helper's static methods and checks
 * the results, and the database is dropped after the class.
 */
package com.pelreren.jss.frontend.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.site.Site;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against a database of its own on the local MariaDB.
 */
public class UINotificationHelperTest {

    private static final String DATABASE = "jsstest_uinotifications";
    /**
     * The URL names no database, so the same connection can drop and create the test database.
     */
    private static final String SERVER = "jdbc:mysql://localhost:3306/";

    @BeforeClass
    public static void createDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "jsstest", "jsstest"); Statement s = c.createStatement()) {
            // Dropping first means a database left behind by an interrupted run does not make
            // CREATE fail.
            s.execute("DROP DATABASE IF EXISTS " + DATABASE);
            s.execute("CREATE DATABASE " + DATABASE);
            // Notifications saved without a site get site_id -1, which keeps them out of the
            // counts for site 5 below.
            s.execute("CREATE TABLE " + DATABASE + ".ui_notifications (notification_id INT AUTO_INCREMENT PRIMARY KEY, type VARCHAR(255), message TEXT, site_id INT DEFAULT -1, deletable TINYINT DEFAULT 0)");
            s.execute("CREATE TABLE " + DATABASE + ".ui_notification_assignments (notification_id INT, object_type_id INT, object_id INT)");
        }
        final File webapp = Files.createTempDirectory("webapp").toFile();
        File xml = new File(webapp, "WEB-INF/xml/DataBase.xml");
        xml.getParentFile().mkdirs();
        Files.write(xml.toPath(), ("<DataBase><DataBaseUser>jsstest</DataBaseUser><DataBasePassword>jsstest</DataBasePassword>"
                + "<DataBaseName>" + DATABASE + "</DataBaseName><ServerName>localhost</ServerName><ServerPort>3306</ServerPort>"
                + "<DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver><DataBaseType>mysql</DataBaseType>"
                + "<MinPoolSize>1</MinPoolSize><MaxPoolSize>2</MaxPoolSize></DataBase>").getBytes(StandardCharsets.UTF_8));
        // The proxy answers getRealPath with a path under the temporary directory and returns null
        // for every other method; a ServletContext method returning a primitive would therefore
        // throw when its null result is unboxed.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(UINotificationHelperTest.class.getClassLoader(), new Class<?>[]{ServletContext.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null;
            }
        });
        assertTrue(DataSource.createDataSource(context));
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        // The pool is closed before the database is dropped.
        DataSource.closeDataSource();
        try (Connection c = DriverManager.getConnection(SERVER, "jsstest", "jsstest"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DATABASE);
        }
    }

    /**
     * An update replaces the object's notification of the same type, clearing removes only the
     * type asked for, and the counts name every type and can be limited to a site.
     */
    @Test
    public void notificationsOfAnObjectAreUpdatedClearedAndCounted() {
        UINotificationHelper.saveNotification(new UINotification(UINotificationType.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC, "Recalculation pending"), 252, 1);
        // Same object (252, 1) and same type as the save above, so the two calls leave one
        // notification, not two, and it now carries "50% done".
        UINotificationHelper.updateNotification(new UINotification(UINotificationType.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC, "50% done"), 252, 1);
        UINotificationHelper.saveNotification(new UINotification(UINotificationType.VPP_CLIENT_CONTEXT_MATCH, "token in use"), 252, 1);
        Site site = new Site();
        site.setID(5);
        UINotification inSite = new UINotification(UINotificationType.OLD_BINARY_PATH_IN_SCRIPT, "Script contains invalid reference");
        inSite.setSite(site);
        UINotificationHelper.saveNotification(inSite, 91, 3);

        List<UINotification> notifications = UINotificationHelper.getNotifications(252, 1);
        assertEquals(2, notifications.size());
        assertEquals("50% done", notifications.get(0).getString());

        // A fresh Site is counted across all sites: the map has an entry for every type, with 0
        // where no notification exists.
        Map<UINotificationType, Integer> all = UINotificationHelper.getNotificationCountsByType(new Site());
        assertEquals(UINotificationType.values().length, all.size());
        assertEquals(Integer.valueOf(1), all.get(UINotificationType.OLD_BINARY_PATH_IN_SCRIPT));
        assertEquals(Integer.valueOf(0), all.get(UINotificationType.USER_MIGRATE));
        // Only the notification saved with site 5 counts for that site; the
        // VPP_CLIENT_CONTEXT_MATCH notification was saved without a site, so its count is 0.
        assertEquals(Integer.valueOf(1), UINotificationHelper.getNotificationCountsByType(site).get(UINotificationType.OLD_BINARY_PATH_IN_SCRIPT));
        assertEquals(Integer.valueOf(0), UINotificationHelper.getNotificationCountsByType(site).get(UINotificationType.VPP_CLIENT_CONTEXT_MATCH));

        // Only the RECALC notification of object (252, 1) is removed, leaving the context match
        // notification.
        UINotificationHelper.clearErrors(UINotificationType.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC, 252, 1);
        notifications = UINotificationHelper.getNotifications(252, 1);
        assertEquals(1, notifications.size());
        assertEquals(UINotificationType.VPP_CLIENT_CONTEXT_MATCH, notifications.get(0).getType());

        UINotificationHelper.clearAllErrors(252, 1);
        assertTrue(UINotificationHelper.getNotifications(252, 1).isEmpty());
    }
}
