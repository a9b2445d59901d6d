/*
 * Persists user records and keeps the links between users and the computers, mobile devices,
 * peripherals, purchase codes, licenses and roster entries tied to them. create inserts a blank
 * row only to get an id and then hands off to update, which writes the columns, a new report,
 * extension attribute values and every linked object. refresh loads all users into a shared static
 * list and id map. getAllUsers, getUserById and the other cache readers reflect the database only
 * as of the last refresh. Links live in user_objects, one row per object type and object id
 * pointing at a user id.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.eventnotifications.events.UserPushCapabilityChanged;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.edu.EducationProfileMonitor;
import com.pelreren.jss.edu.EducationProfileMonitorImpl;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.UserCapable;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.group.usergroup.SmartUserGroup;
import com.pelreren.jss.objects.group.usergroup.StaticUserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.report.GeneralReport;
import com.pelreren.jss.objects.report.Report;
import com.pelreren.jss.objects.report.ReportHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserRepository;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The extension attribute values this helper reads and writes are keyed by each user's report id.
 */
@DependsOn(UserExtensionAttributeHelper.class)
public class UserHelper extends CRUDHelper<User> {
	private static final Logger jamfLog = Logger.getLogger(UserHelper.class);
	 
	/**
	 * The LEFT JOIN keeps users that have no roster entry, so each User built from a row may or
	 * may not carry roster fields; every lookup here appends its own WHERE clause to this base
	 * select.
	 */
	private static final String USER_SELECT_SQL = "SELECT uo.*, ru.* FROM user_object uo LEFT JOIN roster_user ru ON ru.user_object_id = uo.user_object_id";
	/**
	 * Ends with WHERE so the caller appends a column name and an IN list.
	 */
	private static final String LOOKUP_USER_BY_MATCHING_ROSTER_USER_FIELD = USER_SELECT_SQL + " WHERE ";

	/**
	 * Created at class load, but the constructor is public and triggerRefresh builds fresh
	 * instances; the caches below are static, so every instance shares them.
	 */
	private static UserHelper instance = new UserHelper();
	/**
	 * Null until the first refresh; refresh replaces the list and map as a whole rather than
	 * editing them, and both hold the same User objects.
	 */
	private static List<User> users = null;
	private static Map<Integer, User> usersByID = null;

	private ClassroomHelper classroomHelper = ClassroomHelper.getInstance();
	private RosterUserRepository rosterUserRepository = RosterUserRepositoryImpl.getInstance();

	/**
	 * Protected so subclasses can replace it; update tells it about a changed user and delete
	 * passes it the user's mobile device ids.
	 */
	protected EducationProfileMonitor educationProfileMonitor = EducationProfileMonitorImpl.getInstance();

	public UserHelper() {
		super(new User());
	}

	public static UserHelper getInstance() {
		return instance;
	}

	@Override
	protected boolean create(User user) {
		boolean success = true;
		PreparedStatement ps = null;
		try {
			String sql = "INSERT INTO user_object () VALUES()";
			ps = DataSource.prepareStatementForAutoID(sql);
			user.setID(DataSource.executeInsertAndReturnAutoID(ps));
			update(user);
		} catch (Exception t) {
			jamfLog.error("", t);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return success;
	}

	@Override
	protected User read(int id) {
		User user = null;
		PreparedStatement ps = null;

		ResultSet rs = null;

		final String sql = USER_SELECT_SQL + " WHERE uo.user_object_id = ?";

		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				user = new User(rs);
			}
		} catch (Exception t) {
			jamfLog.error("Error looking up user_object " + id, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		if (user != null) {
			lookupExtensionAttributesForUser(user);
		}
		return user;
	}

	@Override
	protected boolean update(User user) {
		boolean success = true;
		PreparedStatement ps = null;

		// Compares against the cached copy from the last refresh; an unchanged user skips all
		// work, including report creation. Because the cache changes only on refresh, saving the
		// same edited user twice before a refresh runs the full update both times.
		if (user.equals(getUserById(user.getID()))) {
			return true;
		}

		// Each real change creates a new report row and makes it the user's last_report_id, so the
		// extension attribute values written below are stored under this new report id.
		Report report = new GeneralReport();
		report.setUserObjectId(user.getID());
		report.create(null);
		user.setReportId(report.getID());
		try {
			String sql = "UPDATE user_object SET username=?, realname=?, phone=?, email=?, position=?, ldap_server_id=?, last_report_id=?, enable_custom_photo_url=?, custom_photo_url=? "
				+ "WHERE user_object_id=?";

			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, user.getUsername());
			ps.setString(2, user.getRealname());
			ps.setString(3, user.getPhone());
			ps.setString(4, user.getEmail());
			ps.setString(5, user.getPosition());
			ps.setInt(6, user.getLdapServerId());
			ps.setInt(7, user.getReportId());
			// The flag is stored as 1 or 0.
			ps.setInt(8, user.isEnableCustomPhotoUrl() ? 1 : 0);
			ps.setString(9, user.getCustomPhotoUrl());
			ps.setInt(10, user.getID());
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("", t);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}
		// These steps read the user's new report id and field values, so they must follow the
		// report creation above.
		updateExtensionAttributes(user);
		rosterUserRepository.createOrUpdateRosterUserForUser(user);
		updateLinkedObjects(user);
		UserGroupHelper.get(new SmartUserGroup()).updateGroupMembership(user);
		educationProfileMonitor.updateUser(user);
		VPPInvitationHelper.resetUserInvitation(user);
		return success;
	}

