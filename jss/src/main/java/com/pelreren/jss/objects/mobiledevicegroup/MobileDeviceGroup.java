/*
 * Models a mobile device group, either static or smart (criteria-based), built from a database
 * row, saved through MobileDeviceGroupHelper, with its members stored as rows in
 * mobile_device_group_memberships. API updates arrive as XMLObjectPair lists through
 * set_mobile_device_group, which records device additions and removals in a Delta;
 * updateDeviceMemberships later writes those changes and hands the changed IDs to
 * MobileDeviceGroupScopeCalculator. Recalculation for one device walks the smart groups, recurses
 * into groups whose "Mobile Device Group" criterion names a changed group, and then trims static
 * groups by site. GroupMembershipChanges diffs the before and after group ID sets and sends email,
 * event and wallpaper notifications per group. Smart groups cache SQL built from their criteria
 * until invalidate clears it.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.google.common.collect.Lists;
import com.pelreren.eventnotifications.JAMFEventNotificationParameter;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.SmartGroupMobileDeviceMembershipChange;
import com.pelreren.eventnotifications.shellobjects.GroupEventShell;
import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.CriteriaBasedObject;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.devicerequirements.DeviceRequirement;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.eventnotification.eventobjects.EventNotificationSubject;
import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.dashboard.DashboardContext;
import com.pelreren.jss.frontend.dashboard.DashboardWidget;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHTMLResponse;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment.WallpaperAutomatedManagementSettings;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.WallpaperCommand;
import com.pelreren.jss.objects.pushnotification.PushNotificationSettingsHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.pushnotification.connection.MdmApnsConnectionHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.usernotification.UserNotificationService;
import com.pelreren.jss.utils.Delta;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.Tuple;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

/**
 * The concrete subclass is chosen by get(ResultSet): SmartMobileDeviceGroup when is_smart_group is
 * 1, StaticMobileDeviceGroup otherwise.
 */
