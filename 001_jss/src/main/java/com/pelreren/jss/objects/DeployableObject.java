package com.pelreren.jss.objects;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfile;
import com.pelreren.jss.objects.messaging.Message;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;

public abstract class DeployableObject extends CRUDObject
{
    /**
     * Username does not override equals or hashCode. The usernames and excludedUsernames sets
     * therefore compare entries by identity, and two Username objects holding the same text are
     * both kept.
     */
    public static class Username
    {
        private String username = "";
        private String hex = "";

        public Username(String username)
        {
            setUsername(username);
        }

        public void setUsername(String username)
        {
            this.username = username;

            // username is stored before the conversion, so it is updated even when the hex
            // conversion fails.
            try
            {
                // Any failure leaves hex holding its previous value, because the empty catch block
                // swallows it. A null username throws here, so such an instance keeps "" from
                // construction, and getUID() then returns just "51_".
                byte[] hexKey = username.getBytes("UTF8");
                // BigInteger(byte[]) reads the bytes as a signed big-endian number, so a name
                // whose first byte is 0x80 or higher gives a negative value and a leading minus
                // sign. Leading zero bytes are also lost. %040x pads with zeros to at least 40 hex
                // digits and never truncates longer names. For "ab" the bytes 0x61 0x62 give 38
                // zeros followed by "6162".
                hex = String.format("%040x", new BigInteger(hexKey));
            }
            catch (Exception e)
            {
            }

        }

        public String getUsername()
        {
            return username;
        }

        public String getHex()
        {
            return hex;
        }

        /**
         * The UID is the fixed prefix "51_" joined to the hex form. An empty username gives "51_"
         * plus 40 zeros.
         */
        public String getUID()
        {
            return "51_" + hex;
        }

        public String toString()
        {
            return getUsername();
        }
    }

    private static Logger jamfLog = Logger.getLogger(DeployableObject.class);

    /**
     * These values are fixed identifiers for the all-computers, all-mobile-devices and all-users
     * scopes. They are separate from the allComputers, allMobileDevices and allUsers flags.
     */
    public final static int ALL_COMPUTERS = 101;
    public final static int ALL_MOBILE_DEVICES = 102;
    public final static int ALL_USERS = 106;

    /**
     * These are action and field keys compared as plain strings, so each value must stay unique
     * and unchanged.
     */
    public final static String ADD_TARGET = "ADD_TARGET";
    public final static String REMOVE_TARGET = "REMOVE_TARGET";
    public final static String ADD_LIMITATION = "ADD_LIMITATION";
    public final static String REMOVE_LIMITATION = "REMOVE_LIMITATION";
    public final static String ADD_EXCEPTION = "ADD_EXCEPTION";
    public final static String REMOVE_EXCEPTION = "REMOVE_EXCEPTION";

    public final static String ADD_USERNAME_LIMIT = "ADD_USERNAME_LIMIT";
    public final static String REMOVE_USERNAME_LIMIT = "REMOVE_USERNAME_LIMIT";
    public final static String ADD_USERNAME_EXCLUDE = "ADD_USERNAME_EXCLUDE";
    public final static String REMOVE_USERNAME_EXCLUDE = "REMOVE_USERNAME_EXCLUDE";
    public final static String SEARCH_FOR_USERGROUP_LIMIT = "SEARCH_FOR_USERGROUP_LIMIT";
    public final static String ADD_USERGROUP_LIMIT = "ADD_USERGROUP_LIMIT";
    public final static String REMOVE_USERGROUP_LIMIT = "REMOVE_USERGROUP_LIMIT";

    public final static String SEARCH_FOR_USERGROUP_EXCLUDE = "SEARCH_FOR_USERGROUP_EXCLUDE";
    public final static String ADD_USERGROUP_EXCLUDE = "ADD_USERGROUP_EXCLUDE";
    public final static String REMOVE_USERGROUP_EXCLUDE = "REMOVE_USERGROUP_EXCLUDE";

    public final static String FIELD_MOBILE_DEVICE_TARGETS = "FIELD_MOBILE_DEVICE_TARGETS";
    public final static String FIELD_COMPUTER_TARGETS = "FIELD_COMPUTER_TARGETS";

