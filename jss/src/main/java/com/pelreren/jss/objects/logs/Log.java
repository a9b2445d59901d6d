package com.pelreren.jss.objects.logs;

import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * A log containing a list of log actions.<br>
 * Log types and statuses are defined as constants at the top of this class.
 */
public class Log implements Comparable<Log> {

    // Log Types
    /**
     * Autorun event log type.
     */
    public static final String TYPE_AUTORUN = "Autorun";
    /**
     * Policy event log type.
     */
    public static final String TYPE_POLICY = "Policy";
    /**
     * OS X Configuration Profile log type.
     */
    public static final String TYPE_OSX_CONFIGURATION_PROFILE = "OS X Configuration Profile";
    /**
     * Remote event log type.
     */
    public static final String TYPE_REMOTE = "Remote";
    /**
     * Self Healing type.
     */
    public static final String TYPE_SELF_HEALING = "healing";
    /**
     * VNC type.
     */
    public static final String TYPE_VNC = "vnc";
    // Statuses
    /**
     * Completed log status.  Assumed when no status is set and <code>error = false</code>.
     */
    public static final String STATUS_COMPLETED = "Completed";
    /**
     * Pending log status.
     */
    public static final String STATUS_PENDING = "Pending";
    /**
     * Failed log status.  Assumed when no status is set and <code>error = true</code>.
     */
    public static final String STATUS_FAILED = "Failed";
    /**
     * A value of -1 means no database row has been assigned yet, and the same -1 also marks a
     * missing computer or user.
     */
    private int id = -1;
    private String type = "";
    private int computerID = -1;
    private int userID = -1;
    /**
     * Defaults to the epoch rather than null, so compareTo and getObjectDescription work on an
     * empty log.
     */
    private GregorianCalendar dateEntered = DateUtils.getGCFromEpoch(0L);
    private boolean error = false;
    /**
     * Null status means getStatus derives the value from error instead.
     */
    private String status = null;
    /**
     * Starts out empty rather than null, but setLogActions can later replace it with null.
     */
    private List<LogAction> logActions = new ArrayList<LogAction>();

    /**
     * Constructs an empty log object.
     */
    public Log() {
    }

    /**
     * Constructs a log object from a database result set.
     *
     * @param rs A result set query containing a log object signature
     * @throws java.sql.SQLException When an error occurs while reading the result set.
     */
    public Log(ResultSet rs) throws SQLException {
        // Reads only the log columns; log actions and status are not loaded here and keep their
        // defaults.
        this();
        id = rs.getInt("log_id");
        type = rs.getString("type");
        computerID = rs.getInt("computer_id");
        userID = rs.getInt("user_id");
        // The stored epoch value is passed to DateUtils unchanged.
        dateEntered = DateUtils.getGCFromEpoch(rs.getLong("date_entered_epoch"));
        error = rs.getBoolean("error");
    }

    /**
     * Constructs a new log of the given type for the given computer and user at the current time.
     *
     * @param shell The computer the log belongs to, or null for none
     * @param user  The user the log belongs to, or null for none
     * @param type  The log type
     */
    public Log(ManagementShell shell, Account user, String type) {
        this();
        setType(type);
        // A null shell or user becomes -1, the same "none" value the field defaults to.
        setComputerID(shell == null ? -1 : shell.getID());
        setUserID(user == null ? -1 : user.getID());
        // The time is taken at construction, not at the moment the log is saved.
        setDateEntered(new GregorianCalendar()); // Now
    }

    /**
     * Constructs a new log of the given type and status for the given computer and user at the current time.
     *
     * @param shell  The computer the log belongs to, or null for none
     * @param user   The user the log belongs to, or null for none
     * @param type   The log type
     * @param status The log status
     */
    public Log(ManagementShell shell, Account user, String type, String status) {
        this(shell, user, type);
        setStatus(status);
    }

    /**
     * Gets the ID of this log.
     *
     * @return The ID
     */
    public int getID() {
        return id;
    }

    /**
     * Gets a unique identifier of this log object.
     *
     * @return The uid
     */
    public String getUID() {
        // The "99_" prefix keeps log UIDs apart from other object types that share the same
        // numeric IDs, such as LogAction's "100_".
        return "99_" + getID();
    }

    /**
     * Gets the name of the log.  Always returns null.
     *
     * @return null
     */
    public String getName() {
        return null;
    }

