/*
 * Represents one deployment target made up of a computer, a mobile device and a user, each
 * starting as a placeholder rather than null. Setting the computer or mobile device copies its
 * building, department and IP addresses into the target. It also rebuilds that device's group
 * memberships in the nested cache. Setting the user rebuilds the user groups and empties both LDAP
 * sets. isAppropriateForObjectType uses an object type ID and a positive device ID to decide
 * whether the target qualifies.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.networksegment.IpAddressable;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.users.User;

import java.util.HashSet;
import java.util.Set;

/**
 * Abstraction for an object that can be a deployment target. It can be a
 * computer (or a computer that has a currently logged-in user), a mobile device,
 * or a user.
 */
public class DeployableTarget implements IpAddressable {
    /**
     * These fields start with placeholder objects rather than null.
     */
    Building building = Building.NO_BUILDING;
    Department department = Department.NO_DEPARTMENT;
    String ipAddress = "";
    String reportedIpAddress = "";
    ComputerShell computer = new ComputerShell();
    MobileDevice mobileDevice = MobileDeviceHelper.getDefaultInstance()
	    .createNewObject();
    User user = User.NO_USER;
    /**
     * Each target owns its own cache. The init methods assign new sets rather than clearing the
     * old ones, so a set fetched earlier is not updated.
     */
    DeployableTargetCache deployableTargetCache = new DeployableTargetCache();

    public Building getBuilding() {
	return building;
    }

    public DeployableTarget setBuilding(Building building) {
	this.building = building;
	return this;
    }

    public Department getDepartment() {
	return department;
    }

    public DeployableTarget setDepartment(Department department) {
	this.department = department;
	return this;
    }

    @Override
    public String getIpAddress() {
	return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
	this.ipAddress = ipAddress;
    }

    @Override
    public String getReportedIpAddress() {
	return reportedIpAddress;
    }

    public void setReportedIpAddress(String reportedIpAddress) {
	this.reportedIpAddress = reportedIpAddress;
    }

    public ComputerShell getComputer() {
	return computer;
    }

    /**
     * Overwrites the building, department and both IP addresses with the computer's values, so
     * whichever of setComputer and setMobileDevice runs last decides them. The computer groups are
     * then looked up by the computer's ID.
     */
    public DeployableTarget setComputer(ComputerShell computer) {
	this.computer = computer;
	setBuilding(computer.getLocationInformation().getBuilding());
	setDepartment(computer.getLocationInformation().getDepartment());
	setIpAddress(computer.getIpAddress());
	setReportedIpAddress(computer.getReportedIpAddress());
	getDeployableTargetCache().initComputers(computer);
	return this;
    }

    public MobileDevice getMobileDevice() {
	return mobileDevice;
    }

    /**
     * Works like setComputer, except the reported IP address keeps whatever value it already had.
     */
    public DeployableTarget setMobileDevice(MobileDevice mobileDevice) {
	this.mobileDevice = mobileDevice;
	setBuilding(mobileDevice.getLocationInformation().getBuilding());
	setDepartment(mobileDevice.getLocationInformation().getDepartment());
	setIpAddress(mobileDevice.getIpAddress());
	getDeployableTargetCache().initMobileDevices(mobileDevice);
	return this;
    }

    public User getUser() {
	// Guards against user having been set to null directly, since setUser already replaces null.
	return user == null ? User.NO_USER : user;
    }

    public DeployableTarget setUser(User user) {
	if (user == null) {
	    this.user = User.NO_USER;
	} else {
	    this.user = user;
	}
	// The cache gets the original argument, not the placeholder. A null user therefore gives an
	// empty user-group set instead of a lookup for NO_USER.
	getDeployableTargetCache().initUsers(user);
	return this;
    }

    public String getLocalUsername() {
	// Uses the computer's logged-in username and falls back to the user's username only when the
	// computer is null.
	if (getComputer() != null) {
	    return getComputer().getLoggedInUsername();
	} else {
	    return getUser().getUsername();
	}
    }