    public final static String FIELD_USER_TARGETS = "FIELD_USER_TARGETS";

    public final static String FIELD_ADD_USER_LIMITATION = "FIELD_ADD_USER_LIMITATION";
    public final static String FIELD_ADD_USER_EXCLUSION = "FIELD_ADD_USER_EXCLUSION";

    public final static String FIELD_SEARCH_USER_GROUP_LIMITATION = "FIELD_SEARCH_USER_GROUP_LIMITATION";
    public final static String FIELD_SEARCH_USER_GROUP_EXCLUSION = "FIELD_SEARCH_USER_GROUP_EXCLUSION";

    public final static String LDAP_USERNAME_DISPLAY = "LDAP/Local User";
    public final static String LDAP_GROUP_DISPLAY = "LDAP User Group";
    public final static String CORRUPT_SCOPE = "Scope is corrupt";

    private BuildingHelper buildingHelper;
    private DepartmentHelper departmentHelper;

    private String objectIDColumn = null;

    public enum ScopeTargets
    {
        Computers("computer", "computers"),
        MobileDevices("mobile_device", "mobile_devices"),
        Buildings("building", "buildings"),
        Departments("department", "departments"),
        ComputerGroups("computer_group", "computer_groups"),
        MobileDeviceGroups("mobile_device_group", "mobile_device_groups"),
        LDAPUsernames("user", "users"),
        LDAPUserGroups("user_group", "user_groups"),
        NetworkSegments("network_segment", "network_segments"),
        Ibeacons("ibeacon", "ibeacons"),
        /**
         * The singular node name is "classe", so that the plural "classes" is this name with an
         * "s" added.
         */
        Classrooms("classe", "classes"),

        /**
         * Users shares node name "user" with LDAPUsernames, and UserGroups shares "user_group"
         * with LDAPUserGroups. Only the plural node name tells each pair apart, so lookups by the
         * singular name alone are ambiguous.
         */
        Users("user", "jss_users"),
        UserGroups("user_group", "jss_user_groups");


        String nodeName;
        String pluralNodeName;

        ScopeTargets(String nodeName, String pluralNodeName)
        {
            this.nodeName = nodeName;
            this.pluralNodeName = pluralNodeName;
        }

        public String getNodeName()
        {
            return nodeName;
        }

        public String getPluralNodeName()
        {
            return pluralNodeName;
        }

        public enum ScopeType
        {
            Target,
            Exclusion,
            ExclusionJSS,
            Limitation,
            ExclusionLDAP;

        }

    }

    /**
     * allowPersonal keeps its default here because nothing in this class changes it.
     */
    private boolean allowPersonal = false; // by default personal device is
    // disabled. extended objects have to know
    // which are enabled
    private boolean allowLimitations = true; // by default all limitations are
    // enabled, extended objects have to
    // know that they aren't enabled
    private boolean allComputers = false;
    private boolean allMobileDevices = false;
    private boolean allUsers = false;
    private Set<Integer> computerIDs = new HashSet<Integer>();
    private Set<Integer> excludedComputerIDs = new HashSet<Integer>();
    private Set<Integer> mobileDeviceIDs = new HashSet<Integer>();
    /**
     * The user and user-group ID sets are final and have no setters. Callers change them in place
     * through the getters.
     */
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
    private Set<Integer> iBeaconIDs = new HashSet<Integer>();

    private Set<Integer> excludedIBeaconIDs = new HashSet<Integer>();
    private Set<Integer> classroomIDs = new HashSet<Integer>();

    private Set<Username> usernames = new HashSet<Username>();
    private Set<Username> excludedUsernames = new HashSet<Username>();

    private Set<LDAPObject> userGroups = new HashSet<LDAPObject>();
    private Set<LDAPObject> excludedUserGroups = new HashSet<LDAPObject>();


    @Deprecated
    private Set<LDAPObject> computerGroupsFromLDAP = new HashSet<LDAPObject>();
    @Deprecated
    private Set<LDAPObject> excludedComputerGroupsFromLDAP = new HashSet<LDAPObject>();