	/**
	 * An id of -1 marks an unsaved user, which goes through create (and so through update as
	 * well). Sites are reassigned only when the save worked and the user has at least one site.
	 * The static cache is not reloaded here; call triggerRefresh for that.
	 */
	public boolean saveNoRefresh(User user) {
		boolean worked;
		if (user.getID() == -1) {
			worked = create(user);
		} else {
			worked = update(user);
		}
		if (worked && !user.getSites().isEmpty()) {
			SiteHelper.updateSiteForObject(user, false,
					user.getSites().toArray(new Site[user.getSites().size()]));
		}

		return worked;
	}

	/**
	 * The cluster epoch is updated before the reload; the reload replaces the static caches that
	 * every instance shares.
	 */
	public static void triggerRefresh() {
		new UserHelper().updateClustersLastUpdateEpoch();
		new UserHelper().refresh();
	}

	/**
	 * lookupUserDetails first reloads the user's linked devices from user_objects, so the loops
	 * below see current links. Computers and mobile devices are updated through their own helpers
	 * with a copy of their location. Peripherals get their location fields overwritten from the
	 * user, are saved, and are relinked.
	 */
	private void updateLinkedObjects(User user) {
		lookupUserDetails(null, user, null);
		for (Computer c : user.getComputers()) {
			ComputerHelper.updateUser(c, user, (c.getLocationInformation() == null)
				? null
				: c.getLocationInformation().getCopy());
		}
		for (MobileDevice md : user.getMobileDevices()) {
			MobileDeviceHelper.getInstance(md).updateUser(md, user, (md.getLocationInformation() == null)
				? null
				: md.getLocationInformation().getCopy());
		}
		for (Peripheral p : user.getPeripherals()) {
			// A peripheral without location data gets an empty one, so the setters below have an
			// object to write to.
			if (p.getLocationInformation() == null) {
				p.setLocationInformation(new LocationInformation());
			}
			// Copies username, realname, email, phone, position and LDAP server id, the same
			// identity fields update writes to user_object.
			p.getLocationInformation().setUsername(user.getUsername());
			p.getLocationInformation().setRealname(user.getRealname());
			p.getLocationInformation().setEmail(user.getEmail());
			p.getLocationInformation().setPhone(user.getPhone());
			p.getLocationInformation().setPosition(user.getPosition());
			p.getLocationInformation().setLDAPServerID(user.getLdapServerId());
			p.update(null);
			updateUserForObject(p, user);
		}
	}

	/**
	 * Relies on the user's computer and mobile device lists being loaded already; delete calls
	 * lookupUserDetails just before this. Each SQL step has its own try block, so a failure in one
	 * is logged and the rest still run.
	 */
	private void deleteLinkedObjects(User user) {
		for (Computer c : user.getComputers()) {
			ComputerHelper.updateUser(c, null, null);
		}
		for (MobileDevice md : user.getMobileDevices()) {
			MobileDeviceHelper.getInstance(md).updateUser(md, null, null);
		}

		PreparedStatement ps = null;
		try {
			// Sets the link to -1 instead of deleting the account row; getUserFromVppUser treats
			// any id not above 0 as having no user.
			String sql = "UPDATE vpp_user_accounts SET user_object_id = -1 WHERE user_object_id = ?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, user.getID());
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("", t);
		} finally {
			DataSource.closeStatement(ps);
		}

		try {
			String sql = "DELETE FROM vpp_invitation_usage WHERE user_id = ?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, user.getID());
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("", t);
		} finally {
			DataSource.closeStatement(ps);
		}

		classroomHelper.deleteUserFromAllClassrooms(user.getID());
		if (user.getRosterUser() != null) {
			rosterUserRepository.unlinkRosterFromUser(user.getRosterUser());
		}
	}

	@Override
	protected boolean delete(User user) {

		boolean success = true;
		PreparedStatement ps = null;
		Set<Integer> mobileDeviceIds = new HashSet<>();

		try {
			String sql = "DELETE FROM user_object WHERE user_object_id=?";
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setInt(1, user.getID());
			DataSource.execute(ps);
		} catch (Exception t) {
			jamfLog.error("", t);
			success = false;
		} finally {
			DataSource.closeStatement(ps);
		}

		DeployableObject.deleteObjectFromScope(user);

		List<String> reportTables = new ArrayList<>();
		reportTables.add("user_object_extension_attribute_values");
		reportTables.add("reports");
		// Deletes the user's rows from both the extension attribute value table and the reports
		// table.
		ReportHelper.deleteReports(reportTables, user);

		// The device list must be read before deleteLinkedObjects clears the links, because the
		// education monitor still needs those mobile device ids afterwards.
		lookupUserDetails(null, user, null);
		for (MobileDevice md : user.getMobileDevices()) {
			mobileDeviceIds.add(md.getID());
		}

		deleteLinkedObjects(user);
		UserGroupHelper.get(new SmartUserGroup()).removeObject(user);
		UserGroupHelper.get(new StaticUserGroup()).removeObject(user);
		// The event is built only when some monitor is registered for it, and it reports push
		// capability as false for the deleted user.
		if (JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor(EventType.EventTypeIdentifier.UserPushCapabilityChanged)) {
			JAMFEventNotificationCenter.getInstance().eventOccurred(new UserPushCapabilityChanged(user.getEventObject(), false));
		}
		educationProfileMonitor.deleteUser(mobileDeviceIds);
		return success;
	}

