package com.pelreren.jss.objects.userpreferences;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.user.Account;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A bit like the UNIX defaults command, this class gets and sets user
 * preferences across the class
 *
 */
public class DefaultsCommand {

    private static Logger jamfLog = Logger.getLogger(DefaultsCommand.class);
    public static final String PREFERENCE_KEY_NAME_DEFAULT_COMPUTER_DISPLAY_HEADINGS = "computerDisplayHeadings";
    public static final String PREFERENCE_KEY_NAME_EMAIL_NOTIFICATION = "emailNotification";
    public static final String PREFERENCE_KEY_NAME_WEB_NOTIFICATION = "webNotification";
    public static final String PREFERENCE_KEY_NAME_DEFAULT_MOBILE_DEVICE_DISPLAY_HEADINGS = "mobileDeviceDisplayHeadings";
    public static final String PREFERENCE_KEY_NAME_DEFAULT_USER_DISPLAY_HEADINGS = "userDisplayHeadings";
    public static final String PREFERENCE_KEY_NAME_LAST_SITE_ID = "lastSiteID";
    public static final String PREFERENCE_KEY_NAME_COMPUTERS_SEARCH_TYPE = "searchTypeComputers";
    public static final String PREFERENCE_KEY_NAME_MOBILE_DEVICES_SEARCH_TYPE = "searchTypeMobileDevices";
    public static final String PREFERENCE_KEY_NAME_USER_CONTENTS_SEARCH_TYPE = "searchTypeUserContents";
    public static final String PREFERENCE_KEY_NAME_RESULTS_PER_PAGE = "resultsPerPage";
    public static final String PREFERENCE_KEY_NAME_DASHBOARD = "dashboard";
    public static final String PREFERENCE_KEY_NAME_LANGUAGE_LOCALE = "languageLocale";
    public static final String PREFERENCE_KEY_NAME_DATE_LOCALE = "dateLocale";
    public static final String PREFERENCE_KEY_NAME_TIMEZONE_REGION = "timezoneRegion";
    public static final String PREFERENCE_KEY_NAME_LOCAL_TIMEZONE = "localTimezone";

    //allow user preferences for all advanced and simple search options
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER = "computerSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_APPLICATION = "computerApplicationsSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_FONT = "computerFontsSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_PLUGIN = "computerPluginsSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_ACCOUNTS = "computerAccountsSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_USAGE = "computerApplicationUsageSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_RECEIPTS = "computerPackageReceiptsSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_PRINTERS = "computerPrintersSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_SERVICES = "computerServicesSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_COMPUTER_SOFTWRARE_UPDATE = "computerSoftwareUpdateSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_PERIPHERAL = "peripheralSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_MOBILE_DEVICE = "mobileDeviceSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_MOBILE_DEVICE_APP = "mobileDeviceAppSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_USER = "userSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_USER_CONTENT = "userContentSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_USER_CONTENT_MOBILE_APP = "userContentMobileAppSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_USER_CONTENT_OSX_APP = "userContentOSXAppSearchMethod";
    public static final String PREFERENCE_KEY_NAME_SEARCH_TYPE_USER_CONTENT_EBOOK = "userContentEbookSearchMethod";