    private List<LDAPObject> searchResultsForGroupLimit = new ArrayList<LDAPObject>();
    private List<LDAPObject> searchResultsForGroupExclude = new ArrayList<LDAPObject>();

    /**
     * objectIDColumn is chosen from the runtime subclass. The instanceof checks run top to bottom
     * and the first match wins, so a class extending two listed types takes the earlier one. Any
     * subclass not listed keeps null.
     */
    public DeployableObject()
    {
        if (this instanceof EBook)
        {
            objectIDColumn = "ibook_id";
        }
        else if (this instanceof Policy)
        {
            objectIDColumn = "policy_id";
        }
        else if (this instanceof RestrictedSoftware)
        {
            objectIDColumn = "restricted_software_id";
            // This is the only subclass whose constructor turns limitations off. Every other
            // subclass keeps the default of true unless it changes the value itself.
            allowLimitations = false;
        }
        else if (this instanceof MobileDeviceApp)
        {
            objectIDColumn = "mobile_device_app_id";
        }
        else if (this instanceof MacApp)
        {
            objectIDColumn = "mac_app_id";
        }
        else if (this instanceof IOSConfigurationProfile)
        {
            objectIDColumn = "mobile_device_configuration_profile_id";
        }
        else if (this instanceof OSXConfigurationProfile)
        {
            objectIDColumn = "os_x_configuration_profile_id";
        }
        else if (this instanceof ManagedPreferenceProfile)
        {
            objectIDColumn = "managed_preference_profile_id";
        }
        else if (this instanceof Message)
        {
            objectIDColumn = "message_id";
        }
        else if (this instanceof VPPInvitation)
        {
            objectIDColumn = "invite_id";
        }
        else if (this instanceof VppAssignment)
        {
            objectIDColumn = "vpp_assignment_id";
        }
    }

    abstract public List<DeployableObject.ScopeTargets> getTargets();

    abstract public void refreshTargets();

    /**
     * This returns the live set, so changes made by the caller alter this object's scope directly.
     */
    public Set<Integer> getUserIDs()
    {
        return userIDs;
    }

    /**
     * Each isAllow* check calls getTargets() again, so the result follows whatever the subclass
     * returns at that moment.
     */
    public boolean isAllowScope(DeployableObject.ScopeTargets scopeTarget)
    {
        List<DeployableObject.ScopeTargets> targets = getTargets();
        return targets.contains(scopeTarget);
    }

    public boolean isAllowComputers()
    {
        return getTargets().contains(ScopeTargets.Computers);
    }

    public boolean isAllowMobileDevices()
    {
        return getTargets().contains(ScopeTargets.MobileDevices);
    }

    public boolean isAllowUsers()
    {
        return getTargets().contains(ScopeTargets.Users);
    }

    public boolean isAllowUserObjectGroups()
    {
        return getTargets().contains(ScopeTargets.UserGroups);
    }

    public boolean isAllowBuildings()
    {
        return getTargets().contains(ScopeTargets.Buildings);
    }

    public boolean isAllowDepartments()
    {
        return getTargets().contains(ScopeTargets.Departments);
    }

    public boolean isAllowComputerGroups()
    {
        return getTargets().contains(ScopeTargets.ComputerGroups);
    }

    public boolean isAllowMobileDeviceGroups()
    {
        return getTargets().contains(ScopeTargets.MobileDeviceGroups);
    }

    public boolean isAllowUsernames()
    {
        return getTargets().contains(ScopeTargets.LDAPUsernames);
    }

    public boolean isAllowUserGroups()
    {
        return getTargets().contains(ScopeTargets.LDAPUserGroups);
    }

    public boolean isAllowNetworkSegments()
    {
        return getTargets().contains(ScopeTargets.NetworkSegments);
    }

    public boolean isAllowIBeacons()
    {
        return getTargets().contains(ScopeTargets.Ibeacons);
    }

    public boolean isAllComputers()
    {
        return allComputers;
    }

    public boolean isAllMobileDevices()
    {
        return allMobileDevices;
    }

    public void setAllComputers(boolean allComputers)
    {
        this.allComputers = allComputers;
    }

