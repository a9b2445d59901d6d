/*
 * Gives the log flush its own MySQL database: a name with a timestamp, four tables, a DataBase.xml
 * in a temporary webapp folder, and a proxied ServletContext whose getRealPath resolves into that
 * folder so DataSource.createDataSource picks up the file. execute connects to the server without
 * a default database, so every statement it runs names the database. ids connects to the test
 * database itself. One test drives the retention executor with policies built in code. The others
 * call the exclude-last rule and the hour calculation directly. The pool is closed before the
 * database is dropped.
 */
package com.pelreren.jss.objects.system.retentionpolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicy;
import com.pelreren.jss.objects.retentionpolicy.RetentionPolicyTable;
import com.pelreren.jss.objects.system.retentionpolicy.rules.RetentionPolicyRuleDescriptor;
import com.pelreren.jss.objects.system.retentionpolicy.rules.impl.ExcludeLastRetentionPolicyRule;
import com.pelreren.jss.utils.DateUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The log flush on a database of its own: what a retention policy deletes, and when it runs.
 */
public class RetentionPolicyThreadTest
{
    private static final String SERVER = "jdbc:mysql://localhost:3306/";
    private static final String USER = "jsstest";
    /**
     * Far enough in the past to be older than the one-month age the policy uses.
     */
    private static final long OLD = 1262304000000L; // 2010-01-01
    private static String database;

    @BeforeClass
    public static void createDatabase() throws Exception
    {
        // The timestamp gives each run a database name of its own.
        database = "jsstest_retention_" + System.currentTimeMillis();
        execute("CREATE DATABASE " + database);
        execute("CREATE TABLE " + database + ".logs (log_id INT PRIMARY KEY, date_entered_epoch BIGINT, type VARCHAR(32))");
        execute("CREATE TABLE " + database + ".log_actions (log_action_id INT AUTO_INCREMENT PRIMARY KEY, log_id INT)");
        execute("CREATE TABLE " + database + ".policy_history (policy_history_id INT AUTO_INCREMENT PRIMARY KEY, log_id INT)");
        // The log_ids listed here are what the exclude rule keeps.
        execute("CREATE TABLE " + database + ".pre_stage_logs (log_id INT)");

        final File webapp = Files.createTempDirectory("jsstest_webapp").toFile();
        new File(webapp, "WEB-INF/xml").mkdirs();
        Files.write(new File(webapp, "WEB-INF/xml/DataBase.xml").toPath(), ("<DataBase><DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + USER
                + "</DataBasePassword><DataBaseName>" + database + "</DataBaseName><ServerName>localhost</ServerName><ServerPort>3306</ServerPort>"
                + "<DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver><DataBaseType>mysql</DataBaseType><MinPoolSize>1</MinPoolSize>"
                + "<MaxPoolSize>2</MaxPoolSize></DataBase>").getBytes(StandardCharsets.UTF_8));
        // Every ServletContext method except getRealPath returns null. getRealPath maps the
        // relative path into the temporary webapp.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(RetentionPolicyThreadTest.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);
        // The XML just written gives the pool the test user and database, with at most 2
        // connections.
        assertTrue(DataSource.createDataSource(context));
    }

    @AfterClass
    public static void dropDatabase() throws Exception
    {
        // The pool is closed before the drop, so no pooled connection still uses the database.
        DataSource.closeDataSource();
        execute("DROP DATABASE IF EXISTS " + database);
    }

