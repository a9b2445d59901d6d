/*
 * Stores startup messages in the startup_message_localized table and keeps a static cache of every
 * row in three views: a list, a map by ID and a map by display language name. The static getters
 * fill the cache on first use by calling refresh under the class lock, then hand back the shared
 * collections. create inserts a row to obtain the generated key and then writes the fields through
 * update. Every statement is closed in a finally block, and errors are logged and reported as
 * false or null.
 */
package com.pelreren.jss.objects.startupmessages;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StartupMessageHelper extends CRUDHelper<StartupMessage> {

    private static Logger jamfLog = Logger.getLogger(StartupMessageHelper.class);

    /**
     * refresh replaces all three caches together, so the getters test only messages to decide
     * whether a load is needed.
     */
    private static List<StartupMessage> messages = null;
    private static Map<Integer, StartupMessage> messagesById = null;
    private static Map<String, StartupMessage> messagesByLanguage = null;

    public StartupMessageHelper() {
        super(new StartupMessage());
    }

    @Override
    protected boolean create(StartupMessage message) {
        PreparedStatement ps = null;
        try {
            // The empty column list inserts a row with no explicit values; its generated key is
            // set on the message before update writes the language and description.
            String STATEMENT_INSERT
                    = "INSERT INTO startup_message_localized ()"
                    + " VALUES ()";
            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
            message.setID(DataSource.executeInsertAndReturnAutoID(ps));
            update(message);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    /**
     * Returns the message for the ID, or null when no row matches or the query fails; if several
     * rows matched, the last one read would be returned.
     */
    @Override
    protected StartupMessage read(int id) {
        StartupMessage message = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID
                    = "SELECT * FROM startup_message_localized"
                            + " WHERE startup_message_localized_id=?";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                message = new StartupMessage(rs);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return message;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return message;
    }

    @Override
    protected boolean update(StartupMessage message) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_UPDATE
                    = "UPDATE startup_message_localized SET language_code=?, message_description=?"
                    + " WHERE startup_message_localized_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            ps.setString(1, message.getLanguageCode());
            ps.setString(2, message.getDescription());
            ps.setInt(3, message.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        return true;
    }

    @Override
    protected boolean delete(StartupMessage message) {
        PreparedStatement ps = null;
        try {
            String STATEMENT_DELETE
                    = "DELETE FROM startup_message_localized"
                    + " WHERE startup_message_localized_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, message.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }
        return true;
    }

    /**
     * Swaps in new empty collections before querying, so a failed query leaves them holding only
     * the rows read before the error. Rows with the same display language overwrite each other in
     * messagesByLanguage, and the last row read wins. For example, two rows with code "de" leave
     * only the second under that language's name.
     */
    @Override
    public void refresh() {
        messages = new ArrayList<StartupMessage>();
        messagesById = new HashMap<Integer, StartupMessage>();
        messagesByLanguage = new HashMap<String, StartupMessage>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT_BY_ID
                    = "SELECT * FROM startup_message_localized";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            rs = DataSource.executeQuery(ps);

            while (rs.next()) {
                StartupMessage message = new StartupMessage(rs);
                messages.add(message);
                messagesById.put(message.getID(), message);
                messagesByLanguage.put(message.getName(), message);
            }
        } catch (Exception e) {
            jamfLog.error(e, e);
            return;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
    }

    /**
     * Synchronized with the other two getters, so only one caller fills an empty cache; the
     * returned list is the shared cache, not a copy.
     */
    public static synchronized List<StartupMessage> getMessages() {
        if (messages == null) {
            new StartupMessageHelper().refresh();
        }

        return messages;
    }

    public static synchronized Map<Integer, StartupMessage> getMessagesById() {
        if (messages == null) {
            new StartupMessageHelper().refresh();
        }

        return messagesById;
    }

    public static synchronized Map<String, StartupMessage> getMessagesByLanguage() {
        if (messages == null) {
            new StartupMessageHelper().refresh();
        }

        return messagesByLanguage;
    }

    /**
     * The query yields a single row: the total row count with an empty metricType column.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM startup_message_localized");
    }
}
