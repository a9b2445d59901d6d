package com.pelreren.jss.database;

import com.google.common.base.Function;
import com.pelreren.jss.dal.exception.DataAccessLayerException;
import com.pelreren.jss.database.schema.Column;
import com.pelreren.jss.database.schema.ColumnMySQL;
import com.pelreren.jss.database.schema.ColumnOracle;
import com.pelreren.jss.database.schema.ColumnPostgreSQL;
import com.pelreren.jss.database.schema.ColumnSQLServer;
import com.pelreren.jss.database.schema.ColumnSQLite;
import com.pelreren.jss.database.schema.Table;
import com.pelreren.jss.database.schema.TableMySQL;
import com.pelreren.jss.database.schema.TableOracle;
import com.pelreren.jss.database.schema.TablePostgreSQL;
import com.pelreren.jss.database.schema.TableSQLServer;
import com.pelreren.jss.database.schema.TableSQLite;
import com.pelreren.jss.utils.ServerUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The static JDBC layer over the database named in WEB-INF/xml/DataBase.xml. It keeps one
 * connection pool; every prepared statement it hands out holds a connection of its own, which is
 * given back when the statement is executed (execute, executeBatch, executeInsertAndReturnAutoID)
 * or closed (closeStatement, closeResultSet). Closing an already closed statement does nothing.
 */
public class DataSource
{
	private static final Logger jamfLog = Logger.getLogger(DataSource.class);

	/**
	 * Relative to the web application root; createDataSource resolves it with getRealPath.
	 */
	private static final String DATABASE_XML = "WEB-INF/xml/DataBase.xml";
	private static final String POOL_NAME = "JSS Statement DataSource Connection Pool";

	/**
	 * Database server types, as returned by getDatabaseServerType().
	 */
	private static final int TYPE_UNKNOWN = -1;
	/**
	 * These values are what getDatabaseServerType returns, so callers comparing against the
	 * numbers depend on them staying fixed.
	 */
	private static final int TYPE_MYSQL = 0;
	private static final int TYPE_POSTGRESQL = 1;
	private static final int TYPE_SQLITE = 2;
	private static final int TYPE_SQLSERVER = 3;
	private static final int TYPE_ORACLE = 4;

	/**
	 * Placeholder of the batch methods, replaced by a slice of the IDs such as "(1,2,3)".
	 */
	private static final String BATCH_PLACEHOLDER = "%batch%";

	/**
	 * Volatile so that methods reading without the lock see the pool last published by
	 * createDataSource or closeDataSource.
	 */
	private static volatile HikariDataSource pool = null;
	private static volatile DatabaseConfiguration databaseConfiguration = null;
	/**
	 * Starts as MySQL, so before any configuration is read the type-dependent helpers produce
	 * MySQL forms.
	 */
	private static volatile int databaseServerType = TYPE_MYSQL;
	private static volatile boolean databaseConnectionHasBeenVerified = false;
	/**
	 * Both flags stay false until set from outside through their setters.
	 */
	private static volatile boolean utf84byteCapable = false;
	private static volatile boolean innoDbAvailable = false;

	/**
	 * Table lock types for lockTable.
	 */
	public enum MySQLLockType
	{
		/**
		 * name() is written into the LOCK TABLES statement, so a constant's name must be a valid
		 * lock type word.
		 */
		WRITE
	}

	/**
	 * Reads the rows of a batchSelect; prepare binds the statement's own parameters, which are
	 * bound again for every slice of IDs.
	 */
	public static abstract class BatchSelector<T>
	{
		/**
		 * Called on a fresh statement for every slice of IDs, before the query runs.
		 */
		public void prepare(PreparedStatement ps) throws SQLException
		{
			// no parameters besides the IDs unless overridden
		}

		/**
		 * May return null; the null is added to the results like any other value.
		 */
		public abstract T process(ResultSet rs) throws SQLException;
	}

	/**
	 * Binds the statement's own parameters for every slice of IDs of a batchExecute.
	 */
	public interface BatchExecutor
	{
		void prepare(PreparedStatement ps) throws SQLException;
	}

	/**
	 * Handles each row of a batchProcess.
	 */
	public interface BatchProcessor
	{
		void process(ResultSet rs) throws SQLException;
	}

	// --------------------------------------------------------------------------------------------
	// Configuration and the pool
	// --------------------------------------------------------------------------------------------

