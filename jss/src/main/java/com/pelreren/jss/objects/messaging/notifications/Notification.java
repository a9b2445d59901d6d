/*
 * Holds one push notification: its flags, type, contents, delivery token, entry, received and read
 * times, and the target device. An instance is either blank, with all three times at epoch 0, or
 * loaded from a database row. Each CRUD method hands the object to a fresh NotificationHelper.
 * set_message applies parsed name/value pairs to the few fields a client may change, and equality
 * and hashing rest on the token alone, so two notifications with the same token count as one in
 * hash-based collections.
 */
package com.pelreren.jss.objects.messaging.notifications;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.messaging.SelfServicePushNotificationCapable;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Notification extends CRUDObject implements Cloneable {

    private static Logger jamfLog = Logger.getLogger(com.pelreren.jss.objects.messaging.notifications.Notification.class);
    private int id = -1;

    private int messageID = -1;

    private String name = "";

    private boolean badge = false;

    private boolean sound = false;

    /**
     * New notifications default to a plain string message aimed at a mobile device; the row
     * constructor overwrites the type but not the device type.
     */
    private String messageType = MESSAGE_TYPE_SENDSTRING;

    private String deviceType = DEVICE_TYPE_MOBILE;

    private GregorianCalendar entryDate = new GregorianCalendar();

    private String messageContents = "";

    private String token = "";

    private GregorianCalendar receivedTime = new GregorianCalendar();

    private GregorianCalendar readTime = new GregorianCalendar();

    /**
     * Not loaded from the database row; it stays null until setDevice is called.
     */
    private SelfServicePushNotificationCapable device;

    public final static String MESSAGE_TYPE_SENDSTRING = "string";

    public final static String MESSAGE_TYPE_APP_UPDATE = "app_update";

    public final static String MESSAGE_TYPE_PUB_UPDATE = "pub_update";

    public final static String MESSAGE_TYPE_POLICY_UPDATE = "policy_udpate";

    public final static String DEVICE_TYPE_COMPUTER = "computer";

    public final static String DEVICE_TYPE_MOBILE = "mobile";

    /**
     * Runs after the field initializers, so the calendars already exist; zeroing them makes an
     * unset time read as epoch 0 instead of the moment of construction.
     */
    @Override
    protected void init()
    {
        this.privilegeCreate = "";
        this.privilegeRead = "";
        this.privilegeUpdate = "";
        this.privilegeDelete = "";
        this.humanReadableName = "Notification Message";
        this.humanReadableNamePlural = "Notifications";
        entryDate.setTimeInMillis(0L);
        readTime.setTimeInMillis(0L);
        receivedTime.setTimeInMillis(0L);
    }

    public Notification() {
        super();
        init();
    }

    /**
     * Maps one row of a notification query; token and device are not in the row and keep their
     * defaults.
     */
    public Notification(ResultSet rs) throws SQLException {
        super();
        init();
        // The id comes from the MDM command id column, while the message id is kept separately.
        this.setID(rs.getInt("mobile_device_management_command_id"));
        this.setMessageID(rs.getInt("message_id"));
        this.setName(rs.getString("display_name"));
        // Only the value 1 counts as true; JDBC reads SQL NULL as 0, so a missing flag becomes
        // false, and a NULL epoch likewise becomes 0.
        this.setBadge(rs.getInt("badge") == 1);
        this.setSound(rs.getInt("sound") == 1);
        this.setMessageType(rs.getString("message_type"));
        this.setEntryDate(DateUtils.getGCFromEpoch(rs.getLong("initial_entry_date_epoch")));
        this.setMessageContents(rs.getString("message_contents"));
        this.setReadDate(DateUtils.getGCFromEpoch(rs.getLong("date_read_epoch")));
        this.setReceivedDate(DateUtils.getGCFromEpoch(rs.getLong("date_received_epoch")));
    }

    /**
     * Hashes only the token to agree with equals; a null token gives 31 (31 * 1 + 0).
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((token == null) ? 0 : token.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Two notifications are equal when their tokens match, both null included, whatever their
        // ids or contents.
        Notification other = (Notification) obj;
        if (token == null) {
            if (other.token != null)
                return false;
        } else if (!token.equals(other.token))
            return false;
        return true;
    }

    @Override
    public boolean create(Account user)
    {
        // Each CRUD call creates its own helper, so no helper state carries over between calls.
        return new NotificationHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        return new NotificationHelper().read(this.getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return new NotificationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return new NotificationHelper().delete(this, user);
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public int getMessageID() {
        return messageID;
    }

    public void setMessageID(int messageID) {
        this.messageID = messageID;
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

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public GregorianCalendar getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(GregorianCalendar entryDate) {
        this.entryDate = entryDate;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public GregorianCalendar getReceivedDate() {
        return receivedTime;
    }

    /**
     * Builds a new calendar instead of changing the old one, so anyone holding the previous
     * instance keeps its value; a null argument throws NullPointerException on unboxing.
     */
    public void setReceivedDate(Long receivedTime) {
        this.receivedTime = new GregorianCalendar();
        this.receivedTime.setTimeInMillis(receivedTime);
    }

    public void setReceivedDate(GregorianCalendar receivedTime) {
        this.receivedTime = receivedTime;
    }

    public GregorianCalendar getReadDate() {
        return readTime;
    }

    /**
     * Follows the same replace-not-change rule as setReceivedDate(Long), with the same failure on
     * null.
     */
    public void setReadDate(Long millis) {
        this.readTime = new GregorianCalendar();
        this.readTime.setTimeInMillis(millis);
    }

    public void setReadDate(GregorianCalendar readTime) {
        this.readTime = readTime;
    }

    public String getMessageContents()
    {
        return messageContents;
    }

    public void setMessageContents(String message)
    {
        this.messageContents = message;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        return null;
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_NOTIFICATION;
    }

    /**
     * @return a (shallow) copy of this object. Does NOT insert or update the
     * object in the DB.
     */
    @Override
    public Notification getCopy()
    {
        // If cloning fails, the error is logged and null is returned.
        Notification o = null;

        try
        {
            o = (Notification) this.clone();
        } catch (CloneNotSupportedException cnse)
        {
            jamfLog.error("Dock Item CloneNotSupportedException " + cnse, cnse);
        }

        return o;
    }

    /**
     * Applies parsed fields and returns "" on success or "Problem with message" once any field
     * fails. Only token, read_time_epoch and received_time_epoch change anything; id and
     * entry_time_epoch are skipped and other names fall through silently. A time arrives as a
     * string of milliseconds, so ("read_time_epoch", "1500") sets the read time to 1.5 seconds
     * after the epoch, while "abc" or a non-string value throws, is logged and marks the result.
     */
    public String set_message(List<XMLObjectPair> fields)
    {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    // not settable
                } else if ("entry_time_epoch".equals(fieldName)) {
                    // not settable
                } else if ("token".equals(fieldName)) {
                    this.setToken((String) fieldValue);
                } else if ("read_time_epoch".equals(fieldName)) {
                    this.setReadDate(Long.parseLong((String) fieldValue));
                } else if ("received_time_epoch".equals(fieldName)) {
                    this.setReceivedDate(Long.parseLong((String) fieldValue));
                }
                // Once a failure has been recorded, the loop stops here, after the branch for the
                // following field has already run.
                if(StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with message";
            }
        }

        return worked;
    }

    public SelfServicePushNotificationCapable getDevice() {
        return device;
    }

    public void setDevice(SelfServicePushNotificationCapable device) {
        this.device = device;
    }
}
