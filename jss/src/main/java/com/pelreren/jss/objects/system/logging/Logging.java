package com.pelreren.jss.objects.system.logging;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.user.Account;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The server's logging level: debug logging for all of the server's loggers, and with it, when
 * asked, the database statements. Updating applies the settings to the running loggers.
 */
public class Logging
{
    private static final Logger jamfLog = Logger.getLogger(Logging.class);

    /**
     * This is the parent of every logger under this prefix, and log4j level inheritance passes its
     * level to all of them.
     */
    static final String SERVER_LOGGER = "com.pelreren";

    private boolean debug = false;
    private boolean logStatements = false;

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public void setLogStatements(boolean logStatements)
    {
        this.logStatements = logStatements;
    }

    /**
     * Without debug the server logs at INFO and the database logger follows it.
     */
    public boolean update(Account user)
    {
        Logger.getLogger(SERVER_LOGGER).setLevel(debug ? Level.DEBUG : Level.INFO);
        // Statements log at DEBUG only when both flags are set. Otherwise the level is cleared to
        // null, and the logger inherits from its parents.
        Logger.getLogger(DataSource.class).setLevel(debug && logStatements ? Level.DEBUG : null);
        jamfLog.info("Debug logging " + (debug ? "enabled" : "disabled") + (user != null ? " by " + user.getName() : ""));
        // Always returns true. The level change itself cannot fail here.
        return true;
    }
}