	/**
	 * Reads WEB-INF/xml/DataBase.xml of the web application and opens the pool on it. Returns false,
	 * with the reason logged, when the file cannot be read or the database cannot be reached; the
	 * caller then offers the database connection pages.
	 */
	public static synchronized boolean createDataSource(ServletContext context)
	{
		// The old pool is closed first. Until the new one is verified there is no pool, and if it
		// fails there stays none.
		closeDataSource();
		try
		{
			DatabaseConfiguration configuration = getDatabaseConfiguration(new File(context.getRealPath("/" + DATABASE_XML)));
			// The configuration and type are published before the connection test, so they remain
			// set even when createDataSource returns false.
			databaseConfiguration = configuration;
			setType(configuration.getType());

			HikariDataSource newPool = createPool(configuration);
			try
			{
				// Borrowing and returning one connection proves the settings before the pool is
				// made visible.
				Connection connection = newPool.getConnection();
				connection.close();
			}
			catch (Exception e)
			{
				// The unverified pool is closed so its connections do not linger; the outer catch
				// logs the error and returns false.
				newPool.close();
				throw e;
			}
			// Published only after a successful connection.
			pool = newPool;
			// Cleared only by writeNewDatabaseXML; a later failed createDataSource leaves it true.
			databaseConnectionHasBeenVerified = true;
			jamfLog.info("Connected to the database " + configuration.getDatabase() + " on " + configuration.getServer());
			return true;
		}
		catch (Exception e)
		{
			jamfLog.error("Unable to connect to the database: " + e.getMessage(), e);
			return false;
		}
	}

	private static HikariDataSource createPool(DatabaseConfiguration configuration)
	{
		HikariConfig hikariConfig = new HikariConfig();
		// Pool connections start in auto-commit mode; BatchHelper turns it off per chunk and
		// restores it.
		hikariConfig.setAutoCommit(true);
		hikariConfig.setConnectionTimeout(configuration.getConnectionTimeoutMs());
		DatabaseConnectorHelper.setConnectorCheckForException(hikariConfig, configuration.getDriver());
		// Minutes become milliseconds; 10 minutes gives 600000 ms. The same conversion applies to
		// the maximum connection age below.
		hikariConfig.setIdleTimeout(TimeUnit.MINUTES.toMillis(configuration.getMaxIdleMinutes()));
		// When set, the HikariDataSource constructor throws if it cannot connect, and
		// createDataSource reports that as false.
		hikariConfig.setInitializationFailFast(configuration.isFailFast());
		hikariConfig.setLeakDetectionThreshold(configuration.getLeakDetectionThresholdMs());
		hikariConfig.setMaximumPoolSize(configuration.getMaxPoolSize());
		hikariConfig.setMaxLifetime(TimeUnit.MINUTES.toMillis(configuration.getMaxConnectionAgeInMinutes()));
		hikariConfig.setMinimumIdle(configuration.getMinPoolSize());
		hikariConfig.setUsername(configuration.getUsername());
		hikariConfig.setPassword(configuration.getPassword());
		hikariConfig.setPoolName(POOL_NAME);
		hikariConfig.setRegisterMbeans(configuration.isEnableJMX());
		hikariConfig.setJdbcUrl(generateURL(configuration.getType(), configuration.getServer(), configuration.getPort(),
				configuration.getDatabase(), configuration.getJdbcParameters()));
		hikariConfig.setValidationTimeout(configuration.getValidationTimeoutMs());
		return new HikariDataSource(hikariConfig);
	}

	/**
	 * Closes the pool and every connection in it.
	 */
	public static synchronized void closeDataSource()
	{
		// Cleared before closing, so later callers find no pool rather than the one being shut
		// down.
		HikariDataSource oldPool = pool;
		pool = null;
		if (oldPool != null)
		{
			oldPool.close();
		}
	}

	/**
	 * True when the pool is open and hands out a working connection.
	 */
	public static boolean isAvailable()
	{
		// Read once into a local, since another thread may replace or clear the pool meanwhile.
		HikariDataSource current = pool;
		if (current == null || current.isClosed())
		{
			return false;
		}
		Connection connection = null;
		try
		{
			connection = current.getConnection();
			// isValid takes whole seconds, and 0 means no timeout. The floor of 1000 ms guarantees
			// at least 1 second: 5000 ms gives 5, 1500 ms gives 1, and no configuration gives 1.
			return connection.isValid((int) TimeUnit.MILLISECONDS.toSeconds(Math.max(1000, getValidationTimeoutMs())));
		}
		catch (SQLException | DataAccessLayerException e)
		{
			jamfLog.warn("Database not available: " + e.getMessage());
			return false;
		}
		finally
		{
			// Null-safe, for when getConnection itself failed.
			closeConnection(connection);
		}
	}