    //BEGIN READ/WRITE METHODS
    /**
     * Deletes a key pair from a user's preferences set
     *
     * @param user The user to delete from
     * @param key The name of the preference to delete
     */
    public static void defaultsDelete(Account user, String key) {
        // Preferences are stored as rows of (username, key_pair_name, key_pair_value), so one key
        // may hold several rows; this removes every row for the key, whatever its value.
        PreparedStatement ps = null;
        try {
            String STATEMENT_DELETE = "DELETE FROM user_preferences WHERE username=? AND key_pair_name=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setString(1, user.getName());
            ps.setString(2, key);
            DataSource.execute(ps);
        } catch (SQLException t) {
            // SQL failures are logged and swallowed, so callers cannot tell whether anything was
            // deleted.
            jamfLog.error("Error creating deleting user preferences: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Deletes a key pair from a user's preferences set
     *
     * @param user The user to delete from
     * @param key The name of the preference to delete
     * @param value the value of the preference to delete
     */
    public static void defaultsDelete(Account user, String key, String value) {
        PreparedStatement ps = null;
        try {
            // Only the rows whose value matches exactly are removed; other values stored under the
            // same key stay.
            String STATEMENT_DELETE = "DELETE FROM user_preferences WHERE username=? AND key_pair_name=? AND key_pair_value=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setString(1, user.getName());
            ps.setString(2, key);
            ps.setString(3, value);
            DataSource.execute(ps);
        } catch (SQLException t) {
            jamfLog.error("Error creating deleting user preferences: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Deletes a key pair from a user's preferences set
     *
     * @param key The name of the preference to delete
     * @param value the value of the preference to delete
     */
    public static void defaultsDelete(String key, String value) {
        PreparedStatement ps = null;
        try {
            // No username condition, so this removes the matching key and value pair from every
            // user's preferences.
            String STATEMENT_DELETE = "DELETE FROM user_preferences WHERE key_pair_name=? AND key_pair_value=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setString(1, key);
            ps.setString(2, value);
            DataSource.execute(ps);
        } catch (SQLException t) {
            jamfLog.error("Error creating deleting user preferences: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Add a new user preference
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @param value value for name./value pair
     */
    public static void defaultsAdd(Account user, String key, int value) {
        defaultsAdd(user, key, Integer.toString(value));
    }

    /**
     * Add a new user preference
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @param value value for name./value pair
     */
    public static void defaultsAdd(Account user, String key, boolean value) {
        defaultsAdd(user, key, Boolean.toString(value));
    }

    /**
     * Add a new user preference
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @param value value for name./value pair
     */
    public static void defaultsAdd(Account user, String key, String value) {
        // A single value goes through the batch path as a one-element list.
        defaultsAdd(user, key, Arrays.asList(value));
    }

    /**
     * Add a new user preference
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @param values values for name./value pair
     */
    public static void defaultsAdd(Account user, String key, List<String> values) {
        // Rows are appended, never replaced, so calling this twice with the same value stores
        // duplicates; use defaultsWrite to replace.
        PreparedStatement ps = null;
        try {
            String STATEMENT_INSERT = "INSERT INTO user_preferences (username, key_pair_name, key_pair_value) VALUES(?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setString(1, user.getName());
            ps.setString(2, key);

            // Username and key stay bound across batch entries, so only the value parameter
            // changes per row. An empty list adds no rows.
            for (String value : values) {
                ps.setString(3, value);
                ps.addBatch();
            }

            DataSource.executeBatch(ps);

        } catch (SQLException t) {
            // A failed batch is only logged, so a preceding delete from defaultsWrite may leave
            // the key with no rows at all.
            jamfLog.error("Error inserting user preferences: ", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Delete all preferneces with key name, then adds the new one.
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @param value value for name./value pair
     */
    public static void defaultsWrite(Account user, String key, int value) {
        defaultsWrite(user, key, Integer.toString(value));
    }

    /**
     * Delete all preferneces with key name, then adds the new one.
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @param value value for name./value pair
     */
    public static void defaultsWrite(Account user, String key, boolean value) {
        defaultsWrite(user, key, Boolean.toString(value));
    }

    /**
     * Delete all preferneces with key name, then adds the new one.
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @param value value for name./value pair
     */
    public static void defaultsWrite(Account user, String key, String value) {
        // The delete runs before the null check, so writing null clears the key and stores
        // nothing.
        defaultsDelete(user, key);
        if (value == null) {
            return;
        }
        defaultsAdd(user, key, value);
        // The cached page size on the Account is kept in step with the stored value. A non-numeric
        // value throws NumberFormatException here, after the row has already been inserted.
        if (key.equals(PREFERENCE_KEY_NAME_RESULTS_PER_PAGE)) {
            user.setResultsPerPage(Integer.parseInt(value));
        }
    }

    /**
     * Delete all preferneces with key name, then adds the new one.
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @param values values for name./value pair
     */
    public static void defaultsWrite(Account user, String key, List<String> values) {
        // Delete and insert are separate statements, so a reader in between can see the key empty.
        // An empty list leaves the key cleared.
        defaultsDelete(user, key);
        defaultsAdd(user, key, values);
    }

    /**
     * Read one user preference
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @return string value for name/value pair
     */
    public static String defaultsRead(Account user, String key) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT = "SELECT key_pair_value FROM user_preferences WHERE username=? AND key_pair_name=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT);
            ps.setString(1, user.getName());
            ps.setString(2, key);
            rs = DataSource.executeQuery(ps);
            // A missing key and a failed query both return the empty string, never null. When
            // several rows exist, the one returned depends on the row order the database gives
            // back.
            if (!rs.next()) {
                return "";
            }
            return rs.getString("key_pair_value");
        } catch (SQLException t) {
            jamfLog.error("Error reading user preference: ", t);
            return "";
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Read one user preference as an int
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @return int value for name/value pair
     */
    public static int defaultsReadInt(Account user, String key) {
        // Missing, empty or non-numeric values all fall back to 0, so a stored 0 cannot be told
        // apart from an absent key.
        int value = 0;
        try {
            value = Integer.parseInt(defaultsRead(user, key));
        } catch (Exception t) {
        }
        return value;
    }

    /**
     * Read one user preference as a boolean
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @return boolean value for name/value pair
     */
    public static boolean defaultsReadBoolean(Account user, String key) {
        // Only a case-insensitive "true" yields true; missing or any other text reads as false.
        boolean value = false;
        try {
            value = Boolean.parseBoolean(defaultsRead(user, key));
        } catch (Exception t) {
        }
        return value;
    }

    /**
     * Read a set of user preferences as a list
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @return list of string values for name/value pair
     */
    public static List<String> defaultsReadArrayList(Account user, String key) {
        // Returns an empty list, never null, both when no rows exist and when the query fails. Row
        // order is whatever the database returns.
        List<String> values = new ArrayList<String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT = "SELECT key_pair_value FROM user_preferences WHERE username=? AND key_pair_name=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
            ps.setString(1, user.getName());
            ps.setString(2, key);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                values.add(rs.getString("key_pair_value"));
            }
        } catch (SQLException t) {
            jamfLog.error("Error reading user preferences: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return values;
    }

    /**
     * Read a set of user preferences as a hash set
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @return hash set of string values for name/value pair
     */
    public static Set<String> defaultsReadHashSet(Account user, String key) {
        Set<String> values = new HashSet<String>();
        // Duplicate stored values collapse into one, and the stored order is lost.
        values.addAll(defaultsReadArrayList(user, key));
        return values;
    }

    /**
     * Checks whether a user preference with the given key exists
     *
     * @param user user for preference
     * @param key key for name/value pair
     * @return true if at least one value is stored for the key
     */
    public static boolean defaultsKeyExists(Account user, String key) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Exists means at least one row, including a row whose value is the empty string.
            String STATEMENT_SELECT = "SELECT key_pair_value FROM user_preferences WHERE username=? AND key_pair_name=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_SELECT);
            ps.setString(1, user.getName());
            ps.setString(2, key);
            rs = DataSource.executeQuery(ps);
            if (!rs.next()) {
                return false;
            }
            return true;
        } catch (SQLException t) {
            jamfLog.error("Error reading user preference: ", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        // A query failure is reported as the key not existing.
        return false;
    }
}