    public void setAllMobileDevices(boolean allMobileDevices)
    {
        this.allMobileDevices = allMobileDevices;
    }

    public boolean isAllUsers()
    {
        return allUsers;
    }

    public void setAllUsers(boolean allUsers)
    {
        this.allUsers = allUsers;
    }

    public Set<Integer> getComputerIDs()
    {
        return computerIDs;
    }

    /**
     * The setters store the caller's set itself, not a copy. Later changes to that set alter this
     * object, and passing null makes the matching list getters fail.
     */
    public void setComputerIDs(Set<Integer> computerIDs)
    {
        this.computerIDs = computerIDs;
    }

    public Set<Integer> getExcludedComputerIDs()
    {
        return excludedComputerIDs;
    }

    public void setExcludedComputerIDs(Set<Integer> excludedComputerIDs)
    {
        this.excludedComputerIDs = excludedComputerIDs;
    }

    public Set<Integer> getMobileDeviceIDs()
    {
        return mobileDeviceIDs;
    }

    public void setMobileDeviceIDs(Set<Integer> mobileDeviceIDs)
    {
        this.mobileDeviceIDs = mobileDeviceIDs;
    }

    public Set<Integer> getExcludedMobileDeviceIDs()
    {
        return excludedMobileDeviceIDs;
    }

    public void setExcludedMobileDeviceIDs(Set<Integer> excludedMobileDeviceIDs)
    {
        this.excludedMobileDeviceIDs = excludedMobileDeviceIDs;
    }

    public Set<Integer> getBuildingIDs()
    {
        return buildingIDs;
    }

    public void setBuildingIDs(Set<Integer> buildingIDs)
    {
        this.buildingIDs = buildingIDs;
    }

    public Set<Integer> getExcludedBuildingIDs()
    {
        return excludedBuildingIDs;
    }

    public void setExcludedBuildingIDs(Set<Integer> excludedBuildingIDs)
    {
        this.excludedBuildingIDs = excludedBuildingIDs;
    }

    public Set<Integer> getDepartmentIDs()
    {
        return departmentIDs;
    }

    public void setDepartmentIDs(Set<Integer> departmentIDs)
    {
        this.departmentIDs = departmentIDs;
    }

    public Set<Integer> getExcludedDepartmentIDs()
    {
        return excludedDepartmentIDs;
    }

    public void setExcludedDepartmentIDs(Set<Integer> excludedDepartmentIDs)
    {
        this.excludedDepartmentIDs = excludedDepartmentIDs;
    }

    public Set<Integer> getComputerGroupIDs()
    {
        return computerGroupIDs;
    }

    public void setComputerGroupIDs(Set<Integer> computerGroupIDs)
    {
        this.computerGroupIDs = computerGroupIDs;
    }

    public Set<Integer> getUserGroupIDs()
    {
        return userGroupIDs;
    }

    public Set<Integer> getExcludedComputerGroupIDs()
    {
        return excludedComputerGroupIDs;
    }

    public void setExcludedComputerGroupIDs(Set<Integer> excludedComputerGroupIDs)
    {
        this.excludedComputerGroupIDs = excludedComputerGroupIDs;
    }

    @Deprecated
    public Set<LDAPObject> getComputerGroupsFromLDAP()
    {
        return computerGroupsFromLDAP;
    }

    @Deprecated
    public void setComputerGroupsFromLDAP(Set<LDAPObject> computerGroupsFromLDAP)
    {
        this.computerGroupsFromLDAP = computerGroupsFromLDAP;
    }

    @Deprecated
    public Set<LDAPObject> getExcludedComputerGroupsFromLDAP()
    {
        return excludedComputerGroupsFromLDAP;
    }

    @Deprecated
    public void setExcludedComputerGroupsFromLDAP(Set<LDAPObject> excludedComputerGroupsFromLDAP)
    {
        this.excludedComputerGroupsFromLDAP = excludedComputerGroupsFromLDAP;
    }

    public Set<Integer> getMobileDeviceGroupIDs()
    {
        return mobileDeviceGroupIDs;
    }