    /**
     * Old policy logs go in batches, with the rows of their child tables; new logs, logs of
     * another kind and excluded logs stay. A policy set to "do not flush" deletes nothing.
     */
    @Test
    public void flushesOldRowsAndTheirChildrenInBatches() throws Exception
    {
        // Rows 1 to 7 are old policy logs except 6, which is new, and 7, which has type remote.
        // Each row gets one child row in both child tables.
        for (int id = 1; id <= 7; id++)
        {
            long date = id == 6 ? System.currentTimeMillis() : OLD;
            execute("INSERT INTO " + database + ".logs VALUES (" + id + ", " + date + ", '" + (id == 7 ? "remote" : "policy") + "')");
            execute("INSERT INTO " + database + ".log_actions (log_id) VALUES (" + id + ")");
            execute("INSERT INTO " + database + ".policy_history (log_id) VALUES (" + id + ")");
        }
        // Log 3 is excluded, so of the old policy logs only 1, 2, 4 and 5 may go: four rows, or
        // two batches of 2.
        execute("INSERT INTO " + database + ".pre_stage_logs VALUES (3)");

        // An age of 0 with no unit is the "do not flush" policy, so every row stays.
        RetentionPolicy doNotFlush = policy(0, null);
        new RetentionPolicyThread.RetentionPolicyExecutor(doNotFlush).execute();
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7), ids("logs"));

        RetentionPolicy policy = policy(1, DateUtils.SQLInterval.MONTH);
        RetentionPolicyThread.RetentionPolicyExecutor executor = new RetentionPolicyThread.RetentionPolicyExecutor(policy);
        executor.execute();

        // The executor collects its exceptions instead of throwing them, so an empty list is
        // checked here.
        assertEquals(0, executor.getExceptions().size());
        assertEquals(Arrays.asList(3, 6, 7), ids("logs"));
        assertEquals(Arrays.asList(3, 6, 7), ids("log_actions"));
        assertEquals(Arrays.asList(3, 6, 7), ids("policy_history"));
    }

    /**
     * excludeLast with a batch size keeps the newest row of every group, not only of the first batch.
     */
    @Test
    public void excludeLastKeepsTheNewestRowOfEveryGroupInBatches() throws Exception
    {
        execute("CREATE TABLE " + database + ".history (id INT PRIMARY KEY, device_id INT)");
        // Groups by device_id: device 1 has rows 1 and 2, device 2 has row 3, device 3 has row 4.
        // With the newest taken as the highest id, that gives 2, 3 and 4. A batch size of 2 splits
        // these four rows, so groups are spread over several batches.
        execute("INSERT INTO " + database + ".history VALUES (1, 1), (2, 1), (3, 2), (4, 3)");
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("column", "id");
        args.put("table", "history");
        args.put("groupBy", "device_id");
        args.put("batchSize", "2");
        HashSet<Integer> exclude = new HashSet<Integer>();
        new ExcludeLastRetentionPolicyRule().apply(null, null, new ArrayList<Integer>(), exclude, args);
        assertEquals(new HashSet<Integer>(Arrays.asList(2, 3, 4)), exclude);
    }

    @Test
    public void runsAtTheNextStartOfTheHour()
    {
        Calendar now = Calendar.getInstance();
        // A fixed local time of 10:30:00.000. Hour 11 is half an hour away. Hour 10 has already
        // started today, so the next one is 23.5 hours away. Hour 0 is the next midnight, 13.5
        // hours away.
        now.set(2017, Calendar.MAY, 22, 10, 30, 0);
        now.set(Calendar.MILLISECOND, 0);
        long hour = TimeUnit.HOURS.toMillis(1);

        assertEquals(hour / 2, RetentionPolicyThreadHelper.millisUntilHour(now.getTimeInMillis(), 11));
        assertEquals(23 * hour + hour / 2, RetentionPolicyThreadHelper.millisUntilHour(now.getTimeInMillis(), 10));
        assertEquals(13 * hour + hour / 2, RetentionPolicyThreadHelper.millisUntilHour(now.getTimeInMillis(), 0));
    }

    /**
     * Builds a policy with qualifier "policy" matched against logs.type. logs, with id 4, is the
     * table with the key and date columns. log_actions and policy_history name 4 as their parent
     * and carry no columns of their own, so their rows go with the log_ids deleted from logs. The
     * exclude rule reads pre_stage_logs.log_id, and the age rule deletes in batches of 2.
     */
    private static RetentionPolicy policy(int age, DateUtils.SQLInterval unit)
    {
        RetentionPolicy policy = new RetentionPolicy();
        policy.setName("Policy Logs");
        policy.setQualifier("policy");
        policy.setAge(age);
        policy.setAgeUnit(unit);
        policy.setTables(new ArrayList<RetentionPolicyTable>(Arrays.asList(
                table(3, "log_actions", "", "", 4, ""),
                table(4, "logs", "log_id", "logs.date_entered_epoch", 0, "logs.type"),
                table(5, "policy_history", "", "", 4, ""))));
        Map<String, Object> exclude = new HashMap<String, Object>();
        exclude.put("column", "log_id");
        exclude.put("table", "pre_stage_logs");
        Map<String, Object> ageRule = new HashMap<String, Object>();
        ageRule.put("batchSize", "2");
        policy.setRules(new ArrayList<RetentionPolicyRuleDescriptor>(Arrays.asList(
                new RetentionPolicyRuleDescriptor("exclude", exclude),
                new RetentionPolicyRuleDescriptor("age", ageRule))));
        return policy;
    }

    /**
     * Each argument is passed straight to its setter. A parentId of 0 marks a table without a
     * parent.
     */
    private static RetentionPolicyTable table(int id, String name, String keyColumn, String dateColumn, int parentId, String qualifierColumn)
    {
        RetentionPolicyTable table = new RetentionPolicyTable();
        table.setID(id);
        table.setName(name);
        table.setKeyColumnName(keyColumn);
        table.setDateColumnName(dateColumn);
        table.setParentTableID(parentId);
        table.setQualifierColumnName(qualifierColumn);
        return table;
    }

    /**
     * Reads log_id sorted ascending, so it works for logs and for both child tables, which all
     * have that column.
     */
    private static List<Integer> ids(String table) throws Exception
    {
        List<Integer> ids = new ArrayList<Integer>();
        try (Connection connection = DriverManager.getConnection(SERVER + database, USER, USER); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT log_id FROM " + table + " ORDER BY log_id"))
        {
            while (rs.next())
            {
                ids.add(rs.getInt(1));
            }
        }
        return ids;
    }

    /**
     * Connects to the server itself, with no default database.
     */
    private static void execute(String sql) throws Exception
    {
        try (Connection connection = DriverManager.getConnection(SERVER, USER, USER); Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }
}