    /**
     * Sets the ID of the log
     *
     * @param id The ID
     */
    public void setID(int id) {
        this.id = id;
    }

    /**
     * Set the name of the log.  Does nothing since the log has no name.
     *
     * @param name The name to set.
     */
    public void setName(String name) {
    }

    /**
     * Provides a description of this log object and its properties.
     *
     * @param html HTML format if true
     * @return The description
     */
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("ID", id);
        desc.addAttribute("Type", type, false);
        desc.addAttribute("Computer ID", computerID);
        desc.addAttribute("User ID", userID);
        // Written as milliseconds since the epoch.
        desc.addAttribute("Date Entered Epoch", dateEntered.getTime().getTime());
        desc.addAttribute("Error", error);
        return desc.toString();
    }

    /**
     * Gets the type of job the computer submitted the log on.
     *
     * @return The type of the job.<br>
     * This value will always be one of the constants in this object plus whatever custom job types may be defined.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type of job of the log.
     *
     * @param type The type of the job
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the ID of the computer the log was submitted from
     *
     * @return The ID of the computer
     */
    public int getComputerID() {
        return computerID;
    }

    /**
     * Sets the ID of the computer the log was submitted from
     *
     * @param computerID The ID of the computer
     */
    public void setComputerID(int computerID) {
        this.computerID = computerID;
    }

    /**
     * Gets the ID of the user associated with this log.
     *
     * @return The userID
     */
    public int getUserID() {
        return userID;
    }

    /**
     * Sets the ID of the user associated with this log
     *
     * @param userID The user ID
     */
    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * Gets the date this log was entered into the database.
     *
     * @return The date this log was added to the database.
     */
    public GregorianCalendar getDateEntered() {
        return dateEntered;
    }

    /**
     * Sets the date this log was entered into the database.
     *
     * @param dateEntered The date the log was entered into the database.
     */
    public void setDateEntered(GregorianCalendar dateEntered) {
        this.dateEntered = dateEntered;
    }

    /**
     * Sets the date this log was entered into the database.
     *
     * @param date The date the log was entered into the database.
     */
    public void setDateEntered(Date date) {
        // Builds a fresh calendar from the Date; a null date would throw here.
        dateEntered = new GregorianCalendar();
        dateEntered.setTime(date);
    }

    /**
     * Gets whether or not the log was submitted on error.
     *
     * @return Whether or not the log was submitted on error.
     */
    public boolean isError() {
        return error;
    }

    /**
     * Sets whether or not this log was submitted as a result of an error.
     *
     * @param error Whether or not this log was submitted as a result of an error.
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Gets the status of this log.  If no status is set, Failed is assumed for error logs and Completed otherwise.
     *
     * @return The status of this log.  See Constants.
     */
    public String getStatus() {
        // An explicit status always wins; otherwise error maps to Failed and no error maps to
        // Completed.
        return status == null ? (isError() ? STATUS_FAILED : STATUS_COMPLETED) : status;
    }

    /**
     * Sets the status of this log.  See Constants.
     *
     * @param status The status of this log.  See Constants.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Gets the granular log actions that compose this log.
     *
     * @return The List of LogActions
     */
    public List<LogAction> getLogActions() {
        // Returns the live list, so changes made by callers affect this log.
        return logActions;
    }

    /**
     * Sets the granular log actions that compose this log.
     *
     * @param logActions A list of all log actions on this log object.
     */
    public void setLogActions(List<LogAction> logActions) {
        this.logActions = logActions;
    }

    /**
     * Removes all log actions from this log object
     */
    public void clearLogActions() {
        // Swaps in a new list instead of clearing, so a list passed to setLogActions is left as it
        // was.
        logActions = new ArrayList<LogAction>();
    }

    /**
     * Adds a log action to this log object.
     *
     * @param logAction The logAction to add.
     */
    public void addLogAction(LogAction logAction) {
        logActions.add(logAction);
    }

    /**
     * Provides a comparison between this log and the given log.  Comparison is done on fields in the following order:<br>
     * 1. Date Entered
     *
     * @param o The log to compare this log to
     */
    @Override
    public int compareTo(Log o) {
        // Orders logs by date entered only, so logs entered at the same time compare as equal even
        // when their IDs differ.
        return getDateEntered().compareTo(o.getDateEntered());
    }
}
