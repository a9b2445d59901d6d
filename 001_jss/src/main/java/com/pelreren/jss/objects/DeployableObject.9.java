package com.pelreren.jss.objects;

import com.google.common.base.Predicate;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public abstract class DeployableObject extends CRUDObject {

	private static Logger jamfLog = Logger.getLogger(DeployableObject.class);

	private BuildingHelper buildingHelper;
	private DepartmentHelper departmentHelper;

	private String objectIDColumn = null;

	private boolean allComputers = false;
	private boolean allMobileDevices = false;
	private boolean allUsers = false;

	private Set<Integer> computerIDs = new HashSet<Integer>();
	private Set<Integer> excludedComputerIDs = new HashSet<Integer>();

	private Set<Integer> mobileDeviceIDs = new HashSet<Integer>();

	private final Set<Integer> userIDs = new HashSet<Integer>();
	private final Set<Integer> excludedUserIDs = new HashSet<Integer>();

	private final Set<Integer> userGroupIDs = new HashSet<Integer>();
	private final Set<Integer> excludedUserGroupIDs = new HashSet<Integer>();

	private Set<Integer> excludedMobileDeviceIDs = new HashSet<Integer>();

	private Set<Integer> buildingIDs = new HashSet<Integer>();
	private Set<Integer> excludedBuildingIDs = new HashSet<Integer>();

	private Set<Integer> departmentIDs = new HashSet<Integer>();
	private Set<Integer> excludedDepartmentIDs = new HashSet<Integer>();

	private Set<Integer> computerGroupIDs = new HashSet<Integer>();
	private Set<Integer> excludedComputerGroupIDs = new HashSet<Integer>();

	private Set<Integer> mobileDeviceGroupIDs = new HashSet<Integer>();

	private Set<Integer> excludedMobileDeviceGroupIDs = new HashSet<Integer>();

	private Set<Integer> networkSegmentIDs = new HashSet<Integer>();
	private Set<Integer> excludedNetworkSegmentIDs = new HashSet<Integer>();

	private Set<Integer> classroomIDs = new HashSet<Integer>();

	private Set<Username> usernames = new HashSet<Username>();
	private Set<Username> excludedUsernames = new HashSet<Username>();
	private Set<LDAPObject> userGroups = new HashSet<LDAPObject>();
	private Set<LDAPObject> excludedUserGroups = new HashSet<LDAPObject>();

	@Deprecated
	private Set<LDAPObject> computerGroupsFromLDAP = new HashSet<LDAPObject>();
	@Deprecated
	private Set<LDAPObject> excludedComputerGroupsFromLDAP = new HashSet<LDAPObject>();

	/**
	 * Resets the all-targets flags and empties every include and exclude set, including the
	 * deprecated LDAP computer groups, leaving an empty scope with no targets at all.
	 */
	public void clearScope() {
		allComputers = false;
		allMobileDevices = false;
		allUsers = false;
		computerIDs.clear();
		excludedComputerIDs.clear();
		mobileDeviceIDs.clear();
		userIDs.clear();
		excludedUserIDs.clear();
		userGroupIDs.clear();
		excludedUserGroupIDs.clear();
		excludedMobileDeviceIDs.clear();
		buildingIDs.clear();
		excludedBuildingIDs.clear();
		departmentIDs.clear();
		excludedDepartmentIDs.clear();
		computerGroupIDs.clear();
		excludedComputerGroupIDs.clear();
		computerGroupsFromLDAP.clear();
		excludedComputerGroupsFromLDAP.clear();
		mobileDeviceGroupIDs.clear();
		excludedMobileDeviceGroupIDs.clear();
		usernames.clear();
		excludedUsernames.clear();
		userGroups.clear();
		excludedUserGroups.clear();
		networkSegmentIDs.clear();
		excludedNetworkSegmentIDs.clear();
		classroomIDs.clear();
	}

	public void filterTargetsBySite(Sites sites) {
		// remove targets that aren't in the sites
		for (User targetUser : getUsers()) {
			// A target is kept when at least one of its sites is in the given sites; removal needs
			// no overlap at all.
			if (!sites.containsAtLeastOneSite(targetUser.getSites()))
				removeObject(targetUser);
		}
		for (UserGroup userGroup : getUserObjectGroups()) {
			if (!sites.containsAtLeastOneSite(userGroup.getSites()))
				removeObject(userGroup);
		}
		// remove exceptions that aren't in the sites
		for (User excludedUser : getExcludedUsers()) {
			if (!sites.containsAtLeastOneSite(excludedUser.getSites()))
				removeException(excludedUser);
		}
		for (UserGroup excludedUserGroup : getExcludedUserObjectGroups()) {
			if (!sites.containsAtLeastOneSite(excludedUserGroup.getSites()))
				removeException(excludedUserGroup);
		}
	}

	public boolean isScopedToAllUsers() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// objectIDColumn is spliced into the SQL unescaped and starts as null, so a subclass
			// must set it to a column of the deployment table before this runs; while null the
			// query fails and the method returns false.
			String sql = "SELECT * FROM " + (getDeploymentTable()) + " WHERE " + objectIDColumn + " = ? AND target_type = ?";

			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, getID());
			// 106 is the target_type code this method treats as "all users"; any matching
			// deployment row makes it true, and extra rows change nothing.
			ps.setInt(2, 106);
			rs = DataSource.executeQuery(ps);

			if (rs.next()) {
				return true;
			}

			return false;
		} catch (Exception e) {
			jamfLog.error("", e);
		} finally {
			// Closes the result set and statement on every path, including the early returns
			// inside the try.
			DataSource.closeResultSet(ps, rs);
		}
		return false;
	}

	/**
	 * Only a switch to COMPUTER level clears the user limitations and exclusions; any other level,
	 * null included, leaves the profile unchanged.
	 */
	public static void clearUserLimitationsExclusions(OSXConfigurationProfile profile, DeviceType newLevel) {
		if (newLevel == DeviceType.COMPUTER) {
			// Usernames and LDAP user groups are replaced with new empty sets, while the excluded
			// user and user group IDs are cleared in place on the sets the profile returns.
			profile.setUsernames(new HashSet<Username>());
			profile.setUserGroups(new HashSet<LDAPObject>());
			profile.getExcludedUserIDs().clear();
			profile.getExcludedUserGroupIDs().clear();
		}
	}

	// For creating an EventLogEntry with additional information.
	// Returns null unless a subclass overrides it.
	public EventLogEntry buildEvent(DateTime eventTimestamp,
									EventLogType eventLogType,
									EventLogStatus eventLogStatus,
									AppleMDMCapable target) {
		return null;
	}

	/**
	 * Will be true unless explicitly overriden
	 */
	public boolean isEnabledForDeployment() {
		return true;
	}

	/**
	 * Guava filter that keeps only deployables whose isEnabledForDeployment returns true.
	 */
	public static final Predicate<DeployableObject> IS_ENABLED = new Predicate<DeployableObject>() {

		@Override
		public boolean apply(DeployableObject deployable) {
			return deployable.isEnabledForDeployment();
		}
	};

	/**
	 * Looked up from Spring on first use and cached per instance, so objects built outside Spring
	 * still get a helper.
	 */
	private BuildingHelper getBuildingHelper() {
		if (buildingHelper == null) {
			buildingHelper = SpringBridge.beans().getBuildingHelper();
		}
		return buildingHelper;
	}

	private DepartmentHelper getDepartmentHelper() {
		if (departmentHelper == null) {
			departmentHelper = SpringBridge.beans().getDepartmentHelper();
		}
		return departmentHelper;
	}

}
