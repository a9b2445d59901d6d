/*
 * Holds one event-log row: what happened (type, status, timestamp), to which object, on which
 * device, in which site and by which user, plus two display labels. Create, read, update and
 * delete each pass this entry or its id to the shared static EventLogHelper and ignore the acting
 * account. toJson flattens the entry for clients and gets a time-zone formatted time from
 * EventLogsHTMLResponse.makeTimestamp. Identity for equals and hashCode is the numeric id alone.
 */
package com.pelreren.jss.events;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.SiteDAO;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.HTMLEncoding;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogEntry extends CRUDObject {

    /**
     * Name of the table holding event log entries
     */
    public static String TABLE_NAME = "event_logs";

    /**
     * Helper object
     */
    public static EventLogHelper helper = EventLogHelper.getInstance();

    /**
     * Row id and the only input to equals and hashCode, so two entries with the same id compare
     * equal whatever their other fields hold.
     */
    private int id;
    private EventLogType eventType;
    private EventLogStatus eventStatus;
    /**
     * The full constructor fills this with the current UTC time when it is given null.
     * setEventTimestamp applies no such default, yet toJson calls getMillis on it.
     */
    private DateTime eventTimestamp;
    private int objectType;
    private int objectId;
    private String objectName;
    private int deviceType;
    private int deviceId;
    private String deviceName;
    private String deviceSerial;
    /**
     * The full constructor starts this at false; only setDeviceDeleted changes it.
     */
    private boolean deviceDeleted;
    /**
     * Set to -1 when the SiteDAO constructor receives a null site.
     */
    private int siteId;
    private String siteName;
    private String username;
    /**
     * Display labels that neither full constructor sets; while they are null, toJson writes
     * JSONObject.NULL for them.
     */
    private String objectTypeLabel;
    private String objectNameLabel;

    /**
     * Of the three constructors, only this one calls init() directly, which sets the privilege
     * strings and readable names.
     */
    public EventLogEntry() {
        init();
    }

    /**
     * Unpacks an optional site and passes on to the full constructor. Example: with site == null,
     * the entry gets siteId -1 and siteName null.
     */
    public EventLogEntry(EventLogType eventType, EventLogStatus eventStatus, DateTime eventTimestamp,
            int objectId, int objectType, String objectName,
            int deviceId, int deviceType, String deviceName, String deviceSerial,
            String username, SiteDAO site, String detailedLog) {

        this(eventType, eventStatus, eventTimestamp,
                objectId, objectType, objectName,
                deviceId, deviceType, deviceName, deviceSerial,
                username, site == null ? -1 : site.siteId,
                site == null ? null : site.siteName,
                detailedLog);
    }

    /**
     * siteId must not be null, because it is unboxed into the int field and a null would throw
     * NullPointerException.
     */
    public EventLogEntry(EventLogType eventType, EventLogStatus eventStatus, DateTime eventTimestamp,
            int objectId, int objectType, String objectName,
            int deviceId, int deviceType, String deviceName, String deviceSerial,
            String username, Integer siteId, String siteName, String detailedLog) {

        this.eventType = eventType;
        this.eventStatus = eventStatus;
        this.eventTimestamp = eventTimestamp;
        // Example: passing null stamps the entry with the moment of construction in UTC, so an
        // entry built here always has a timestamp for toJson.
        if (this.eventTimestamp == null) {
            // if no timestamp, use "now" as UTC timestamp
            this.eventTimestamp = new DateTime(DateTimeZone.UTC);
        }

        this.objectId = objectId;
        this.objectType = objectType;
        this.objectName = objectName;

        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deviceSerial = deviceSerial;
        this.deviceDeleted = false;

        this.siteId = siteId;
        this.siteName = siteName;

        this.username = username;

        // TODO : Consume detailedLog somehow
    }

    public EventLogType getEventType() {
        return eventType;
    }

    public void setEventType(EventLogType eventType) {
        this.eventType = eventType;
    }

    public EventLogStatus getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(EventLogStatus eventStatus) {
        this.eventStatus = eventStatus;
    }

    public DateTime getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(DateTime eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public int getObjectId() {
        return objectId;
    }

    public void setObjectId(int objectId) {
        this.objectId = objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * HTML-encodes the raw name for page display. getDeviceName returns the name unencoded, and
     * toJson uses that unencoded form.
     */
    public String getDeviceNameDisplay() {
        return HTMLEncoding.encodeHTML(deviceName);
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getSiteId() {
        return siteId;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * tz reaches only makeTimestamp; eventTimestamp itself is written as epoch milliseconds.
     * eventTimestamp, eventType and eventStatus must be non-null, or getMillis() or name() throws
     * NullPointerException.
     */
    public JSONObject toJson(String tz) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", getID());
            json.put("eventTimestamp", getEventTimestamp().getMillis());
            json.put("eventTimestampFormatted", EventLogsHTMLResponse.makeTimestamp(this, tz));
            json.put("eventType", getEventType().name());
            json.put("eventStatus", getEventStatus().name());
            json.put("objectId", getObjectId());
            json.put("objectType", getObjectType());
            json.put("objectName", getObjectName());
            json.put("deviceId", getDeviceId());
            json.put("deviceType", getDeviceType());
            json.put("deviceName", getDeviceName());
            json.put("deviceSerial", getDeviceSerial());
            json.put("deviceDeleted", getDeviceDeleted());
            json.put("siteId", getSiteId());
            // Nullable strings are mapped to JSONObject.NULL so the key stays present. objectName,
            // deviceName and deviceSerial are put directly, and org.json drops a key whose value
            // is plain null.
            json.put("siteName", getSiteName() == null ? JSONObject.NULL : getSiteName());
            json.put("username", getUsername() == null ? JSONObject.NULL : getUsername());
            json.put("objectTypeLabel", getObjectTypeLabel() == null ? JSONObject.NULL : getObjectTypeLabel());
            json.put("objectNameLabel", getObjectNameLabel() == null ? JSONObject.NULL : getObjectNameLabel());
        } catch (JSONException e) {
            // Wraps the JSONException in a RuntimeException so the method declares no checked
            // exception.
            throw new RuntimeException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        // Leaves out eventStatus and the two label fields.
        return new ToStringBuilder(this)
                .append("id", id)
                .append("objectType", objectType)
                .append("objectId", objectId)
                .append("objectName", objectName)
                .append("deviceType", deviceType)
                .append("deviceId", deviceId)
                .append("deviceName", deviceName)
                .append("deviceSerial", deviceSerial)
                .append("deviceDeleted", deviceDeleted)
                .append("eventType", eventType)
                .append("dateTime", eventTimestamp)
                .append("siteId", siteId)
                .append("siteName", siteName)
                .append("username", username)
                .toString();
    }

    @Override
    public int hashCode() {
        // Hashes only id, to match equals. HashCodeBuilder requires odd seeds, which 11 and 51
        // are.
        return new HashCodeBuilder(11, 51)
                .append(this.id)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also returns false for null. Example: two entries that both still have the
        // default id 0 compare equal.
        if (!(obj instanceof EventLogEntry)) {
            return false;
        }

        return this.getID() == ((EventLogEntry) obj).getID();
    }


    @Override
    protected void init() {
        // All four privilege names are set to empty strings.
        this.privilegeCreate = "";
        this.privilegeRead = "";
        this.privilegeUpdate = "";
        this.privilegeDelete = "";
        this.humanReadableName = "Event Log";
        this.humanReadableNamePlural = "Event Logs";
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    /**
     * The entry has no name: getName returns null, and setName throws its argument away.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public boolean create(Account user) {
        // Each CRUD method hands the work to the static helper and ignores the Account argument.
        return helper.create(this);
    }

    @Override
    public CRUDObject read(Account user) {
        // Returns whatever the helper loads for this.id, not this instance.
        return helper.read(this.id, true);
    }

    @Override
    public boolean update(Account user) {
        return helper.update(this);
    }

    @Override
    public boolean delete(Account user) {
        return helper.delete(this);
    }

    @Override
    public int getObjectID() {
        // Always reports the self-service object event type constant, whatever the entry's own
        // objectType field holds.
        return ObjectConstants.TYPE_SELF_SERVICE_OBJECT_EVENT;
    }

    @Override
    public String getObjectDescription(boolean html) {
        // Gives no description in either form and returns null whatever html is.
        return null;
    }

    public String getObjectTypeLabel() {
        return objectTypeLabel;
    }

    public void setObjectTypeLabel(String objectTypeLabel) {
        this.objectTypeLabel = objectTypeLabel;
    }

    public String getObjectNameLabel() {
        return objectNameLabel;
    }

    public void setObjectNameLabel(String objectNameLabel) {
        this.objectNameLabel = objectNameLabel;
    }

    /**
     * Boolean getter named get rather than is; toJson and toString both read this flag.
     */
    public boolean getDeviceDeleted() {
        return deviceDeleted;
    }

    public void setDeviceDeleted(boolean deviceDeleted) {
        this.deviceDeleted = deviceDeleted;
    }

}
