/*
 * Holds the database connection, pool and statement settings as plain fields with defaults. JAXB
 * fills them by field access from the named child elements, and any element left out keeps the
 * initializer value below. The getters and setters only read and write these fields, with no
 * validation or range checks. toString renders every field for diagnostics while masking the
 * password.
 */
package com.pelreren.jss.database;

import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB-bound database connection and pool settings, read from the
 * "DataBase" XML element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "DataBase")
public class DatabaseConfiguration
{
	/**
	 * Credentials and database name default to empty strings rather than null, so a missing
	 * element still yields a non-null value.
	 */
	@XmlElement(name = "DataBaseUser")
	private String username = "";
	@XmlElement(name = "DataBasePassword")
	private String password = "";
	@XmlElement(name = "DataBaseName")
	private String database = "";

	@XmlElement(name = "ServerName")
	private String server = "";
	/**
	 * The port is kept as text, so no numeric check happens when it is read.
	 */
	@XmlElement(name = "ServerPort")
	private String port = "";
	/**
	 * The driver class name is stored as given; nothing here checks that the class exists.
	 */
	@XmlElement(name = "DataBaseDriver")
	private String driver = "";
	@XmlElement(name = "DataBaseType")
	private String type = "";
    /**
     * Extra JDBC parameters are kept as one raw string, empty by default; nothing here parses or
     * validates it.
     */
    @XmlElement(name="jdbcParameters")
	private String jdbcParameters = "";
    /**
     * The pool bounds default to 5 and 90; nothing here ensures that minPoolSize does not exceed
     * maxPoolSize.
     */
    @XmlElement(name = "MinPoolSize")
    private int minPoolSize = 5;
	@XmlElement(name = "MaxPoolSize")
	private int maxPoolSize = 90;
    /**
     * Timeouts, ages and thresholds are plain ints whose unit is carried only by the element name;
     * the connection timeout and the leak detection threshold both default to 0.
     */
    @XmlElement(name="ConnectionTimeoutMs")
    private int connectionTimeoutMs = 0;
    /**
     * Idle time defaults to 1 minute and maximum connection age to 5 minutes.
     */
    @XmlElement(name="MaxIdleMinutes")
    private int maxIdleMinutes = 1;
    @XmlElement(name="MaxConnectionAgeInMinutes")
    private int maxConnectionAgeInMinutes = 5;

	/**
	 * Defaults to 1000; the value is stored with no lower bound.
	 */
	@XmlElement(name="InStatementBatchSize")
	private int inStatementBatchSize = 1000;

    /**
     * enableJMX defaults to false, while failFast below defaults to true.
     */
    @XmlElement(name = "EnableJMX")
    private boolean enableJMX = false;
    @XmlElement(name="FailFast")
    private boolean failFast = true;
    @XmlElement(name="LeakDetectionThresholdMs")
    private int leakDetectionThresholdMs = 0;
    /**
     * Defaults to 5000, against 0 for the connection timeout and the leak threshold.
     */
    @XmlElement(name="ValidationTimeoutMs")
    private int validationTimeoutMs = 5000;
    /**
     * The adapter reads only "innodb" (trimmed, in any case) as INNODB; any other text gives
     * MYISAM, which is also the default when the element is absent.
     */
    @XmlElement(name="DefaultStorageEngine")
    @XmlJavaTypeAdapter(value = DefaultStorageEngineAdapter.class)
    private SQLUtils.Engine defaultStorageEngine = SQLUtils.Engine.MYISAM;

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

    public String getJdbcParameters()
    {
        return this.jdbcParameters;
    }

    public void setJdbcParameters(String parameters)
    {
        this.jdbcParameters = parameters;
    }


    public int getMinPoolSize()
    {
        return minPoolSize;
    }

    public void setMinPoolSize(int minPoolSize)
    {
        this.minPoolSize = minPoolSize;
    }

    public int getMaxPoolSize()
    {
        return this.maxPoolSize;
    }

    public void setMaxPoolSize(int maxSize)
    {
        this.maxPoolSize = maxSize;
    }

    public int getConnectionTimeoutMs()
    {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(int connectionTimeoutMs)
    {
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    public int getMaxConnectionAgeInMinutes()
    {
        return maxConnectionAgeInMinutes;
    }

    public void setMaxConnectionAgeInMinutes(int minutes)
    {
        this.maxConnectionAgeInMinutes = minutes;
    }

    public int getMaxIdleMinutes()
    {
        return maxIdleMinutes;
    }

    public void setMaxIdleMinutes(int minutes)
    {
        this.maxIdleMinutes = minutes;
    }

	public int getInStatementBatchSize()
	{
		return inStatementBatchSize;
	}

	public void setInStatementBatchSize(int inStatementBatchSize)
	{
		this.inStatementBatchSize = inStatementBatchSize;
	}

    public boolean isEnableJMX()
    {
        return enableJMX;
    }

    public void setEnableJMX(boolean enableJMX)
    {
        this.enableJMX = enableJMX;
    }

    public boolean isFailFast()
    {
        return failFast;
    }

    public void setFailFast(boolean failFast)
    {
        this.failFast = failFast;
    }

    public int getLeakDetectionThresholdMs()
    {
        return leakDetectionThresholdMs;
    }

    public void setLeakDetectionThresholdMs(int leakDetectionThresholdMs)
    {
        this.leakDetectionThresholdMs = leakDetectionThresholdMs;
    }

    public int getValidationTimeoutMs()
    {
        return validationTimeoutMs;
    }

    public void setValidationTimeoutMs(int validationTimeoutMs)
    {
        this.validationTimeoutMs = validationTimeoutMs;
    }

    public SQLUtils.Engine getDefaultStorageEngine()
    {
        return defaultStorageEngine;
    }

    public void setDefaultStorageEngine(SQLUtils.Engine defaultStorageEngine)
    {
        this.defaultStorageEngine = defaultStorageEngine;
    }

    @Override
	public String toString()
	{
		// Joins the name=value pairs with ", " inside brackets. The password is replaced by a
		// fixed mask, so its value never appears, while the other settings are shown as stored.
		return "DatabaseConfiguration ["
			+ StringUtils.concat(", ",
								 new String[] {"username=" + username,
											   "password=********",
											   "database=" + database,
											   "server=" + server,
											   "port=" + port,
											   "driver=" + driver,
											   "type=" + type,
											   "jdbcParameters=" + jdbcParameters,
											   "minPoolSize=" + minPoolSize,
											   "maxPoolSize=" + maxPoolSize,
											   "connectionTimeoutMs=" + connectionTimeoutMs,
											   "maxIdleMinutes=" + maxIdleMinutes,
											   "maxConnectionAgeInMinutes=" + maxConnectionAgeInMinutes,
											   "maxIdleMinutes=" + maxIdleMinutes,
											   "inStatementBatchSize=" + inStatementBatchSize,
											   "enableJMX=" + enableJMX,
											   "failFast=" + failFast,
											   "leakDetectionThresholdMs=" + leakDetectionThresholdMs,
											   "validationTimeoutMs=" + validationTimeoutMs,
											   "defaultStorageEngine=" + defaultStorageEngine}) + "]";
	}

}
