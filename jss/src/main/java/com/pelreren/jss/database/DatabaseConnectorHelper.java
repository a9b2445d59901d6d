package com.pelreren.jss.database;

import com.zaxxer.hikari.HikariConfig;

import java.lang.reflect.Method;
import java.sql.SQLException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers that recognise MySQL and MariaDB exceptions by class name, so neither driver has
 * to be on the classpath.
 */
public class DatabaseConnectorHelper
{
    private static final Logger logger = Logger.getLogger(DatabaseConnectorHelper.class);

    private static final String MARIADB_CONNECTOR = "org.mariadb.jdbc.Driver";

    /**
     * The checks compare the canonical class name of the deepest cause; the plain
     * SQLNonTransientConnectionException also counts as a packet-size failure.
     */
    public static boolean isMaxPacketException(SQLException e)
    {
        Throwable root = ExceptionUtils.getRootCause(e);
        String rootCause = root == null ? null : root.getClass().getCanonicalName();
        return rootCause != null
                && (rootCause.equals("com.mysql.jdbc.PacketTooBigException")
                || rootCause.equals("org.mariadb.jdbc.internal.stream.MaxAllowedPacketException")
                || rootCause.equals("java.sql.SQLNonTransientConnectionException")
        );
    }

    public static boolean isSqlSyntaxErrorException(SQLException e)
    {
        Throwable root = ExceptionUtils.getRootCause(e);
        String rootCause = root == null ? null : root.getClass().getCanonicalName();
        return rootCause != null
                && (rootCause.equals("com.mysql.jdbc.exceptions.jdbc4.MySQLSyntaxErrorException")
                || rootCause.equals("org.mariadb.jdbc.internal.util.dao.QueryException")
                || rootCause.equals("org.mariadb.jdbc.internal.common.QueryException")
                || rootCause.equals("java.sql.SQLSyntaxErrorException")
        );
    }

    public static boolean isClassNotFoundException(RuntimeException e)
    {
        // Only an exact ClassNotFoundException matches; subclasses do not.
        Throwable rootCause = ExceptionUtils.getRootCause(e);

        return rootCause != null && rootCause.getClass().equals(ClassNotFoundException.class);
    }

    // Shuts down the MySQL connector's abandoned connection cleanup thread, if that connector is on the classpath
    public static void performConnectorShutdownCleanup()
    {
        // Reflection is used so the code compiles and runs without the MySQL connector present.
        try
        {
            Class<?> c = Class.forName("com.mysql.jdbc.AbandonedConnectionCleanupThread");
            if (c != null)
            {
                Method m = c.getMethod("shutdown");
                if (m != null)
                {
                    // A null target is used because shutdown is invoked as a static method.
                    m.invoke(null);
                }
            }
        }
        catch (ClassNotFoundException e)
        {
            // MariaDB doesn't have this class, so we pass right on through
            logger.debug("Class not found, no need to shutdown");
            return;
        }
        catch (Exception e)
        {
            System.err.println("Error shutting down jdbc abandoned connection cleanup");
            e.printStackTrace();
        }
    }

    /**
     * Sets the driver class on the config, falling back to the MariaDB driver when the given driver class
     * cannot be found. Any other exception is rethrown.
     * <p>
     * @param hikariConfig  The config that is being adjusted for hikariCP
     * @param driver        The connector used when attempting to connect
     */
    public static void setConnectorCheckForException(HikariConfig hikariConfig, String driver)
    {
        try
        {
            hikariConfig.setDriverClassName(driver);
        }
        catch(RuntimeException e)
        {
            if (isClassNotFoundException(e))
            {
                logger.warn("Database driver " + driver + " does not exist in the projects path, defaulting to mariaDB driver. " + e);
                hikariConfig.setDriverClassName(MARIADB_CONNECTOR);
            }
            else
            {
                // not a missing driver class, let it bubble up
                throw e;
            }
        }
        catch(Exception e)
        {
            // Rethrows checked exceptions too; this compiles only because the try block can throw
            // nothing but unchecked exceptions.
            throw e;
        }
    }
}