    public void setMobileDeviceGroupIDs(Set<Integer> mobileDeviceGroupIDs)
    {
        this.mobileDeviceGroupIDs = mobileDeviceGroupIDs;
    }

    public Set<Integer> getExcludedMobileDeviceGroupIDs()
    {
        return excludedMobileDeviceGroupIDs;
    }

    public void setExcludedMobileDeviceGroupIDs(Set<Integer> excludedMobileDeviceGroupIDs)
    {
        this.excludedMobileDeviceGroupIDs = excludedMobileDeviceGroupIDs;
    }

    public List<User> getUsers()
    {
        return UserHelper.getUsers(userIDs);
    }

    /**
     * Only Target and Exclusion are handled. Limitation, ExclusionJSS and ExclusionLDAP all return
     * null rather than an empty list.
     */
    public List<User> getUsers(DeployableObject.ScopeTargets.ScopeType type)
    {

        switch (type)
        {
            case Target:
                return getUsers();

            case Exclusion:
                return getExcludedUsers();

            default:
                return null;
        }

    }

    /**
     * The groups come back in the set's iteration order, one lookup per ID. Whatever the helper
     * returns for an unknown ID is added as is.
     */
    public List<UserGroup> getUserObjectGroups()
    {


        List<UserGroup> results = new LinkedList<UserGroup>();
        for (Integer id : userGroupIDs)
        {
            results.add(UserGroupHelper.getUserGroupById(id));
        }

        return results;
    }

    /**
     * Only Target and Exclusion are mapped. Every other ScopeType returns null.
     */
    public List<UserGroup> getUserObjectGroups(ScopeTargets.ScopeType type)
    {

        switch (type)
        {
            case Target:
                return getUserObjectGroups();

            case Exclusion:

                return getExcludedUserObjectGroups();
            default:
                return null;
        }
    }

    public Set<Integer> getExcludedUserIDs()
    {
        return excludedUserIDs;
    }

    public List<User> getExcludedUsers()
    {
        return UserHelper.getUsers(excludedUserIDs);
    }

    public Set<Integer> getExcludedUserGroupIDs()
    {
        return excludedUserGroupIDs;
    }

    /**
     * This mirrors getUserObjectGroups() but reads the excluded group IDs.
     */
    public List<UserGroup> getExcludedUserObjectGroups()
    {
        List<UserGroup> results = new LinkedList<UserGroup>();
        for (Integer id : excludedUserGroupIDs)
        {
            results.add(UserGroupHelper.getUserGroupById(id));
        }
        return results;
    }

    public Set<Username> getUsernames()
    {
        return usernames;
    }

    /**
     * For usernames the included set is keyed by Limitation, not Target. Target and the remaining
     * types return null.
     */
    public Set<Username>  getUsernames(ScopeTargets.ScopeType type)
    {
        switch (type)
        {
            case Exclusion:
                return getExcludedUsernames();

            case Limitation:
                return getUsernames();

            default:
                return null;
        }
    }

    public void addUsername(Username username)
    {
        usernames.add(username);
    }

    public void setUsernames(Set<Username> usernames)
    {
        this.usernames = usernames;
    }

    public Set<Username> getExcludedUsernames()
    {
        return excludedUsernames;
    }

    public void addExcludedUsername(Username username)
    {
        excludedUsernames.add(username);
    }

    public void setExcludedUsernames(Set<Username> excludedUsernames)
    {
        this.excludedUsernames = excludedUsernames;
    }

    public Set<LDAPObject> getUserGroups()
    {
        return userGroups;
    }

    /**
     * This works like getUsernames(ScopeType): Limitation returns the included LDAP groups,
     * Exclusion returns the excluded ones, and every other type returns null.
     */
    public Set<LDAPObject> getUserGroups(ScopeTargets.ScopeType type)
    {
        switch (type)
        {
            case Exclusion:
                return getExcludedUserGroups();

            case Limitation:
                return getUserGroups();

            default:
                return null;
        }
    }

    public void addUserGroup(LDAPObject ldap)
    {
        userGroups.add(ldap);
    }

    public void setUserGroups(Set<LDAPObject> userGroups)
    {
        this.userGroups = userGroups;
    }