public abstract class MobileDeviceGroup extends CRUDObject implements
		DashboardWidget, Cloneable, CriteriaBasedObject,
		EventNotificationSubject<GroupEventShell> {

	private static Logger jamfLog = Logger.getLogger(MobileDeviceGroup.class);
	/**
	 * -1 marks a group that has not been saved. While the id is negative, getObjectIDs returns an
	 * empty list and setObjectIDs caches the IDs in delta instead of writing them.
	 */
	private int id = -1;
	private String name = "";
	private boolean smart = false;
	/**
	 * A blank value means the SQL is not built yet; getSqlText builds and caches it on first use.
	 */
	private String sqlText = "";
	
	/**
	 * Read only by sendEmailNotification, and only for smart groups.
	 */
	private boolean notifyOnChange = false;
	/**
	 * Null until getDelta, or setObjectIDs on an unsaved group, creates it. It holds the original
	 * member IDs plus pending additions and removals, which the no-argument
	 * updateDeviceMemberships writes.
	 */
	private Delta<Integer> delta = null;
	
	/**
	 * Kept in index order: addCriteria inserts each field at its own index.
	 */
	private List<ReconField> criteria = new ArrayList<ReconField>();
	/**
	 * Null means no wallpaper command is sent to added devices.
	 */
	private WallpaperAutomatedManagementSettings wallpaperAutomatedManagementSettings = null;

	@Override
	protected void init() {
		// Privilege names and display names are inherited CRUDObject fields set for this object
		// type; siteAware marks the group as scoped by site.
		privilegeCreate = "Create Mobile Device Groups";
		privilegeRead = "Read Mobile Device Groups";
		privilegeUpdate = "Update Mobile Device Groups";
		privilegeDelete = "Delete Mobile Device Groups";

		humanReadableName = "Mobile Device Group";
		humanReadableNamePlural = "Mobile Device Groups";
		siteAware = true;
	}

	/**
	 * Returns a new static group with id -1, so it counts as unsaved until setID is called.
	 */
	public static MobileDeviceGroup get() {
		return new StaticMobileDeviceGroup();
	}

	/**
	 * Reads only the id, name, smart and notify flags from the row; criteria, site and wallpaper
	 * settings are not read here. Only smart groups are made available to the dashboard.
	 */
	public static MobileDeviceGroup get(ResultSet rs) throws SQLException {
		MobileDeviceGroup group;
		if (rs.getInt("is_smart_group") == 1) {
			group = new SmartMobileDeviceGroup();
		} else {
			group = new StaticMobileDeviceGroup();
		}
		// Runs before the fields are filled, so the privilege and display names are set on the new
		// instance as well.
		group.init();
		group.id = rs.getInt("mobile_device_group_id");
		group.name = rs.getString("mobile_device_group_name");
		// Any is_smart_group value other than 1 gives a static group, and the same rule applies to
		// notify_on_change.
		group.smart = rs.getInt("is_smart_group") == 1 ? true : false;
		group.notifyOnChange = rs.getInt("notify_on_change") == 1 ? true : false;
		if (group.smart) {
			group.availableToDashboard = true;
		}
		return group;
	}
	
	/**
	 * Only the name feeds the hash, matching equals. Two groups named the same, with IDs 3 and 9,
	 * hash alike and compare equal, so sets of groups, such as the result of getChildGroups, keep
	 * only one of them.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because concrete classes are compared, a smart group and a static group with the same
		// name are never equal.
		if (getClass() != obj.getClass())
			return false;
		MobileDeviceGroup other = (MobileDeviceGroup) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public boolean create(Account user) {
		return MobileDeviceGroupHelper.get(this).create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		return MobileDeviceGroupHelper.get(this).read(getID(), user);
	}

	@Override
	public boolean update(Account user) {
		return MobileDeviceGroupHelper.get(this).update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return MobileDeviceGroupHelper.get(this).delete(this, user);
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_MOBILE_DEVICE_GROUP;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public boolean isSmart() {
		return smart;
	}

	public void setSmart(boolean smart) {
		this.smart = smart;
	}

	public boolean isNotifyOnChange() {
		return notifyOnChange;
	}

	public void setNotifyOnChange(boolean notifyOnChange) {
		this.notifyOnChange = notifyOnChange;
	}


	/**
	 * Returns the stored member device IDs of a saved group. Rows with device ID 0 are skipped and
	 * a HashSet removes duplicates, so the order of the returned list is not defined. On a
	 * database error the error is logged and the IDs collected so far are returned.
	 */
	public List<Integer> getObjectIDs() {
		// An unsaved group has no membership rows to read.
		if (getID() < 0) {
			return new ArrayList<Integer>();
		}

		Set<Integer> results = new HashSet<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String STATEMENT_SELECT_BY_ID = "SELECT mobile_device_id"
					+ " FROM mobile_device_group_memberships"
					+ " WHERE mobile_device_group_id=?";

			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, getID());

			rs = DataSource.executeQuery(ps);

			while (rs.next()) {
				int mobileDeviceID = rs.getInt("mobile_device_id");
				if (mobileDeviceID != 0) {
					results.add(mobileDeviceID);
				}
			}

		} catch (Exception e) {
			jamfLog.error("Error selecting membership from mobile device groups", e);
		} finally {
			// Closing in finally releases the statement and result set whether the query succeeded
			// or not.
			DataSource.closeResultSet(ps, rs);
		}
		return new ArrayList<Integer>(results);
	}
	
	/* Counts the group's members in the database without loading their IDs. */
	public int size() {
		// Stays 0 when the query fails or returns no row; the failure is only logged.
		int result = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = DataSource.prepareStatementForExecuteQuery( "SELECT COUNT(mobile_device_id) FROM mobile_device_group_memberships WHERE mobile_device_group_id=?" );
			ps.setInt( 1 , getID() );
			rs = DataSource.executeQuery( ps );
			if ( rs.next() ) 
				result = rs.getInt(1);
		} catch ( Exception e ) {
			jamfLog.error( e,e );
		} finally {
			DataSource.closeResultSet( ps, rs );
		}
		return result;
	}
	
	/**
	 * Applies the new membership and runs the scope calculation inline rather than on the thread
	 * pool.
	 */
	public void setObjectIDs(Collection<Integer> mobileDeviceIDs) {
		setObjectIDs(mobileDeviceIDs, false);
	}
	
	/**
	 * Writes only the difference between the stored membership and the wanted IDs. Example: stored
	 * {1,2,3} and wanted {2,3,4} give added {4} and removed {1}, so device 2 and device 3 are left
	 * untouched. For an unsaved group, a fresh Delta is started from an empty original list with
	 * every wanted ID added.
	 */
	public void setObjectIDs(Collection<Integer> mobileDeviceIDs, boolean recalcAsynchronously) {
		if (getID() < 0) {
			// calling this method without having saved the object first - cache for use later
			this.delta = new Delta<>(new ArrayList<Integer>());
			this.delta.addAll(mobileDeviceIDs);
			return;
		}
		// Sets are used so removeAll and contains do not scan lists, and so duplicate IDs in the
		// input collapse.
		Set<Integer> oldDevices = new HashSet<Integer>(getObjectIDs());
		
		Set<Integer> devicesAdded = new HashSet<Integer>(mobileDeviceIDs);
		devicesAdded.removeAll(oldDevices);
		
		Set<Integer> devicesRemoved = new HashSet<Integer>(oldDevices);
		devicesRemoved.removeAll(mobileDeviceIDs);
		
		// recalcAsynchronously is only a request; updateDeviceMemberships also checks a settings
		// knob.
		updateDeviceMemberships(devicesAdded, devicesRemoved, recalcAsynchronously);
	}

	@Override
	public ReconField getReconFieldInstance(String name) {
		return ReconField.getMobileDeviceInstance(name);
	}

	@Override
	public List<ReconField> getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(List<ReconField> criteria) {
		this.criteria = criteria;
	}

	@Override
	public void clearCriteria() {
		criteria.clear();
	}

	@Override
	public void addCriteria(ReconField reconField) {
		// List.add(index, element) throws IndexOutOfBoundsException when the index is greater than
		// the current size, so fields must be added in ascending index order starting from 0.
		criteria.add(reconField.getIndex(), reconField);
	}
	
	/**
	 * @return Delta<Integer> containing the ids of the devices in the group and tracks the added and removed ids in the delta. 
	 */
	public Delta<Integer> getDelta() {
		// Created lazily from the stored membership. Later calls return the same Delta, so pending
		// changes carry over until it is reverted or written.
		if (delta == null) {
			this.delta = new Delta<Integer>(getObjectIDs());
		}
		return delta;
	}
	
	public String getSqlText() {
		// The blank check also serves as the cache test; changes to the criteria are not reflected
		// until invalidate empties the text.
		if (StringUtils.isBlank(sqlText)) {
			this.sqlText = AdvancedMobileDeviceSearchHelper.buildSQL(getCriteria(), true,
					getSite(), 0);
		}
		return sqlText;
	}	

	/**
	 * Clears the cached SQL so it is rebuilt from the criteria on next use.
	 */
	public void invalidate() {
		this.sqlText = "";
	}


	@Override
	public String getObjectDescription(boolean html) {
		// The first criterion is written as "Membership Criteria". Each later one uses its and/or
		// connector as the label: a second field with connector "and", name "Model", search type
		// "like" and value "iPad" becomes the label "\t- and - " with the value 'Model' like
		// 'iPad'.
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", id);
		description.addAttribute("Name", name, false);
		description.addAttribute("Site", getSite());
		if (isSmart()) {
			description.addAttribute("Type", "Smart Group", false);

			if (!criteria.isEmpty()) {
				ReconField rf = criteria.get(0);
			description.addAttribute("Membership Criteria",
					"'" + rf.getName() + "' " + rf.getSearchType() + " '"
							+ rf.getDeviceCriteriaValue() + "'", false);
		      }

			for (int i = 1; i < criteria.size(); i++) {
				ReconField rf = criteria.get(i);
				description.addAttribute("\t- " + rf.getAndOr() + " - ", "'"
						+ rf.getName() + "' " + rf.getSearchType() + " '"
						+ rf.getDeviceCriteriaValue() + "'", false);
			}
		} else {
			description.addAttribute("Type", "Static Group", false);
		}
		return description.toString();
	}

	  /**
	   * Passes the group's criteria and site to the search helper, together with the single device
	   * ID; used by the per-device recalculation to test one device.
	   */
	  public boolean isMember(MobileDeviceShell mobileDevice)
			    throws AdvancedSearchException
	  {
			    return AdvancedMobileDeviceSearchHelper.isMember(getCriteria(), true, 
			      getSite(), mobileDevice.getID());
	  }
	  
	/**
	 * Checks whether the device's site matches the group's site.
	 * 
	 * @param mobileDevice
	 */
	public boolean isStaticSiteMatch(MobileDevice mobileDevice) {
		// When sites are not in use, every device matches. Otherwise, a group with no site or an
		// unassigned site matches any device, and an assigned group matches only a device whose
		// site has the same ID, so a device with no site does not match.
		if (SiteHelper.isSiteAware()) {
			boolean isMatch = false;
			Site mobileDeviceSite = SiteHelper.getSiteForObject(mobileDevice);
			Site groupSite = SiteHelper.getSiteForObject(this);
			if (groupSite == null || !groupSite.isAssigned()) {
				// if the group is not site assigned, it is a match for all
				isMatch = true;
			} else {
				if (mobileDeviceSite != null && groupSite != null) {
					if (mobileDeviceSite.getID() == groupSite.getID()) {
						isMatch = true;
					}
				}
			}
			return isMatch;
		}
		return true;
	}

	  @Override
	  public MobileDeviceGroup getCopy()
	  {
			    // If clone throws, the exception is logged and null is returned, so callers must
			    // handle a null copy.
			    MobileDeviceGroup b = null;
			    try {
					b = (MobileDeviceGroup) clone();
				} catch (CloneNotSupportedException e) {
					jamfLog.error("MobileDeviceGroup makeCopy exception: " + e, e);
				}

				return b;  
	  }
	  

	public String set_mobile_device_group(List<XMLObjectPair> fields) {
		// Fields are applied in order. The first non-blank message stops processing and is
		// returned, an empty string means success, and field names not listed below are ignored.
		String worked = "";
		// getDelta makes sure the delta exists before the device branches below pass this.delta
		// directly.
		this.getDelta().revert();
		for (XMLObjectPair field : fields ) {

			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {

				// The id element is accepted but never applied; the group keeps its own id.
				if ( "id".equals( fieldName ) ) {
					// id is ignored
				} else if ( "name".equals( fieldName ) ) {
					this.setName(  (String) fieldValue );
				} else if ( "is_smart".equals( fieldName ) ) {
					// Any value other than a case-insensitive "true" makes the group static.
					this.setSmart( "true".equalsIgnoreCase( (String) fieldValue ) );
				} else if ( "site".equals( fieldName ) ) {
					// Each delegating branch overwrites worked, so a blank result lets the loop
					// continue to the next field.
					worked = new APIScopeSiteUtils().set_site( this , (List<XMLObjectPair>) fieldValue );
				} else if ( "criteria".equals( fieldName ) ) {
					worked = APICommonAssignmentUtils.set_criteria( this , (List<XMLObjectPair>) fieldValue );
				} else if ( "criteria_additions".equals( fieldName ) ) {
					worked = APICommonAssignmentUtils.add_criteria( this , (List<XMLObjectPair>) fieldValue );
				} else if ( "criteria_deletions".equals( fieldName ) ) {
					worked = APICommonAssignmentUtils.delete_criteria( this , (List<XMLObjectPair>) fieldValue );
				} else if ( "mobile_devices".equals( fieldName ) ) {
					worked = set_mobile_devices( (List<XMLObjectPair>) fieldValue, this.delta );
				} else if ( "mobile_device_additions".equals( fieldName ) ) {
					worked = add_mobile_devices( (List<XMLObjectPair>) fieldValue, this.delta );
				} else if ( "mobile_device_deletions".equals( fieldName ) ) {
					worked = delete_mobile_devices( (List<XMLObjectPair>) fieldValue, this.delta );
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch ( Exception e ) {
				jamfLog.error( e, e );
				worked = "Problem with mobile_device_group";
			} 
		}
		return worked;
	}
	

	/**
	 * Unlike add_mobile_devices, calls removeOriginals on the delta before each listed device is
	 * added. It stops at the first device element that yields a message.
	 */
	public String set_mobile_devices(List<XMLObjectPair> fields,
			Delta<Integer> delta) {
		String worked = "";
		delta.removeOriginals();
		
		for (XMLObjectPair field : fields) {

			String fieldName = field.getFirst();

			Object fieldValue = field.getSecond();
			try {

				// The size element only carries a count, so it is skipped.
				if ("size".equals(fieldName)) {
					// size is ignored
				} else if ("mobile_device".equals(fieldName)) {
					worked = set_mobile_device((List<XMLObjectPair>) fieldValue, delta);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with mobile_devices";
			}
		}
		return worked;
	}
	
	/**
	 * Adds each listed device to the delta without calling removeOriginals first, and stops at the
	 * first device that cannot be matched.
	 */
	public String add_mobile_devices(List<XMLObjectPair> fields,
			Delta<Integer> delta) {
		String worked = "";
		for (XMLObjectPair field : fields) {

			String fieldName = field.getFirst();

			Object fieldValue = field.getSecond();
			try {

				if ("size".equals(fieldName)) {
					// size is ignored
				} else if ("mobile_device".equals(fieldName)) {
					worked = set_mobile_device((List<XMLObjectPair>) fieldValue, delta);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with adding a mobile_device";
			}
		}
		return worked;
	}

	/**
	 * Resolves one device from the first recognised identifier field, in the order the fields
	 * appear, and adds its ID to the delta. Example: fields name then udid use only the name
	 * lookup. If a lookup throws, a message is recorded and the loop goes on to the next field. If
	 * no device is found, the result becomes "Unable to match mobile_device ".
	 */
	public String set_mobile_device(List<XMLObjectPair> fields,
			Delta<Integer> delta) {
		String worked = "";
		MobileDeviceShell md = null;
		for (XMLObjectPair field : fields) {

			String fieldName = field.getFirst();

			Object fieldValue = field.getSecond();
			try {

				if ("id".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID((String) fieldValue);
				} else if ("name".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName((String) fieldValue);
				} else if ("mac_address".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress((String) fieldValue);
				} else if ("serial_number".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber((String) fieldValue);
				} else if ("udid".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID((String) fieldValue);
				} else {
					// Unrecognised fields are skipped so a later identifier can still be tried.
					continue;
				}

				// only the first recognised identifier is used
				break;
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem during mobile_device search " + e;
			}
		}
		if (md == null) {
			worked = "Unable to match mobile_device ";
		} else {
			delta.add(md.getID());
		}

		return worked;
	}
	
	/**
	 * Same walk as add_mobile_devices, but each matched device is removed from the delta, and it
	 * stops at the first message.
	 */
	public String delete_mobile_devices(List<XMLObjectPair> fields,
			Delta<Integer> delta) {
		String worked = "";
		for (XMLObjectPair field : fields) {

			String fieldName = field.getFirst();

			Object fieldValue = field.getSecond();
			try {

				if ("size".equals(fieldName)) {
					// size is ignored
				} else if ("mobile_device".equals(fieldName)) {
					worked = delete_mobile_device((List<XMLObjectPair>) fieldValue, delta);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem with deleting a mobile_device";
			}
		}
		return worked;
	}
	
	/**
	 * Same identifier order and failure messages as set_mobile_device; the only difference is that
	 * the matched ID is removed from the delta instead of added.
	 */
	public String delete_mobile_device(List<XMLObjectPair> fields,
			Delta<Integer> delta) {
		String worked = "";
		MobileDeviceShell md = null;

		for (XMLObjectPair field : fields) {

			String fieldName = field.getFirst();

			Object fieldValue = field.getSecond();
			try {

				if ("id".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID((String) fieldValue);
				} else if ("name".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName((String) fieldValue);
				} else if ("mac_address".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByMACAddress((String) fieldValue);
				} else if ("serial_number".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceBySerialNumber((String) fieldValue);
				} else if ("udid".equals(fieldName)) {
					md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID((String) fieldValue);
				} else {
					continue;
				}

				// only the first recognised identifier is used
				break;
			} catch (Exception e) {
				jamfLog.error(e, e);
				worked = "Problem during mobile_device search " + e;
			}
		}
		if (md == null) {
			worked = "Unable to match mobile_device ";
		} else {
			delta.remove(md.getID());
		}

		return worked;
	}

	/**
	 * True when any criterion uses a relative-day or date comparison. The loop stops at the first
	 * such search type, and an empty criteria list gives false.
	 */
	public boolean isTimeBased()
	  {
		 boolean isTimeBased = false;
		    for (ReconField rf : getCriteria())
	      {
	        isTimeBased = ("more than x days ago".equals(rf.getSearchType())) || 
	          ("in more than x days".equals(rf.getSearchType())) || 
	          ("less than x days ago".equals(rf.getSearchType())) || 
	          ("in less than x days".equals(rf.getSearchType())) || 
	          ("before (yyyy-mm-dd)".equals(rf.getSearchType())) || 
	          ("after (yyyy-mm-dd)".equals(rf.getSearchType()));
	        if (isTimeBased) {
				break;
			}
	      }
	    return isTimeBased;
	  }
	
	  @Override
	  public GroupEventShell getEventObject() {
		  // Builds the event payload from the id, name and smart flag; setComputer(false) sets the
		  // group as not a computer group.
		  GroupEventShell ges = new GroupEventShell();
		    ges.setJSSID(getID());
		    ges.setName(getName());
		    ges.setSmartGroup(isSmart());
		    ges.setComputer(false);

		    return ges;
	   }
	  
	  /**
	   * Static groups never raise this event. For a smart group, the event is sent only when a
	   * monitor is registered for the membership-change type and at least one of the lists is
	   * non-empty. Both lists are converted to event shells and stored under their info-map keys.
	   */
	  public void notifyMembershipChanged(List<? extends MobileDeviceShell> devicesAdded,
			  								List<? extends MobileDeviceShell> devicesRemoved) {
		  if (!isSmart()) {
			  return;
		  }
		  
		    if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.SmartGroupMobileDeviceMembershipChange)) {
		    	
		    	if (devicesAdded.isEmpty() && devicesRemoved.isEmpty()) {
		    		return;
		    	}
		    	
				JAMFEventNotificationParameter params = new JAMFEventNotificationParameter(new SmartGroupMobileDeviceMembershipChange(getEventObject()));
				
				params.getInfoMap().put(JAMFEventNotificationParameter.InfoMapKeys.GroupAddedDevices, JAMFEventNotificationCenter.toEventShells(devicesAdded));
				params.getInfoMap().put(JAMFEventNotificationParameter.InfoMapKeys.GroupRemovedDevices, JAMFEventNotificationCenter.toEventShells(devicesRemoved));

				
				JAMFEventNotificationCenter.getInstance().eventOccurred(params);
			}
	  }

	
	/**
	 * Caution, Side effects only: computes the membership added and removed for the group currently and sets it in the object
	 */
	  public void recalculateMembership() {
	     // A non-empty result from checkForCyclesInGroup skips the recalculation, so the
	     // membership stays as it was.
	     AdvancedMobileDeviceSearchHelper amdsHelper = new AdvancedMobileDeviceSearchHelper();

	     String cycleCheck = amdsHelper.checkForCyclesInGroup(this.getName(), this.getCriteria());

	     if ("".equals(cycleCheck)) {
	       // The SQL is built fresh rather than through getSqlText, so the cached sqlText is
	       // neither used nor updated here.
	       String sqlText = AdvancedMobileDeviceSearchHelper.buildSQL(this.getCriteria(), true, 
	         getSite(), 0);
	       try
	       {
	    	 // setObjectIDs writes only the difference and runs the scope calculation inline. On a
	    	 // search error, the error is logged and the membership is left unchanged.
	    	 setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(sqlText));
	       } catch (AdvancedSearchException e) {
	         jamfLog.error(e, e);
	       }
	     }
	  }
	  

	/**
	 * Only a smart group with notifyOnChange set and at least one changed device sends a
	 * notification. The subject names removals only when nothing was added. Example: 3 devices
	 * added and 1 removed give "3 mobile devices added to <group>", while a single added device is
	 * named by itself.
	 */
	public void sendEmailNotification(
			final List<MobileDevice> mobileDevicesToAdd,
			final List<MobileDevice> mobileDevicesToRemove) {
		boolean noDevices = mobileDevicesToAdd.isEmpty()
				&& mobileDevicesToRemove.isEmpty();
		if (!isSmart() || !isNotifyOnChange() || noDevices) {
			return;
		}

		UserNotificationService.notify(
				UserNotifications.UserNotificationEvent.SMART_MOBILE_DEVICE_GROUP_CHANGE, this,
				new UserNotificationService.UserNotificationCallback() {

					@Override
					public String getSubject() {
						if (!mobileDevicesToAdd.isEmpty()) {
							if (mobileDevicesToAdd.size() == 1) {
								return mobileDevicesToAdd.get(0).getName()
										+ " added to " + MobileDeviceGroup.this.getName();
							}
							return mobileDevicesToAdd.size()
									+ " mobile devices added to " + MobileDeviceGroup.this.getName();
						} else {
							if (mobileDevicesToRemove.size() == 1) {
								return mobileDevicesToRemove.get(0).getName()
										+ " removed from " + MobileDeviceGroup.this.getName();
							}
							return mobileDevicesToRemove.size()
									+ " mobile devices removed from "
									+ MobileDeviceGroup.this.getName();
						}
					}

					@Override
					public String getMessage() {
						// Lists the added devices, then the removed ones, each line with the
						// device name and its link; a blank line separates the sections when both
						// exist, and null entries are skipped.
						StringBuffer sb = new StringBuffer();
						if (!mobileDevicesToAdd.isEmpty()) {
							sb.append("The following mobile devices were added to the group \""
									+ MobileDeviceGroup.this.getName() + "\":\r\n\r\n");
							for (MobileDevice md : mobileDevicesToAdd) {
								if (md != null) {
									sb.append("\t"
											+ md.getName()
											+ " \t "
											+ MobileDeviceGroup.this
													.getMobileDeviceURI(md)
											+ "\r\n");
								}
							}
						}
						if (!mobileDevicesToAdd.isEmpty()
								&& !mobileDevicesToRemove.isEmpty()) {
							sb.append("\r\n");
						}
						if (!mobileDevicesToRemove.isEmpty()) {
							sb.append("The following mobile devices were removed from the group \""
									+ MobileDeviceGroup.this.getName() + "\":\r\n\r\n");
							for (MobileDevice md : mobileDevicesToRemove) {
								if (md != null) {
									sb.append("\t"
											+ md.getName()
											+ " \t"
											+ MobileDeviceGroup.this
													.getMobileDeviceURI(md)
											+ "\r\n");
								}

							}
						}
						return sb.toString();
					}

				});
	}

	/**
	 * Builds the device link from the server's https URL, appending a slash when it does not
	 * already end with one, then the device response page path and "?id=" with the device ID.
	 */
	private String getMobileDeviceURI(MobileDevice mobileDevice) {
		String jssUrl = SpringBridge.beans().getJSSServerURLHelper()
				.getJSSServerURL().getHttps();
		if (!jssUrl.endsWith("/")) {
			jssUrl += "/";
		}
		return jssUrl + new MobileDeviceHTMLResponse().getRespondToURI()
				+ "?id=" + mobileDevice.getID();
	}
	
	/**
	 * Returns groups with a "Mobile Device Group" criterion equal to this group's name. Their
	 * results depend on this group, so they are rechecked whenever its membership changes for a
	 * device.
	 */
	public Set<MobileDeviceGroup> getChildGroups() {
		return MobileDeviceGroupHelper.getMobileDeviceGroupsWithCriteria("Mobile Device Group", getName());
	}
	
	@Override
	  public Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData> getDashboardData(DashboardContext context) {
	    Map<DashboardWidget.DashboardMetric, DashboardWidget.DashboardMetricData> data = new LinkedHashMap<DashboardMetric, DashboardMetricData>();
	    // The device count comes from size(), the stored row count, and the link opens the smart
	    // group view page for this id. LinkedHashMap keeps the metrics in insertion order.
	    data.put(DashboardWidget.DashboardMetric.DEVICES, new DashboardWidget.DashboardMetricData(size(), null, new SmartMobileDeviceGroupHTMLResponse().getRespondToURI() + "?id=" + id + "&o=v"));
	    return data;
	  }

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	/**
	 * Writes the changes pending in delta. It needs delta to exist already, through getDelta,
	 * setObjectIDs or set_mobile_device_group; otherwise the field is null.
	 */
	public void updateDeviceMemberships() {
		updateDeviceMemberships(delta.getAdded(), delta.getRemoved(), false);
	}
	
	/**
	 * Inserts and deletes the membership rows first, so the scope calculation sees the new rows.
	 * The calculation runs on the thread pool only when asynchronous recalculation is requested
	 * and the deferred-scope knob, which defaults to true, is on; otherwise it runs inline.
	 */
	public void updateDeviceMemberships(final Collection<Integer> addedIDs, final Collection<Integer> removedIDs, boolean recalcAsynchronously) {
		MobileDeviceGroupHelper.insertDistinctMobileDevices(this, addedIDs);
		MobileDeviceGroupHelper.deleteMobileDevices(this, removedIDs);
		if (recalcAsynchronously && Knobs.getBooleanValue(SettingsKeys.DEPLOYABLE_OBJECT_DEFERRED_SCOPE_CALC, true)) {
			ThreadPool.submit(new MobileDeviceGroupScopeCalculator(this, addedIDs, removedIDs));
		} else {
			new MobileDeviceGroupScopeCalculator(this, addedIDs, removedIDs).updateDeviceMemberships();
		}
	}
	
	/**
	 * Updates one device's membership in each given group. An unmanaged device is deleted from
	 * every group visited, a member that no longer matches is deleted, and a non-member that now
	 * matches is inserted. groupMembership is updated in step, so later checks and the caller's
	 * diff see the new state. Any change recurses into the child groups; an
	 * AdvancedSearchException is logged and the next group is processed.
	 */
	public static void recalculateDeviceMembershipRecursively(Collection<MobileDeviceGroup> groups, MobileDevice device, Set<Integer> groupMembership) {
		boolean isGroupMember = false;
		for (MobileDeviceGroup group : groups) {
			try {
				boolean changed = false;
				isGroupMember = groupMembership.contains(group.getID());
				if (!device.isManaged() || (isGroupMember && !group.isMember(device))) {
					MobileDeviceGroupHelper.deleteMobileDevice(group, device);
					groupMembership.remove(group.getID());
					changed = true;
				} else if (!isGroupMember && group.isMember(device)) {
					MobileDeviceGroupHelper.insertMobileDevice(group, device);
					groupMembership.add(group.getID());
					changed = true;
				}
				if (changed) {
					recalculateDeviceMembershipRecursively(group.getChildGroups(), device, groupMembership);
				}
			} catch (AdvancedSearchException e) {
				jamfLog.error(e, e);
			}
		}
	}
	
	public static void recalculateDeviceMembership(MobileDevice device) {
		recalculateDeviceMembership(device, false);
	}

	public static void recalculateDeviceMembership(MobileDevice device, boolean onlyDeviceSite) {
		// This snapshot is the before state for the diff at the end and is not modified.
		Set<Integer> initialMembership = MobileDeviceGroupHelper.getMobileDeviceGroupIDsByMobileDeviceID(device.getID());
		// A mutable copy so the recursive recalculation can change it while initialMembership
		// stays intact.
		Set<Integer> groupMembership = new HashSet<>(initialMembership);
		List<MobileDeviceGroup> smartGroups = null;
		// With onlyDeviceSite, only smart groups of the device's site are checked, so the device
		// must have a site.
		if (onlyDeviceSite){
			smartGroups = MobileDeviceGroupHelper.getSmartMobileDeviceGroups(device.getSite().getID());
		} else {
			smartGroups = MobileDeviceGroupHelper.getSmartMobileDeviceGroups();
		}
		
		// Smart groups go first, then static groups; both update groupMembership before the
		// changes are computed.
		recalculateDeviceMembershipRecursively(smartGroups, device, groupMembership);
		adjustStaticGroups(device, groupMembership);
		
		GroupMembershipChanges membershipChanges = new GroupMembershipChanges();
		membershipChanges.calculateChanges(device, initialMembership, groupMembership);
		membershipChanges.sendNotifications();
	}

	/**
	 * Does nothing when sites are not in use. An unmanaged device, or a member whose site no
	 * longer matches, is removed from static groups, and their child groups are rechecked. Static
	 * groups never gain devices here.
	 */
	public static void adjustStaticGroups(MobileDevice device, Set<Integer> groupMembership) {
		if (!SiteHelper.isSiteAware())
			return;

		boolean isGroupMember = false;
		for (MobileDeviceGroup group : MobileDeviceGroupHelper.getStaticMobileDeviceGroups()) {
			isGroupMember = groupMembership.contains(group.getID());
			if (!device.isManaged() || (isGroupMember && !group.isStaticSiteMatch(device))) {
				groupMembership.remove(group.getID());
				MobileDeviceGroupHelper.deleteMobileDevice(group, device);
				MobileDeviceGroup.recalculateDeviceMembershipRecursively(group.getChildGroups(), device, groupMembership);
			}
		}
	}

	/**
	 * Removes the device from every group and sends the resulting membership notifications.
	 */
	public static void deleteDeviceMembership(MobileDevice device) {
		deleteDeviceMembership(Collections.singletonList(device));
	}
	
	/**
	 * Removes the devices from every group and sends the resulting membership notifications.
	 */
	public static void deleteDeviceMembership(Collection<MobileDevice> devices) {
		// An empty final set makes every group the device currently belongs to count as a removal.
		Set<Integer> finalMembership = new HashSet<>();
		GroupMembershipChanges membershipChanges = new GroupMembershipChanges();
		// The memberships are read before the delete that removes them.
		for (MobileDevice device : devices) {
			Set<Integer> initialMembership = MobileDeviceGroupHelper.getMobileDeviceGroupIDsByMobileDeviceID(device.getID());
			membershipChanges.calculateChanges(device, initialMembership, finalMembership);
		}
		// The delete runs only after every device's memberships have been read, so the diffs
		// capture them.
		MobileDeviceGroupHelper.deleteMobileDevicesFromAll(devices);
		membershipChanges.sendNotifications();
	}
	
	/**
	 * Collects changes per group ID: x holds added devices and y holds removed ones. A batch can
	 * then notify each group once with all of its changes.
	 */
	public static class GroupMembershipChanges {
		private final Map<Integer, Tuple<List<MobileDevice>, List<MobileDevice>>> map = new HashMap<>();
		
		public void addDeviceToGroup(int groupID, MobileDevice device) {
			getGroup(groupID).x.add(device);
		}
		
		public void removeDeviceFromGroup(int groupID, MobileDevice device) {
			getGroup(groupID).y.add(device);
		}
		
		/**
		 * Creates both lists the first time a group ID is seen, so callers never get null.
		 */
		private Tuple<List<MobileDevice>, List<MobileDevice>> getGroup(int groupID) {
			Tuple<List<MobileDevice>, List<MobileDevice>> group = map.get(groupID);
			if (group == null) {
				group = new Tuple<List<MobileDevice>, List<MobileDevice>>(new LinkedList<MobileDevice>(), new LinkedList<MobileDevice>());
				map.put(groupID, group);
			}
			return group;
		}
		
		/**
		 * Example: initial {1,2} and final {2,5} record the device as added to group 5 and removed
		 * from group 1; group 2 is unchanged and gets no entry.
		 */
		public void calculateChanges(MobileDevice device, Set<Integer> initialMembership, Set<Integer> finalMembership) {
			Set<Integer> addedTo = new HashSet<Integer>(finalMembership);
			addedTo.removeAll(initialMembership);
			Set<Integer> removedFrom = new HashSet<Integer>(initialMembership);
			removedFrom.removeAll(finalMembership);
			for (int groupID : addedTo) {
				addDeviceToGroup(groupID, device);
			}
			for (int groupID : removedFrom) {
				removeDeviceFromGroup(groupID, device);
			}
		}
		
		/**
		 * For each changed group, the group is loaded by ID and email, an event and wallpaper
		 * commands are sent. Wallpaper commands go to added devices only. Group order follows the
		 * HashMap and is not defined.
		 */
		public void sendNotifications() {
			for (Map.Entry<Integer, Tuple<List<MobileDevice>, List<MobileDevice>>> entry : map.entrySet()) {
				MobileDeviceGroup group = MobileDeviceGroupHelper.getMobileDeviceGroupByID(entry.getKey().intValue());
				List<MobileDevice> added = entry.getValue().x;
				List<MobileDevice> removed = entry.getValue().y;
				group.sendEmailNotification(added, removed);
				group.notifyMembershipChanged(added, removed);
				group.sendWallpaperCommand(added);
			}
		}
	}
	
	
	@Override
	  public List<? extends CRUDObject> getDependencies() {
	    // Collects objects that refer to this group by name: groups and advanced searches whose
	    // "Mobile Device Group" criterion has this name, plus classrooms that use the group. An
	    // empty list means nothing refers to it.
	    String groupName = getName();



	    List<CRUDObject> dependsOn = new ArrayList<CRUDObject>();
	    for (MobileDeviceGroup mdg : MobileDeviceGroupHelper.getMobileDeviceGroupsWithCriteria("Mobile Device Group", groupName)) {
	    	dependsOn.add(mdg);
	    }
	    for (AdvancedMobileDeviceSearch mdcs : AdvancedMobileDeviceSearchHelper.getAdvancedMobileDeviceSearchesWithCriteria("Mobile Device Group", groupName))
	    {
	   
	      dependsOn.add(mdcs);
	    }

	    // The stored group is looked up by name and then reloaded by ID before classrooms are
	    // queried. If no stored group has this name, classrooms are skipped.
	    MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByName(groupName);
	    if (mdg != null) {
	      for (Classroom classroom : ClassroomHelper.getInstance().getClassroomsForMobileDeviceGroup(MobileDeviceGroupHelper.getMobileDeviceGroupByID(mdg.getID())))
	      {
	        dependsOn.add(classroom);
	      }
	    }
	    return dependsOn;
	  }


	public WallpaperAutomatedManagementSettings getWallpaperAutomatedManagementSettings() {
		return wallpaperAutomatedManagementSettings;
	}

	public void setWallpaperAutomatedManagementSettings(WallpaperAutomatedManagementSettings wallpaperAutomatedManagementSettings) {
		this.wallpaperAutomatedManagementSettings = wallpaperAutomatedManagementSettings;
	}

	/**
	 * Each added device is re-read by ID so the capability check uses current data, and only
	 * devices that meet the WallpaperCommand requirements get a command. The commands are inserted
	 * as one batch. Push check-ins go to the capable devices, in batches of the maximum push size,
	 * only when the insert returns a non-empty map; push errors are logged and not rethrown.
	 */
	public void sendWallpaperCommand(Collection<MobileDevice> addedDevices) {
		if (wallpaperAutomatedManagementSettings == null) {
			return;
		}
		int iconId = wallpaperAutomatedManagementSettings.getIconId();
		// The command takes the location as a string, so the integer setting is converted here.
		String location = Integer.toString(wallpaperAutomatedManagementSettings.getLocation());

		DeviceRequirement requirement = WallpaperCommand.getRequirements();
		List<MobileDevice> capableDevices = Lists.newArrayList();
		List<AbstractCommand> mdmCommands = Lists.newArrayList();
		for (MobileDevice md : addedDevices) {
			md = MobileDeviceHelper.getDefaultInstance().getDevice(md.getID());
			if (requirement.doesDeviceMeetRequirement(md)) {
				capableDevices.add(md);
				WallpaperCommand wallpaperCommand = new WallpaperCommand(md.getMDMCapableType(), iconId, location);
				mdmCommands.add(CommandFactory.createCommand(md.getMDMCapableType(), wallpaperCommand, MDMCommand.Wallpaper,
						md.getID(), 0));
			}
		}
		Map<Integer, Boolean> successMap = CommandFactory.insertCommandList(mdmCommands, null);
		if (!successMap.isEmpty()) {
			try {
				MdmApnsConnectionHelper.sendCheckInNotifications(capableDevices,
						PushNotificationSettingsHelper.getPushNotificationSettings().getMaxPushBatchSize());
			} catch (Exception e) {
				jamfLog.error(e, e);
			}
		}
	}

	@Override
	public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
		// Builds an attachment from the uploaded item and creates it through the Spring-provided
		// helper. Any error the attachment reports is copied into the upload stats for the caller.
		FileAttachment attachment = new FileAttachment(fileItem);
		FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
		fileAttachmentHelper.create(attachment, null);
		fileUploadInformation.setErrorMessage(attachment.getError());
	}
}
