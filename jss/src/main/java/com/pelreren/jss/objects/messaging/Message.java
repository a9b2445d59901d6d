package com.pelreren.jss.objects.messaging;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Represents a message which has been sent to a device.
 */


public class Message extends DeployableObject implements Cloneable {

    private static Logger jamfLog = Logger.getLogger(Message.class);

    // Main fields
    private int id = -1;
    private String name = "";
    private boolean badge = false;
    private boolean sound = false;
    private String messageType = "string";
    private GregorianCalendar entryDate = new GregorianCalendar();
    private String messageContents = "";

    public static final String MESSAGE_TYPE_SENDSTRING = "string";
    public static final String MESSAGE_TYPE_APP_UPDATE = "app_update";
    public static final String MESSAGE_TYPE_PUB_UPDATE = "pub_update";
    public static final String MESSAGE_TYPE_POLICY_UPDATE = "policy_udpate";
    public static final String DEVICE_TYPE_COMPUTER = "computer";
    public static final String DEVICE_TYPE_MOBILE = "mobile";


    //** CONSTRUCTION

    /**
     * Initialize permissions
     */
    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "";
        humanReadableNamePlural = "";

        // Epoch zero marks an entry date that was never loaded. The ResultSet constructor replaces
        // it with the stored value.
        entryDate.setTimeInMillis(0);

    }

    public Message() {
        init();
    }

    /**
     * Builds a message from the current row. The row must contain message_id, display_name, badge,
     * sound, message_type, initial_entry_date_epoch and message_contents.
     */
    public Message(ResultSet rs) throws SQLException {
        init();
        this.setID(rs.getInt("message_id"));
        this.setName(rs.getString("display_name"));
        // Only a stored 1 means true, so any other value, such as 2, reads as false. update()
        // writes 1 or 0 to match.
        this.setBadge(rs.getInt("badge") == 1);
        this.setSound(rs.getInt("sound") == 1);
        this.setMessageType(rs.getString("message_type"));
        this.setEntryDate(DateUtils.getGCFromEpoch(rs.getLong("initial_entry_date_epoch")));
        this.setMessageContents(rs.getString("message_contents"));
    }

    //** MANAGERS

    @Override
    public boolean create(Account user) {
        // Each call builds a fresh helper, so no helper state is kept between operations.
        return new MessageHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new MessageHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new MessageHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new MessageHelper().delete(this, user);
    }

    //** GETTERS AND SETTERS

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public boolean isBadge() {
        return badge;
    }

    public void setBadge(boolean badge) {
        this.badge = badge;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public GregorianCalendar getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(GregorianCalendar entryDate) {
        this.entryDate = entryDate;
    }

    public String getMessageContents() {
        return messageContents;
    }

    public void setMessageContents(String message) {
        this.messageContents = message;
    }

    //** HELPER METHODS

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MESSAGE;
    }

    /**
     * Creates a copy of the message
     */
    @Override
    public Message getCopy() {
        Message o = null;
        try {
            o = (Message) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("Dock Item CloneNotSupportedException " + cnse, cnse);
        }
        return o;
    }

    /**
     * Sets the information about the message from the XML sent to the API.
     * Returns an empty string on success, otherwise an error message.
     */
    public String set_message(List<XMLObjectPair> fields) {
        // An empty string means success. Any non-empty value is the error text returned to the
        // caller.
        String worked = "";

        // iterate through
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {

                // The XML id is never applied, so the API cannot change a message's identity.
                if ("id".equals(fieldName)) {
                    //ignore
                } else if ("name".equals(fieldName)) {
                    this.setName(((String) fieldValue));
                } else if ("badge".equals(fieldName)) {
                    // Only the exact lowercase "true" sets the flag, so "TRUE" or "1" clear it. A
                    // non-String value throws ClassCastException, which is caught below.
                    this.setBadge(((String) fieldValue).equals("true"));
                } else if ("sound".equals(fieldName)) {
                    this.setSound(((String) fieldValue).equals("true"));
                } else if ("message_type".equals(fieldName)) {
                    this.setMessageType(((String) fieldValue));
                } else if ("initial_entry_date_epoch".equals(fieldName)) {
                    //ignore, not modifiable
                } else if ("message_content".equals(fieldName)) {
                    this.setMessageContents(((String) fieldValue));
                }


            } catch (Exception e) {
                // The error text stays set and is returned to the caller.
                jamfLog.error(e, e);
                worked = "Problem with message";
                continue;
            } // end try/catch
            if (StringUtils.isNotBlank(worked)) {
                break;
            } // end if

        } // end for


        // return to the caller
        return worked;
    }

    /**
     * Returns the deployment table for this object.
     */
    @Override
    public String getDeploymentTable() {
        return DEPLOYMENT_TABLE;
    }

    //** METHODS TO MANAGE TARGET OBJECTS

    /**
     * Stores the possible targets for this object
     */
    private static List<ScopeTargets> targets;

    /**
     * Load the targets for the object; this is used to sort and target
     * objects for the user
     */
    static {
        // Fills the targets when the class loads, so getTargets() never returns null.
        refreshTargetsStatic();
    }


    /**
     * Returns the target objects for this object.
     */
    @Override
    public List<ScopeTargets> getTargets() {
        return targets;
    }

    /**
     * Refresh the targets for this object.
     */
    @Override
    public void refreshTargets() {
        this.refreshTargetsStatic();
    }

    /**
     * Refresh the targets for this object. This version is static
     * to allow access from static blocks.
     */
    private static void refreshTargetsStatic() {
        // Create the list to store the tagets in.
        List<ScopeTargets> tmpList = new ArrayList<ScopeTargets>();


        // Targets are offered in this order, and only these kinds can be scoped.
        tmpList.add(ScopeTargets.MobileDevices);
        tmpList.add(ScopeTargets.Buildings);
        tmpList.add(ScopeTargets.Departments);
        tmpList.add(ScopeTargets.MobileDeviceGroups);
        tmpList.add(ScopeTargets.LDAPUsernames);
        tmpList.add(ScopeTargets.LDAPUserGroups);
        tmpList.add(ScopeTargets.NetworkSegments);

        // Callers share this list, so it is read-only. A refresh swaps the reference instead of
        // changing the list in place.
        targets = Collections.unmodifiableList(tmpList);
    }

    //** STATIC AND CONSTANT DATA

    /**
     * Table where the deployment information is stored
     */
    private static final String DEPLOYMENT_TABLE = "message_deployment";

}