	@Override
	public void refresh() {
		List<User> usersTmp = new ArrayList<>();
		Map<Integer, User> usersMapTmp = new HashMap<>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final String STATEMENT_SELECT_ALL = USER_SELECT_SQL;
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_ALL);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				User u = new User(rs);
				usersTmp.add(u);
				usersMapTmp.put(u.getID(), u);
			}
			DataSource.closeResultSet(ps, rs);
		} catch (Exception e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		// Extension attributes are filled in before the new lists become visible through the
		// static fields.
		lookupExtensionAttributesForUsers(usersTmp);
		users = usersTmp;
		usersByID = usersMapTmp;
		super.refresh();
		if (SiteHelper.isSiteAware())
			new SiteHelper().refresh();
	}

	/**
	 * Fills in per-user counts of purchase codes, licenses, computers, mobile devices and
	 * peripherals, plus extension attributes when asked. With an account lacking mobile device
	 * read privilege, nothing is filled; a null account skips the check. Each query has its own
	 * try block, so one failure leaves only its counts missing.
	 */
	public static void lookupUserSummaries(Site currentSite, List<User> users, Account currentUser,  boolean includeExtentionAttributes) {
		// Returning on an empty list also keeps every IN list below from being empty.
		if (users.isEmpty()) {
			return;
		}
		
		// Index maps let result rows find their user. If two users share a key, the later one
		// replaces the earlier and only it receives the results keyed on that value.
		Map<Integer, User> usersByID = new HashMap<Integer, User>();
		Map<Integer, User> usersByReportID = new HashMap<Integer, User>();
		Map<String, User> usersByUsername = new HashMap<String, User>();
		Map<Long, User> usersByAppleGeneratedID = new HashMap<Long, User>();
		for(User u : users) {
			usersByID.put(u.getID(), u);
			usersByReportID.put(u.getReportId(), u);
			usersByUsername.put(u.getName(), u);
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
	    // The privilege is taken from a newly created mobile device object's read privilege.
	    if (currentUser == null || currentUser.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead())) {

			int vppCount = 0;

			try {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT COUNT(code), username " +
						"FROM mobile_app_volume_purchase_codes WHERE ");
				if (currentSite != null) {
					sql.append("mobile_device_app_id IN "
							   + currentSite.getMobileDeviceAppIDsForInStatement()
							   + " AND username<>'' ");
				} else {
					sql.append("username<>'' ");
				}
				// One placeholder per user, then the trailing comma is removed; for 3 users this
				// yields "username IN (?,?,?) GROUP BY username".
				sql.append("AND username IN (");
				for (User u : users) {
					sql.append("?,");
				}
				sql.deleteCharAt(sql.length() - 1);
				sql.append(") GROUP BY username");
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

				int index = 1;
				for (User u : users) {
					ps.setString(index++, u.getName());
				}
				rs = DataSource.executeQuery(ps);
	
				while (rs.next()) {
					if (usersByUsername.containsKey(rs.getString("username"))) {
						// increaseVppCodeCount adds to the existing value, so the app code count
						// here and the eBook code count below add up in one total.
						usersByUsername.get(rs.getString("username")).increaseVppCodeCount(rs.getInt(1));
					}
				}
				
			} catch (Exception t) {
				jamfLog.error("", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}
			try {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT COUNT(code), username  FROM ibook_volume_purchase_codes WHERE ");
				if (currentSite != null) {
					sql.append("ibook_id IN " + currentSite.geteBookIDsForInStatement()
							+ " AND username<>'' ");
				} else {
					sql.append("username<>'' ");
				}
				sql.append("AND username IN (");
				for (User u : users) {
					sql.append("?,");
				}
				sql.deleteCharAt(sql.length() - 1);
				sql.append(") GROUP BY username");
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

				int index = 1;
				for (User u : users) {
					ps.setString(index++, u.getName());
				}
				rs = DataSource.executeQuery(ps);
	
				while (rs.next()) {
					if (usersByUsername.containsKey(rs.getString("username"))) {
						usersByUsername.get(rs.getString("username")).increaseVppCodeCount(rs.getInt(1));
					}
				}
				
			} catch (Exception t) {
				jamfLog.error("", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}
			try {
				ps = DataSource.prepareStatementForExecuteQuery("SELECT user_object_id, apple_generated_id " +
						" FROM vpp_user_accounts WHERE user_object_id IN" + usersByID.keySet().toString().replace('[', '(').replace(']', ')'));
				rs = ps.executeQuery();
				while (rs.next()) {
					// A user with several accounts appears under several generated ids, so their
					// license counts add up on the same User.
					usersByAppleGeneratedID.put(rs.getLong("apple_generated_id"), usersByID.get(rs.getInt("user_object_id")));
				}
				DataSource.closeResultSet(ps, rs);
				// When no user has an account, the license query is skipped.
				if (!usersByAppleGeneratedID.isEmpty()) {
					StringBuffer sql = new StringBuffer();
					sql.append("SELECT COUNT(vpp_license_id), vpp_user_account_id  FROM vpp_licenses ");
					sql.append("WHERE vpp_user_account_id<>'' ");
					sql.append("AND vpp_user_account_id IN (");
					for (Long l : usersByAppleGeneratedID.keySet()) {
						sql.append("?,");
					}
					sql.deleteCharAt(sql.length() - 1);
					sql.append(") GROUP BY vpp_user_account_id");
					ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
		
					int index = 1;
					for (Long l : usersByAppleGeneratedID.keySet()) {
						ps.setLong(index++, l);
					}
					rs = DataSource.executeQuery(ps);
		
					while (rs.next()) {
						if (usersByAppleGeneratedID.containsKey(rs.getLong("vpp_user_account_id"))) {
							usersByAppleGeneratedID.get(rs.getLong("vpp_user_account_id")).increaseVppLicenseCount(rs.getInt(1));
						}
					}
				}
				
			} catch (Exception t) {
				jamfLog.error("", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}

			try {
	
				String sql = "SELECT COUNT(object_type), object_type, user_object_id FROM user_objects WHERE user_object_id IN "
					+ usersByID.keySet().toString().replace('[', '(').replace(']', ')') + " GROUP BY user_object_id, object_type";
				ps = DataSource.prepareStatementForExecuteQuery(sql);
				rs = DataSource.executeQuery(ps);

				while (rs.next()) {
					User user = usersByID.get(rs.getInt("user_object_id"));
					if(user != null) {
						// object types: 1 computers, 21/270/331 mobile devices, 8 peripherals
						switch (rs.getInt("object_type")) {
							case ObjectConstants.TYPE_COMPUTER:
								user.setComputerCount(rs.getInt(1));
								break;

							// Three device types share one counter, so each grouped row adds to
							// it. Computer and peripheral counts are set outright, since the GROUP
							// BY gives at most one row per user and type. Any other object type is
							// ignored.
							case ObjectConstants.TYPE_MOBILE_DEVICE:
							case ObjectConstants.TYPE_APPLE_TV:
							case ObjectConstants.TYPE_ANDROID_DEVICE:
								user.setMobileDeviceCount(user.getMobileDeviceCount() + rs.getInt(1));
								break;

							case ObjectConstants.TYPE_PERIPHERAL:
								user.setPeripheralCount(rs.getInt(1));
								break;
	
						}
					}
				}
				DataSource.closeResultSet(ps, rs);
			} catch (Exception t) {
				jamfLog.error("Error getting objects: ", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}

			// getUsersBySimpleSearch passes false and getUsers passes true.
			if (includeExtentionAttributes) {
				try {
					String sql = "SELECT * FROM user_object_extension_attribute_values WHERE report_id IN " + usersByReportID.keySet().toString().replace('[', '(').replace(']',
					')');
					ps = DataSource.prepareStatementForExecuteQuery(sql);
					rs = DataSource.executeQuery(ps);
					
					while (rs.next()) {
						if(usersByReportID.containsKey(rs.getInt("report_id"))) {
							usersByReportID.get(rs.getInt("report_id")).setExtensionAttributeValueOnClient(rs);
						}
					}				
				} catch (SQLException e) {
					jamfLog.error(e, e);
				} finally {
					DataSource.closeResultSet(ps, rs);
				}
			}
		}
	}


	/**
	 * Rebuilds the user's detail lists in place. Unsaved users (id -1) return unchanged. Purchase
	 * codes and licenses need mobile device read privilege, as in lookupUserSummaries. Devices,
	 * computers, peripherals and scoped eBooks are always loaded, with the site limiting only
	 * purchase codes and eBooks.
	 */
	public static void lookupUserDetails(Site currentSite, User user, Account currentUser) {
		if (user.getID() == -1) {
			return;
		}
		// reset lists in case method is only called to refresh object. 
		user.resetLists();
	
		PreparedStatement ps = null;
		ResultSet rs = null;
		if (currentUser == null || currentUser.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead())) {

			try {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT * FROM mobile_app_volume_purchase_codes WHERE ");
				if (currentSite != null) {
					sql.append("mobile_device_app_id IN "
							   + currentSite.getMobileDeviceAppIDsForInStatement()
							   + " AND username=? AND username<>''");
				} else {
					sql.append("username=? AND username<>''");
				}
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
				ps.setString(1, user.getName());
				rs = DataSource.executeQuery(ps);

				while (rs.next()) {
					VolumePurchaseCode vppCode = new VolumePurchaseCode(rs, true, false);
					// The asset id comes from the app column here and from ibook_id in the eBook
					// query below.
					vppCode.setAssetID(rs.getInt("mobile_device_app_id"));
					user.getVppCodesForApps().add(vppCode);
				}
			} catch (Exception t) {
				jamfLog.error("", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}

			try {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT * FROM ibook_volume_purchase_codes WHERE ");
				if (currentSite != null) {
					sql.append("ibook_id IN "
							   + currentSite.geteBookIDsForInStatement()
							   + " AND username=?");
				} else {
					sql.append("username=?");
				}
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
				ps.setString(1, user.getName());
				rs = DataSource.executeQuery(ps);

				while (rs.next()) {
					VolumePurchaseCode vppCode = new VolumePurchaseCode(rs, true, true);
					vppCode.setAssetID(rs.getInt("ibook_id"));
					user.getVppCodesForEBooks().add(vppCode);
				}
			} catch (Exception t) {
				jamfLog.error("", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}

			List<Long> vppUserAccountIDs = new ArrayList<>();
			try {
				ps = DataSource.prepareStatementForExecuteQuery("SELECT apple_generated_id FROM vpp_user_accounts WHERE user_object_id=?");
				ps.setInt(1, user.getID());
				rs = DataSource.executeQuery(ps);

				while (rs.next()) {
					vppUserAccountIDs.add(rs.getLong("apple_generated_id"));
				}
				
				DataSource.closeResultSet(ps, rs);
				if (!vppUserAccountIDs.isEmpty()) {
					StringBuffer sql = new StringBuffer();
					// The inner join returns only licenses that have a matching row in the app
					// license table on both admin account and adam id.
					sql.append("SELECT * FROM vpp_licenses " +
							" JOIN vpp_mobile_device_app_license_app ON vpp_mobile_device_app_license_app.vpp_admin_account_id = vpp_licenses.vpp_admin_account_id " +
							" AND vpp_mobile_device_app_license_app.adam_id = vpp_licenses.adam_id" +
							" WHERE vpp_licenses.vpp_user_account_id IN ");
					sql.append(vppUserAccountIDs.toString().replace('[', '(').replace(']',')'));
					ps = DataSource.prepareStatementForExecuteQuery(sql.toString());
					rs = DataSource.executeQuery(ps);

					while (rs.next()) {
						user.getVppLicenses().add(new VPPAssociatedLicense(rs));
					}
				}
			} catch (Exception t) {
				jamfLog.error("", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}
		}

		// Mobile devices are read through three object types, and the TV type uses its own helper.
		// A null lookup, such as a link row pointing at a device that no longer exists, is
		// skipped.
		for (int id : getObjectsForUser(user, ObjectConstants.TYPE_MOBILE_DEVICE)) {
			MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
			if (md != null) {
				user.getMobileDevices().add(md);
			}
		}

		for (int id : getObjectsForUser(user, ObjectConstants.TYPE_ANDROID_DEVICE)) {
			MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
			if (md != null) {
				user.getMobileDevices().add(md);
			}
		}

		for (int id : getObjectsForUser(user, ObjectConstants.TYPE_APPLE_TV)) {
			MobileDevice md = AppleTVHelper.getDefaultInstance().getMobileDeviceByID(id);
			if (md != null) {
				user.getMobileDevices().add(md);
			}
		}

		for (int id : getObjectsForUser(user, ObjectConstants.TYPE_COMPUTER)) {
			// Computers are loaded in detailed form, unlike the plain lookups used for the other
			// object types.
			Computer c = ComputerHelper.lookupDetailedComputer(id);
			if (c != null) {
				user.getComputers().add(c);
			}
		}

		for (int id : getObjectsForUser(user, ObjectConstants.TYPE_PERIPHERAL)) {
			Peripheral p = PeripheralHelper.getPeripheralByID(id);
			if (p != null) {
				user.getPeripherals().add(p);
			}
		}

		DeployableTarget target = new DeployableTarget().setUser(user);
		try {
			// Only eBooks scoped to a target built around this user are kept. When a site is
			// given, the list is filtered to it before being added.
			List<EBook> eBooks = new ArrayList<>(DeployableObject.getScoped(target,
					EBookHelper.getEBooks(), true));
			if (currentSite != null) {
				currentSite.filterArrayList(eBooks);
			}
			user.geteBooks().addAll(eBooks);
		} catch (NamingException e) {
			jamfLog.error("Error looking up eBooks for user: " + user.getID() + ". Message: " + e.getMessage());
		} 
	}

	/**
	 * Concatenates device ids for all three mobile object types, in the order mobile, Android,
	 * then TV.
	 */
	public static List<Integer> getMobileDeviceIds(List<Integer> userIds) {
		List<Integer> ids = new ArrayList<>();
		ids.addAll(getObjectsForUserIds(userIds, ObjectConstants.TYPE_MOBILE_DEVICE));
		ids.addAll(getObjectsForUserIds(userIds, ObjectConstants.TYPE_ANDROID_DEVICE));
		ids.addAll(getObjectsForUserIds(userIds, ObjectConstants.TYPE_APPLE_TV));
		return ids;
	}

	/**
	 * With no terms, every user is returned, limited to the site when one is given and ordered by
	 * username. Otherwise each term is matched against username, realname and email. Summary
	 * counts, without extension attributes, are added before returning.
	 */
	public static List<User> getUsersBySimpleSearch(Site currentSite, List<String> searchTerms, Account currentUser) {

		List<User> matches = new ArrayList<User>();
		if (searchTerms.isEmpty()) {
			String sql = USER_SELECT_SQL + " ";
			if (currentSite != null) {
				sql += "WHERE uo.user_object_id IN " + currentSite.getUserIDsForInStatement() + " ";
			}
			sql += "ORDER BY username";
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = DataSource.prepareStatementForExecuteQuery(sql);
				rs = DataSource.executeQuery(ps);
				while (rs.next()) {
					matches.add(new User(rs));
				}
			} catch (Exception t) {
				jamfLog.error("", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}

		} else {
			List<String> simpleSearchColumns = new ArrayList<String>();
			simpleSearchColumns.add("username");
			simpleSearchColumns.add("realname");
			simpleSearchColumns.add("email");

			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				StringBuilder sql = new StringBuilder();
				sql.append(USER_SELECT_SQL + " WHERE ");
				if (currentSite != null) {
					sql.append("uo.user_object_id IN "
							   + currentSite.getUserIDsForInStatement() + " AND ");
				}
				sql.append("(");
				int groupStart = sql.length();
				boolean firstTerm = true;
				// Positive terms are joined with OR. A term starting with "-" wraps everything
				// built so far in parentheses and is joined with AND. For ["bob","-smith"] this
				// gives "(((u OR r OR e)) AND (u' AND r' AND e'))", where u, r, e are the
				// predicates for username, realname and email.
				for (String s : searchTerms) {
					boolean negative = s.startsWith("-");
					if (!firstTerm) {
						if (negative) {
							sql.insert(groupStart, "(").append(")");
						}
						sql.append(negative ? " AND " : " OR ");
					}
					sql.append("(");
					boolean first = true;
					for (String column : simpleSearchColumns) {
						if (!first) {
							sql.append(negative ? " AND " : " OR ");
						}
						// SQLUtils.getSearchPredicate receives the raw term, minus sign included,
						// so it decides how a negative term is matched.
						sql.append(SQLUtils.getSearchPredicate(column, s));
						first = false;
					}
					sql.append(")");
					firstTerm = false;
				}
				sql.append(")");
				ps = DataSource.prepareStatementForExecuteQuery(sql.toString());

				int index = 1;
				// Binds one value per column per term, in the same order the predicates were
				// appended, so each predicate is expected to hold one placeholder.
				for (String searchTerm : searchTerms) {
					boolean negative = false;
					if (searchTerm.contains("*")) {
						// A term containing * is first passed through
						// EncodingUtils.encodeSqlLikeWildcards, and then each * becomes the SQL %
						// wildcard. The leading minus is removed only after this step.
						searchTerm = EncodingUtils.encodeSqlLikeWildcards(searchTerm).replace('*', '%');
					}
					if (searchTerm.startsWith("-")) {
						negative = true;
						searchTerm = searchTerm.substring(1);
					}
					for (String column : simpleSearchColumns) {
						ps.setString(index++, searchTerm);
					}
				}
				rs = DataSource.executeQuery(ps);
				while (rs.next()) {
					matches.add(new User(rs));
				}
			} catch (Exception t) {
				jamfLog.error("", t);
			} finally {
				DataSource.closeResultSet(ps, rs);
			}

		}
		lookupUserSummaries(currentSite, matches, currentUser, false);
		return matches;
	}

	/**
	 * @deprecated Use {@link UserMigrationHelper#hasUserMigrationOccurred()}
	 */
	@Deprecated
	public static boolean hasUserMigrationOccurred() {
	    return UserMigrationHelper.hasUserMigrationOccurred();
    }


	/**
	 * With a null user, the object's link row is deleted and a UserCapable object is given a blank
	 * User. Otherwise the link is updated, and the object's user field is set to match what was
	 * written.
	 */
	public static void updateUserForObject(CRUDObject object, User user) {
		final int objectType = ObjectConstants.getTypeAsIntForObject(object);
		PreparedStatement ps = null;
		int rows;
		
		try {
			if (user == null) {
				String STATEMENT_DELETE = "DELETE FROM user_objects WHERE object_type=? AND object_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
				ps.setInt(1, objectType);
				ps.setInt(2, object.getID());
				DataSource.execute(ps);

				if (object instanceof UserCapable) {
					((UserCapable)object).setUser(new User());
				}
			} else {
				String STATEMENT_UPDATE = "UPDATE user_objects SET user_object_id =? WHERE object_type=? AND object_id=?";
				ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
				ps.setInt(1, user.getID());
				ps.setInt(2, objectType);
				ps.setInt(3, object.getID());
				rows = DataSource.execute(ps);

				// If the update touched other than one row, for example 0 for an object not yet
				// linked, all link rows for the object are deleted and exactly one is inserted.
				if (rows != 1) {
					String STATEMENT_DELETE = "DELETE FROM user_objects WHERE object_type=? AND object_id=?";
					ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
					ps.setInt(1, objectType);
					ps.setInt(2, object.getID());
					DataSource.execute(ps);
					
					String STATEMENT_INSERT = "INSERT INTO user_objects (object_type, object_id, user_object_id) VALUES(?, ?, ?)";

					ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
					ps.setInt(1, objectType);
					ps.setInt(2, object.getID());
					ps.setInt(3, user.getID());
					DataSource.execute(ps);
				}

				if (object instanceof UserCapable) {
					((UserCapable)object).setUser(user);
				}
			}
		} catch (Exception e) {
				jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}


	/**
	 * Same as the three-argument form with a null account.
	 */
	public static boolean updateUserForObjectWithLocation(CRUDObject object, LocationInformation loc) {
		return updateUserForObjectWithLocation(object, loc, null);
	}

	/**
	 * Links a user only after user migration has occurred and when the location has a non-blank
	 * username. The user is found by that username or created, and saved only when it is new or
	 * changed by the location data. Otherwise user stays null, which removes the object's link. A
	 * failed save leaves the link untouched.
	 */
	public static boolean updateUserForObjectWithLocation(CRUDObject object, LocationInformation loc, Account account) {
		boolean success = true;
		
		User user = null;
		if (UserMigrationHelper.hasUserMigrationOccurred() && StringUtils.isNotBlank(loc.getUsername())) {
			user = getUserByUsername(loc.getUsername());
			if (user == null) {
				user = new User();
				user.setUsername(loc.getUsername());
			}
			boolean changed = user.updateUserFromLocationInfo(loc);
			if (user.getID() == -1) {
				success = user.create(account);
			} else if (changed) {
				success = user.update(account);
			}
		}
		if (success) {
			updateUserForObject(object, user);
			// The user gains the object's site only when the object has a saved site (id other
			// than -1).
			if (user != null && object.getSite() != null && object.getSite().getID() != -1) {
				SiteHelper.addSiteToObject(user, object.getSite().getID());
			}
		}
		return success;
	}

	/**
	 * The subquery binds object.getObjectID() as the object type. Returns null when the object has
	 * no link. Unlike getUserByUsername, no extension attributes are loaded.
	 */
	public static User getUserForObject(CRUDObject object) {
		User u = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		String sql = USER_SELECT_SQL + " WHERE uo.user_object_id = (SELECT user_object_id FROM user_objects WHERE object_type = ? AND object_id = ?)";

		try {
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, object.getObjectID());
			ps.setInt(2, object.getID());
			rs = DataSource.executeQuery(ps);
			
			if (rs.next()) {
				u = new User(rs);
			}
			DataSource.closeResultSet(ps, rs);
		} catch (Exception t) {
			jamfLog.error("Error getting user for " + object, t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
			
			
		return u;
	}

	/**
	 * A null user yields an empty list rather than a query.
	 */
	public static List<Integer> getObjectsForUser(User user, int objectType) {
		if (user == null) {
			return new LinkedList<>();
		}
		return getObjectsForUserIds(Collections.singletonList(user.getID()), objectType);
	}

	public static List<Integer> getObjectsForUserIds(Collection<Integer> userIds, int objectType) {
		if (userIds == null) {
			return new LinkedList<>();
		}
		// The object type is an int and is joined into the text directly; the %batch% marker is
		// filled from userIds by DataSource.batchSelect.
		String sql = "SELECT object_id FROM user_objects WHERE object_type = " + objectType + " AND user_object_id IN %batch%";
		return DataSource.batchSelect(sql, userIds, new DataSource.BatchSelector<Integer>() {
			@Override
			public Integer process(ResultSet rs) throws SQLException {
				return rs.getInt("object_id");
			}
		});
	}

	/**
	 * Falls back to the LDAP directory only when no local user exists. The converted User is
	 * returned without being saved.
	 */
	public static User getUserByLocalOrLDAPUsername(String username) {
		User result = UserHelper.getUserByUsername(username);
		if (result == null) {
			LDAPObject lo = LDAPLookupHelper.lookupUserByUsername(username);
			if (lo != null) {
				result = lo.toUser();
			}
		}
		return result;
	}
	
	public static User getUserByUsername(String username) {
		User result = null;
		// A blank username returns null without querying.
		if (StringUtils.isBlank(username)) {
			return null;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			String sql = USER_SELECT_SQL + " WHERE username=?";
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setString(1, username);
			rs = DataSource.executeQuery(ps);
			if (rs.next()) {
				result = new User(rs);
			}
		} catch (Exception t) {
			jamfLog.error("", t);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		if (result != null) {
			lookupExtensionAttributesForUser(result);
		}
		return result;
	}


	/**
	 * Despite the parameter name, the value is compared with each cached user's email using exact,
	 * case-sensitive equality. Several users can share an email, hence a list.
	 */
	public static List<User> getUserByEMail(String username) {
		List<User> result = new ArrayList<User>();
		List<User> allUsers = UserHelper.getAllUsers();
		for (User u : allUsers) {
			if (username.equals(u.getEmail())) {
				result.add(u);
			}
		}
		return result;
	}

	/**
	 * Returns the cached list itself, not a copy. A caller holding it keeps the old list after the
	 * next refresh, since refresh swaps in a new one.
	 */
	public static synchronized List<User> getAllUsers() {
		return users;

	}

	/**
	 * Copies the cache so site filtering never changes the shared list; a null site or a site with
	 * id -1 returns all users.
	 */
	public static List<User> getAllUsersForSite(Site site) {
		List<User> userList = new ArrayList<User>();
		userList.addAll(users);
		if (site != null && site.getID() != -1) {
			site.filterArrayList(userList);
			return userList;
		} else {
			return userList;
		}
	}

	public static List<Integer> getAllUserIds() {
		List<Integer> ids = new LinkedList<>();
		for (User u : users) {
			ids.add(u.getID());
		}
		return ids;
	}

	public static Set<Integer> getUserIdsForSite(Site site) {
		Set<Integer> ids = new HashSet<>();
		for (User user : getAllUsersForSite(site)) {
			ids.add(user.getID());
		}
		return ids;
	}

	/**
	 * Reads from the database, not the cache, ordered by username. Summaries and extension
	 * attributes are added without site or privilege limits, since null is passed for both.
	 */
	public static List<User> getUsers(Collection<Integer> userIds) {
		List<User> users = DataSource.batchSelect(USER_SELECT_SQL + " WHERE uo.user_object_id IN %batch% ORDER BY username", userIds, new DataSource.BatchSelector<User>() {
			@Override
			public User process(ResultSet rs) throws SQLException {
				return new User(rs);
			}
		});
		lookupUserSummaries(null, users, null, true);
		return users;
	}

	/**
	 * Returns a copy, so edits to it do not touch the cache; update compares incoming users
	 * against such a copy.
	 */
	public static User getUserById(int id) {
		if (usersByID.get(id) != null) {
			return usersByID.get(id).getCopy();
		} else {
			return null;
		}
	}

	/**
	 * A string that does not parse falls back to id -1, the id of an unsaved user.
	 */
	public static User getUserById(String StringID) {
		int id = -1;
		try {
			id = Integer.parseInt(StringID);
		} catch (NumberFormatException e) {
		}
		return getUserById(id);
	}

	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		return buildFrequencyDistributionList("SELECT COUNT(*) AS cnt,'' AS metricType FROM user_object");
	}

	/**
	 * Deletes existing values for the user's report id and then batch-inserts one row per
	 * attribute. A date epoch is derived from each value by DateUtils and stored next to the text.
	 */
	private static void updateExtensionAttributes(User user) {
		PreparedStatement ps = null;
		try {
			ReportHelper.deleteReports("user_object_extension_attribute_values", user.getReportId());
			jamfLog.debug("user_object_extension_attribute_values:" + user.getExtensionAttributes().size());
			String insertSql = "INSERT INTO user_object_extension_attribute_values (report_id, user_object_extension_attribute_id, value_on_client, date_value_epoch) " +
					" VALUES(?, ?, ?, ?)";
			ps = DataSource.prepareStatementForExecute(insertSql);
			for (UserExtensionAttribute ea : user.getExtensionAttributes()) {
				ps.setInt(1, user.getReportId());
				ps.setInt(2, ea.getID());
				ps.setString(3, ea.getValueOnClient());
				ps.setLong(4, DateUtils.getStandardDateInMillis(ea.getValueOnClient()));
				ps.addBatch();
			}
			DataSource.executeBatch(ps);
		} catch (Exception e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeStatement(ps);
		}
	}

	/**
	 * Loads the extension attribute values for the given users, matched by their report ids.
	 *
	 * @param users users whose extension attributes are filled in
	 */
	private static void lookupExtensionAttributesForUsers(List<User> users) {
		List<Integer> reportIds = new ArrayList<Integer>();
		// Each result row carries a report id, and this map sends it to its user; users sharing a
		// report id leave only the last one in the map.
		final Map<Integer, User> usersByReportID = new HashMap<>();
		for (User u : users) {
			reportIds.add(u.getReportId());
			usersByReportID.put(u.getReportId(), u);
		}

		DataSource.batchSelect("SELECT * FROM user_object_extension_attribute_values WHERE report_id IN %batch%", reportIds, new DataSource.BatchSelector<Void>() {
			@Override
			public Void process(ResultSet rs) throws SQLException {
				int id = rs.getInt("report_id");
				if (usersByReportID.containsKey(id)) {
					usersByReportID.get(id).setExtensionAttributeValueOnClient(rs);
				}
				return null;
			}
		});
	}

	/**
	 * Loads the values for one user's report id; a user with no stored values is left unchanged.
	 */
	public static void lookupExtensionAttributesForUser(User user) {
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			String sql = "SELECT * FROM user_object_extension_attribute_values WHERE report_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, user.getReportId());
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				user.setExtensionAttributeValueOnClient(rs);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * Only ids above 0 are looked up, so an account unlinked with -1 yields null. The result is a
	 * cached copy, or null if the id is not in the cache.
	 */
	public static User getUserFromVppUser(VPPUserAccount vppUser) {
		User user = null;
		if (vppUser != null && vppUser.getUserObjectId() > 0) {
			user = UserHelper.getUserById(vppUser.getUserObjectId());
		}
		return user;
	}
	
	/**
	 * Matches each roster user's managed id against user email with one IN query. Every roster
	 * user becomes a key in the result, with null when no user matches. If several users share an
	 * email, the last row read wins.
	 */
	public static Map<RosterUser, User> getUsersByMatchingRosterUser(Collection<RosterUser> rosterUsers) {
		Map<String, User> lookupUsers = new HashMap<>();
		Map<RosterUser, User> resultUsers = new HashMap<>();
		ArrayList<String> containsList = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String userField = "email";

		for (RosterUser ru : rosterUsers) {
			containsList.add(ru.getManagedAppleId());
		}

		try {
			String append = SQLUtils.generateInClause(containsList);
			ps = DataSource.prepareStatementForExecuteQuery(LOOKUP_USER_BY_MATCHING_ROSTER_USER_FIELD + userField + " IN " + append);
			rs = DataSource.executeQuery(ps);

			while (rs.next()) {
				User user = new User(rs);
				lookupUsers.put(user.getEmail(), user);
			}
		} catch (SQLException e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		for (RosterUser ru : rosterUsers) {

			if (lookupUsers.containsKey(ru.getManagedAppleId())) {
				resultUsers.put(ru, lookupUsers.get(ru.getManagedAppleId()));
			} else {
				resultUsers.put(ru, null);
			}
		}
		return resultUsers;
	}

}