	private static int getValidationTimeoutMs()
	{
		DatabaseConfiguration configuration = databaseConfiguration;
		return configuration == null ? 0 : configuration.getValidationTimeoutMs();
	}

	/**
	 * True once a connection has been made with the current settings.
	 */
	public static boolean isDatabaseConnectionHasBeenVerified()
	{
		return databaseConnectionHasBeenVerified;
	}

	public static DatabaseConfiguration getDatabaseConfiguration(File file) throws IOException
	{
		try
		{
			return (DatabaseConfiguration) JAXBContext.newInstance(DatabaseConfiguration.class).createUnmarshaller().unmarshal(file);
		}
		catch (JAXBException e)
		{
			// JAXB failures are turned into IOException so callers handle a single checked type.
			throw new IOException("Unable to read the database configuration " + file, e);
		}
	}

	/**
	 * The settings read by createDataSource, or null before that.
	 */
	public static DatabaseConfiguration getDatabaseConfigurationSettings()
	{
		return databaseConfiguration;
	}

	/**
	 * Writes the connection entered on the edit database connection page (parameters ServerName,
	 * ServerPort, DataBaseName, DataBaseUser and DataBasePassword; one left out keeps its value) to
	 * the given DataBase.xml. The other settings are kept from the file.
	 */
	public static void writeNewDatabaseXML(HttpServletRequest request, HttpServletResponse response, ServletContext context, String pathToFile)
	{
		File file = new File(pathToFile);
		try
		{
			// A missing file starts from the defaults of a new DatabaseConfiguration.
			DatabaseConfiguration configuration = file.exists() ? getDatabaseConfiguration(file) : new DatabaseConfiguration();

			if (request.getParameter("ServerName") != null)
			{
				// Server, port and database name are trimmed; user and password are stored exactly
				// as entered, spaces included.
				configuration.setServer(request.getParameter("ServerName").trim());
			}
			if (request.getParameter("ServerPort") != null)
			{
				configuration.setPort(request.getParameter("ServerPort").trim());
			}
			if (request.getParameter("DataBaseName") != null)
			{
				configuration.setDatabase(request.getParameter("DataBaseName").trim());
			}
			if (request.getParameter("DataBaseUser") != null)
			{
				configuration.setUsername(request.getParameter("DataBaseUser"));
			}
			if (request.getParameter("DataBasePassword") != null)
			{
				configuration.setPassword(request.getParameter("DataBasePassword"));
			}

			Marshaller marshaller = JAXBContext.newInstance(DatabaseConfiguration.class).createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Only the file changes; the running pool keeps the old settings until
			// createDataSource runs again.
			marshaller.marshal(configuration, file);
			jamfLog.info("Wrote new database connection to " + pathToFile + ": " + configuration);
			// Reached only after a successful write; on failure the flag keeps its value.
			databaseConnectionHasBeenVerified = false;
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller gets no signal that nothing was written.
			jamfLog.error("Unable to write the database configuration " + pathToFile, e);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Database type
	// --------------------------------------------------------------------------------------------

	/**
	 * Sets the server type from the DataBaseType setting, ignoring case: mysql (also mariadb, and
	 * the default when empty), postgresql, sqlite, sqlserver or oracle.
	 */
	public static void setType(String type)
	{
		// An unknown type is stored as -1. The display then shows "Unknown" while the URL, table
		// and column helpers fall back to MySQL.
		databaseServerType = toServerType(type);
		if (databaseServerType == TYPE_UNKNOWN)
		{
			jamfLog.warn("Unknown database type \"" + type + "\"");
		}
	}

	private static int toServerType(String type)
	{
		// Normalises before comparing: " SQL_Server " becomes "sqlserver" and null becomes "",
		// which means MySQL.
		String name = StringUtils.defaultString(type).trim().toLowerCase().replace("_", "");
		if (name.isEmpty() || name.equals("mysql") || name.equals("mariadb"))
		{
			return TYPE_MYSQL;
		}
		else if (name.equals("postgresql") || name.equals("postgres"))
		{
			return TYPE_POSTGRESQL;
		}
		else if (name.equals("sqlite"))
		{
			return TYPE_SQLITE;
		}
		else if (name.equals("sqlserver"))
		{
			return TYPE_SQLSERVER;
		}
		else if (name.equals("oracle"))
		{
			return TYPE_ORACLE;
		}
		return TYPE_UNKNOWN;
	}

	/**
	 * 0 MySQL, 1 PostgreSQL, 2 SQLite, 3 SQL Server, 4 Oracle, -1 unknown.
	 */
	public static int getDatabaseServerType()
	{
		return databaseServerType;
	}

	public static String getDatabaseServerTypeDisplay()
	{
		switch (databaseServerType)
		{
			case TYPE_MYSQL:
				return "MySQL";
			case TYPE_POSTGRESQL:
				return "PostgreSQL";
			case TYPE_SQLITE:
				return "SQLite";
			case TYPE_SQLSERVER:
				return "SQL Server";
			case TYPE_ORACLE:
				return "Oracle";
			default:
				return "Unknown";
		}
	}

	/**
	 * The JDBC URL for the type of database, for example
	 * jdbc:mysql://localhost:3306/jamfsoftware?characterEncoding=utf8 for MySQL and MariaDB. The
	 * port is left out when empty; the parameters may be given with or without a leading "?".
	 */
	public static String generateURL(String type, String server, String port, String database, String jdbcParameters)
	{
		// "localhost" and "3306" give "localhost:3306"; a blank port gives just "localhost".
		String hostAndPort = StringUtils.defaultString(server).trim()
				+ (StringUtils.isBlank(port) ? "" : ":" + port.trim());
		// One leading "?" and then one leading "&" are removed, so "?a=1&b=2" and "&a=1&b=2" both
		// become "a=1&b=2".
		String parameters = StringUtils.removeStart(StringUtils.defaultString(jdbcParameters).trim(), "?");
		parameters = StringUtils.removeStart(parameters, "&");

		switch (toServerType(type))
		{
			case TYPE_POSTGRESQL:
				return "jdbc:postgresql://" + hostAndPort + "/" + database + (parameters.isEmpty() ? "" : "?" + parameters);
			case TYPE_SQLITE:
				// SQLite uses only the database value, as a file path; server, port and parameters
				// are ignored.
				return "jdbc:sqlite:" + database;
			case TYPE_SQLSERVER:
				// Parameters are appended after ";" as given, so they must already be in SQL
				// Server's "key=value;key=value" form.
				return "jdbc:sqlserver://" + hostAndPort + ";databaseName=" + database + (parameters.isEmpty() ? "" : ";" + parameters);
			case TYPE_ORACLE:
				// Oracle ignores the parameters; the database value follows the port, as in
				// jdbc:oracle:thin:@db:1521:ORCL.
				return "jdbc:oracle:thin:@" + hostAndPort + ":" + database;
			default:
				// Also reached for unknown types.
				return "jdbc:mysql://" + hostAndPort + "/" + database + (parameters.isEmpty() ? "" : "?" + parameters);
		}
	}

	/**
	 * A new schema table of the database type, MySQL for an unknown type.
	 */
	public static Table getTableForDatabaseType()
	{
		switch (databaseServerType)
		{
			case TYPE_POSTGRESQL:
				return new TablePostgreSQL();
			case TYPE_SQLITE:
				return new TableSQLite();
			case TYPE_SQLSERVER:
				return new TableSQLServer();
			case TYPE_ORACLE:
				return new TableOracle();
			default:
				return new TableMySQL();
		}
	}

	/**
	 * A new schema column of the database type, MySQL for an unknown type.
	 */
	public static Column getColumnForDatabaseType()
	{
		switch (databaseServerType)
		{
			case TYPE_POSTGRESQL:
				return new ColumnPostgreSQL();
			case TYPE_SQLITE:
				return new ColumnSQLite();
			case TYPE_SQLSERVER:
				return new ColumnSQLServer();
			case TYPE_ORACLE:
				return new ColumnOracle();
			default:
				return new ColumnMySQL();
		}
	}

	/**
	 * Whether the server stores 4 byte UTF-8 characters (utf8mb4); found during schema
	 * verification and reported in the metrics.
	 */
	public static boolean isUtf84byteCapable()
	{
		return utf84byteCapable;
	}

	public static void setUtf84byteCapable(boolean capable)
	{
		utf84byteCapable = capable;
	}

	/**
	 * Whether the server offers the InnoDB engine; tables asking for InnoDB get MyISAM otherwise.
	 */
	public static boolean isInnoDbAvailable()
	{
		return innoDbAvailable;
	}

	public static void setInnoDbAvailable(boolean available)
	{
		innoDbAvailable = available;
	}

	// --------------------------------------------------------------------------------------------
	// Connections and statements
	// --------------------------------------------------------------------------------------------

	private static Connection getConnection() throws SQLException
	{
		// A null pool means createDataSource has not succeeded or the pool was closed.
		HikariDataSource current = pool;
		if (current == null)
		{
			throw new SQLException("No database connection has been set up");
		}
		return current.getConnection();
	}

	/**
	 * A helper holding one connection for several statements; close it with close(ConnectionHelper).
	 */
	public static ConnectionHelper getConnectionHelper() throws SQLException
	{
		return new ConnectionHelper();
	}

	public static void close(ConnectionHelper connectionHelper)
	{
		if (connectionHelper != null)
		{
			connectionHelper.close();
		}
	}

	/**
	 * A statement on a connection of its own. A statement that cannot be prepared (no database,
	 * bad SQL) is reported as a DataAccessLayerException.
	 */
	private static PreparedStatement prepare(String sql, boolean returnGeneratedKeys)
	{
		// On success the connection leaves with the statement and goes back when the statement is
		// closed through closeStatement. The catch returns it, because the caller never receives a
		// statement.
		Connection connection = null;
		try
		{
			connection = getConnection();
			PreparedStatement ps = returnGeneratedKeys
					? connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)
					: connection.prepareStatement(sql);
			return PreparedStatementFactory.getPreparedStatement(ps);
		}
		catch (SQLException e)
		{
			// Null-safe, for when getConnection itself threw.
			closeConnection(connection);
			jamfLog.error("Unable to prepare statement: " + sql, e);
			throw new DataAccessLayerException("Unable to prepare statement: " + sql, e);
		}
	}

	public static PreparedStatement prepareStatementForExecute(String sql)
	{
		return prepare(sql, false);
	}

	/**
	 * Identical to prepareStatementForExecute; the separate name only records the intended use.
	 */
	public static PreparedStatement prepareStatementForExecuteQuery(String sql)
	{
		return prepare(sql, false);
	}

	/**
	 * For queries that must see the latest writes; with a single database server this is the same
	 * as prepareStatementForExecuteQuery.
	 */
	public static PreparedStatement prepareStatementForExecuteQueryLatencyNotAcceptable(String sql)
	{
		return prepare(sql, false);
	}

	/**
	 * A statement that returns the keys it generates, for executeInsertAndReturnAutoID.
	 */
	public static PreparedStatement prepareStatementForAutoID(String sql)
	{
		return prepare(sql, true);
	}

	/**
	 * Runs the statement and gives its connection back. Returns the number of rows changed, or -1
	 * when the statement returned rows.
	 */
	public static int execute(PreparedStatement ps) throws SQLException
	{
		try
		{
			// The statement and its connection are closed even when execution fails, so ps cannot
			// be reused after this call.
			ps.execute();
			logWarnings(ps);
			return ps.getUpdateCount();
		}
		finally
		{
			closeStatement(ps);
		}
	}

	/**
	 * The caller closes the result set and the statement with closeResultSet.
	 */
	public static ResultSet executeQuery(PreparedStatement ps) throws SQLException
	{
		// Nothing is closed here, even on failure; the caller's closeResultSet must run in every
		// case.
		ResultSet rs = ps.executeQuery();
		logWarnings(ps);
		return rs;
	}

	public static int[] executeBatch(PreparedStatement ps) throws SQLException
	{
		return executeBatch(ps, true);
	}

	/**
	 * Runs the statements added to the batch; the connection is given back only when
	 * closeConnection is true.
	 */
	public static int[] executeBatch(PreparedStatement ps, boolean closeConnection) throws SQLException
	{
		try
		{
			int[] counts = ps.executeBatch();
			logWarnings(ps);
			return counts;
		}
		finally
		{
			// With false the statement is still closed. The caller must have taken
			// ps.getConnection() beforehand in order to give the connection back.
			closeStatement(ps, closeConnection);
		}
	}

	/**
	 * Runs an insert prepared with prepareStatementForAutoID and returns the generated key, or -1
	 * when there is none.
	 */
	public static int executeInsertAndReturnAutoID(PreparedStatement ps) throws SQLException
	{
		try
		{
			ps.execute();
			logWarnings(ps);
			ResultSet rs = ps.getGeneratedKeys();
			try
			{
				// Reads the first column of the first key row. A real key of -1 could not be told
				// apart from having no key.
				return rs.next() ? rs.getInt(1) : -1;
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			closeStatement(ps);
		}
	}

	/**
	 * SQL warnings are logged while the SQL warnings debug option is on.
	 */
	private static void logWarnings(Statement statement)
	{
		// Warnings are not read at all unless the option is on.
		if (ServerUtils.isDebug(ServerUtils.DebugOption.SQLWarnings))
		{
			try
			{
				for (SQLWarning warning = statement.getWarnings(); warning != null; warning = warning.getNextWarning())
				{
					jamfLog.warn("SQL warning " + warning.getErrorCode() + " (" + warning.getSQLState() + "): " + warning.getMessage());
				}
			}
			catch (SQLException e)
			{
				jamfLog.debug("Unable to read SQL warnings", e);
			}
		}
	}

	public static void closeStatement(PreparedStatement ps)
	{
		closeStatement(ps, true);
	}

	/**
	 * Closes the statement and, when closeConnection is true, gives its connection back. A null or
	 * already closed statement is left alone.
	 */
	public static void closeStatement(PreparedStatement ps, boolean closeConnection)
	{
		if (ps == null)
		{
			return;
		}
		try
		{
			// execute and the run* helpers both close the same statement. This check makes the
			// second close a no-op, so the connection is not closed twice.
			if (ps.isClosed())
			{
				return;
			}
			// Taken before close, because a closed statement can no longer report its connection.
			Connection connection = ps.getConnection();
			ps.close();
			if (closeConnection)
			{
				closeConnection(connection);
			}
		}
		catch (SQLException e)
		{
			jamfLog.error("Error closing statement", e);
		}
	}

	public static void closeResultSet(PreparedStatement ps, ResultSet rs)
	{
		closeResultSet(ps, rs, true);
	}

	/**
	 * Closes the result set and the statement, and gives the connection back when closeConnection
	 * is true.
	 */
	public static void closeResultSet(PreparedStatement ps, ResultSet rs, boolean closeConnection)
	{
		if (rs != null)
		{
			try
			{
				// Close errors are logged rather than thrown, so the statement and connection are
				// still closed.
				rs.close();
			}
			catch (SQLException e)
			{
				jamfLog.error("Error closing result set", e);
			}
		}
		closeStatement(ps, closeConnection);
	}

	private static void closeConnection(Connection connection)
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				jamfLog.error("Error closing connection", e);
			}
		}
	}

	/**
	 * Takes a connection and locks the table on it, so that statements made on that connection
	 * run alone on the table. Release it with unlockTables.
	 */
	public static Connection lockTable(String table, MySQLLockType lockType) throws SQLException
	{
		Connection connection = getConnection();
		Statement statement = null;
		try
		{
			statement = connection.createStatement();
			// MySQL syntax. The table name goes into the SQL as given, so it must be a plain table
			// name. The lock belongs to this connection, so work under the lock must use the
			// returned connection.
			statement.execute("LOCK TABLES " + table + " " + lockType.name());
			return connection;
		}
		catch (SQLException e)
		{
			// On success the connection stays out of the pool until unlockTables is called.
			closeConnection(connection);
			throw e;
		}
		finally
		{
			if (statement != null)
			{
				statement.close();
			}
		}
	}

	/**
	 * Releases the locks taken by lockTable and gives the connection back.
	 */
	public static void unlockTables(Connection connection) throws SQLException
	{
		if (connection == null)
		{
			return;
		}
		try
		{
			Statement statement = connection.createStatement();
			try
			{
				statement.execute("UNLOCK TABLES");
			}
			finally
			{
				statement.close();
			}
		}
		finally
		{
			// Runs even if UNLOCK TABLES throws.
			closeConnection(connection);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Parameters
	// --------------------------------------------------------------------------------------------

	/**
	 * "?,?,?" for three values, to fill an IN (...) list.
	 */
	public static String preparePlaceHolders(int count)
	{
		// A count of 0 gives "", which turns "IN ()" into invalid SQL, so callers need at least
		// one value.
		return StringUtils.repeat("?", ",", count);
	}

	/**
	 * Binds the values in order from the first parameter.
	 */
	public static void setValues(PreparedStatement ps, Object... values) throws SQLException
	{
		// A null array binds nothing; a single null passed as the varargs argument arrives as this
		// null array.
		if (values == null)
		{
			return;
		}
		for (int i = 0; i < values.length; i++)
		{
			ps.setObject(i + 1, values[i]);
		}
	}

	/**
	 * Binds the strings in order from the first parameter.
	 */
	public static void setParams(PreparedStatement ps, String... params) throws SQLException
	{
		for (int i = 0; i < params.length; i++)
		{
			ps.setString(i + 1, params[i]);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Statements in one call; errors are logged to the caller's logger
	// --------------------------------------------------------------------------------------------

	/**
	 * Runs the query with the parameters and returns what the function makes of the result set;
	 * null when the query fails.
	 */
	public static <T> T runSelect(String sql, Logger log, RsFunction<T> function, Object... params)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = prepareStatementForExecuteQuery(sql);
			setValues(ps, params);
			rs = executeQuery(ps);
			// The function receives the result set before any next() call and must move the cursor
			// itself.
			return function.apply(rs);
		}
		catch (SQLException | DataAccessLayerException e)
		{
			// A failed query and a function that returns null both give null.
			log.error("Error running query: " + sql, e);
			return null;
		}
		finally
		{
			closeResultSet(ps, rs);
		}
	}

	/**
	 * Applies the function to each row and collects the results; when the query fails the rows read
	 * so far are returned.
	 */
	public static <T> Set<T> selectIntoSet(String sql, Logger log, RsFunction<T> function, Object... params)
	{
		Set<T> results = new HashSet<T>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = prepareStatementForExecuteQuery(sql);
			setValues(ps, params);
			rs = executeQuery(ps);
			// Duplicate results collapse in the HashSet, and row order is lost.
			while (rs.next())
			{
				results.add(function.apply(rs));
			}
		}
		catch (SQLException | DataAccessLayerException e)
		{
			log.error("Error running query: " + sql, e);
		}
		finally
		{
			closeResultSet(ps, rs);
		}
		return results;
	}

	/**
	 * Runs the statement with the parameters; false when it fails.
	 */
	public static boolean runQuery(String sql, Logger log, Object... params)
	{
		PreparedStatement ps = null;
		try
		{
			ps = prepareStatementForExecute(sql);
			setValues(ps, params);
			execute(ps);
			return true;
		}
		catch (SQLException | DataAccessLayerException e)
		{
			log.error("Error running statement: " + sql, e);
			return false;
		}
		finally
		{
			closeStatement(ps);
		}
	}

	/**
	 * Runs the statement and returns what the callback makes of the number of rows changed; the
	 * callback gets null when the statement fails.
	 */
	public static <R> R runQueryWithCountCallback(String sql, Logger log, Function<Integer, R> callback, Object... params)
	{
		Integer count = null;
		PreparedStatement ps = null;
		try
		{
			ps = prepareStatementForExecute(sql);
			setValues(ps, params);
			// -1 when the statement returned rows instead of an update count.
			count = execute(ps);
		}
		catch (SQLException | DataAccessLayerException e)
		{
			log.error("Error running statement: " + sql, e);
		}
		finally
		{
			closeStatement(ps);
		}
		// Called on every path, with null when the statement failed.
		return callback.apply(count);
	}

	/**
	 * Runs the insert and hands the generated key (null when there is none) to the callback; false
	 * when the insert fails, in which case the callback is not called.
	 */
	public static boolean runInsert(String sql, Logger log, Function<Integer, Void> callback, Object... params)
	{
		PreparedStatement ps = null;
		try
		{
			ps = prepareStatementForAutoID(sql);
			setValues(ps, params);
			int id = executeInsertAndReturnAutoID(ps);
			// A missing key, reported as -1, reaches the callback as null.
			callback.apply(id == -1 ? null : id);
			return true;
		}
		catch (SQLException | DataAccessLayerException e)
		{
			log.error("Error running insert: " + sql, e);
			return false;
		}
		finally
		{
			closeStatement(ps);
		}
	}

	// --------------------------------------------------------------------------------------------
	// Batches: the %batch% placeholder of the SQL is replaced by slices of the IDs, at most
	// InStatementBatchSize at a time. Errors are logged.
	// --------------------------------------------------------------------------------------------

	private static int getInStatementBatchSize()
	{
		DatabaseConfiguration configuration = databaseConfiguration;
		int size = configuration == null ? 0 : configuration.getInStatementBatchSize();
		// With no configuration, or a size of zero or less, the default of a new
		// DatabaseConfiguration is used.
		return size > 0 ? size : new DatabaseConfiguration().getInStatementBatchSize();
	}

	/**
	 * Splits the IDs into IN lists such as "(1,2,3)" of at most batchSize IDs; none for no IDs.
	 */
	private static List<String> getBatches(Collection<? extends Number> ids, int batchSize)
	{
		List<String> batches = new ArrayList<String>();
		Iterator<? extends Number> iterator = ids.iterator();
		while (iterator.hasNext())
		{
			StringBuilder batch = new StringBuilder("(");
			// Math.max keeps a size of 0 or less from looping forever on "()". In that case each
			// slice holds one ID; with size 2, IDs 1 to 5 give "(1,2)", "(3,4)" and "(5)".
			for (int i = 0; i < Math.max(1, batchSize) && iterator.hasNext(); i++)
			{
				if (i > 0)
				{
					batch.append(",");
				}
				// IDs are written into the SQL as whole numbers, with fractions dropped: 2.9
				// becomes 2.
				batch.append(iterator.next().longValue());
			}
			batches.add(batch.append(")").toString());
		}
		return batches;
	}

	/**
	 * Runs the query once and collects what the selector makes of each row, nulls included.
	 */
	public static <T> List<T> batchSelect(String sql, BatchSelector<T> selector)
	{
		List<T> results = new ArrayList<T>();
		// No %batch% replacement happens here; a failed query leaves whatever rows were read
		// before the failure.
		select(sql, selector, results);
		return results;
	}

	/**
	 * Runs the query for each slice of the IDs and collects what the selector makes of each row,
	 * nulls included. No IDs, no query.
	 */
	public static <T> List<T> batchSelect(String sql, Collection<? extends Number> ids, BatchSelector<T> selector)
	{
		List<T> results = new ArrayList<T>();
		// No IDs, whether null or an empty collection, means no query.
		if (ids == null)
		{
			return results;
		}
		for (String batch : getBatches(ids, getInStatementBatchSize()))
		{
			// Stops at the first failed slice. Rows from earlier slices, and any rows read from
			// the failing slice before the error, stay in the results.
			if (!select(sql.replace(BATCH_PLACEHOLDER, batch), selector, results))
			{
				break;
			}
		}
		return results;
	}

	private static <T> boolean select(String sql, BatchSelector<T> selector, List<T> results)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = prepareStatementForExecuteQuery(sql);
			// The IDs are literal text in the SQL, so the parameter indexes count only the
			// statement's other placeholders.
			selector.prepare(ps);
			rs = executeQuery(ps);
			while (rs.next())
			{
				results.add(selector.process(rs));
			}
			return true;
		}
		catch (SQLException | DataAccessLayerException e)
		{
			jamfLog.error("Error running batch query: " + sql, e);
			return false;
		}
		finally
		{
			closeResultSet(ps, rs);
		}
	}

	public static void batchExecute(String sql, Collection<? extends Number> ids)
	{
		batchExecute(sql, ids, null, getInStatementBatchSize());
	}

	public static void batchExecute(String sql, Collection<? extends Number> ids, BatchExecutor executor)
	{
		batchExecute(sql, ids, executor, getInStatementBatchSize());
	}

	/**
	 * Runs the statement for each slice of at most batchSize IDs, the executor binding the other
	 * parameters each time. No IDs, no statement.
	 */
	public static void batchExecute(String sql, Collection<? extends Number> ids, BatchExecutor executor, int batchSize)
	{
		if (ids == null)
		{
			return;
		}
		for (String batch : getBatches(ids, batchSize))
		{
			PreparedStatement ps = null;
			// Each slice runs on its own pool connection in auto-commit mode. Slices done before a
			// failure stay committed and the rest are skipped.
			String batchSql = sql.replace(BATCH_PLACEHOLDER, batch);
			try
			{
				ps = prepareStatementForExecute(batchSql);
				if (executor != null)
				{
					executor.prepare(ps);
				}
				execute(ps);
			}
			catch (SQLException | DataAccessLayerException e)
			{
				jamfLog.error("Error running batch statement: " + batchSql, e);
				break;
			}
			finally
			{
				closeStatement(ps);
			}
		}
	}

	/**
	 * Hands each row of the query to the processor; the rows are read from the server batchSize
	 * at a time as they are processed rather than all at once.
	 */
	public static void batchProcess(String sql, BatchProcessor processor, int batchSize)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = prepareStatementForExecuteQuery(sql);
			// The fetch size is a hint; how far it is honoured depends on the driver.
			ps.setFetchSize(batchSize);
			rs = executeQuery(ps);
			while (rs.next())
			{
				// An SQLException from the processor is logged and ends the loop; rows already
				// processed are not undone.
				processor.process(rs);
			}
		}
		catch (SQLException | DataAccessLayerException e)
		{
			jamfLog.error("Error processing query: " + sql, e);
		}
		finally
		{
			closeResultSet(ps, rs);
		}
	}
}
