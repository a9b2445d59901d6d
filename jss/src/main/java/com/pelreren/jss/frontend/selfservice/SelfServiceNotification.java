/*
 * Holds a notification message and subject that can be linked to one deployable Self Service item.
 * The item is stored as its id plus an ObjectConstants type. Instances are built empty, with a
 * message, or from a database row. Create, read, update and delete are passed to a new
 * SelfServiceNotificationHelper. getSelfServiceObject loads the linked item on first use through
 * the lookup helper for its type.
 */
package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SelfServiceNotification extends CRUDObject implements Cloneable {

	private static Logger jamfLog = Logger.getLogger(SelfServiceNotification.class);

	private int id = -1;

	/**
	 * The ID of the Self Service Object associated with this notification
	 */
	private int selfServiceObjectId = -1;


	/**
	 * Holds an ObjectConstants type code. -1 means unset, and getSelfServiceObject treats any
	 * value below 1 as no linked object.
	 */
	private int selfServiceObjectType = -1;

	private String message = "";

	private String subject = "";

	private boolean enabled = false;

	/**
	 * Caches the resolved object. It is filled by setSelfServiceObject or loaded by
	 * getSelfServiceObject.
	 */
	private SelfServiceObject selfServiceObject = null;

	public SelfServiceNotification() {
		this("", null);
	}

	public SelfServiceNotification(String message) {
		this(message, null);
	}

	/**
	 * A null object leaves the id and type at -1. A non-null object sets both from the object
	 * through setSelfServiceObject.
	 */
	public SelfServiceNotification(String message, SelfServiceObject selfServiceObject) {
		this.init();
		this.message = message;
		if (selfServiceObject != null) {
			setSelfServiceObject(selfServiceObject);
		}
	}

	/**
	 * Reads the columns by name. notification_enabled counts as true only when it is exactly 1, so
	 * 0, 2 or NULL (read as 0) give false.
	 */
	public SelfServiceNotification(ResultSet rs) throws SQLException {
		setID(rs.getInt("notification_id"));
		this.selfServiceObjectId = rs.getInt("self_service_object_id");
		this.selfServiceObjectType = rs.getInt("self_service_object_type");
		this.setMessage(rs.getString("notification_message"));
		this.setSubject(rs.getString("notification_subject"));
		this.setEnabled(rs.getInt("notification_enabled") == 1);
	}

	@Override
	protected void init() {
		// The four privilege names are set to empty strings.
		privilegeCreate = "";
		privilegeRead = "";
		privilegeUpdate = "";
		privilegeDelete = "";
		humanReadableName = "Self Service Notification";
		humanReadableNamePlural = "Self Service Notifications";
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public String getName() {
		// Notifications have no name: this returns null and setName below ignores its argument.
		return null;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {

	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public boolean create(Account user) {
		return new SelfServiceNotificationHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		// Returns a separately loaded object for this id; this instance is not changed.
		return new SelfServiceNotificationHelper().read(getID(), user);
	}

	@Override
	public boolean update(Account user) {
		return new SelfServiceNotificationHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return new SelfServiceNotificationHelper().delete(this, user);
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_SELF_SERVICE_NOTIFICATION;
	}

	@Override
	public String getObjectDescription(boolean html) {
		return null;
	}

	public int getSelfServiceObjectId() {
		return selfServiceObjectId;
	}

	public int getSelfServiceObjectType() {
		return selfServiceObjectType;
	}

	/**
	 * Returns the same field as getSelfServiceObjectId; the same holds for the type getters below.
	 */
	public int getNotificationObjectId() {
		return selfServiceObjectId;
	}

	public int getNotificationObjectType() {
		return selfServiceObjectType;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Get the associated Self Service Object, looking it up by its object type
	 * and id when it has not been set yet.
	 */
	public SelfServiceObject getSelfServiceObject() {
		// A load happens only when nothing is cached and both id and type are positive. An unknown
		// type code hits the default branch and stays null, so each later call tries again. Once
		// an object is cached it is returned without a new lookup.
		if ((selfServiceObject == null) && (getNotificationObjectId() > 0) && (getNotificationObjectType() > 0)) {
			switch (getNotificationObjectType()) {
				case ObjectConstants.TYPE_POLICY:
					selfServiceObject = PolicyHelper.getPolicyById(getSelfServiceObjectId());
					break;
				case ObjectConstants.TYPE_OSX_CONFIGURATION_PROFILE:
					selfServiceObject = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(getSelfServiceObjectId());
					break;
				case ObjectConstants.TYPE_IOS_CONFIGURATION_PROFILE:
					selfServiceObject = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(getSelfServiceObjectId());
					break;
				case ObjectConstants.TYPE_MOBILE_DEVICE_APP:
					selfServiceObject = MobileDeviceAppHelper.getMobileDeviceAppByID(getSelfServiceObjectId());
					break;
				case ObjectConstants.TYPE_EBOOK:
					selfServiceObject = EBookHelper.getEBookByID(getSelfServiceObjectId());
					break;
				case ObjectConstants.TYPE_MAC_APP:
					selfServiceObject = MacAppHelper.getMacAppByID(getSelfServiceObjectId());
					break;
				default:
					break;
			}
		} else if ((getNotificationObjectId() < 1) || (getNotificationObjectType() < 1)) {
			selfServiceObject = null;
		}
		return selfServiceObject;
	}

	/**
	 * The argument must be non-null because its id and type are read. Those values are copied at
	 * this moment, so a later change to the object's id is not reflected here.
	 */
	public void setSelfServiceObject(SelfServiceObject notificationObject) {
		this.selfServiceObject = notificationObject;
		this.selfServiceObjectId = notificationObject.getID();
		this.selfServiceObjectType = notificationObject.getObjectID();
	}

	@Override
	public SelfServiceNotification getCopy() {
		// Returns the result of clone(), or null after logging if clone throws
		// CloneNotSupportedException.
		SelfServiceNotification o = null;
		try {
			o = (SelfServiceNotification) clone();
		} catch (CloneNotSupportedException cnse) {
			jamfLog.error("SelfServiceNotificaiton CloneNotSupportedException " + cnse, cnse);
		}
		return o;
	}


}