    public Set<LDAPObject> getExcludedUserGroups()
    {
        return excludedUserGroups;
    }

    public void addExcludedUserGroup(LDAPObject ldap)
    {
        excludedUserGroups.add(ldap);
    }

    public void setExcludedUserGroups(Set<LDAPObject> excludedUserGroups)
    {
        this.excludedUserGroups = excludedUserGroups;
    }

    public Set<Integer> getNetworkSegmentIDs()
    {
        return networkSegmentIDs;
    }

    public void setNetworkSegmentIDs(Set<Integer> networkSegmentIDs)
    {
        this.networkSegmentIDs = networkSegmentIDs;
    }

    public Set<Integer> getExcludedNetworkSegmentIDs()
    {
        return excludedNetworkSegmentIDs;
    }

    public void setExcludedNetworkSegmentIDs(Set<Integer> excludedNetworkSegmentIDs)
    {
        this.excludedNetworkSegmentIDs = excludedNetworkSegmentIDs;
    }

    public Set<Integer> getIbeaconIDs()
    {
        return iBeaconIDs;
    }

    public void setIbeaconIDs(Set<Integer> ibeaconIDs)
    {
        this.iBeaconIDs = ibeaconIDs;
    }

    public Set<Integer> getExcludedIBeaconIDs()
    {
        return excludedIBeaconIDs;
    }

    public void setExcludedIBeaconIDs(Set<Integer> excludedIBeaconIDs)
    {
        this.excludedIBeaconIDs = excludedIBeaconIDs;
    }

    public Set<Integer> getClassroomIDs()
    {
        return classroomIDs;
    }

    public void setClassroomIDs(Set<Integer> classroomIDs)
    {
        this.classroomIDs = classroomIDs;
    }

    public boolean isAllowLimitations()
    {
        return allowLimitations;
    }

    public List<ComputerShell> getComputers()
    {
        // The set is copied into a list before the lookup, so the helper sees an ordering of the
        // IDs rather than the live set.
        return ComputerHelper.getComputers(new ArrayList<Integer>(computerIDs));
    }

    public List<ComputerShell> getExcludedComputers()
    {
        return ComputerHelper.getComputers(new ArrayList<Integer>(excludedComputerIDs));

    }

    /**
     * Only Target and Exclusion are mapped. Every other ScopeType returns null.
     */
    public List<ComputerShell> getComputers(DeployableObject.ScopeTargets.ScopeType type)
    {

        switch (type)
        {
            case Target:
                return getComputers();

            case Exclusion:
                return getExcludedComputers();

            default:
                return null;
        }
    }


    public List<MobileDeviceShell> getMobileDevices()
    {
        // Device shells are fetched through the shared default helper instance on every call.
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(new ArrayList<Integer>(mobileDeviceIDs));
    }

    public List<MobileDeviceShell> getExcludedMobileDevices()
    {
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(new ArrayList<Integer>(excludedMobileDeviceIDs));
    }

    /**
     * Only Target and Exclusion are mapped. Every other ScopeType returns null.
     */
    public List<MobileDeviceShell> getMobileDevices(DeployableObject.ScopeTargets.ScopeType type)
    {

        switch (type)
        {
            case Target:
                return getMobileDevices();

            case Exclusion:
                return getExcludedMobileDevices();

            default:
                return null;
        }
    }

    public List<Building> getBuildings()
    {
        // The building helper is reached through getBuildingHelper() instead of the field, which
        // is never assigned by the code in this class.
        return getBuildingHelper().getBuildings(new ArrayList<Integer>(buildingIDs));
    }

    public List<Building> getExcludedBuildings()
    {
        return getBuildingHelper().getBuildings(new ArrayList<Integer>(excludedBuildingIDs));

    }

    /**
     * Only Target and Exclusion are mapped. Every other ScopeType returns null.
     */
    public List<Building> getBuildings(DeployableObject.ScopeTargets.ScopeType type)
    {

        switch (type)
        {
            case Target:
                return getBuildings();

            case Exclusion:
                return getExcludedBuildings();

            default:
                return null;
        }
    }

}
