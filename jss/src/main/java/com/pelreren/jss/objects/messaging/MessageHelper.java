package com.pelreren.jss.objects.messaging;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.utils.DateUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The helper class for the Message object.
 */


@DependsOn({LDAPServerHelper.class})
public class MessageHelper extends CRUDHelper<Message> {

    private static Logger jamfLog = Logger.getLogger(MessageHelper.class);

    // This flag is public, static and mutable, so any caller can change it.
    public static boolean UPGRADE_TO_90_DISABLE_FULL_LOOKUPS = true;

    /**
     * Constructor
     */
    public MessageHelper() {
        super(new Message());
    }

    /**
     * Cached messages, also indexed by ID and by lower-case name
     */
    private static List<Message> messages = null;
    // These maps are null until the first refresh() fills them.
    private static Map<Integer, Message> messagesByID = null;
    private static Map<String, Message> messagesByName = null;

    //** CREATE METHODS

    /**
     * Create this Message in the database
     */
    @Override
    protected boolean create(Message message) {
        PreparedStatement ps = null;
        try {
            // sql for creating the object
            final String STATEMENT_INSERT = "INSERT INTO messages (display_name, initial_entry_date_epoch) VALUES (?, ?)";

            ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);

            //minimal information
            ps.setString(1, Long.toString(DateUtils.now())); // placeholder name until the update below
            // The same current time is used as the initial entry date. The later update()
            // overwrites it with the message's own entry date.
            ps.setLong(2, DateUtils.now());

            // store the auto-generated ID
            message.setID(DataSource.executeInsertAndReturnAutoID(ps));

            // write the object to the database; and reutrn
            return update(message);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            // close the statement
            DataSource.closeStatement(ps);
        }
    }

    //** READ METHODS

    /**
     * Reads an object of this type from the database given its ID. This method
     * only handles basic #s; if subobjects need to be handled, then they should
     * be handled in the calling object.
     */
    @Override
    protected Message read(int id) {
        Message message = null;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // go through to get a list of them
            final String STATEMENT_SELECT_BY_ID = "SELECT * FROM messages WHERE message_id=?";
            ps = DataSource
                    .prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);

            // message_id selects at most one row. When no row matches, the result stays null.
            while (rs.next()) {
                message = new Message(rs);
            } // end while

        } catch (Exception e) {
            jamfLog.error(e, e);
            return message;

        } finally {
            // close the resources from this round
            DataSource.closeResultSet(ps, rs);
        }

        // return
        return message;
    }

    //** UPDATE METHODS

    /**
     * Updates the Message, including the "badge" and "sound"s.
     */
    @Override
    protected boolean update(Message message) {
        PreparedStatement ps = null;
        try {
            //* UPDATE THE MESSAGE RECORD **///

            // sql for updating the object
            final String SQL_STRING = "UPDATE messages "
                    + "SET display_name=?, "
                    + "badge=?, "
                    + "sound=?, "
                    + "message_type=?, "
                    + "initial_entry_date_epoch=?, "
                    + "message_contents=? "
                    + "WHERE message_id=?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);


            ps.setString(1, message.getName());
            // Booleans are stored as 1 or 0, which the Message ResultSet constructor reads back
            // with == 1.
            ps.setInt(2, message.isBadge() ? 1 : 0);
            ps.setInt(3, message.isSound() ? 1 : 0);
            ps.setString(4, message.getMessageType());
            // Stored as epoch milliseconds. An entry date never loaded is stored as 0.
            ps.setLong(5, message.getEntryDate().getTime().getTime());
            ps.setString(6, message.getMessageContents());

            // where ID
            ps.setInt(7, message.getID());


            // execute the statement
            DataSource.execute(ps);


        } catch (Exception e) {
            // log it
            jamfLog.error(e, e);
            return false;
        } finally {
            // close the statement
            DataSource.closeStatement(ps);
        }
        // return success
        return true;
    }

    //** DELETE METHODS

    /**
     * Deletes a Message.
     */
    @Override
    protected boolean delete(Message message) {
        PreparedStatement ps = null;
        try {
            // sql for deleting the object
            final String STATEMENT_DELETE = "DELETE FROM messages WHERE message_id=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, message.getID());

            // do it
            DataSource.execute(ps);

        } catch (Exception e) {
            jamfLog.error(e, e);
            return false;
        } finally {
            // close the statement
            DataSource.closeStatement(ps);
        }
        // return
        return true;
    }

    //** RELATIONSHIP METHODS

    /**
     * Every object which is associated with this object should be obtained as
     * a default list (for example, all group objects) from here and stored
     * in a static data structure. Otherwise, only list data necessary in real
     * time to the calling objects should be retrieved.
     */

    /**
     * Refresh the cached messages.
     */
    @Override
    public void refresh() {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {

            // holding object for the new lists when hiting the db
            List<Message> messagesTmp = new ArrayList<Message>();
            // New collections are filled first and then swapped in, so readers never see a
            // half-built cache. On failure, the previous cache is kept.
            Map<Integer, Message> messagesByIDTmp = new HashMap<Integer, Message>();
            Map<String, Message> messagesByNameTmp = new HashMap<String, Message>();

            // go through to get a list of them
            final String STATEMENT_SELECT_ALL = "SELECT * FROM messages";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
            rs = DataSource.executeQuery(ps);

            Message message;
            while (rs.next()) {
                // grab them
                message = new Message(rs);

                // add to the main list
                messagesTmp.add(message);

                // index it
                messagesByIDTmp.put(message.getID(), message);

                // index by name
                messagesByNameTmp.put(message.getName().toLowerCase(), message);

            } // end while


            // repoint the main variables
            messages = messagesTmp;
            messagesByID = messagesByIDTmp;
            messagesByName = messagesByNameTmp;

            // The base refresh runs only after the new cache is in place.
            super.refresh();


        }
        // catch
        catch (Exception e) {
            jamfLog.error(e, e);
        }

        // finally
        finally {
            // close the resources from this round
            DataSource.closeResultSet(ps, rs);

        }

    } // end refresh()


    /**
     * Returns all messages. Threadsafe.
     */
    public static synchronized List<Message> getMessages() {
        // Returns the shared cached list, which is null before the first refresh.
        return messages;
    } // end getMessages()

    /**
     * Returns a list of the messages with the given IDs, sorted by name.
     */
    public static synchronized List<Message> getMessages(List<Integer> messageIDs) {
        List<Message> messages = new ArrayList<Message>();
        // IDs not in the cache are skipped. A null entry in the list throws NullPointerException
        // when unboxed.
        for (int i : messageIDs) {
            Message d = getMessageByID(i);
            if (d != null) {
                messages.add(d);
            } // end if
        } // end for

        // sort them
        messages = sortByName(messages);


        // return
        return messages;
    } // end getMessages()

    /**
     * Returns messages, indexed by id
     */
    private static Map<Integer, Message> getMessagesByID() {
        return messagesByID;
    }

    /**
     * Returns messages, indexed by name
     */
    private static Map<String, Message> getMessagesByName() {
        return messagesByName;
    }

    /**
     * Returns a message with the given
     * ID.
     */
    public static Message getMessageByID(int id) {
        // Throws NullPointerException if the cache has not been loaded yet.
        return getMessagesByID().get(id);
    }

    /**
     * Returns the message with the given ID, given as a string, read from the database.
     */
    public static Message getMessageByID(String StringID) {
        // Ensure int
        int id = -1;
        // An unparsable string leaves the id at -1, the default ID of an unsaved Message.
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            // ignore
        } // end try/catch

        Message message = null;

        // Data access objects
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {


            // create the sql query
            String sqlQuery = "select msg.message_id, msg.display_name, msg.badge, msg.sound, msg.message_type,  "
                    + "msg.initial_entry_date_epoch, msg.message_contents "
                    + "from messages msg "
                    + "where msg.message_id=?";

            // Prepare the statement and execute from the frontend
            ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);


            while (rs.next()) {
                // Pass the result set to the message object, and let it parse all
                // the fields -- it can do that much better than we can
                message = new Message(rs);
            } // end while


        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            // close
            DataSource.closeResultSet(ps, rs);
        }

        // return the queried message
        return message;
    }

    /**
     * Returns a Message with the given
     * name.
     */
    public static Message getMessageByName(String name) {
        // A null name throws NullPointerException.
        return getMessagesByName().get(name.toLowerCase());
    }

    /**
     * Returns the messages received by the device with the given
     * UDID. This method retrieved directly from the source,
     * and thus bypasses the cache.
     *
     * @return A list of messages that have been sent to the device
     * @locks None.
     */
    public static List<Message> getMessagesByUDID(String udid) {

        // message object to store the returned messages in.
        List<Message> messages = new ArrayList<Message>();
        // A null UDID returns an empty list without querying.
        if (udid == null) {
            return messages;
        } // end if

        // Data access objects
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {


            // create the sql query
            String sqlQuery =
                    "select mdm.mobile_device_management_command_id, mdm.message_id," +
                            "mdm.device_id,mdm.uuid,  mdm.date_sent_epoch, mdm.date_received_epoch, mdm.date_read_epoch, " +
                            " msg.display_name, msg.message_contents, msg.badge, msg.sound, " +
                            " msg.initial_entry_date_epoch, msg.message_type " +
                            " from mobile_device_management_commands mdm " +
                            " join messages msg on mdm.message_id = msg.message_id where uuid = ?";

            // Prepare the statement and execute from the frontend
            ps = DataSource.prepareStatementForExecuteQuery(sqlQuery);
            // Every command row for the device yields its own Message object, so one message sent
            // twice appears twice.
            ps.setString(1, udid);
            rs = DataSource.executeQuery(ps);

            Message message = null;
            while (rs.next()) {
                // Pass the result set to the message object, and let it parse all
                // the fields -- it can do that much better than we can
                message = new Message(rs);
                messages.add(message);
            } // end while

        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            // close
            DataSource.closeResultSet(ps, rs);
        } // end try

        // return to the caller
        return messages;
    }


    /**
     * Returns true if another message already uses the given message's name.
     */
    public static boolean nameExists(Message message) {
        Message existing = getMessageByName(message.getName());
        // A message is not its own duplicate. An unsaved message has ID -1, so any match by name
        // counts.
        if (null != existing && existing.getID() != message.getID()) {
            return true;
        } else {
            return false;
        } // end if/else
    } // end nameExists()

    /**
     * Returns a list of options for the following
     * fields: message type
     */
    public static InputField.SelectOptions getMessageTypeOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(Message.MESSAGE_TYPE_APP_UPDATE);
        options.addOption(Message.MESSAGE_TYPE_POLICY_UPDATE);
        options.addOption(Message.MESSAGE_TYPE_PUB_UPDATE);
        options.addOption(Message.MESSAGE_TYPE_SENDSTRING);

        return options;
    } // end getMessageTypeOptions()

    /**
     * Gets the objects of this type that depend on the given
     * object. This method directs the call to others, if any.
     */
    @Override
    public List<Message> getDependsOn(CRUDObject dependency) {

        // the list of results
        List<Message> messages = new ArrayList<Message>();

        // call on all other types
        if (dependency instanceof LDAPServer) {
            messages.addAll(getMessagesByLDAPServer(dependency.getID()));
        }


        // done, return
        return messages;
    } // end getDependsOn()

    //** LDAP METHODS


    /**
     * Returns the messages which depend on the given LDAP server ID.
     */
    private static List<Message> getMessagesByLDAPServer(int serverID) {
        List<Message> messages = new ArrayList<Message>();

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // the sql
            String sql = "SELECT a.* FROM messages a "
                    + " JOIN " + new Message().getDeploymentTable() + " b on a.message_id = b.message_id "
                    + " WHERE b.target_ldap_server_id = ?";

            // set up
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            // Messages are returned once for each matching deployment row, so repeats are
            // possible.
            ps.setInt(1, serverID);

            // execute
            rs = DataSource.executeQuery(ps);

            // create the message against
            // each result
            while (rs.next()) {
                // parse the message
                messages.add(new Message(rs));
            } // end while


        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            // close resources
            DataSource.closeResultSet(ps, rs);
        } // end try .. catch .. finally

        return messages;
    } // end getMessagesByLDAPServer()


    /**
     * Messages provide no frequency distribution metric; always returns null.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {

        return null;
    }


}