    public DeployableTargetCache getDeployableTargetCache() {
	return deployableTargetCache;
    }

    public boolean isAppropriateForObjectType(int objectTypeId) {
	boolean result = false;
	// IDs 23, 22 and -1 need a mobile device with a positive ID, and IDs 3, 4 and 350 need such a
	// computer. ID 24 is always accepted, and any other ID is rejected. For example, a target
	// holding only a computer with ID 7 passes for 3 but fails for 22.
	switch (objectTypeId) {
	case 23:
	case 22:
	case -1:
	    result = hasMobileDevice();
	    break;
	case 3:
	case 4:
	case 350:
	    result = hasComputer();
	    break;
	case 24:
	    result = true;
	    break;
	default:
	    break;
	}
	return result;
    }

    private boolean hasComputer() {
	return this.computer.getID() > 0;
    }

    private boolean hasMobileDevice() {
	return this.mobileDevice.getID() > 0;
    }

    public String toString() {
	return (computer == null ? "null" : computer.toString())
		+ (mobileDevice == null ? "null" : mobileDevice.toString())
		+ (user == null ? "null" : user.toString());
    }

    public void setManagementShell(ManagementShell shell) {
	// The MobileDevice check runs first. A shell of neither type, or null, leaves the target
	// unchanged.
	if (shell instanceof MobileDevice) {
	    setMobileDevice((MobileDevice) shell);
	} else if (shell instanceof ComputerShell) {
	    setComputer((ComputerShell) shell);
	}
    }

    /**
     * Holds the group memberships looked up for the current computer, mobile device and user. The
     * constructor starts every set empty.
     */
    static class DeployableTargetCache {
	private Set<ComputerGroup> computerGroups;
	private Set<MobileDeviceGroup> mobileDeviceGroups;
	private Set<UserGroup> userGroups;
	private Set<LDAPObject> inLdapGroups;
	private Set<LDAPObject> outLdapGroups;

	public DeployableTargetCache() {
	    computerGroups = new HashSet<ComputerGroup>();
	    mobileDeviceGroups = new HashSet<MobileDeviceGroup>();
	    userGroups = new HashSet<UserGroup>();
	    inLdapGroups = new HashSet<LDAPObject>();
	    outLdapGroups = new HashSet<LDAPObject>();
	}

	private void initComputers(CRUDObject object) {
	    computerGroups = new HashSet<ComputerGroup>();
	    if (object != null)
		computerGroups.addAll(ComputerHelper
			.lookupComputerGroupMemberships(object.getID()));
	}

	private void initMobileDevices(CRUDObject object) {
	    mobileDeviceGroups = new HashSet<MobileDeviceGroup>();
	    if (object != null)
		mobileDeviceGroups.addAll(MobileDeviceHelper
			.lookupMobileDeviceGroupMemberships(object.getID()));
	}

	/**
	 * The argument is cast to User, and any user reset also empties both LDAP sets.
	 */
	private void initUsers(CRUDObject object) {
	    userGroups = new HashSet<UserGroup>();
	    if (object != null)
		userGroups.addAll(UserGroupHelper
			.lookupGroupMembership((User) object));
	    inLdapGroups = new HashSet<LDAPObject>();
	    outLdapGroups = new HashSet<LDAPObject>();
	}

	public Set<ComputerGroup> getComputerGroups() {
	    return computerGroups;
	}

	public Set<MobileDeviceGroup> getMobileDeviceGroups() {
	    return mobileDeviceGroups;
	}

	public Set<UserGroup> getUserGroups() {
	    return userGroups;
	}

	public Set<LDAPObject> getInLdapGroups() {
	    return inLdapGroups;
	}

	public Set<LDAPObject> getOutLdapGroups() {
	    return outLdapGroups;
	}

    }
}
