/*
 * Keeps a deployable object's scope (target, exclusion and limitation sets of IDs, usernames and
 * LDAP groups) and answers scope questions with it. The constructor picks the object-ID column
 * from the runtime subclass, enterScope and deleteScope write rows to the subclass's deployment
 * table, and lookupScope reads them back into the sets before lookupLDAPScope swaps stored LDAP
 * groups for server results. The calculateTarget methods expand the sets into member computers,
 * devices and users, while the getInScope family tests many objects against one computer, device,
 * user or target through isTarget, isExcluded and the limitation checks, sharing LDAP result
 * caches. Web requests edit the sets in place, and scope must be loaded before any calculation
 * reads it.
 */
package com.pelreren.jss.objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.frontend.DeploymentScopeDelta;
import com.pelreren.jss.frontend.DeploymentScopeDiff;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.deployable.scope.DeployableObjectScopeCalculationCache;
import com.pelreren.jss.objects.deployable.scope.DeployableObjectScopeHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.ibeacon.IBeaconDeviceProximity;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfile;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfileHelper;
import com.pelreren.jss.objects.messaging.Message;
import com.pelreren.jss.objects.messaging.MessageHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftwareHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CRUDObjectUtils;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.ObjectUtils;
import com.pelreren.jss.utils.SQLUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DeployableObject extends CRUDObject
{
    /**
     * Wraps one LDAP or local username together with a hex form of its UTF-8 bytes, which becomes
     * the suffix of its UID so the web page can name an entry to remove. The class overrides
     * neither equals nor hashCode, so the Username sets use identity: adding the same name twice
     * keeps two entries, and removal must pass the exact instance found by searching.
     */
    public static class Username
    {
        private String username = "";
        private String hex = "";

        public Username(String username)
        {
            setUsername(username);
        }

        /**
         * Stores the name and then recomputes hex: the UTF-8 bytes are read as a signed BigInteger
         * and printed in hexadecimal, zero-padded to at least 40 digits. For "ab" the bytes 0x61
         * 0x62 give 24930, printed as 36 zeros followed by "6162". Any exception, including the
         * one a null name raises at getBytes, is swallowed, so hex then keeps whatever value it
         * had before while username already holds the new name.
         */
        public void setUsername(String username)
        {
            this.username = username;

            try
            {
                byte[] hexKey = username.getBytes("UTF8");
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
         * Prefixes the hex with "51_", the same target type that enterScope writes for username
         * rows. respondToAJAXRequestForDeployableObject reverses this by taking the text after the
         * first underscore and comparing it with getHex, so the UID and the hex must stay in step.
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

    /**
     * Shared by every instance and by the static scope methods; scope lookups, inserts and deletes
     * report their failures here instead of throwing.
     */
    private static Logger jamfLog = Logger.getLogger(DeployableObject.class);

    /**
     * Target types for the "all" marker rows. enterScope writes the literals 101, 102 and 106
     * rather than these constants, and lookupScope's switch maps the same literals back to
     * allComputers, allMobileDevices and allUsers, so the constants, the literals and the switch
     * cases must change together.
     */
    public final static int ALL_COMPUTERS = 101;
    public final static int ALL_MOBILE_DEVICES = 102;
    public final static int ALL_USERS = 106;

    /**
     * Action names sent by the scope editor; respondToAJAXRequestForDeployableObject compares the
     * action against matching string literals, not against these constants.
     */
    public final static String ADD_TARGET = "ADD_TARGET";
    public final static String REMOVE_TARGET = "REMOVE_TARGET";
    public final static String ADD_LIMITATION = "ADD_LIMITATION";
    public final static String REMOVE_LIMITATION = "REMOVE_LIMITATION";
    public final static String ADD_EXCEPTION = "ADD_EXCEPTION";
    public final static String REMOVE_EXCEPTION = "REMOVE_EXCEPTION";

    /**
     * Actions for username and LDAP user group limitations and exclusions; the SEARCH actions must
     * run before the matching ADD_USERGROUP action, because adding only picks from the stored
     * search results.
     */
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

    /**
     * Request parameter names. readObjectChangesFromRequest reads the three *_TARGETS fields, and
     * the AJAX handler reads the user limitation, exclusion and group search fields, each through
     * an equal literal.
     */
    public final static String FIELD_MOBILE_DEVICE_TARGETS = "FIELD_MOBILE_DEVICE_TARGETS";
    public final static String FIELD_COMPUTER_TARGETS = "FIELD_COMPUTER_TARGETS";

    public final static String FIELD_USER_TARGETS = "FIELD_USER_TARGETS";

    public final static String FIELD_ADD_USER_LIMITATION = "FIELD_ADD_USER_LIMITATION";
    public final static String FIELD_ADD_USER_EXCLUSION = "FIELD_ADD_USER_EXCLUSION";

    public final static String FIELD_SEARCH_USER_GROUP_LIMITATION = "FIELD_SEARCH_USER_GROUP_LIMITATION";
    public final static String FIELD_SEARCH_USER_GROUP_EXCLUSION = "FIELD_SEARCH_USER_GROUP_EXCLUSION";

    /**
     * Labels written into the AJAX response's "type" element for usernames and LDAP groups.
     * CORRUPT_SCOPE is the text getScopeDescription shows when a single stored ID resolves to no
     * object.
     */
    public final static String LDAP_USERNAME_DISPLAY = "LDAP/Local User";
    public final static String LDAP_GROUP_DISPLAY = "LDAP User Group";
    public final static String CORRUPT_SCOPE = "Scope is corrupt";

    /**
     * Fetched on first use by getBuildingHelper and getDepartmentHelper; nothing assigns them
     * elsewhere, so code in this class should reach them through those getters.
     */
    private BuildingHelper buildingHelper;
    private DepartmentHelper departmentHelper;

    /**
     * Names the deployment-table column that holds the owning object's ID. The constructor fills
     * it from the runtime subclass, and deleteScope, enterScopeTarget, lookupScope,
     * isScopedToAllUsers and deleteIndividualObjectScope all put it into their SQL.
     * removeFromScopesOutsideSites checks it for null and then does nothing.
     */
    private String objectIDColumn = null;

    /**
     * Lists each kind of thing a scope can hold, with the singular and plural node names for that
     * kind. Subclasses return the kinds they accept from getTargets, and every isAllow* check
     * tests membership in that list. LDAPUsernames and Users share the node name "user", and
     * LDAPUserGroups and UserGroups share "user_group"; only the plural names tell them apart.
     */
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
        Classrooms("classe", "classes"),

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

        /**
         * Tells the type-parameterised getters which set to return. Each getter handles only some
         * values and returns null for the rest: devices, buildings, departments, groups and users
         * accept Target and Exclusion, usernames, LDAP groups, network segments and iBeacons
         * accept Limitation and Exclusion, and classrooms accept only Target.
         */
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
     * The constructor sets allowLimitations to false for RestrictedSoftware, and
     * isAllowLimitations reports it to callers. The limitation checks in this class read the
     * limitation sets directly and do not consult this flag.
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
    /**
     * Target and exclusion ID sets. The getters return the live sets, so callers such as
     * setSiteForEdit edit the scope in place. The four user sets are final and can only change in
     * place, while the others can also be swapped whole through their setters.
     */
    private Set<Integer> computerIDs = new HashSet<Integer>();
    private Set<Integer> excludedComputerIDs = new HashSet<Integer>();
    private Set<Integer> mobileDeviceIDs = new HashSet<Integer>();
    private final Set<Integer> userIDs = new HashSet<Integer>();
    private final Set<Integer> excludedUserIDs = new HashSet<Integer>();
    private final Set<Integer> userGroupIDs = new HashSet<Integer>();
    private final Set<Integer> excludedUserGroupIDs = new HashSet<Integer>();

    private Set<Integer> excludedMobileDeviceIDs = new HashSet<Integer>();

    /**
     * Buildings and departments act as both targets and exclusions. The calculateTarget methods
     * expand them into members through the cache partition, and the per-device checks compare them
     * with the building and department IDs in the device's location information.
     */
    private Set<Integer> buildingIDs = new HashSet<Integer>();
    private Set<Integer> excludedBuildingIDs = new HashSet<Integer>();
    private Set<Integer> departmentIDs = new HashSet<Integer>();
    private Set<Integer> excludedDepartmentIDs = new HashSet<Integer>();

    private Set<Integer> computerGroupIDs = new HashSet<Integer>();
    private Set<Integer> excludedComputerGroupIDs = new HashSet<Integer>();

    private Set<Integer> mobileDeviceGroupIDs = new HashSet<Integer>();

    private Set<Integer> excludedMobileDeviceGroupIDs = new HashSet<Integer>();

    /**
     * Network segment and iBeacon IDs are limitations, not targets: hasLimitations and the
     * matching-limitation methods narrow an existing target set with them. Their excluded sets
     * remove members the way other exclusions do.
     */
    private Set<Integer> networkSegmentIDs = new HashSet<Integer>();
    private Set<Integer> excludedNetworkSegmentIDs = new HashSet<Integer>();
    private Set<Integer> iBeaconIDs = new HashSet<Integer>();

    private Set<Integer> excludedIBeaconIDs = new HashSet<Integer>();
    /**
     * Classrooms are targets only. They have no exclusion set, lookupScope ignores the exclusion
     * column for their rows, and addException and removeException leave classrooms untouched.
     */
    private Set<Integer> classroomIDs = new HashSet<Integer>();

    /**
     * Username limitations and exclusions, compared case-insensitively with device location
     * usernames, computer logged-in usernames or user records. Entries use identity equality, as
     * the Username class notes.
     */
    private Set<Username> usernames = new HashSet<Username>();
    private Set<Username> excludedUsernames = new HashSet<Username>();

    /**
     * LDAP user group limitations and exclusions. lookupScope first builds them from stored rows,
     * and lookupLDAPScope then replaces them with the objects the LDAP server returns when a name
     * matches.
     */
    private Set<LDAPObject> userGroups = new HashSet<LDAPObject>();
    private Set<LDAPObject> excludedUserGroups = new HashSet<LDAPObject>();


    /**
     * LDAP computer groups, stored as target type 7 rows with a positive LDAP server ID.
     * Membership is checked by computer MAC address in isTarget(ComputerShell, ...) and in the
     * computer exclusion checks.
     */
    @Deprecated
    private Set<LDAPObject> computerGroupsFromLDAP = new HashSet<LDAPObject>();
    @Deprecated
    private Set<LDAPObject> excludedComputerGroupsFromLDAP = new HashSet<LDAPObject>();

    /**
     * Results of the last group search, kept on the instance between AJAX calls.
     * ADD_USERGROUP_LIMIT and ADD_USERGROUP_EXCLUDE can only add a group found by the matching
     * SEARCH action on this same instance.
     */
    private List<LDAPObject> searchResultsForGroupLimit = new ArrayList<LDAPObject>();
    private List<LDAPObject> searchResultsForGroupExclude = new ArrayList<LDAPObject>();

    /**
     * Picks objectIDColumn by testing the runtime type against a fixed list, first match first,
     * and turns off limitations for RestrictedSoftware. Any other subclass keeps a null column.
     * Because the constructor runs before the subclass's own fields are set, only the type can be
     * tested here.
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

    /**
     * Declares the scope kinds the subclass accepts. Every isAllow* check calls this again on each
     * use, so its cost is paid once per check.
     */
    abstract public List<DeployableObject.ScopeTargets> getTargets();

    abstract public void refreshTargets();

    public Set<Integer> getUserIDs()
    {
        return userIDs;
    }

    /**
     * Answers the general form of the isAllow* checks for any ScopeTargets value.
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

    /**
     * Resolves userIDs through UserHelper on every call; nothing is cached, so a caller that
     * repeats the call repeats the lookup.
     */
    public List<User> getUsers()
    {
        return UserHelper.getUsers(userIDs);
    }

    /**
     * Target returns the target users and Exclusion the excluded users; every other ScopeType
     * returns null, so callers must not pass Limitation here.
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
     * Makes one UserGroupHelper call per stored ID, in set iteration order, and adds whatever each
     * call returns.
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
     * Limitation returns the username limitations and Exclusion the exclusions; Target and the
     * other values return null.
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

    /**
     * Adds to the live limitation set. Because Username uses identity equality, the same name
     * added twice is stored twice.
     */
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

    /**
     * Adds to the live LDAP group limitation set; whether a repeated group is kept twice depends
     * on LDAPObject's own equality.
     */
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

    /**
     * Copies the ID set into a list for ComputerHelper and resolves the shells anew on each call.
     */
    public List<ComputerShell> getComputers()
    {
        return ComputerHelper.getComputers(new ArrayList<Integer>(computerIDs));
    }

    public List<ComputerShell> getExcludedComputers()
    {
        return ComputerHelper.getComputers(new ArrayList<Integer>(excludedComputerIDs));

    }

    /**
     * Target and Exclusion pick the target or excluded computers; every other ScopeType yields
     * null.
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


    /**
     * Resolves the device shells through the default MobileDeviceHelper instance on each call,
     * passing a list copy of the IDs.
     */
    public List<MobileDeviceShell> getMobileDevices()
    {
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(new ArrayList<Integer>(mobileDeviceIDs));
    }

    public List<MobileDeviceShell> getExcludedMobileDevices()
    {
        return MobileDeviceHelper.getDefaultInstance().getDeviceShells(new ArrayList<Integer>(excludedMobileDeviceIDs));
    }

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
        // The building helper is reached through getBuildingHelper(), which fetches it on first use.
        return getBuildingHelper().getBuildings(new ArrayList<Integer>(buildingIDs));
    }

    public List<Building> getExcludedBuildings()
    {
        return getBuildingHelper().getBuildings(new ArrayList<Integer>(excludedBuildingIDs));

    }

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

    /**
     * Resolves the department IDs through the lazily fetched department helper on each call.
     */
    public List<Department> getDepartments() {
        return getDepartmentHelper().getDepartments(new ArrayList<Integer>(departmentIDs));
    }

    public List<Department> getExcludedDepartments() {
        return getDepartmentHelper().getDepartments(new ArrayList<Integer>(excludedDepartmentIDs));
    }

    public List<Department> getDepartments(ScopeTargets.ScopeType type)
    {
        switch(type) {
            case Target:
                return getDepartments();
            case Exclusion:
                return getExcludedDepartments();
            default:
                return null;
        }
    }

    public List<ComputerGroup> getComputerGroups() {
        return ComputerGroupHelper.getComputerGroups(new ArrayList<Integer>(computerGroupIDs));
    }

    public List<ComputerGroup> getExcludedComputerGroups() {
        return ComputerGroupHelper.getComputerGroups(new ArrayList<Integer>(excludedComputerGroupIDs));
    }

    public List<ComputerGroup> getComputerGroups(ScopeTargets.ScopeType type)
    {
        switch(type) {
            case Target:
                return getComputerGroups();
            case Exclusion:
                return getExcludedComputerGroups();
            default:
                return null;
        }
    }

    public List<MobileDeviceGroup> getMobileDeviceGroups() {
        return MobileDeviceGroupHelper.getMobileDeviceGroups(new ArrayList<Integer>(mobileDeviceGroupIDs));
    }

    public List<MobileDeviceGroup> getMobileDeviceGroups(ScopeTargets.ScopeType type)
    {
        switch(type) {
            case Target:
                return getMobileDeviceGroups();
            case Exclusion:
                return getExcludedMobileDeviceGroups();
            default:
                return null;
        }
    }

    public List<MobileDeviceGroup> getExcludedMobileDeviceGroups() {
        return MobileDeviceGroupHelper.getMobileDeviceGroups(new ArrayList<Integer>(excludedMobileDeviceGroupIDs));
    }

    public List<NetworkSegment> getNetworkSegments() {
        return NetworkSegmentHelper.getNetworkSegments(new ArrayList<Integer>(networkSegmentIDs));
    }

    /**
     * Network segments are limitations, so Limitation returns the limiting segments, Exclusion the
     * excluded ones, and Target returns null.
     */
    public List<NetworkSegment> getNetworkSegments(ScopeTargets.ScopeType type)
    {
        switch(type) {
            case Exclusion:
                return getExcludedNetworkSegments();
            case Limitation:
                return getNetworkSegments();
            default:
                return null;
        }
    }

    public List<NetworkSegment> getExcludedNetworkSegments() {
        return NetworkSegmentHelper.getNetworkSegments(new ArrayList<Integer>(excludedNetworkSegmentIDs));
    }

    /**
     * iBeacons come from the Spring-provided helper; like network segments, they are limitations
     * and exclusions rather than targets.
     */
    public List<IBeacon> getIBeacons() {
        return SpringBridge.beans().getIBeaconHelper().getIBeacons(new ArrayList<Integer>(iBeaconIDs));
    }

    public List<IBeacon> getExcludedIBeacons() {
        return SpringBridge.beans().getIBeaconHelper().getIBeacons(new ArrayList<Integer>(excludedIBeaconIDs));
    }

    public List<IBeacon> getIBeacons(ScopeTargets.ScopeType type)
    {
        switch(type) {
            case Exclusion:
                return getExcludedIBeacons();
            case Limitation:
                return getIBeacons();
            default:
                return null;
        }
    }

    public List<Classroom> getClassrooms() {
        return ClassroomHelper.getInstance().getClassrooms(new ArrayList<Integer>(classroomIDs));
    }

    /**
     * Classrooms have only a target set, so every ScopeType other than Target returns null.
     */
    public List<Classroom> getClassrooms(ScopeTargets.ScopeType type)
    {
        switch(type) {
            case Target:
                return getClassrooms();
            default:
                return null;
        }
    }

    /**
     * Keeps only the objects of this object's site, or of the account's current site when this
     * object has none; with neither, the list stays as it is.
     */
    protected <T extends CRUDObject> void siteFilter(List<T> objects, Account account)
    {
        Site site = getSite();
        // Falls back to the account's current site only when this object has no site with a
        // positive ID. For example, an object with site ID 0 and an account on site 3 filters by
        // site 3, while an object on site 5 filters by site 5 whatever the account holds.
        if ((site == null || site.getID() <= 0) && account != null && account.getCurrentSiteID() > 0)
        {
            site = SiteHelper.getSiteByID(account.getCurrentSiteID());
        }
        if (site != null && site.getID() > 0)
        {
            site.filterArrayList(objects);
        }
    }

    /**
     * Lists managed computers without extension attributes, with MDM-incapable computers left out
     * when asked, and then narrows them to the site chosen by siteFilter.
     */
    public List<Computer> getAvailableComputers(Account account, boolean excludeMDMIncapable)
    {
        ComputerHelper.ComputerOptions computerOpts = excludeMDMIncapable ? ComputerHelper.ComputerOptions.EXCLUDE_MDM_INCAPABLE : ComputerHelper.ComputerOptions.INCLUDE_ALL;
        List<Computer> computers = ComputerHelper.getManagedComputers(ComputerHelper.ExtensionAttrOptions.EXCLUDE, computerOpts);
        siteFilter(computers, account);
        return computers;
    }

    public List<ComputerGroup> getAvailableComputerGroups(Account account)
    {
        List<ComputerGroup> allObjects = new ArrayList<ComputerGroup>(ComputerGroupHelper.getComputerGroups());
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<MobileDevice> getAvailableMobileDevices(Account account)
    {
        // Personal devices are removed before site filtering, so they never appear as choices,
        // even on an object that could otherwise target them.
        List<MobileDevice> allObjects = new ArrayList<MobileDevice>(MobileDeviceHelper.getDefaultInstance().getAllManagedDevices());
        MobileDeviceHelper.removePersonalDevicesFromList(allObjects);
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<MobileDeviceGroup> getAvailableMobileDeviceGroups(Account account)
    {
        List<MobileDeviceGroup> allObjects = new ArrayList<MobileDeviceGroup>(MobileDeviceGroupHelper.getMobileDeviceGroups());
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<User> getAvailableUsers(Account account)
    {
        List<User> allObjects = new ArrayList<User>(UserHelper.getAllUsers());
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<UserGroup> getAvailableUserObjectGroups(Account account)
    {
        List<UserGroup> allObjects = new ArrayList<UserGroup>(UserGroupHelper.getAllGroups());
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<Building> getAvailableBuildings(Account account)
    {
        List<Building> allObjects = new ArrayList<Building>(getBuildingHelper().getBuildings());
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<Department> getAvailableDepartments(Account account)
    {
        List<Department> allObjects = new ArrayList<Department>(getDepartmentHelper().getDepartments());
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<NetworkSegment> getAvailableNetworkSegments(Account account)
    {
        List<NetworkSegment> allObjects = new ArrayList<NetworkSegment>(NetworkSegmentHelper.getNetworkSegments());
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<IBeacon> getAvailableIBeacons(Account account)
    {
        List<IBeacon> allObjects = new ArrayList<IBeacon>(SpringBridge.beans().getIBeaconHelper().getIBeacons());
        siteFilter(allObjects, account);
        return allObjects;
    }

    public List<Classroom> getAvailableClassrooms(Account account)
    {
        List<Classroom> allObjects = new ArrayList<Classroom>(ClassroomHelper.getClassrooms());
        siteFilter(allObjects, account);
        return allObjects;
    }

    /**
     * Adapters that give the cache partition a way to fetch, for a batch of mobile device group
     * IDs, a map from each group ID to its managed member device IDs. The building and department
     * adapters below do the same for their kinds. They are static because they hold no per-object
     * state.
     */
    private static final ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>> MobileDeviceGroupCallback = new ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>>() {
        public Map<Integer, Collection<Integer>> callback(Collection<Integer> groupIds)
        {
            return DeployableObjectScopeHelper.getManagedMobileDeviceIDsForMobileDeviceGroupIDs(groupIds);
        }
    };

    private static final ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>> MobileDeviceDepartmentCallback = new ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>>() {
        public Map<Integer, Collection<Integer>> callback(Collection<Integer> departmentIds)
        {
            return DeployableObjectScopeHelper.getManagedMobileDeviceIDsForDepartmentIDs(departmentIds);
        }
    };

    private static final ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>> MobileDeviceBuildingCallback = new ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>>() {
        public Map<Integer, Collection<Integer>> callback(Collection<Integer> buildingIds)
        {
            return DeployableObjectScopeHelper.getManagedMobileDeviceIDsForBuildingIDs(buildingIds);
        }
    };

    /**
     * @return All MobileDevices that are in-scope of the DeployableObject
     */
    public List<MobileDeviceShell> calculateTargetMobileDevices() throws NamingException
    {
        // Runs the calculation with a fresh cache, so nothing is shared with other calls.
        return calculateTargetMobileDevices(null);
    }

    /**
     * @return All MobileDevices that are in-scope of the DeployableObject
     */
    public List<MobileDeviceShell> calculateTargetMobileDevices(DeployableObjectScopeCalculationCache cache) throws NamingException
    {
        // Without a caller-supplied cache, a new one is created and dropped at the end, so
        // memberships are fetched again for each object. Pass one shared cache when computing
        // scope for many objects in a row.
        if(cache == null)
            cache = new DeployableObjectScopeCalculationCache();
        DeployableObjectScopeCalculationCache.DeployableObjectScopeCalculationCachePartition<MobileDeviceShell> partition = cache.forMobileDevices();

        Collection<Integer> matchingMobileDeviceIDs = new HashSet<Integer>();
        Collection<Integer> mobileDeviceIDsToRemove = new HashSet<Integer>();
        // With all mobile devices targeted, the starting set is the site's devices when the object
        // has a site with a positive ID, and otherwise every managed device; group, building,
        // department and user targets are then not added.
        if(this.allMobileDevices)
        {
            //pull all mobile devices if in a site then just return all mobile devices in the site
            if(getSite() != null && getSite().getID() > 0)
            {
                matchingMobileDeviceIDs.addAll(getSite().getMobileDeviceIDs());
            }
            else
            {
                matchingMobileDeviceIDs.addAll(DeployableObjectScopeHelper.getManagedMobileDeviceIDs());
            }
        }
        else
        {
            //pull mobile devices matching scope (25 = mobile device group, 41 = building, 42 = department)
            matchingMobileDeviceIDs.addAll(getMobileDeviceIDs());
            matchingMobileDeviceIDs.addAll(partition.getMembershipsForObjects(25, getMobileDeviceGroupIDs(), MobileDeviceGroupCallback));
            matchingMobileDeviceIDs.addAll(partition.getMembershipsForObjects(41, getBuildingIDs(), MobileDeviceBuildingCallback));
            matchingMobileDeviceIDs.addAll(partition.getMembershipsForObjects(42, getDepartmentIDs(), MobileDeviceDepartmentCallback));
            // Devices linked to in-scope users are added only when the subclass allows user
            // targets, because allUsersIdsInScope returns an empty list otherwise.
            matchingMobileDeviceIDs.addAll(mobileDeviceIDsAssociatedWithUsersInScope());
        }

        //filter by site if necessary
        if(getSite() != null && getSite().getID() > 0)
            getSite().filterArrayListOfIDs(matchingMobileDeviceIDs, 21);

        //convert to set of mobile devices to reduce number of lookups
        Collection<MobileDeviceShell> matchingMobileDevices = partition.getDevices(matchingMobileDeviceIDs);

        //load iBeacon membership if necessary
        if(!getIbeaconIDs().isEmpty() || !getExcludedIBeaconIDs().isEmpty()) {
            // Proximities are needed only when an iBeacon limitation or exclusion exists, since
            // isInIBeaconLimitations reads them from each shell.
            MobileDeviceHelper.loadIBeaconProximities(matchingMobileDevices);
        }

        //ensure mobile device matches other limitations if necessary
        if(hasLimitations()) {
            Collection<MobileDeviceShell> mobileDevicesMatchingLimitations = getDevicesMatchingLimitations(matchingMobileDevices);

            //only keep mobile devices that match limitations
            matchingMobileDevices.retainAll(mobileDevicesMatchingLimitations);
        }

        //pull matching mobile devices from all exclusions
        mobileDeviceIDsToRemove.addAll(getExcludedMobileDeviceIDs());
        mobileDeviceIDsToRemove.addAll(partition.getMembershipsForObjects(25, getExcludedMobileDeviceGroupIDs(), MobileDeviceGroupCallback));
        mobileDeviceIDsToRemove.addAll(partition.getMembershipsForObjects(41, getExcludedBuildingIDs(), MobileDeviceBuildingCallback));
        mobileDeviceIDsToRemove.addAll(partition.getMembershipsForObjects(42, getExcludedDepartmentIDs(), MobileDeviceDepartmentCallback));
        mobileDeviceIDsToRemove.addAll(mobileDeviceIDsAssociatedWithUsersExcluded());

        //convert to set of mobile devices to improve lookup times
        Collection<MobileDeviceShell> mobileDevicesToRemove = partition.getDevices(mobileDeviceIDsToRemove);

        //pull matching mobile devices from user-based exclusions
        if(!getExcludedUsernames().isEmpty()) {
            for(MobileDeviceShell device : matchingMobileDevices) {
                for(Username username : getExcludedUsernames()) {
                    if(device.getLocationInformation().getUsername().equalsIgnoreCase(username.getUsername())) {
                        mobileDevicesToRemove.add(device);
                        break; //no need to check rest of usernames against this device
                    }
                }
            }
        }

        // Sends one bulk LDAP query per server, holding that server's excluded groups and every
        // non-empty location username; servers with no excluded groups are skipped. The returned
        // names are then matched case-insensitively back to devices.
        if(!getExcludedUserGroups().isEmpty()) {
            //need to identify location information usernames that match excluded groups to exclude them
            List<String> usernamesInGroups = new ArrayList<String>();
            List<String> usernames = new ArrayList<String>();
            for(MobileDeviceShell computer : matchingMobileDevices) {
                if(!computer.getLocationInformation().getUsername().equals("")) {
                    usernames.add(computer.getLocationInformation().getUsername());
                }
            }
            for(LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                List<LDAPObject> groupsForThisServer = new ArrayList<LDAPObject>();
                for(LDAPObject group : getExcludedUserGroups()) {
                    if(group.getLDAPServerID() == server.getID()) {
                        groupsForThisServer.add(group);
                    }
                }
                if(!groupsForThisServer.isEmpty()) {
                    usernamesInGroups.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usernames));
                }
            }
            if(!usernamesInGroups.isEmpty()) {
                for(MobileDeviceShell mobileDevice : matchingMobileDevices) {
                    if(!mobileDevice.getLocationInformation().getUsername().equals("")) {
                        for(String username : usernamesInGroups) {
                            if(mobileDevice.getLocationInformation().getUsername().equalsIgnoreCase(username)) {
                                mobileDevicesToRemove.add(mobileDevice);
                                break; //no need to check rest of usernames against this device
                            }
                        }
                    }
                }
            }
        }

        // A device inside any excluded network segment is removed; getExcludedNetworkSegments
        // resolves the segments again on each loop pass, so large device lists repeat that lookup.
        if(!getExcludedNetworkSegments().isEmpty()) {
            for(MobileDeviceShell device : matchingMobileDevices) {
                for(NetworkSegment ns : getExcludedNetworkSegments()) {
                    if(ns.contains(device)) {
                        mobileDevicesToRemove.add(device);
                        break; //no need to check rest of network segments against this device
                    }
                }
            }
        }

        //only keep mobile devices that are not in exclusions
        Collection<MobileDeviceShell> matchingMobileDeviceShells = new HashSet<MobileDeviceShell>(matchingMobileDevices);
        matchingMobileDeviceShells.removeAll(mobileDevicesToRemove);

        return new ArrayList<MobileDeviceShell>(matchingMobileDeviceShells);
    }

    /**
     * Builds the union of devices that match at least one limitation kind: a username, membership
     * of a limiting LDAP group, presence in a limiting network segment, or an in-range limiting
     * iBeacon. Kinds with empty sets add nothing, and hasLimitations keeps this method from
     * running when every kind is empty.
     */
    private Collection<MobileDeviceShell> getDevicesMatchingLimitations(Collection<MobileDeviceShell> matchingMobileDevices) throws NamingException
    {
        Collection<MobileDeviceShell> devicesMatchingLimitations = new HashSet<MobileDeviceShell>();

        // This loop has no break, so a device may be added once per matching username; the result
        // set keeps only one copy.
        if(!getUsernames().isEmpty()) {
            for(MobileDeviceShell mobileDevice : matchingMobileDevices) {
                for(Username username : getUsernames()) {
                    if(mobileDevice.getLocationInformation().getUsername().equalsIgnoreCase(username.getUsername())) {
                        devicesMatchingLimitations.add(mobileDevice);
                    }
                }
            }
        }

        // Same bulk LDAP pattern as the exclusion path: one query per server with that server's
        // limiting groups and every non-empty location username, then a case-insensitive match
        // back to devices.
        if(!getUserGroups().isEmpty()) {
            //need to identify location information usernames that match in-scope groups to add them
            List<String> usernamesInGroups = new ArrayList<String>();
            List<String> usernames = new ArrayList<String>();
            for(MobileDeviceShell mobileDevice : matchingMobileDevices) {
                if(!mobileDevice.getLocationInformation().getUsername().equals("")) {
                    usernames.add(mobileDevice.getLocationInformation().getUsername());
                }
            }
            for(LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                List<LDAPObject> groupsForThisServer = new ArrayList<LDAPObject>();
                for(LDAPObject group : getUserGroups()) {
                    if(group.getLDAPServerID() == server.getID()) {
                        groupsForThisServer.add(group);
                    }
                }
                if(!groupsForThisServer.isEmpty()) {
                    usernamesInGroups.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usernames));
                }
            }
            if(!usernamesInGroups.isEmpty()) {
                for(MobileDeviceShell mobileDevice : matchingMobileDevices) {
                    if(!mobileDevice.getLocationInformation().getUsername().equals("")) {
                        for(String username : usernamesInGroups) {
                            if(mobileDevice.getLocationInformation().getUsername().equalsIgnoreCase(username)) {
                                devicesMatchingLimitations.add(mobileDevice);
                                break; //no need to check rest of usernames against this device
                            }
                        }
                    }
                }
            }
        }

        if(!getNetworkSegments().isEmpty()) {
            for(MobileDeviceShell mobileDevice : matchingMobileDevices) {
                for(NetworkSegment ns : getNetworkSegments()) {
                    if(ns.contains(mobileDevice)) {
                        devicesMatchingLimitations.add(mobileDevice);
                        break; //no need to check rest of network segments against this device
                    }
                }
            }
        }

        // isInIBeaconLimitations reads the proximities that calculateTargetMobileDevices loads
        // beforehand, so this method should not be called on shells that did not go through that
        // step.
        if (!getIbeaconIDs().isEmpty()) {
            for (MobileDeviceShell mobileDevice : matchingMobileDevices) {
                if ( isInIBeaconLimitations(mobileDevice) ) {
                    devicesMatchingLimitations.add(mobileDevice);
                }
            }
        }

        return devicesMatchingLimitations;
    }

    /**
     * True when any of the four limitation kinds is non-empty. Network segments are tested by
     * resolving the segment objects rather than the ID set, and excluded iBeacons are not counted,
     * since exclusions run separately.
     */
    private boolean hasLimitations() {
        return !(getUsernames().isEmpty() && getUserGroups().isEmpty() && getNetworkSegments().isEmpty() && getIbeaconIDs().isEmpty());
    }

    /**
     * Computer counterparts of the mobile device adapters, mapping computer group, department and
     * building IDs to their managed computer IDs for the cache partition.
     */
    private static final ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>> ComputerGroupCallback = new ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>>() {
        public Map<Integer, Collection<Integer>> callback(Collection<Integer> groupIds)
        {
            return DeployableObjectScopeHelper.getManagedComputerIDsForComputerGroupIDs(groupIds);
        }
    };

    private static final ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>> ComputerDepartmentCallback = new ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>>() {
        public Map<Integer, Collection<Integer>> callback(Collection<Integer> departmentIds)
        {
            return DeployableObjectScopeHelper.getManagedComputerIDsForDepartmentIDs(departmentIds);
        }
    };

    private static final ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>> ComputerBuildingCallback = new ObjectUtils.ProcessorCallback<Collection<Integer>, Map<Integer, Collection<Integer>>>() {
        public Map<Integer, Collection<Integer>> callback(Collection<Integer> buildingIds)
        {
            return DeployableObjectScopeHelper.getManagedComputerIDsForBuildingIDs(buildingIds);
        }
    };

    /**
     * @return All ComputerShells that are in-scope of the DeployableObject
     */
    public List<ComputerShell> calculateTargetComputers() throws NamingException
    {
        return calculateTargetComputers(null);
    }

    /**
     * Follows the same pipeline as the mobile device calculation: start set, site filter,
     * conversion to shells, proximity loading, limitation union, then exclusions. Computer groups
     * use code 7, and username matching uses the logged-in username instead of location
     * information.
     */
    public List<ComputerShell> calculateTargetComputers(
            DeployableObjectScopeCalculationCache cache) throws NamingException {
        if (cache == null) {
            cache = new DeployableObjectScopeCalculationCache();
        }

        DeployableObjectScopeCalculationCache.DeployableObjectScopeCalculationCachePartition<ComputerShell> partition =
                cache.forComputers();

        // need to sum these separately to ensure we can exclude later on
        Collection<Integer> matchingComputerIDs = new HashSet<Integer>();
        Collection<Integer> computerIDsToRemove = new HashSet<Integer>();

        // All computers means the site's computers when the object has a site with a positive ID,
        // and otherwise every managed computer; explicit targets are not added in that case.
        if (allComputers) {
            if (getSite() != null && getSite().getID() > 0) {
                matchingComputerIDs.addAll(getSite().getComputerIDs());
            } else {
                matchingComputerIDs.addAll(DeployableObjectScopeHelper.getManagedComputerIDs());
            }
        } else {
            matchingComputerIDs.addAll(getComputerIDs());
            matchingComputerIDs.addAll(partition.getMembershipsForObjects(7, getComputerGroupIDs(), ComputerGroupCallback));
            matchingComputerIDs.addAll(partition.getMembershipsForObjects(41, getBuildingIDs(), ComputerBuildingCallback));
            matchingComputerIDs.addAll(partition.getMembershipsForObjects(42, getDepartmentIDs(), ComputerDepartmentCallback));
            matchingComputerIDs.addAll(computerIDsAssociatedWithUsersInScope());
        }

        // adhere to site limitations
        if (getSite() != null && getSite().getID() > 0) {
            // Passes code 1, the same target type enterScope writes for computerIDs, so only the
            // site's own computers remain, including those named directly.
            getSite().filterArrayListOfIDs(matchingComputerIDs, 1);
        }

        Collection<ComputerShell> matchingComputers = partition.getDevices(matchingComputerIDs);

        if (!getIbeaconIDs().isEmpty() || !getExcludedIBeaconIDs().isEmpty()) {
            ComputerHelper.loadIBeaconProximities(matchingComputers);
        }

        // getComputersMatchingLimitations returns a list that may contain repeats; retainAll only
        // tests membership, so repeats do not matter here.
        if (hasLimitations()) {
            List<ComputerShell> computersMatchingLimitations = getComputersMatchingLimitations(matchingComputers);

            matchingComputers.retainAll(computersMatchingLimitations);
        }

        computerIDsToRemove.addAll(this.getExcludedComputerIDs());
        computerIDsToRemove.addAll(partition.getMembershipsForObjects(7, getExcludedComputerGroupIDs(), ComputerGroupCallback));
        computerIDsToRemove.addAll(partition.getMembershipsForObjects(41, getExcludedBuildingIDs(), ComputerBuildingCallback));
        computerIDsToRemove.addAll(partition.getMembershipsForObjects(42, getExcludedDepartmentIDs(), ComputerDepartmentCallback));
        computerIDsToRemove.addAll(computerIDsAssociatedWithUsersExcluded());

        Collection<ComputerShell> computersToRemove = partition.getDevices(computerIDsToRemove);

        // Excluded usernames are compared with the computer's logged-in username, not with its
        // location-information user.
        if (!getExcludedUsernames().isEmpty()) {
            for (ComputerShell computer : matchingComputers) {
                for (Username username : getExcludedUsernames()) {
                    if (computer.getLoggedInUsername().equalsIgnoreCase(username.getUsername())) {
                        computersToRemove.add(computer);
                        break;
                    }
                }
            }
        }

        if (!getExcludedUserGroups().isEmpty()) {
            // List of usernames to filter the query
            List<String> usernamesInGroups = new ArrayList<String>();
            List<String> usernames = new ArrayList<String>();

            // Build the list of usernames logged in to the devices - only once
            for (ComputerShell computer : matchingComputers) {
                // No need to add the list of empty usernames here
                if (!computer.getLoggedInUsername().equals("")) {
                    usernames.add(computer.getLoggedInUsername());
                }
            }

            // Loop over all servers
            for (LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                List<LDAPObject> groupsForThisServer = new ArrayList<LDAPObject>();
                for (LDAPObject group : this.getExcludedUserGroups()) {
                    if (group.getLDAPServerID() == server.getID()) {
                        groupsForThisServer.add(group);
                    }
                }
                if (!groupsForThisServer.isEmpty()) {
                    usernamesInGroups.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usernames));
                }
            }

            if (!usernamesInGroups.isEmpty()) {
                for (ComputerShell computer : matchingComputers) {
                    // No point checking for users that aren't logged in
                    if (!computer.getLoggedInUsername().equals("")) {
                        for (String username : usernamesInGroups) {
                            if (computer.getLoggedInUsername().equalsIgnoreCase(username)) {
                                computersToRemove.add(computer);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // No break here: a computer inside several excluded segments is added several times, which
        // the removal step below absorbs.
        if (!getExcludedNetworkSegments().isEmpty()) {
            // Loop over all computers in scope, then all network segments for each one.
            for (ComputerShell computer : matchingComputers) {
                for (NetworkSegment ns : getExcludedNetworkSegments()) {
                    if (ns.contains(computer)) {
                        computersToRemove.add(computer);
                    }
                }
            }
        }

        // Work with a HashSet to make sure only unique items are returned.
        Collection<ComputerShell> matchingComputerShells = new HashSet<ComputerShell>(matchingComputers);

        matchingComputerShells.removeAll(computersToRemove);

        return new ArrayList<ComputerShell>(matchingComputerShells);
    }

    /**
     * Same union rule as getDevicesMatchingLimitations, but returned as a list and keyed on
     * logged-in usernames. A computer can appear more than once when it matches several kinds or
     * segments.
     */
    private List<ComputerShell> getComputersMatchingLimitations(Collection<ComputerShell> matchingComputers) throws NamingException {

        List<ComputerShell> computersMatchingLimitations = new ArrayList<ComputerShell>();

        if (!getUsernames().isEmpty()) {
            for (ComputerShell computer : matchingComputers) {
                for (Username username : getUsernames()) {
                    if (computer.getLoggedInUsername().equalsIgnoreCase(username.getUsername())) {
                        computersMatchingLimitations.add(computer);
                        break;
                    }
                }
            }
        }

        if (!getUserGroups().isEmpty()) {
            // List of usernames to filter the query
            List<String> usernamesInGroups = new ArrayList<String>();
            List<String> usernames = new ArrayList<String>();

            // Build the list of usernames logged in to the devices - only once
            for (ComputerShell computer : matchingComputers) {
                // No need to add the list of empty usernames here
                if (!computer.getLoggedInUsername().equals("")) {
                    usernames.add(computer.getLoggedInUsername());
                }
            }

            // This repeats the check of the enclosing block and is always true when reached.
            if (!getUserGroups().isEmpty()) {
                // Loop over all servers
                for (LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                    List<LDAPObject> groupsForThisServer = new ArrayList<LDAPObject>();
                    for (LDAPObject group : this.getUserGroups()) {
                        if (group.getLDAPServerID() == server.getID()) {
                            groupsForThisServer.add(group);
                        }
                    }
                    if (!groupsForThisServer.isEmpty()) {
                        usernamesInGroups.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usernames));
                    }
                }
            }

            if (!usernamesInGroups.isEmpty()) {
                for (ComputerShell computer : matchingComputers) {
                    // No point checking for users that aren't logged in
                    if (!computer.getLoggedInUsername().equals("")) {
                        for (String username : usernamesInGroups) {
                            if (computer.getLoggedInUsername().equalsIgnoreCase(username)) {
                                computersMatchingLimitations.add(computer);
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (!getNetworkSegments().isEmpty()) {
            // Loop over all computers in scope, then all network segments for each one.
            for (ComputerShell computer : matchingComputers) {
                for (NetworkSegment ns : getNetworkSegments()) {
                    if (ns.contains(computer)) {
                        computersMatchingLimitations.add(computer);
                    }
                }
            }
        }

        if (!getIbeaconIDs().isEmpty()) {
            for (ComputerShell computer : matchingComputers) {
                if (isInIBeaconLimitations(computer)) {
                    computersMatchingLimitations.add(computer);
                }
            }
        }

        return computersMatchingLimitations;
    }

    /**
     * Memoises user-group member IDs by group ID and the group IDs of each user, creating each map
     * on first use. When disabled, every call goes straight to the helpers, so one instance can
     * serve both the cached and the uncached paths.
     */
    public static class UserScopeCalculationCache {

        private Map<Integer, Set<Integer>> userGroupMemberships = null;
        private Map<User, Set<Integer>> groupMembershipsForUser = null;

        private boolean enabled = true;

        public UserScopeCalculationCache() {
        }

        public UserScopeCalculationCache(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * A cached group's members are fetched once per group ID and then reused for every object
         * that shares this cache, so changes to the group during the cache's lifetime are not
         * seen.
         */
        public Set<Integer> getUserGroupMembership(UserGroup ug) {
            if (!enabled) {
                return ug.getObjectIDs(true);
            }
            if (this.userGroupMemberships == null) {
                this.userGroupMemberships = new HashMap<>();
            }
            if (!this.userGroupMemberships.containsKey(ug.getID())) {
                this.userGroupMemberships.put(ug.getID(), ug.getObjectIDs(true));
            }
            return this.userGroupMemberships.get(ug.getID());
        }

        /**
         * Keys the map on the User object itself, so hits depend on User equality; a disabled
         * cache always asks UserGroupHelper.
         */
        public Set<Integer> getGroupMembershipForUser(User user) {
            if (!enabled) {
                return UserGroupHelper.lookupGroupMembershipIds(user);
            }
            if (this.groupMembershipsForUser == null) {
                this.groupMembershipsForUser = new HashMap<>();
            }
            if (!this.groupMembershipsForUser.containsKey(user)) {
                this.groupMembershipsForUser.put(user, UserGroupHelper.lookupGroupMembershipIds(user));
            }
            return this.groupMembershipsForUser.get(user);
        }
    }

    public List<User> calculateTargetUsers() throws NamingException {
        return calculateTargetUsers(null);
    }

    /**
     * Without a given cache this uses a disabled one, whereas getUsersInScope falls back to an
     * enabled cache. The steps run as: target IDs, minus excluded IDs, class-specific limits, LDAP
     * exclusions, then LDAP limitations.
     */
    public List<User> calculateTargetUsers(UserScopeCalculationCache cache) throws NamingException {
        if (cache == null) {
            // without a given cache, memberships are looked up directly
            cache = new UserScopeCalculationCache(false);
        }

        Set<Integer> targetUserIds = new HashSet<>();
        // A site whose ID is -1 counts as no site here, so all users are returned; the device
        // paths test for a positive ID instead.
        if (this.allUsers) {

            // adhere to site limitations
            Site currentSite = getSite();
            if (currentSite != null && currentSite.getID() != -1) {
                targetUserIds.addAll(UserHelper.getUserIdsForSite(currentSite));
            } else {
                targetUserIds.addAll(UserHelper.getAllUserIds());
            }
        } else {
            targetUserIds.addAll(this.userIDs);
        }
        // User group targets are added even when allUsers is set; with allUsers and no site they
        // add nothing new.
        for (UserGroup ug : getUserObjectGroups()) {
            targetUserIds.addAll(cache.getUserGroupMembership(ug));
        }

        Set<Integer> excludedUserIds = new HashSet<>();
        excludedUserIds.addAll(this.excludedUserIDs);
        for (UserGroup ug : getExcludedUserObjectGroups()) {
            excludedUserIds.addAll(cache.getUserGroupMembership(ug));
        }

        // Sets.difference gives a live view of targets minus exclusions. For example, targets {1,
        // 2, 3} and excluded {2} yield users 1 and 3 from UserHelper.
        List<User> users = UserHelper.getUsers(Sets.difference(targetUserIds, excludedUserIds));
        // The subclass hook runs before any LDAP step, so users it removes never reach an LDAP
        // query.
        users = applyClassSpecificLimitations(users);

        // remove users excluded by LDAP usernames or LDAP groups
        boolean hasLdapExclusion = !getExcludedUsernames().isEmpty() || !getExcludedUserGroups().isEmpty();
        // Users whose names match an excluded username are dropped at once; the rest go into a map
        // keyed by username only when LDAP group exclusions exist, so a single bulk query per
        // server can test them all.
        if (hasLdapExclusion) {
            Set<User> excludedUserSet = new HashSet<>(users.size());
            Map<String, User> userMap = new HashMap<>(users.size());
            for (User user : users) {
                boolean wasAdded = false;
                for (Username u : getExcludedUsernames()) {
                    if (u.getUsername().equalsIgnoreCase(user.getUsername())) {
                        excludedUserSet.add(user);
                        wasAdded = true;
                        break;
                    }
                }
                if (!wasAdded && !getExcludedUserGroups().isEmpty()) {
                    userMap.put(user.getUsername(), user);
                }
            }
            // Each server gets one query holding only its own excluded groups; the names it
            // returns are mapped back to User objects and removed.
            if (!getExcludedUserGroups().isEmpty() && !userMap.isEmpty()) {
                List<String> usersToCheck = new LinkedList<>(userMap.keySet());
                Set<String> matchingUsers = new HashSet<>();
                for (LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                    List<LDAPObject> groupsForThisServer = new ArrayList<>();
                    for (LDAPObject group : this.getExcludedUserGroups()) {
                        if (group.getLDAPServerID() == server.getID()) {
                            groupsForThisServer.add(group);
                        }
                    }
                    if (!groupsForThisServer.isEmpty()) {
                        matchingUsers.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usersToCheck));
                    }
                }
                for (String uname : matchingUsers) {
                    excludedUserSet.add(userMap.get(uname));
                }
            }
            users.removeAll(excludedUserSet);
        }

        // keep only users matching the LDAP username or LDAP group limitations
        boolean hasLimitations = !getUsernames().isEmpty() || !getUserGroups().isEmpty();
        // Keeps users that match a limiting username or belong to a limiting LDAP group, the same
        // union rule as for devices. The result is rebuilt from a HashSet, so the order of the
        // earlier list is lost.
        if (hasLimitations) {
            Set<User> userSet = new HashSet<>(users.size());
            Map<String, User> userMap = new HashMap<>(users.size());
            for (User user : users) {
                boolean wasAdded = false;
                for (Username u : getUsernames()) {
                    if (u.getUsername().equalsIgnoreCase(user.getUsername())) {
                        userSet.add(user);
                        wasAdded = true;
                        break;
                    }
                }
                if (!wasAdded && !getUserGroups().isEmpty()) {
                    userMap.put(user.getUsername(), user);
                }
            }
            if (!getUserGroups().isEmpty() && !userMap.isEmpty()) {
                List<String> usersToCheck = new LinkedList<>(userMap.keySet());
                Set<String> matchingUsers = new HashSet<>();
                for (LDAPServer server : LDAPServerHelper.getLDAPServers()) {
                    List<LDAPObject> groupsForThisServer = new ArrayList<>();
                    for (LDAPObject group : this.getUserGroups()) {
                        if (group.getLDAPServerID() == server.getID()) {
                            groupsForThisServer.add(group);
                        }
                    }
                    if (!groupsForThisServer.isEmpty()) {
                        matchingUsers.addAll(LDAPLookupHelper.usersAreInGroupObject(server, groupsForThisServer, usersToCheck));
                    }
                }
                for (String uname : matchingUsers) {
                    userSet.add(userMap.get(uname));
                }
            }
            users = new LinkedList<>(userSet);
        }

        return users;
    }

    /**
     * A target is excluded if either the stored JSS exclusions or the LDAP exclusions match, and
     * the JSS check runs first because it needs no directory lookup.
     */
    boolean isExcluded(DeployableTarget target) throws NamingException {
        return (isExcludedJss(target) || isExcludedLdap(target));
    }

    /**
     * Matches excluded usernames against both the user record's name and the target's local
     * username, then tries the cached in-groups, then LDAP computer groups by MAC address, and
     * finally asks LDAP about groups not yet known to be out, recording each answer in the
     * target's cache.
     */
    boolean isExcludedLdap(DeployableTarget target) throws NamingException {
        for (Username u : excludedUsernames) {
            if (u.getUsername().equalsIgnoreCase(target.getUser().getUsername()) ||
                    u.getUsername().equalsIgnoreCase(target.getLocalUsername())) {
                return true;
            }
        }

        for (LDAPObject group : this.excludedUserGroups) {
            if (target.getDeployableTargetCache().getInLdapGroups().contains(group)) {
                return true;
            }
        }

        for (LDAPObject group : this.excludedComputerGroupsFromLDAP) {
            if (LDAPLookupHelper.computerIsInGroup(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()),
                    target.getComputer().getMacAddress(),
                    group.getName())) {
                return true;
            }
        }

        for (LDAPObject group : this.excludedUserGroups) {
            if (!target.getDeployableTargetCache().getOutLdapGroups().contains(group)) {
                if (LDAPLookupHelper.userIsInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()), group, target.getUser().getUsername())) {
                    // found a match- add to in cache and return
                    target.getDeployableTargetCache().getInLdapGroups().add(group);
                    return true;
                }
                // did not find a match- add to out cache
                target.getDeployableTargetCache().getOutLdapGroups().add(group);
            }
        }

        return false;
    }

    /**
     * Tests each exclusion set against the computer, mobile device, user, building and department
     * IDs of the target. It then checks network segments loaded one by one, excluded iBeacons in
     * range of either the computer or the device, and group memberships taken from the target
     * cache.
     */
    boolean isExcludedJss(DeployableTarget target) {
        if (this.excludedComputerIDs.contains(target.getComputer().getID()))
            return true;

        if (this.excludedMobileDeviceIDs.contains(target.getMobileDevice().getID()))
            return true;

        if (this.excludedUserIDs.contains(target.getUser().getID()))
            return true;

        if (this.excludedBuildingIDs.contains(target.getBuilding().getID()))
            return true;

        if (this.excludedDepartmentIDs.contains(target.getDepartment().getID()))
            return true;

        // Each excluded segment is loaded by ID on every call, and IDs that resolve to nothing are
        // skipped.
        for (int id : this.excludedNetworkSegmentIDs) {
            NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentByID(id);

            if (ns != null && ns.contains(target)) {
                return true;
            }
        }

        // iBeacons in range of the computer or mobile device
        for (int iBeaconId : this.excludedIBeaconIDs) {
            for (IBeaconDeviceProximity iBeaconDeviceProximity : target.getComputer().getIBeaconDeviceProximities()) {
                if (iBeaconId == iBeaconDeviceProximity.getiBeaconId()) {
                    if (iBeaconDeviceProximity.getProximity().isInRange()) {
                        return true;
                    }
                }
            }

            for (IBeaconDeviceProximity iBeaconDeviceProximity : target.getMobileDevice().getIBeaconDeviceProximities()) {
                if (iBeaconId == iBeaconDeviceProximity.getiBeaconId()) {
                    if (iBeaconDeviceProximity.getProximity().isInRange()) {
                        return true;
                    }
                }
            }
        }

        if (!this.excludedComputerGroupIDs.isEmpty()) {
            for (ComputerGroup group : target.getDeployableTargetCache().getComputerGroups()) {
                if (this.excludedComputerGroupIDs.contains(group.getID()))
                    return true;
            }
        }

        if (!this.excludedMobileDeviceGroupIDs.isEmpty()) {
            for (MobileDeviceGroup group : target.getDeployableTargetCache().getMobileDeviceGroups()) {
                if (this.excludedMobileDeviceGroupIDs.contains(group.getID()))
                    return true;
            }
        }

        if (!this.excludedUserGroupIDs.isEmpty()) {
            for (UserGroup group : target.getDeployableTargetCache().getUserGroups()) {
                if (this.excludedUserGroupIDs.contains(group.getID()))
                    return true;
            }
        }

        return false;
    }

    public static <T extends DeployableObject> List<T> getInScope(MobileDevice mobileDevice,
            Iterable<T> objects)
            throws NamingException {

        // Passes allowPartialList false, so any NamingException during the walk reaches the caller
        // instead of being logged.
        return getInScope(mobileDevice, objects, false);
    }

    /**
     * The group and LDAP caches are shared across every object of one getInScope walk. compGroups
     * saves a membership lookup, and inLdapGroups and outLdapGroups let each LDAP group be queried
     * at most once per computer. Null caches are accepted: groups are then looked up per call and
     * LDAP answers are not recorded.
     */
    protected boolean isExcluded(ComputerShell computer, String username, Set<ComputerGroup> compGroups,
            Set<LDAPObject> inLdapGroups, Set<LDAPObject> outLdapGroups)
            throws NamingException {

        if (excludedComputerIDs.contains(computer.getID())) {
            return true;
        }
        if (excludedBuildingIDs.contains(computer.getLocationInformation().getBuilding().getID())) {
            return true;
        }
        if (excludedDepartmentIDs.contains(computer.getLocationInformation().getDepartment().getID())) {
            return true;
        }
        for (Username u : excludedUsernames) {
            if (u.getUsername().equalsIgnoreCase(username)) {
                return true;
            }
        }
        for (int id : excludedNetworkSegmentIDs) {
            NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentByID(id);
            if (ns == null) {
                continue;
            }
            if (ns.contains(computer)) {
                return true;
            }
        }

        for (int iBeaconId : excludedIBeaconIDs) {
            for (IBeaconDeviceProximity iBeaconDeviceProximity : computer.getIBeaconDeviceProximities()) {
                if (iBeaconId == iBeaconDeviceProximity.getiBeaconId() && iBeaconDeviceProximity
                        .getProximity().isInRange()) {
                    return true;
                }
            }
        }

        if (!excludedComputerGroupIDs.isEmpty() && compGroups != null) {

            for (ComputerGroup group : compGroups) {
                if (excludedComputerGroupIDs.contains(group.getID())) {
                    return true;
                }
            }

        } else if (!excludedComputerGroupIDs.isEmpty()) {

            // Reached only when compGroups is null, so memberships are fetched for this single
            // call and not kept.
            List<ComputerGroup> groups = ComputerHelper.lookupComputerGroupMemberships(computer.getID());
            for (ComputerGroup group : groups) {
                if (excludedComputerGroupIDs.contains(group.getID())) {
                    return true;
                }
            }
        }

        // Groups already proven to contain the user answer without a query.
        if (inLdapGroups != null) {

            for (LDAPObject group : excludedUserGroups) {
                if (inLdapGroups.contains(group)) {
                    return true;
                }
            }
        }

        for (LDAPObject group : excludedComputerGroupsFromLDAP) {
            if (LDAPLookupHelper
                    .computerIsInGroup(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()),
                            computer.getMacAddress(), group.getName())) {
                return true;
            }
        }

        // Groups already proven not to contain the user are skipped, and each new answer is
        // recorded in the matching cache so later objects reuse it.
        for (LDAPObject group : excludedUserGroups) {

            // If we have already found that this group does not contain this user
            // then we can skip it
            if (outLdapGroups != null && outLdapGroups.contains(group)) {
                continue;
            }

            // Do a full check using the given username
            if (LDAPLookupHelper
                    .userIsInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()),
                            group, username)) {
                if (inLdapGroups != null) {
                    inLdapGroups.add(group);
                }
                return true;

            } else if (outLdapGroups != null) {
                outLdapGroups.add(group);
            }
        }
        return false;
    }

    /**
     * The all-* flags match any target whose related ID is positive. Explicit computer, device,
     * user, building and department IDs count only when the subclass allows that kind, while group
     * targets are tested whenever their sets are non-empty. Classrooms are looked up by ID on
     * every call, and only when mobile devices are allowed.
     */
    protected boolean isTarget(DeployableTarget target) {

        // if this is targeting all computers, then it applies to a target with a computer
        if (isAllComputers()) {
            if (target.getComputer().getID() > 0) {
                return true;
            }
        }

        // if this is targeting all mobile devices, then it applies to a target with a mobile device
        if (isAllMobileDevices()) {
            if (target.getMobileDevice().getID() > 0) {
                return true;
            }
        }

        // if this is targeting all users, then it applies to a target with a user
        if (isAllUsers()) {
            if (target.getUser().getID() > 0) {
                return true;
            }
        }

        if (isAllowComputers()) {
            if (computerIDs.contains(target.getComputer().getID())) {
                return true;
            }
        }

        if (isAllowMobileDevices()) {
            if (mobileDeviceIDs.contains(target.getMobileDevice().getID())) {
                return true;
            }
            for (int id : classroomIDs) {
                Classroom room = ClassroomHelper.getInstance().getClassroomByID(id);
                if (ClassroomHelper.getInstance().getMobileDeviceIDsForClassroom(room)
                        .contains(target.getMobileDevice().getID())) {
                    return true;
                }
            }
        }

        if (isAllowUsers()) {
            if (userIDs.contains(target.getUser().getID())) {
                return true;
            }
        }

        if (isAllowBuildings()) {
            if (buildingIDs.contains(target.getBuilding().getID())) {
                return true;
            }
        }

        if (isAllowDepartments()) {
            if (departmentIDs.contains(target.getDepartment().getID())) {
                return true;
            }
        }

        if (!computerGroupIDs.isEmpty()) {
            for (ComputerGroup group : target.getDeployableTargetCache().getComputerGroups()) {
                if (computerGroupIDs.contains(group.getID())) {
                    return true;
                }
            }
        }

        if (!mobileDeviceGroupIDs.isEmpty()) {
            for (MobileDeviceGroup group : target.getDeployableTargetCache().getMobileDeviceGroups()) {
                if (mobileDeviceGroupIDs.contains(group.getID())) {
                    return true;
                }
            }
        }

        if (!userGroupIDs.isEmpty()) {
            for (UserGroup group : target.getDeployableTargetCache().getUserGroups()) {
                if (userGroupIDs.contains(group.getID())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike the target version, this does not consult isAllow*, and allComputers alone makes
     * every computer a target. Users, classrooms and device groups play no part; LDAP computer
     * groups are checked by MAC address last because each check is a directory query.
     */
    protected boolean isTarget(ComputerShell computer, Set<ComputerGroup> compGroups)
            throws NamingException {

        if (allComputers) {
            return true;
        }

        if (computerIDs.contains(computer.getID())) {
            return true;
        }

        if (buildingIDs.contains(computer.getLocationInformation().getBuilding().getID())) {
            return true;
        }

        if (departmentIDs.contains(computer.getLocationInformation().getDepartment().getID())) {
            return true;
        }

        if (!computerGroupIDs.isEmpty() && compGroups != null) {

            for (ComputerGroup group : compGroups) {
                if (computerGroupIDs.contains(group.getID())) {
                    return true;
                }
            }

        } else if (!computerGroupIDs.isEmpty()) {

            List<ComputerGroup> groups = ComputerHelper.lookupComputerGroupMemberships(computer.getID());
            for (ComputerGroup group : groups) {
                if (computerGroupIDs.contains(group.getID())) {
                    return true;
                }
            }
        }

        for (LDAPObject group : computerGroupsFromLDAP) {
            if (LDAPLookupHelper
                    .computerIsInGroup(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()),
                            computer.getMacAddress(), group.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when username limitations exist; callers pair it with the NotEmpty checks to tell "no
     * limits" apart from "limits not met".
     */
    protected boolean isUserLimitations() {
        return !(usernames.isEmpty());
    }

    protected boolean isUserGroupLimitations() {
        return !(userGroups.isEmpty());
    }

    /**
     * An empty limitation set passes every username. isInUsernameLimitationsNotEmpty below returns
     * false in that case, so callers pick the variant that fits their own combination logic.
     */
    protected boolean isInUsernameLimitations(String username) {
        if (usernames.isEmpty()) {
            return true;
        }
        for (Username u : usernames) {
            if (u.getUsername().equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No user group limits passes everyone. Otherwise the cached in-groups give a quick yes,
     * groups known to be out are skipped, and the rest are queried with results recorded. Unlike
     * the NotEmpty variant, both cache sets must be non-null here.
     */
    protected boolean isInUserGroupLimitations(String username,
            Set<LDAPObject> inLdapServers, Set<LDAPObject> outLdapServers)
            throws NamingException {

        // return true if there are no user group limits
        if (userGroups.isEmpty()) {
            return true;
        }

        // if there is a fast match to one of the ldap objects
        // then we can simply return true
        for (LDAPObject group : userGroups) {
            if (inLdapServers.contains(group)) {
                return true;
            }
        }

        for (LDAPObject group : userGroups) {

            // If we have already found that this group does not contain this user
            // then we can simply use the same result
            if (outLdapServers.contains(group)) {
                continue;
            }

            // Do a full check using the given username
            if (LDAPLookupHelper
                    .userIsInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()),
                            group, username)) {
                inLdapServers.add(group);
                return true;

            } else {
                outLdapServers.add(group);
            }
        }
        return false;
    }

    /**
     * Empty passes. Otherwise the computer must lie in at least one limiting segment that still
     * resolves by ID; IDs that resolve to nothing are skipped, so a set whose segments have all
     * been deleted rejects every computer.
     */
    protected boolean isInNetworkSegmentLimitations(ComputerShell computer) {

        if (networkSegmentIDs.isEmpty()) {
            return true;
        }

        for (int id : networkSegmentIDs) {
            NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentByID(id);
            if (ns == null) {
                continue;
            }
            if (ns.contains(computer)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Empty passes. Otherwise some limiting iBeacon must appear among the shell's proximities with
     * an in-range proximity, which needs the proximities loaded beforehand.
     */
    protected boolean isInIBeaconLimitations(ManagementShell managementShell) {
        if (iBeaconIDs.isEmpty()) {
            return true;
        }

        for (int id : iBeaconIDs) {
            for (IBeaconDeviceProximity iBeaconDeviceProximity : managementShell.getIBeaconDeviceProximities()) {
                if (id == iBeaconDeviceProximity.getiBeaconId() && iBeaconDeviceProximity.getProximity().isInRange()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isInSameSite(ComputerShell computer) {
        // Needs a non-null site on this object. A site ID of -1 matches every computer; any other
        // ID must equal the computer's site ID exactly.
        int thisSiteID = this.getSite().getID();
        if (thisSiteID == -1) {
            // targets the NONE site so we can return true
            return true;
        }
        return (thisSiteID == computer.getSite().getID());
    }

    /**
     * Same order as the computer version: cheap ID checks, then username, segments and iBeacons,
     * then device groups, then LDAP groups through the caches. Usernames come from the device's
     * location information.
     */
    protected boolean isExcluded(MobileDevice mobileDevice,
            Set<MobileDeviceGroup> mdGroups, Set<LDAPObject> inLdapGroups, Set<LDAPObject> outLdapGroups)
            throws NamingException {

        if (excludedMobileDeviceIDs.contains(mobileDevice.getID())) {
            return true;
        }

        if (excludedBuildingIDs.contains(mobileDevice.getLocationInformation().getBuilding().getID())) {
            return true;
        }

        if (excludedDepartmentIDs.contains(mobileDevice.getLocationInformation().getDepartment().getID())) {
            return true;
        }

        for (Username u : excludedUsernames) {
            if (u.getUsername().equalsIgnoreCase(mobileDevice.getLocationInformation().getUsername())) {
                return true;
            }
        }

        for (int id : excludedNetworkSegmentIDs) {
            NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentByID(id);
            if (ns == null) {
                continue;
            }
            if (ns.contains(mobileDevice)) {
                return true;
            }
        }

        for (int iBeaconId : excludedIBeaconIDs) {
            for (IBeaconDeviceProximity iBeaconDeviceProximity : mobileDevice.getIBeaconDeviceProximities()) {
                if (iBeaconId == iBeaconDeviceProximity.getiBeaconId() && iBeaconDeviceProximity
                        .getProximity().isInRange()) {
                    return true;
                }
            }
        }

        if (!excludedMobileDeviceGroupIDs.isEmpty() && mdGroups != null) {

            for (MobileDeviceGroup group : mdGroups) {
                if (excludedMobileDeviceGroupIDs.contains(group.getID())) {
                    return true;
                }
            }

        } else if (!excludedMobileDeviceGroupIDs.isEmpty()) {

            // Reached only when mdGroups is null, so the memberships fetched here serve this one
            // call.
            List<MobileDeviceGroup> groups =
                    MobileDeviceHelper.lookupMobileDeviceGroupMemberships(mobileDevice.getID());
            if (mdGroups != null) {
                mdGroups.addAll(groups);
            }

            for (MobileDeviceGroup group : groups) {
                if (excludedMobileDeviceGroupIDs.contains(group.getID())) {
                    return true;
                }
            }
        }

        if (inLdapGroups != null) {

            for (LDAPObject group : excludedUserGroups) {
                if (inLdapGroups.contains(group)) {
                    return true;
                }
            }

        }

        for (LDAPObject group : excludedUserGroups) {

            // If we have already found that this group does not contain this user
            // then we can skip it
            if (outLdapGroups != null && outLdapGroups.contains(group)) {
                continue;
            }

            // Do a full check using the username from the mobile device's location information
            if (LDAPLookupHelper
                    .userIsInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()),
                            group, mobileDevice.getLocationInformation().getUsername())) {
                if (inLdapGroups != null) {
                    inLdapGroups.add(group);
                }
                return true;

            } else if (outLdapGroups != null) {
                outLdapGroups.add(group);
            }
        }

        return false;
    }

    protected boolean isTarget(MobileDevice mobileDevice, Set<MobileDeviceGroup> mdGroups,
            User deviceUser) {

        // allMobileDevices never targets a personal device; a personal device can still be
        // targeted by ID, building, department, user, classroom or group.
        if (allMobileDevices && !mobileDevice.isPersonal()) {
            return true;
        }

        if (mobileDeviceIDs.contains(mobileDevice.getID())) {
            return true;
        }

        if (buildingIDs.contains(mobileDevice.getLocationInformation().getBuilding().getID())) {
            return true;
        }

        if (departmentIDs.contains(mobileDevice.getLocationInformation().getDepartment().getID())) {
            return true;
        }

        // hasUser covers user and user-group targets for the device's assigned user and returns
        // false when the subclass does not allow user targets.
        if (hasUser(deviceUser)) {
            return true;
        }

        // Each classroom is loaded and its device IDs fetched on every call, one lookup per stored
        // classroom.
        for (int id : classroomIDs) {
            Classroom room = ClassroomHelper.getInstance().getClassroomByID(id);
            if (ClassroomHelper.getInstance().getMobileDeviceIDsForClassroom(room).contains(mobileDevice.getID())) {
                return true;
            }
        }

        if (!mobileDeviceGroupIDs.isEmpty() && mdGroups != null) {

            for (MobileDeviceGroup group : mdGroups) {
                if (mobileDeviceGroupIDs.contains(group.getID())) {
                    return true;
                }
            }

        } else if (!mobileDeviceGroupIDs.isEmpty()) {

            List<MobileDeviceGroup> groups =
                    MobileDeviceHelper.lookupMobileDeviceGroupMemberships(mobileDevice.getID());
            for (MobileDeviceGroup group : groups) {
                if (mobileDeviceGroupIDs.contains(group.getID())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * These two report whether each limitation set is non-empty; the mobile device getInScope uses
     * them to decide which limitation results count.
     */
    protected boolean isNetworkSegmentLimitations() {
        return !(networkSegmentIDs.isEmpty());
    }

    protected boolean isIBeaconLimitations() {
        return !(iBeaconIDs.isEmpty());
    }

    /**
     * Empty passes, and segments that no longer resolve are skipped, as in the computer version.
     */
    protected boolean isInNetworkSegmentLimitations(MobileDevice mobileDevice) {

        if (networkSegmentIDs.isEmpty()) {
            return true;
        }

        for (int id : networkSegmentIDs) {
            NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentByID(id);
            if (ns == null) {
                continue;
            }
            if (ns.contains(mobileDevice)) {
                return true;
            }
        }

        return false;
    }

    protected boolean isInSameSite(MobileDeviceShell mobileDevice) {
        int thisSiteID = this.getSite().getID();
        // Same rule as for computers: site ID -1 matches every device, otherwise the site IDs must
        // be equal; this object's site must not be null.
        if (thisSiteID == -1) {
            // targets the NONE site so we can return true
            return true;
        }
        return (thisSiteID == mobileDevice.getSite().getID());
    }

    /**
     * Returns true only when limits exist and the name matches case-insensitively; with no limits
     * it returns false, unlike isInUsernameLimitations.
     */
    protected boolean isInUsernameLimitationsNotEmpty(String username) {
        if (usernames.isEmpty()) {
            return false;
        }
        for (Username u : usernames) {
            if (u.getUsername().equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when there are no group limits or the username is blank, so an unassigned device never
     * passes a group limit. Null caches are allowed: without them each group is queried directly
     * and nothing is recorded.
     */
    protected boolean isInUserGroupLimitationsNotEmpty(String username,
            Set<LDAPObject> inLdapServers, Set<LDAPObject> outLdapServers)
            throws NamingException {

        // return false if there are no user group limits
        if (userGroups.isEmpty()) {
            return false;
        }

        // return false if username is blank
        if (StringUtils.isBlank(username)) {
            return false;
        }

        if (inLdapServers != null) {
            // if there is a fast match to one of the ldap objects
            // then we can simply return true
            for (LDAPObject group : userGroups) {
                if (inLdapServers.contains(group)) {
                    return true;
                }
            }
        }

        for (LDAPObject group : userGroups) {

            // If we have already found that this group does not contain this user
            // then we can simply use the same result
            if (outLdapServers != null && outLdapServers.contains(group)) {
                continue;
            }

            // Do a full check using the given username
            if (LDAPLookupHelper
                    .userIsInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()),
                            group, username)) {
                if (inLdapServers != null) {
                    inLdapServers.add(group);
                }
                return true;

            } else if (outLdapServers != null) {
                outLdapServers.add(group);
            }
        }
        return false;
    }

    /**
     * False with no segment limits, true only when the device lies in a segment that still
     * resolves.
     */
    protected boolean isInNetworkSegmentLimitationsNotEmpty(MobileDevice mobileDevice) {
        if (networkSegmentIDs.isEmpty()) {
            return false;
        }
        for (int id : networkSegmentIDs) {
            NetworkSegment ns = NetworkSegmentHelper.getNetworkSegmentByID(id);
            if (ns == null) {
                continue;
            }
            if (ns.contains(mobileDevice)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike the other NotEmpty checks, an empty iBeacon set yields true here. The mobile device
     * getInScope reads this result only when isIBeaconLimitations is true, so the empty case does
     * not change its outcome there.
     */
    protected boolean isInIBeaconLimitationsNotEmpty(MobileDeviceShell mobileDeviceShell) {
        if (iBeaconIDs.isEmpty()) {
            return true;
        }

        for (int id : iBeaconIDs) {
            for (IBeaconDeviceProximity iBeaconDeviceProximity : mobileDeviceShell.getIBeaconDeviceProximities()) {
                if (id == iBeaconDeviceProximity.getiBeaconId() && iBeaconDeviceProximity.getProximity().isInRange()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final <T extends DeployableObject> List<T> getInScope(ComputerShell c, String username, Iterable<T> objects) throws NamingException
    {
        // Passes allowPartialList false, so LDAP errors propagate.
        return getInScope(c, username, objects, false);
    }

    /**
     * Returns nothing for a computer with report ID -1 or one that is not managed. Group
     * memberships are fetched once per computer, and the LDAP caches live for the whole walk. Each
     * object must pass, in order, the subclass hook, the site match, the exclusions, the target
     * test and the network and iBeacon limits; then it is kept if it matches a username or group
     * limit, or if it has none.
     */
    public static final <T extends DeployableObject> List<T> getInScope(ComputerShell c, String username, Iterable<T> objects, boolean allowPartialList) throws NamingException
    {
        List<T> objectsInScope = new LinkedList<>();

        if (c.getReportID() == -1 || !c.isManaged())
        {
            jamfLog.debug("No objectsInScope for " + c.getName());
            return objectsInScope;
        }

        Set<LDAPObject> inLDAPGroups = new HashSet<>();
        Set<LDAPObject> outLDAPGroups = new HashSet<>();
        Set<ComputerGroup> inScopeGroups = new HashSet<>();

        inScopeGroups.addAll(ComputerHelper.lookupComputerGroupMemberships(c.getID()));

        for (T object : objects)
        {
            try
            {
                if (object.isInScope(c, username) &&
                        object.isInSameSite(c) &&
                        !object.isExcluded(c, username, inScopeGroups, inLDAPGroups, outLDAPGroups) &&
                        object.isTarget(c, inScopeGroups) &&
                        meetsLimitationCriteria(c, object))
                {
                    if (object.isInUsernameLimitationsNotEmpty(username) || object.isInUserGroupLimitationsNotEmpty(username, inLDAPGroups, outLDAPGroups))
                    {
                        objectsInScope.add(object);
                    }
                    else if ((object.getUsernames().isEmpty() && object.getUserGroups().isEmpty()))
                    {
                        objectsInScope.add(object);
                    }
                }
            }
            catch (NamingException e)
            {
                // With allowPartialList the object that failed is logged and skipped, and the walk
                // continues; otherwise the first failure aborts the whole result.
                if (allowPartialList)
                {
                    jamfLog.error("Error looking up membership for computer: " + c.getID() + ", user: " + username + ", object type: " + object.getObjectID() + ", object ID: " + object.getID());
                    jamfLog.error("Specific error message: " + e);
                }
                else
                {
                    throw e;
                }
            }
        }

        return objectsInScope;
    }

    /**
     * Both limits must hold, and each passes automatically when its set is empty.
     */
    protected static <T extends DeployableObject> boolean meetsLimitationCriteria(ComputerShell computerShell, T deployableObject) {
        return deployableObject.isInNetworkSegmentLimitations(computerShell) && deployableObject.isInIBeaconLimitations(computerShell);
    }

    public static final <T extends DeployableObject> List<T> getInScope(DeployableTarget target, Iterable<T> objects) throws NamingException
    {
        return getInScope(target, objects, false);
    }

    /**
     * A target is evaluated when it has a managed computer with a report, or a mobile device with
     * a report; anything else returns an empty list without calling the calculator.
     */
    public static final <T extends DeployableObject> List<T> getInScope(DeployableTarget target, Iterable<T> objects, boolean allowPartialList) throws NamingException
    {
        if ((target.getComputer().getReportID() != -1 && target.getComputer().isManaged()) || (target
                .getMobileDevice().getReportID() != -1))
        {
            return getScoped(target, objects, allowPartialList);
        }
        jamfLog.debug("No objectsInScope for " + target.getComputer().getName() + " " + target.getMobileDevice().getName());
        return new ArrayList<T>();
    }

    @Deprecated
    public static final <T extends DeployableObject> List<T> getScoped(DeployableTarget target, Iterable<T> objects, boolean allowPartialList) throws NamingException
    {
        // Hands the whole walk to DeployableCalculator, which uses the target-based isTarget and
        // isExcluded methods above.
        return new DeployableCalculator<T>().getScoped(target, objects, allowPartialList);
    }

    /**
     * gets the modifiable objects that are in scope for a given user
     *
     * @param user      The User to calculate scope with
     * @param objects   Modifiable objects
     * @param <T>       Modifiable objects
     * @return          All objects in scope of the provided user
     * @throws NamingException
     */
    public static final <T extends DeployableObject> List<T> getScopedUser(User user, Iterable<T> objects) throws NamingException
    {
        // Uses a disabled cache, so every group membership is looked up directly. An object is
        // kept when it is not excluded and, if it has username or LDAP group limits, the user
        // matches one of them; isTarget is not consulted.
        List<T> list = new ArrayList<T>();

        UserScopeCalculationCache cache = new UserScopeCalculationCache(false);

        Set<LDAPObject> inLDAPGroups = new HashSet<LDAPObject>();
        Set<LDAPObject> outLDAPGroups = new HashSet<LDAPObject>();

        for (T object : objects)
        {
            if (object.isExcluded(user, inLDAPGroups, outLDAPGroups, cache))
            {
                continue;
            }

            // The limitation checks receive user.getName(), whereas isExcluded compares against
            // user.getUsername().
            if ((object.isUserLimitations() || object.isUserGroupLimitations()) && !object.isInUsernameLimitationsNotEmpty(user.getName()) && !object
                    .isInUserGroupLimitationsNotEmpty(user.getName(), inLDAPGroups, outLDAPGroups))
            {
                continue;
            }

            list.add(object);
        }

        return list;
    }

    /**
     *
     * gets the modifiable objects that are in scope for a given user
     *
     * @param user The user for whom to calculate scope
     * @param objects The full set of objects
     * @param cache The user group membership cache
     * @return All objects in user scope
     * @throws NamingException
     */
    public static final <T extends DeployableObject> List<T> getInScope(User user, Iterable<T> objects, UserScopeCalculationCache cache) throws NamingException
    {
        // A missing cache becomes a disabled one. The LDAP in and out sets are shared across all
        // objects for this one user.
        if (cache == null)
        {
            cache = new UserScopeCalculationCache(false);
        }

        List<T> inScope = new LinkedList<>();

        Set<LDAPObject> inLDAPGroups = new HashSet<>();
        Set<LDAPObject> outLDAPGroups = new HashSet<>();

        for (T obj : objects)
        {
            if (obj.isInScope(user))
            {
                if (obj.isExcluded(user, inLDAPGroups, outLDAPGroups, cache))
                {
                    continue;
                }

                // The target test runs before the LDAP group limit, so LDAP is queried only for
                // objects that target the user.
                if (obj.isTarget(user, cache) && obj.isInUsernameLimitations(user.getUsername()) && obj.isInUserGroupLimitations(user.getUsername(), inLDAPGroups, outLDAPGroups))
                {
                    inScope.add(obj);
                }
            }
        }

        return inScope;
    }

    /**
     * gets all the modifiable objects, returned as a list for each user, for a list of users
     *
     * @param usersToCalculate The list of users to calculate scope for
     * @param objects The full set of objects
     * @param cache The user group membership cache
     * @param <T> Modifiable objects
     * @return All scoped objects for each user
     * @throws NamingException
     */
    public static final <T extends DeployableObject> Map<User, List<T>> getUsersInScope(Collection<User> usersToCalculate, Iterable<T> objects, UserScopeCalculationCache cache) throws NamingException
    {
        // Computes scope for many users in one pass. For each object the targeted users are
        // collected first, their LDAP group limits are resolved in bulk, and only then does each
        // user get the exclusion and limitation checks, with per-user LDAP caches kept across
        // objects. A missing cache becomes an enabled one here.
        Map<User, List<T>> usersWithScope = new HashMap<>();

        UserScopeCalculationCache userGroupCache;
        if (cache == null)
        {
            userGroupCache = new UserScopeCalculationCache();
        }
        else
        {
            userGroupCache = cache;
        }

        List<User> users;
        // A List is used as given, and any other collection is copied into one so it can be
        // iterated in order.
        if (usersToCalculate instanceof List)
        {
            users = (List<User>)usersToCalculate;
        }
        else
        {
            users = new ArrayList<>(usersToCalculate);
        }

        Map<User, Set<LDAPObject>> usersInLdapServers = new HashMap<>();
        Map<User, Set<LDAPObject>> usersOutLdapServers = new HashMap<>();

        for (T obj : objects)
        {
            List<User> usersForObject = new ArrayList<>();

            for (User u : users)
            {
                if (obj.isInScope(u))
                {
                    if (obj.isTarget(u, userGroupCache))
                    {
                        usersForObject.add(u);
                    }
                }
            }
            // Fills the per-user in and out sets with one LDAP query per limiting group, so the
            // isInUserGroupLimitations call below finds its answers in the caches instead of
            // querying per user.
            obj.usersInGroupLimitations(usersForObject, usersInLdapServers, usersOutLdapServers);

            for (User u : usersForObject)
            {
                List<T> scopeList = usersWithScope.get(u);
                if (scopeList == null)
                {
                    scopeList = new ArrayList<>();
                    usersWithScope.put(u, scopeList);
                }

                Set<LDAPObject> inLDAPGroups = usersInLdapServers.get(u);
                Set<LDAPObject> outLDAPGroups = usersOutLdapServers.get(u);

                // Users without cache entries, which happens when the object has no group limits,
                // get fresh empty sets; answers written into these fresh sets are not stored back
                // in the maps.
                if (inLDAPGroups == null)
                {
                    inLDAPGroups = new HashSet<>();
                }
                if (outLDAPGroups == null)
                {
                    outLDAPGroups = new HashSet<>();
                }

                if (obj.isExcluded(u, inLDAPGroups, outLDAPGroups, userGroupCache))
                {
                    continue;
                }

                if (obj.isInUsernameLimitations(u.getUsername()) && obj.isInUserGroupLimitations(u.getUsername(), inLDAPGroups, outLDAPGroups))
                {
                    scopeList.add(obj);
                }
            }
        }

        return usersWithScope;
    }

    /**
     * Determines whether each of the provided users is in a given user group limitation for a given deployable object and caches results
     *
     * @param users The list of users to check
     * @param usersInLdapServers A caching Map that indicates whether a particular user is in a particular user group
     * @param usersOutLdapServers A caching Map that indicates whether a particular user is *not* in a particular user group
     * @throws NamingException
     */
    protected void usersInGroupLimitations(List<User> users, Map<User, Set<LDAPObject>> usersInLdapServers, Map<User, Set<LDAPObject>> usersOutLdapServers) throws NamingException
    {
        if (userGroups.isEmpty())
        {
            return;
        }

        List<String> userNames = new ArrayList<>();
        Map<String, User> usernameMap = new HashMap<>();

        for (User u : users)
        {
            // The List.contains check keeps the usernames distinct; when two users share a name,
            // only the first is recorded in usernameMap, so the second is marked in a group only
            // through the out-set loop below.
            if (!userNames.contains(u.getUsername()))
            {
                userNames.add(u.getUsername());
                usernameMap.put(u.getUsername(), u);
            }

            if (!(usersInLdapServers.containsKey(u)))
            {
                usersInLdapServers.put(u, new HashSet<>());
            }
            if (!(usersOutLdapServers.containsKey(u)))
            {
                usersOutLdapServers.put(u, new HashSet<>());
            }
        }

        for (LDAPObject group : userGroups)
        {
            List<LDAPObject> singleGroupList = new ArrayList<>();
            singleGroupList.add(group);

            List<String> usersInGroup = LDAPLookupHelper.usersAreInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()), singleGroupList, userNames);
            for (String username : usersInGroup)
            {
                User u = usernameMap.get(username);
                usersInLdapServers.get(u).add(group);
            }

            for (User u : users)
            {
                if (!(usersInGroup.contains(u.getUsername())))
                {
                    usersOutLdapServers.get(u).add(group);
                }
            }
        }
    }

    /**
     * Calculates whether a provided user is in scope for this deployable object
     * Designed to be overridden by child classes to apply extended processing without the performance issues such overriding may cause elsewhere
     *
     * @param user The user being processed
     * @return Whether the user is in scope for this deployable object
     */
    protected boolean isInScope(User user)
    {
        return true;
    }

    /**
     * Applies class-specific user limitations
     * Designed to be used to remove invalid users before applying other scoping calculations
     * Designed to be overridden by child classes to apply extended processing without the performance issues such overriding may cause elsewhere
     *
     * @param users The list of users to limit
     * @return The limited user list
     */
    protected List<User> applyClassSpecificLimitations(List<User> users)
    {
        return users;
    }

    /**
     * Determines whether a particular user should be excluded for this deployable object
     * Since we have to process LDAP limitations anyway, we want to cache
     * these values: these caches should be built as we run through the calculations
     *
     * @param user The user to check
     * @param inLdapGroups Cache of user group scope, contains which user groups the user is in
     * @param outLdapGroups Cache of user group scope, contains which user groups the user is not in
     * @param cache Cache of explicit user group scopes
     * @return Whether the user should be excluded
     * @throws NamingException
     */
    protected boolean isExcluded(User user, Set<LDAPObject> inLdapGroups, Set<LDAPObject> outLdapGroups, UserScopeCalculationCache cache) throws NamingException
    {
        if (excludedUserIDs.contains(user.getID()))
        {
            return true;
        }

        for (Username u : excludedUsernames)
        {
            if (u.getUsername().equalsIgnoreCase(user.getUsername()))
            {
                return true;
            }
        }

        if (!excludedUserGroupIDs.isEmpty())
        {
            Set<Integer> groupsWithUser = cache.getGroupMembershipForUser(user);

            for (int id : excludedUserGroupIDs)
            {
                if (groupsWithUser.contains(id))
                {
                    return true;
                }
            }
        }

        if (inLdapGroups != null)
        {
            for (LDAPObject group : excludedUserGroups)
            {
                if (inLdapGroups.contains(group))
                {
                    return true;
                }
            }
        }

        for (LDAPObject group : excludedUserGroups)
        {
            if (outLdapGroups != null && outLdapGroups.contains(group))
            {
                continue;
            }

            if (LDAPLookupHelper.userIsInGroupObject(LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()), group, user.getUsername()))
            {
                if (inLdapGroups != null)
                {
                    inLdapGroups.add(group);
                }

                return true;
            }
            else
            {
                if (outLdapGroups != null)
                {
                    outLdapGroups.add(group);
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the provided user is targeted by this deployable object, by either user or user group association
     *
     * @param user The user to check
     * @param cache A cache of explicit user group membership
     * @return Whether the user is targeted by this deployable object
     */
    protected boolean isTarget(User user, UserScopeCalculationCache cache)
    {
        if (allUsers)
        {
            final Site deployableObjectSite = this.getSite();
            if (deployableObjectSite != null && deployableObjectSite.getID() != -1 && user.getSites().containsSite(deployableObjectSite.getID()))
            {
                return true;
            }
            if (deployableObjectSite == null || deployableObjectSite.getID() == -1)
            {
                return true;
            }
        }

        if (userIDs.contains(user.getID()))
        {
            return true;
        }

        if (!userGroupIDs.isEmpty())
        {
            Set<Integer> groupsWithUser = cache.getGroupMembershipForUser(user);

            for (int id : userGroupIDs)
            {
                if (groupsWithUser.contains(id))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns the in-scope users into the IDs of their linked objects of type 21, the code used for
     * mobile device rows; the computer helpers below use code 1 the same way.
     */
    private List<Integer> mobileDeviceIDsAssociatedWithUsersInScope()
    {
        return UserHelper.getObjectsForUserIds(allUsersIdsInScope(), 21);
    }

    private List<Integer> mobileDeviceIDsAssociatedWithUsersExcluded()
    {
        return UserHelper.getObjectsForUserIds(allUsersIdsExcluded(), 21);
    }

    private List<Integer> computerIDsAssociatedWithUsersInScope()
    {
        return UserHelper.getObjectsForUserIds(allUsersIdsInScope(), 1);
    }

    private List<Integer> computerIDsAssociatedWithUsersExcluded()
    {
        return UserHelper.getObjectsForUserIds(allUsersIdsExcluded(), 1);
    }

    /**
     * Empty when the subclass does not allow user targets; allUsers yields every user ID, and
     * otherwise the explicit users and the members of user-group targets are merged without
     * repeats.
     */
    private List<Integer> allUsersIdsInScope()
    {
        List<Integer> userIds;
        if (!isAllowUsers())
        {
            userIds = new LinkedList<>();
        }
        else if (allUsers)
        {
            userIds = UserHelper.getAllUserIds();
        }
        else
        {
            Set<Integer> uniqueUserIds = new HashSet<>();
            uniqueUserIds.addAll(getUserIDs());
            for (UserGroup userGroup : getUserObjectGroups())
            {
                uniqueUserIds.addAll(userGroup.getObjectIDs(true));
            }
            userIds = new ArrayList<>(uniqueUserIds);
        }
        return userIds;
    }

    /**
     * Empty when user targets are not allowed. Members of excluded groups come from getObjectIDs()
     * without the argument the in-scope path passes.
     */
    private List<Integer> allUsersIdsExcluded()
    {
        List<Integer> userIds;
        if (!isAllowUsers())
        {
            userIds = new LinkedList<>();
        }
        else
        {
            Set<Integer> uniqueUserIds = new HashSet<>();
            uniqueUserIds.addAll(getExcludedUserIDs());
            for (UserGroup userGroup : getExcludedUserObjectGroups())
            {
                uniqueUserIds.addAll(userGroup.getObjectIDs());
            }
            userIds = new ArrayList<>(uniqueUserIds);
        }
        return userIds;
    }

    /**
     * Only users with a non-negative ID count, and only when user targets are allowed. Group
     * membership is looked up without any cache, once per call.
     */
    private boolean hasUser(User deviceUser)
    {
        if (deviceUser != null && deviceUser.getID() >= 0)
        {
            if (!isAllowUsers())
            {
                return false;
            }
            if (allUsers)
            {
                return true;
            }
            if (userIDs.contains(deviceUser.getID()))
            {
                return true;
            }
            if (userGroupIDs != null && !userGroupIDs.isEmpty())
            {
                Set<Integer> groupsWithUser = UserGroupHelper.lookupGroupMembershipIds(deviceUser);
                for (int id : userGroupIDs)
                {
                    if (groupsWithUser.contains(id))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Subclass hook for the computer path of getInScope; the base class accepts every computer and
     * username.
     */
    protected boolean isInScope(ComputerShell computer, String username)
    {
        return true;
    }

    /**
     * Runs the full mobile device walk on a one-item list holding this object, so the result
     * includes site filtering, exclusions and limitations.
     */
    public boolean isInScope(MobileDevice mobileDevice) throws NamingException
    {

        return getInScope(mobileDevice, new ArrayList<DeployableObject>()
        {
            {
                add(DeployableObject.this);
            }
        }).size() > 0;
    }

    /**
     * Runs the target walk on this object alone and reports whether it survived.
     */
    public boolean isInScope(DeployableTarget target) throws NamingException
    {
        return getInScope(target, CollectionUtils.arrayListWithObjects(new DeployableObject[]{this})).size() > 0;
    }

    /**
     * Reads the device's site ID from the database at call time rather than from the device
     * object.
     */
    private static <T extends DeployableObject> Iterable<T> filterOnSite(final MobileDevice mobileDevice, Iterable<T> objects) {
            int deviceSiteId = SiteHelper.getSiteIdForObjectLive(mobileDevice);
            return filterOnSite(deviceSiteId, objects);
    }

    /**
     * Groups the objects by type code, runs one site query per type, and keeps objects whose site
     * matches the device's site or that have no site row. For example, with device site 4, objects
     * on site 4 and objects with no site row are kept and an object on site 7 is dropped. A failed
     * query leaves the map empty, so every object of that type is kept.
     */
    private static <T extends DeployableObject> Iterable<T> filterOnSite(int deviceSiteId, Iterable<T> objects)
    {
        List<T> results = new LinkedList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;

        Map<Integer, Map<Integer, T>> maps = new HashMap<>();
        for (T t : objects)
        {
            final int objectType = ObjectConstants.getTypeAsIntForObject(t);
            if (maps.get(objectType) == null)
            {
                maps.put(objectType, new HashMap<Integer, T>());
            }
            maps.get(objectType).put(t.getID(), t);
        }

        for (Integer objectType : maps.keySet())
        {
            Map<Integer, T> sameType = maps.get(objectType);
            Set<Integer> objectIds = sameType.keySet();
            String sql = "SELECT site_id, object_id FROM site_objects WHERE object_type=? AND object_id IN " + SQLUtils.generateInClause(objectIds);

            Map<Integer, Integer> idSiteMap = new HashMap<>();

            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(sql);
                ps.setInt(1, objectType);
                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    idSiteMap.put(rs.getInt("object_id"), rs.getInt("site_id"));
                }
            }
            catch (Exception t)
            {
                jamfLog.error("Error filtering by site", t);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }

            for (int objectId : objectIds)
            {
                if (idSiteMap.get(objectId) != null)
                {
                    // deviceSiteId is a primitive int, so the Integer from the map is unboxed and
                    // compared by value.
                    if (idSiteMap.get(objectId) == deviceSiteId)
                    {
                        results.add(sameType.get(objectId));
                    }
                }
                else
                {
                    results.add(sameType.get(objectId));
                }
            }
        }

        return results;
    }

    /**
     * A device with report ID -1 gets nothing; otherwise objects are site-filtered first, and
     * group memberships and the assigned user are fetched once for the whole walk.
     */
    public static <T extends DeployableObject> List<T> getInScope(MobileDevice mobileDevice, Iterable<T> objects, boolean allowPartialList) throws NamingException
    {
        List<T> objectsInScope = new LinkedList<>();

        if (mobileDevice.getReportID() == -1)
        {
            return objectsInScope;
        }

        objects = filterOnSite(mobileDevice, objects);

        Set<LDAPObject> inLDAPGroups = new HashSet<>();
        Set<LDAPObject> outLDAPGroups = new HashSet<>();
        Set<MobileDeviceGroup> inScopeGroups = new HashSet<>();

        inScopeGroups.addAll(MobileDeviceHelper.lookupMobileDeviceGroupMemberships(mobileDevice.getID()));

        User deviceUser = UserHelper.getUserForObject(mobileDevice);

        for (T object : objects)
        {
            try
            {
                if (!object.isExcluded(mobileDevice, inScopeGroups, inLDAPGroups, outLDAPGroups))
                {
                    if (object.isTarget(mobileDevice, inScopeGroups, deviceUser))
                    {
                        // All four limitation results are computed for each targeted object, even
                        // when that object has no limits of a given kind.
                        boolean hasUserLimitations = object.isInUsernameLimitationsNotEmpty(mobileDevice.getLocationInformation().getUsername());
                        boolean hasGroupLimitations = object.isInUserGroupLimitationsNotEmpty(mobileDevice.getLocationInformation().getUsername(), inLDAPGroups, outLDAPGroups);
                        boolean hasNetworkLimitations = object.isInNetworkSegmentLimitationsNotEmpty(mobileDevice);
                        boolean hasIBeaconLimitations = object.isInIBeaconLimitationsNotEmpty(mobileDevice);
                        // With no limits the object is kept. With user or group limits plus both
                        // network and iBeacon limits, all three must match. With user or group
                        // limits otherwise, only the user or group match decides. With no user
                        // limits, a matching network segment, or else a matching iBeacon, is
                        // enough.
                        if (!object.isUserLimitations() && !object.isUserGroupLimitations() && !object.isNetworkSegmentLimitations() && !object.isIBeaconLimitations())
                        {
                            objectsInScope.add(object);
                        }
                        else if ((object.isUserLimitations() || object.isUserGroupLimitations()) && object.isNetworkSegmentLimitations() && object.isIBeaconLimitations())
                        {
                            if ((hasUserLimitations || hasGroupLimitations) && hasNetworkLimitations && hasIBeaconLimitations)
                            {
                                objectsInScope.add(object);
                            }
                        }
                        else if (object.isUserLimitations() || object.isUserGroupLimitations())
                        {
                            if (hasUserLimitations || hasGroupLimitations)
                            {
                                objectsInScope.add(object);
                            }
                        }
                        else if (object.isNetworkSegmentLimitations() && hasNetworkLimitations)
                        {
                            objectsInScope.add(object);
                        }
                        else if (object.isIBeaconLimitations() && hasIBeaconLimitations)
                        {
                            objectsInScope.add(object);
                        }
                    }
                }
            }
            catch (NamingException e)
            {
                if (allowPartialList)
                {
                    jamfLog.error("Error looking up membership for mobile device: " + mobileDevice.getID() + ", object type: " + object.getObjectID() + ", object ID: " + object.getID());
                    jamfLog.error("Specific error message: " + e);
                }
                else
                {
                    throw e;
                }
            }
        }

        return objectsInScope;
    }

    /**
     * Removes every scope row of this object by its ID; failures are logged and not thrown.
     */
    public void deleteScope()
    {
        PreparedStatement ps = null;

        try
        {
            String STATEMENT_DELETE = "DELETE FROM " + getDeploymentTable() + " WHERE " + objectIDColumn + "=?";

            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, getID());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e.toString());
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Replaces the stored scope: all old rows are deleted first and each set is then written row
     * by row, one statement per row. When an all-* flag is set, its marker row is written and the
     * explicit target IDs and groups of that kind are cleared from this object in memory too,
     * though exclusions are still written.
     */
    public void enterScope()
    {
        deleteScope();

        if (allComputers)
        {
            enterScopeTarget(101, -1, -1, "", false);
            computerIDs.clear();
            computerGroupIDs.clear();
        }

        if (allMobileDevices)
        {
            enterScopeTarget(102, -1, -1, "", false);
            mobileDeviceIDs.clear();
            mobileDeviceGroupIDs.clear();
        }

        if (allUsers)
        {
            enterScopeTarget(106, -1, -1, "", false);
            userIDs.clear();
            userGroupIDs.clear();
        }

        for (int id : computerIDs)
        {
            enterScopeTarget(1, id, -1, "", false);
        }

        for (int id : excludedComputerIDs)
        {
            enterScopeTarget(1, id, -1, "", true);
        }

        for (int id : mobileDeviceIDs)
        {
            enterScopeTarget(21, id, -1, "", false);
        }

        for (int id : excludedMobileDeviceIDs)
        {
            enterScopeTarget(21, id, -1, "", true);
        }

        for (int id : userIDs)
        {
            enterScopeTarget(53, id, -1, "", false);
        }

        for (int id : excludedUserIDs)
        {
            enterScopeTarget(53, id, -1, "", true);
        }

        for (int id : userGroupIDs)
        {
            enterScopeTarget(54, id, -1, "", false);
        }

        for (int id : excludedUserGroupIDs)
        {
            enterScopeTarget(54, id, -1, "", true);
        }

        for (int id : buildingIDs)
        {
            enterScopeTarget(41, id, -1, "", false);
        }

        for (int id : excludedBuildingIDs)
        {
            enterScopeTarget(41, id, -1, "", true);
        }

        for (int id : departmentIDs)
        {
            enterScopeTarget(42, id, -1, "", false);
        }

        for (int id : excludedDepartmentIDs)
        {
            enterScopeTarget(42, id, -1, "", true);
        }

        for (int id : computerGroupIDs)
        {
            enterScopeTarget(7, id, -1, "", false);
        }

        for (int id : excludedComputerGroupIDs)
        {
            enterScopeTarget(7, id, -1, "", true);
        }

        for (LDAPObject group : computerGroupsFromLDAP)
        {
            // NumberUtils.ifEmpty turns the group's string ID into an int, given -1 as the
            // fallback; the server ID and name are stored so lookupScope can rebuild the LDAP
            // group.
            int ldapId = NumberUtils.ifEmpty(group.getID(), -1);
            enterScopeTarget(7, ldapId, group.getLDAPServerID(), group.getName(), false);
        }

        for (LDAPObject group : excludedComputerGroupsFromLDAP)
        {
            int ldapId = NumberUtils.ifEmpty(group.getID(), -1);
            enterScopeTarget(7, ldapId, group.getLDAPServerID(), group.getName(), true);
        }

        for (int id : mobileDeviceGroupIDs)
        {
            enterScopeTarget(25, id, -1, "", false);
        }

        for (int id : excludedMobileDeviceGroupIDs)
        {
            enterScopeTarget(25, id, -1, "", true);
        }

        for (Username username : usernames)
        {
            enterScopeTarget(51, -1, -1, username.getUsername(), false);
        }

        for (Username username : excludedUsernames)
        {
            enterScopeTarget(51, -1, -1, username.getUsername(), true);
        }

        for (LDAPObject group : userGroups)
        {
            int ldapId = NumberUtils.ifEmpty(group.getID(), -1);
            enterScopeTarget(52, ldapId, group.getLDAPServerID(), group.getName(), false);
        }

        for (LDAPObject group : excludedUserGroups)
        {
            int ldapId = NumberUtils.ifEmpty(group.getID(), -1);
            enterScopeTarget(52, ldapId, group.getLDAPServerID(), group.getName(), true);
        }

        for (int id : networkSegmentIDs)
        {
            enterScopeTarget(43, id, -1, "", false);
        }

        for (int id : excludedNetworkSegmentIDs)
        {
            enterScopeTarget(43, id, -1, "", true);
        }

        for (int id : iBeaconIDs)
        {
            enterScopeTarget(360, id, -1, "", false);
        }

        for (int id : excludedIBeaconIDs)
        {
            enterScopeTarget(360, id, -1, "", true);
        }

        for (int id : classroomIDs)
        {
            enterScopeTarget(28, id, -1, "", false);
        }

    }

    /**
     * Inserts one row holding the object ID, target type, target ID, LDAP server ID, name and an
     * exclusion flag of 1 or 0. Errors are logged only, so the caller cannot tell when a row was
     * not written.
     */
    protected void enterScopeTarget(int type, int id, int ldapServerID, String name, boolean exclude)
    {
        PreparedStatement ps = null;

        try
        {
            String STATEMENT_INSERT = "INSERT INTO " + getDeploymentTable() + " "
                    + "(" + objectIDColumn + ", target_type, target_id, target_ldap_server_id, target_name, exclusion) "
                    + "VALUES(?, ?, ?, ?, ?, ?)";

            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, getID());
            ps.setInt(2, type);
            ps.setInt(3, id);
            ps.setInt(4, ldapServerID);
            ps.setString(5, name);
            ps.setInt(6, exclude ? 1 : 0);
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            jamfLog.error(e.toString());
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Loads stored scope for many objects with one SELECT per table and column pair, matching each
     * row back to its object by ID. The sets are not cleared first, so rows are added to whatever
     * the objects already hold.
     */
    public static void lookupScope(List<? extends DeployableObject> deployableObjects)
    {
        // Objects may use different deployment tables and ID column names,
        // so group them by each table/column name combination.
        Map<String, Map<String, List<DeployableObject>>> deployablesByTable = new HashMap<String, Map<String, List<DeployableObject>>>();
        for (DeployableObject deployable : deployableObjects)
        {
            if (!deployablesByTable.containsKey(deployable.getDeploymentTable()))
            {
                deployablesByTable.put(deployable.getDeploymentTable(), new HashMap<String, List<DeployableObject>>());
            }

            if (!deployablesByTable.get(deployable.getDeploymentTable()).containsKey(deployable.objectIDColumn))
            {
                deployablesByTable.get(deployable.getDeploymentTable()).put(deployable.objectIDColumn, new ArrayList<DeployableObject>());
            }

            deployablesByTable.get(deployable.getDeploymentTable()).get(deployable.objectIDColumn).add(deployable);
        }

        //Iterate through the table/column names and peform a query for each set of table/column name combinations
        for (String deploymentTable : deployablesByTable.keySet())
        {
            for (String objectIDColumn : deployablesByTable.get(deploymentTable).keySet())
            {
                PreparedStatement ps = null;
                ResultSet rs = null;

                try
                {
                    List<DeployableObject> deployables = deployablesByTable.get(deploymentTable).get(objectIDColumn);
                    String STATEMENT_SELECT_BY_ID = "SELECT * FROM " + deploymentTable
                            + " WHERE " + objectIDColumn + " IN " + SQLUtils.generateInClauseID(deployables);
                    ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
                    rs = DataSource.executeQuery(ps);

                    while (rs.next())
                    {
                        // Rows for IDs not in the batch resolve to null and are skipped.
                        DeployableObject deployable = CRUDObjectUtils.getByID(rs.getInt(objectIDColumn), deployables);

                        if (deployable != null)
                        {
                            int targetType = rs.getInt("target_type");
                            int targetID = rs.getInt("target_id");
                            boolean exclusion = rs.getInt("exclusion") == 1;
                            int ldapServerID = rs.getInt("target_ldap_server_id");
                            String targetName = rs.getString("target_name");

                            switch (targetType)
                            {
                                case 1:
                                    if (exclusion)
                                    {
                                        deployable.excludedComputerIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.computerIDs.add(targetID);
                                    }
                                    break;
                                case 21:
                                    if (exclusion)
                                    {
                                        deployable.excludedMobileDeviceIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.mobileDeviceIDs.add(targetID);
                                    }
                                    break;
                                case 53:
                                    if (exclusion)
                                    {
                                        deployable.excludedUserIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.userIDs.add(targetID);
                                    }
                                    break;
                                case 7:
                                    // Type 7 rows with a positive LDAP server ID become LDAP
                                    // computer groups; the others are JSS computer group IDs.
                                    if (ldapServerID > 0)
                                    {
                                        LDAPObject group = new LDAPObject();
                                        group.setID(Integer.toString(targetID));
                                        group.setLDAPServerID(ldapServerID);
                                        group.setName(targetName);

                                        if (exclusion)
                                        {
                                            deployable.excludedComputerGroupsFromLDAP.add(group);
                                        }
                                        else
                                        {
                                            deployable.computerGroupsFromLDAP.add(group);
                                        }
                                    }
                                    else
                                    {
                                        if (exclusion)
                                        {
                                            deployable.excludedComputerGroupIDs.add(targetID);
                                        }
                                        else
                                        {
                                            deployable.computerGroupIDs.add(targetID);
                                        }
                                    }
                                    break;
                                case 25:
                                    if (exclusion)
                                    {
                                        deployable.excludedMobileDeviceGroupIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.mobileDeviceGroupIDs.add(targetID);
                                    }
                                    break;
                                case 28:
                                    // The exclusion column is ignored for classrooms, since only a
                                    // target set exists.
                                    deployable.classroomIDs.add(targetID);
                                    break;
                                case 54:
                                    if (exclusion)
                                    {
                                        deployable.excludedUserGroupIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.userGroupIDs.add(targetID);
                                    }
                                    break;
                                case 41:
                                    if (exclusion)
                                    {
                                        deployable.excludedBuildingIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.buildingIDs.add(targetID);
                                    }
                                    break;

                                case 42:
                                    if (exclusion)
                                    {
                                        deployable.excludedDepartmentIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.departmentIDs.add(targetID);
                                    }
                                    break;
                                case 43:
                                    if (exclusion)
                                    {
                                        deployable.excludedNetworkSegmentIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.networkSegmentIDs.add(targetID);
                                    }
                                    break;
                                case 51:
                                    // A new Username is created for each row, so loading twice
                                    // leaves two entries for the same name.
                                    if (exclusion)
                                    {
                                        deployable.excludedUsernames.add(new Username(targetName));
                                    }
                                    else
                                    {
                                        deployable.usernames.add(new Username(targetName));
                                    }
                                    break;
                                case 52:
                                    // Type 52 rows always become LDAP groups, with the stored name
                                    // and server ID, and lookupLDAPScope replaces them afterwards.
                                    LDAPObject group = new LDAPObject();
                                    group.setID(Integer.toString(targetID));
                                    group.setLDAPServerID(ldapServerID);
                                    group.setName(targetName);

                                    if (exclusion)
                                    {
                                        deployable.excludedUserGroups.add(group);
                                    }
                                    else
                                    {
                                        deployable.userGroups.add(group);
                                    }
                                    break;
                                case 101:
                                    deployable.allComputers = true;
                                    break;
                                case 102:
                                    deployable.allMobileDevices = true;
                                    break;
                                case 106:
                                    deployable.allUsers = true;
                                    break;
                                case 360:
                                    if (exclusion)
                                    {
                                        deployable.excludedIBeaconIDs.add(targetID);
                                    }
                                    else
                                    {
                                        deployable.iBeaconIDs.add(targetID);
                                    }
                                    break;

                                default:
                                    // Unknown types are logged and skipped, so one bad row does
                                    // not stop the rest from loading.
                                    jamfLog.warn("Unknown integer for Target Type: " + targetType);
                                    break;
                            }
                        }
                    }
                    DataSource.closeResultSet(ps, rs);
                }
                catch (Exception e)
                {
                    jamfLog.error(e.toString());
                }
                finally
                {
                    DataSource.closeResultSet(ps, rs);
                }
            }
        }
        // LDAP user groups are resolved against their LDAP servers after the database lookup
        try
        {
            // Runs once for all objects after every table is read, so groups from different tables
            // share a single lookup per server. An LDAP failure leaves the groups exactly as built
            // from the rows.
            lookupLDAPScope(deployableObjects);
        }
        catch (NamingException e)
        {
            jamfLog.warn("Unable to load LDAP scope for deployables", e);
        }
    }

    /**
     * Collects the group names of every object per LDAP server, looks each server up once, and
     * replaces each stored group with the server object whose name matches exactly. Groups with
     * server ID -1 or no match are kept as stored. For example, groups "Staff" and "Staff" on
     * server 2 from two objects produce one name in one query.
     */
    private static void lookupLDAPScope(List<? extends DeployableObject> deployables) throws NamingException
    {
        // map server ID to a set of group names
        Map<Integer, Set<String>> serverGroups = new HashMap<>();
        for (DeployableObject deployable : deployables)
        {
            for (LDAPObject group : deployable.userGroups)
            {
                if (group.getLDAPServerID() != -1)
                {
                    if (serverGroups.get(group.getLDAPServerID()) == null)
                    {
                        serverGroups.put(group.getLDAPServerID(), new HashSet<String>());
                    }
                    serverGroups.get(group.getLDAPServerID()).add(group.getName());
                }
            }
            for (LDAPObject group : deployable.excludedUserGroups)
            {
                if (group.getLDAPServerID() != -1)
                {
                    if (serverGroups.get(group.getLDAPServerID()) == null)
                    {
                        serverGroups.put(group.getLDAPServerID(), new HashSet<String>());
                    }
                    serverGroups.get(group.getLDAPServerID()).add(group.getName());
                }
            }
        }

        Map<Integer, List<LDAPObject>> serverObjects = new HashMap<>();
        for (int server : serverGroups.keySet())
        {
            List<String> groupList = new ArrayList<>();
            groupList.addAll(serverGroups.get(server));

            serverObjects.put(server, LDAPLookupHelper.lookupUserGroupsByNames(LDAPServerHelper.getLDAPServerByID(server), groupList));
        }

        for (DeployableObject deployable : deployables)
        {
            Set<LDAPObject> userGroups = new HashSet<>();
            Set<LDAPObject> excludedGroups = new HashSet<>();

            for (LDAPObject group : deployable.userGroups)
            {
                boolean found = false;
                if (group.getLDAPServerID() != -1)
                {
                    // serverObjects has an entry for every server ID seen in the first loop, so
                    // this lookup finds a list for any group that passed the -1 test.
                    for (LDAPObject o : serverObjects.get(group.getLDAPServerID()))
                    {
                        if (group.getName().equals(o.getName()))
                        {
                            userGroups.add(o);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found)
                {
                    userGroups.add(group);
                }
            }

            for (LDAPObject group : deployable.excludedUserGroups)
            {
                boolean found = false;
                if (group.getLDAPServerID() != -1)
                {
                    for (LDAPObject o : serverObjects.get(group.getLDAPServerID()))
                    {
                        if (group.getName().equals(o.getName()))
                        {
                            excludedGroups.add(o);
                            found = true;
                            break;
                        }
                    }
                }
                if (!found)
                {
                    excludedGroups.add(group);
                }
            }

            deployable.setUserGroups(userGroups);
            deployable.setExcludedUserGroups(excludedGroups);
        }
    }

    /**
     * Compares the in-memory user and user-group targets and exclusions with a deep copy reloaded
     * through lookupScope, and produces one Add or Remove delta per ID. For all users the current
     * side uses the site's users, and the other side consults the database through
     * isScopedToAllUsers. Any exception is logged and the deltas gathered so far are returned.
     */
    public List<DeploymentScopeDelta<CRUDObject>> getDeploymentScopeDelta()
    {
        List<DeploymentScopeDelta<CRUDObject>> deltas = new ArrayList<DeploymentScopeDelta<CRUDObject>>();

        try
        {
            List<DeployableObject> objects = new ArrayList<DeployableObject>();
            objects.add((DeployableObject) (ObjectUtils.deepCopy(this)));
            DeployableObject.lookupScope(objects);

            Set<Integer> currentUserIds = allUsers ? UserHelper.getUserIdsForSite(getSite()) : this.getUserIDs();
            Set<Integer> previousUserIds = objects.get(0).isScopedToAllUsers() ? UserHelper.getUserIdsForSite(SiteHelper.getSiteForObject(objects.get(0))) : objects.get(0).getUserIDs();
            DeploymentScopeDiff userTargetDiff = new DeploymentScopeDiff(currentUserIds, previousUserIds);
            for (Integer userId : userTargetDiff.getItemsAdded())
            {
                deltas.add(new DeploymentScopeDelta(UserHelper.getUserById(userId), "Target", "Add"));
            }

            for (Integer userId : userTargetDiff.getItemsRemoved())
            {
                deltas.add(new DeploymentScopeDelta(UserHelper.getUserById(userId), "Target", "Remove"));
            }


            DeploymentScopeDiff userGroupTargetDiff = new DeploymentScopeDiff(this.getUserGroupIDs(), objects.get(0).getUserGroupIDs());
            for (Integer userGroupId : userGroupTargetDiff.getItemsAdded())
            {
                deltas.add(new DeploymentScopeDelta(UserGroupHelper.getUserGroupById(userGroupId), "Target", "Add"));
            }

            for (Integer userGroupId : userGroupTargetDiff.getItemsRemoved())
            {
                deltas.add(new DeploymentScopeDelta(UserGroupHelper.getUserGroupById(userGroupId), "Target", "Remove"));
            }

            DeploymentScopeDiff userExclusionDiff = new DeploymentScopeDiff(this.getExcludedUserIDs(), objects.get(0).getExcludedUserIDs());
            for (Integer userId : userExclusionDiff.getItemsAdded())
            {
                deltas.add(new DeploymentScopeDelta(UserHelper.getUserById(userId), "Exclusion", "Add"));
            }

            for (Integer userId : userExclusionDiff.getItemsRemoved())
            {
                deltas.add(new DeploymentScopeDelta(UserHelper.getUserById(userId), "Exclusion", "Remove"));
            }

            DeploymentScopeDiff userGroupExclusionDiff = new DeploymentScopeDiff(this.getExcludedUserGroupIDs(), objects.get(0).getExcludedUserGroupIDs());
            for (Integer userGroupId : userGroupExclusionDiff.getItemsAdded())
            {
                deltas.add(new DeploymentScopeDelta(UserGroupHelper.getUserGroupById(userGroupId), "Exclusion", "Add"));
            }

            for (Integer userGroupId : userGroupExclusionDiff.getItemsRemoved())
            {
                deltas.add(new DeploymentScopeDelta(UserGroupHelper.getUserGroupById(userGroupId), "Exclusion", "Remove"));
            }
        }
        catch (Exception e)
        {
            jamfLog.error("", e);
        }

        return deltas;
    }

    /**
     * Loads the scope of this one object through the batch loader; existing in-memory entries are
     * kept and the rows are added to them.
     */
    public void lookupScope()
    {
        lookupScope(new ArrayList<DeployableObject>()
        {
            {
                add(DeployableObject.this);
            }
        });
    }

    /**
     * Adds to the target set chosen by the runtime type, in the order listed; types not listed are
     * ignored silently. ADD_LIMITATION also comes here, so network segments and iBeacons go into
     * their limitation sets.
     */
    public void addObject(CRUDObject object) {
        // Depending on the object type, add it to the corresponding
        // ID set in this object
        if (object instanceof ComputerShell) {
            computerIDs.add(object.getID());
        } else if (object instanceof MobileDeviceShell) {
            mobileDeviceIDs.add(object.getID());
        } else if (object instanceof Building) {
            buildingIDs.add(object.getID());
        } else if (object instanceof Department) {
            departmentIDs.add(object.getID());
        } else if (object instanceof ComputerGroup) {
            computerGroupIDs.add(object.getID());
        } else if (object instanceof MobileDeviceGroup) {
            mobileDeviceGroupIDs.add(object.getID());
        } else if (object instanceof NetworkSegment) {
            networkSegmentIDs.add(object.getID());
        } else if (object instanceof Classroom) {
            classroomIDs.add(object.getID());
        } else if (object instanceof User) {
            userIDs.add(object.getID());
        } else if (object instanceof UserGroup) {
            userGroupIDs.add(object.getID());
        } else if (object instanceof IBeacon) {
            iBeaconIDs.add(object.getID());
        }
    }

    /**
     * Mirror of addObject for removal; removing an ID that is not present changes nothing.
     */
    public void removeObject(CRUDObject object) {
        // Depending on the object type, remove it from the corresponding
        // ID set in this object
        if (object instanceof ComputerShell) {
            computerIDs.remove(object.getID());
        } else if (object instanceof MobileDeviceShell) {
            mobileDeviceIDs.remove(object.getID());
        } else if (object instanceof Building) {
            buildingIDs.remove(object.getID());
        } else if (object instanceof Department) {
            departmentIDs.remove(object.getID());
        } else if (object instanceof ComputerGroup) {
            computerGroupIDs.remove(object.getID());
        } else if (object instanceof MobileDeviceGroup) {
            mobileDeviceGroupIDs.remove(object.getID());
        } else if (object instanceof NetworkSegment) {
            networkSegmentIDs.remove(object.getID());
        } else if (object instanceof Classroom) {
            classroomIDs.remove(object.getID());
        } else if (object instanceof User) {
            userIDs.remove(object.getID());
        } else if (object instanceof UserGroup) {
            userGroupIDs.remove(object.getID());
        } else if (object instanceof IBeacon) {
            iBeaconIDs.remove(object.getID());
        }
    }

    /**
     * Adds to the exclusion set for the runtime type; classrooms and unlisted types are ignored,
     * since they have no exclusion set.
     */
    public void addException(CRUDObject object) {
        // Depending on the object type, add the corresponding excludeID to the set
        if (object instanceof ComputerShell) {
            excludedComputerIDs.add(object.getID());
        } else if (object instanceof MobileDeviceShell) {
            excludedMobileDeviceIDs.add(object.getID());
        } else if (object instanceof Building) {
            excludedBuildingIDs.add(object.getID());
        } else if (object instanceof Department) {
            excludedDepartmentIDs.add(object.getID());
        } else if (object instanceof ComputerGroup) {
            excludedComputerGroupIDs.add(object.getID());
        } else if (object instanceof MobileDeviceGroup) {
            excludedMobileDeviceGroupIDs.add(object.getID());
        } else if (object instanceof NetworkSegment) {
            excludedNetworkSegmentIDs.add(object.getID());
        } else if (object instanceof User) {
            excludedUserIDs.add(object.getID());
        } else if (object instanceof UserGroup) {
            excludedUserGroupIDs.add(object.getID());
        } else if (object instanceof IBeacon) {
            excludedIBeaconIDs.add(object.getID());
        }
    }

    public void removeException(CRUDObject object) {
        // Depending on the object type, remove the corresponding excludeID
        if (object instanceof ComputerShell) {
            excludedComputerIDs.remove(object.getID());
        } else if (object instanceof MobileDeviceShell) {
            excludedMobileDeviceIDs.remove(object.getID());
        } else if (object instanceof Building) {
            excludedBuildingIDs.remove(object.getID());
        } else if (object instanceof Department) {
            excludedDepartmentIDs.remove(object.getID());
        } else if (object instanceof ComputerGroup) {
            excludedComputerGroupIDs.remove(object.getID());
        } else if (object instanceof MobileDeviceGroup) {
            excludedMobileDeviceGroupIDs.remove(object.getID());
        } else if (object instanceof NetworkSegment) {
            excludedNetworkSegmentIDs.remove(object.getID());
        } else if (object instanceof User) {
            excludedUserIDs.remove(object.getID());
        } else if (object instanceof UserGroup) {
            excludedUserGroupIDs.remove(object.getID());
        } else if (object instanceof IBeacon) {
            excludedIBeaconIDs.remove(object.getID());
        }
    }

    /**
     * Reads the "All" target flags from the request.
     */
    public boolean readObjectChangesFromRequest(HttpServletRequest request, String action, Account user) {
        // All computers
        if (isAllowComputers() && request.getParameter("FIELD_COMPUTER_TARGETS") != null) {
            allComputers = request.getParameter("FIELD_COMPUTER_TARGETS").equals("All");
        }

        // All mobile devices
        if (isAllowMobileDevices() && request.getParameter("FIELD_MOBILE_DEVICE_TARGETS") != null) {
            allMobileDevices = request.getParameter("FIELD_MOBILE_DEVICE_TARGETS").equals("All");
        }

        // All users
        if (isAllowUsers() && request.getParameter("FIELD_USER_TARGETS") != null) {
            allUsers = request.getParameter("FIELD_USER_TARGETS").equals("All");
        }

        return true;
    }

    /**
     * Processes a targeting action. This could be add target, remove target, add
     * limit, remove limit, etc etc.
     */
    public boolean respondToAJAXRequestForDeployableObject(HttpServletRequest request, Document xmldoc, Element root,
            String action, Account user) {
        jamfLog.debug("Processing AJAX Action for DeployableObject...");
        jamfLog.debug("Action: " + action);

        String uid, hex;

        // Add a username exclusion
        if (action.equals("ADD_USERNAME_EXCLUDE")) {
            Username username = new Username(request.getParameter("FIELD_ADD_USER_EXCLUSION"));
            excludedUsernames.add(username);
            XMLUtils.addElementToDocument(xmldoc, root, "action", action);
            XMLUtils.addElementToDocument(xmldoc, root, "type", "LDAP/Local User");
            XMLUtils.addElementToDocument(xmldoc, root, "name", username.getUsername());
            XMLUtils.addElementToDocument(xmldoc, root, "uid", username.getUID());
            return true;
        }

        // Remove a username exclusion
        if (action.equals("REMOVE_USERNAME_EXCLUDE")) {
            // Takes the text after the first underscore as hex and looks for the matching entry;
            // without a break, the last match wins when two entries share a name.
            uid = request.getParameter("uid");
            hex = uid.substring(uid.indexOf("_") + 1);
            Username existingObject = null;
            for (Username object : excludedUsernames) {
                if (hex.equals(object.getHex())) {
                    existingObject = object;
                }
            }
            if (existingObject != null) {
                excludedUsernames.remove(existingObject);
                XMLUtils.addElementToDocument(xmldoc, root, "action", action);
                XMLUtils.addElementToDocument(xmldoc, root, "type", "LDAP/Local User");
                XMLUtils.addElementToDocument(xmldoc, root, "name", existingObject.getUsername());
                XMLUtils.addElementToDocument(xmldoc, root, "uid", existingObject.getUID());
            }
            return true;
        }

        // Add a username limitation
        if (action.equals("ADD_USERNAME_LIMIT")) {
            Username username = new Username(request.getParameter("FIELD_ADD_USER_LIMITATION"));
            usernames.add(username);
            XMLUtils.addElementToDocument(xmldoc, root, "action", action);
            XMLUtils.addElementToDocument(xmldoc, root, "type", "LDAP/Local User");
            XMLUtils.addElementToDocument(xmldoc, root, "name", username.getUsername());
            XMLUtils.addElementToDocument(xmldoc, root, "uid", username.getUID());
            return true;
        }

        // Remove a username limitation
        if (action.equals("REMOVE_USERNAME_LIMIT")) {
            uid = request.getParameter("uid");
            hex = uid.substring(uid.indexOf("_") + 1);
            Username existingObject = null;
            for (Username object : usernames) {
                if (hex.equals(object.getHex())) {
                    existingObject = object;
                }
            }
            if (existingObject != null) {
                usernames.remove(existingObject);
                XMLUtils.addElementToDocument(xmldoc, root, "action", action);
                XMLUtils.addElementToDocument(xmldoc, root, "type", "LDAP/Local User");
                XMLUtils.addElementToDocument(xmldoc, root, "name", existingObject.getUsername());
                XMLUtils.addElementToDocument(xmldoc, root, "uid", existingObject.getUID());
            }
            return true;
        }

        // Search for group limitation
        if (action.equals("SEARCH_FOR_USERGROUP_LIMIT")) {
            // Search results replace the stored list, so a later ADD_USERGROUP_LIMIT can pick only
            // from the newest search.
            searchResultsForGroupLimit = LDAPLookupHelper.searchForGroupInAllServers(
                request.getParameter("FIELD_SEARCH_USER_GROUP_LIMITATION"), true);
            Element groupElement;
            XMLUtils.addElementToDocument(xmldoc, root, "action", action);
            for (LDAPObject group : searchResultsForGroupLimit) {
                groupElement = xmldoc.createElementNS(null, "group");
                XMLUtils.addElementToDocument(xmldoc, groupElement, "name", group.getName());
                XMLUtils.addElementToDocument(xmldoc, groupElement, "id", group.getID());
                XMLUtils.addElementToDocument(xmldoc, groupElement, "uid", group.getUID());
                XMLUtils.addElementToDocument(xmldoc, groupElement, "server",
                    LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()).getName());
                root.appendChild(groupElement);
            }
            return true;
        }

        // Search for group exclusion
        if (action.equals("SEARCH_FOR_USERGROUP_EXCLUDE")) {
            searchResultsForGroupExclude = LDAPLookupHelper.searchForGroupInAllServers(
                request.getParameter("FIELD_SEARCH_USER_GROUP_EXCLUSION"), true);
            Element groupElement;
            XMLUtils.addElementToDocument(xmldoc, root, "action", action);
            for (LDAPObject group : searchResultsForGroupExclude) {
                groupElement = xmldoc.createElementNS(null, "group");
                XMLUtils.addElementToDocument(xmldoc, groupElement, "name", group.getName());
                XMLUtils.addElementToDocument(xmldoc, groupElement, "id", group.getID());
                XMLUtils.addElementToDocument(xmldoc, groupElement, "uid", group.getUID());
                XMLUtils.addElementToDocument(xmldoc, groupElement, "server",
                    LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()).getName());
                root.appendChild(groupElement);
            }
            return true;
        }

        // Add a group limitation
        if (action.equals("ADD_USERGROUP_LIMIT")) {
            uid = request.getParameter("uid");
            LDAPObject targetGroup = null;
            // Adds only a group from the last search whose UID equals the request's; an unknown
            // UID returns true but writes no response elements.
            for (LDAPObject group : searchResultsForGroupLimit) {
                if (group.getUID().equals(uid)) {
                    targetGroup = group;
                    break;
                }
            }
            if (targetGroup != null) {
                userGroups.add(targetGroup);
                XMLUtils.addElementToDocument(xmldoc, root, "action", action);
                XMLUtils.addElementToDocument(xmldoc, root, "type", "LDAP User Group");
                XMLUtils.addElementToDocument(xmldoc, root, "name", targetGroup.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "uid", targetGroup.getUID());
            }
            return true;
        }

        // Remove a group limitation
        if (action.equals("REMOVE_USERGROUP_LIMIT")) {
            uid = request.getParameter("uid");
            LDAPObject targetGroup = null;
            for (LDAPObject group : userGroups) {
                if (group.getUID().equals(uid)) {
                    targetGroup = group;
                }
            }
            if (targetGroup != null) {
                userGroups.remove(targetGroup);
                XMLUtils.addElementToDocument(xmldoc, root, "action", action);
                XMLUtils.addElementToDocument(xmldoc, root, "type", "LDAP User Group");
                XMLUtils.addElementToDocument(xmldoc, root, "name", targetGroup.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "uid", targetGroup.getUID());
            }
            return true;
        }

        // Add a group exclusion
        if (action.equals("ADD_USERGROUP_EXCLUDE")) {
            uid = request.getParameter("uid");
            LDAPObject targetGroup = null;
            for (LDAPObject group : searchResultsForGroupExclude) {
                if (group.getUID().equals(uid)) {
                    targetGroup = group;
                }
            }
            if (targetGroup != null) {
                excludedUserGroups.add(targetGroup);
                XMLUtils.addElementToDocument(xmldoc, root, "action", action);
                XMLUtils.addElementToDocument(xmldoc, root, "type", "LDAP User Group");
                XMLUtils.addElementToDocument(xmldoc, root, "name", targetGroup.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "uid", targetGroup.getUID());
            }
            return true;
        }

        // Remove a group exclusion
        if (action.equals("REMOVE_USERGROUP_EXCLUDE")) {
            uid = request.getParameter("uid");
            LDAPObject targetGroup = null;
            for (LDAPObject group : excludedUserGroups) {
                if (group.getUID().equals(uid)) {
                    targetGroup = group;
                }
            }
            if (targetGroup != null) {
                excludedUserGroups.remove(targetGroup);
                XMLUtils.addElementToDocument(xmldoc, root, "action", action);
                XMLUtils.addElementToDocument(xmldoc, root, "type", "LDAP User Group");
                XMLUtils.addElementToDocument(xmldoc, root, "name", targetGroup.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "uid", targetGroup.getUID());
            }
            return true;
        }

        // Generic path: the UID is "type_id", for example "41_7" for building 7. Anything without
        // an underscore returns false, and a non-numeric type part makes Integer.parseInt throw.
        uid = request.getParameter("uid");

        // If UID is null, they are trying to do a non-standard action.
        // This function cannot handle such a thing.
        if (uid == null || uid.indexOf("_") == -1) {
            return false;
        }

        jamfLog.debug("UID: " + uid);

        // We need to add or remove a CRUDObject from this object.
        // First, get the object type and database id from the request
        int targetType = Integer.parseInt(uid.substring(0, uid.indexOf("_")));
        String targetObjectID = uid.substring(uid.indexOf("_") + 1);

        CRUDObject targetObject = null;
        // Using the object type, figure out how to find the object.
        switch (targetType) {

            case 1:
                targetObject = ComputerHelper.getComputerByID(targetObjectID);
                break;

            case 7:
                targetObject = ComputerGroupHelper.getComputerGroupByID(targetObjectID);
                break;

            case 21:
            // Type 270 resolves through the mobile device helper, the same as 21.
            case 270:
                targetObject = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(targetObjectID);
                break;

            case 25:
                targetObject = MobileDeviceGroupHelper.getMobileDeviceGroupByID(targetObjectID);
                break;

            case 28:
                // Classroom type
                targetObject = ClassroomHelper.getInstance().getClassroomByID(Integer.parseInt(targetObjectID));
                break;

            case 41:
                // Building type
                targetObject = getBuildingHelper().getBuildingByID(targetObjectID);
                break;

            case 42:
                // Department type
                targetObject = getDepartmentHelper().getDepartmentByID(targetObjectID);
                break;

            case 43:
                targetObject = NetworkSegmentHelper.getNetworkSegmentByID(targetObjectID);
                break;

            // Types 51 and 52 leave targetObject null, so the method returns false further down;
            // usernames and LDAP groups are handled by the named actions above.
            case 51:
                // Only logged; no object is resolved for this type
                jamfLog.debug("Found user in request: + " + targetObjectID);
                break;

            case 52:
                // No object is resolved for this type
                break;

            case 53:
                // Reads the user by ID; targetObject is whatever read returns.
                User u = new User();
                u.setID(Integer.valueOf(targetObjectID));
                targetObject = u.read(null);
                break;

            case 54:
                targetObject = UserGroupHelper.getUserGroupById(Integer.parseInt(targetObjectID));
                break;

            case 360:
                targetObject = SpringBridge.beans().getIBeaconHelper().getBeaconByID(Integer.parseInt(targetObjectID));
                break;

            default:
                jamfLog.debug("Unhandled object type: " + targetType);
                break;

        }

        if (targetObject == null) {
            jamfLog.debug("Object could not be resolved: " + uid);
            return false;
        }

        boolean execute = false;

        // Limitation actions share the target methods, so whether an object acts as a target or a
        // limitation depends only on its type.
        if (action.equals("ADD_TARGET") || action.equals("ADD_LIMITATION")) {
            addObject(targetObject);
            execute = true;
        } else if (action.equals("REMOVE_TARGET") || action.equals("REMOVE_LIMITATION")) {
            removeObject(targetObject);
            execute = true;
        } else if (action.equals("ADD_EXCEPTION")) {
            addException(targetObject);
            execute = true;
        } else if (action.equals("REMOVE_EXCEPTION")) {
            removeException(targetObject);
            execute = true;
        }

        if (!execute) {
            return false;
        }

        // The response carries the object's readable type, name and UID so the page can show or
        // remove the entry.
        XMLUtils.addElementToDocument(xmldoc, root, "action", action);
        XMLUtils.addElementToDocument(xmldoc, root, "type", targetObject.getHumanReadableName());
        XMLUtils.addElementToDocument(xmldoc, root, "name", targetObject.getName());
        XMLUtils.addElementToDocument(xmldoc, root, "uid", targetObject.getUID());

        jamfLog.debug(this);
        return true;
    }

    /**
     * Gets a String which contains parsable text that describes the object's
     * scope.
     */
    public String getScopeDescription() {
        StringBuffer scopeDesc = new StringBuffer();
        List<String> scope = new ArrayList<String>();
        if (isAllComputers() || isAllMobileDevices() || isAllUsers()) {
            if (isAllComputers()) {
                scope.add("All computers");
            }
            if (isAllMobileDevices()) {
                scope.add("All mobile devices");
            }
            if (isAllUsers()) {
                scope.add("All users");
            }
        } else {
            if (!getComputerIDs().isEmpty()) {
                if (getComputerIDs().size() == 1) {
                    scope.add("1 computer");
                } else {
                    scope.add("" + getComputerIDs().size() + " computers");
                }
            }

            if (!getMobileDeviceIDs().isEmpty()) {
                if (getMobileDeviceIDs().size() == 1) {
                    scope.add("1 mobile device");
                } else {
                    scope.add("" + getMobileDeviceIDs().size() + " mobile devices");
                }
            }

            if (!getComputerGroupIDs().isEmpty()) {
                if (getComputerGroupIDs().size() == 1) {
                    List<ComputerGroup> cgList = getComputerGroups();
                    scope.add(!cgList.isEmpty() ? cgList.get(0).getName() : "Scope is corrupt");
                } else {
                    scope.add("" + getComputerGroupIDs().size() + " computer groups");
                }
            }

            if (!getMobileDeviceGroupIDs().isEmpty()) {
                if (getMobileDeviceGroupIDs().size() == 1) {
                    List<MobileDeviceGroup> mdList = getMobileDeviceGroups();
                    scope.add(!mdList.isEmpty() ? mdList.get(0).getName() : "Scope is corrupt");
                } else {
                    scope.add("" + getMobileDeviceGroupIDs().size() + " mobile device groups");
                }
            }

            if (!getBuildingIDs().isEmpty()) {
                if (getBuildingIDs().size() == 1) {
                    List<Building> bList = getBuildings();
                    scope.add(!bList.isEmpty() ? bList.get(0).getName() : "Scope is corrupt");
                } else {
                    scope.add("" + getBuildingIDs().size() + " buildings");
                }
            }

            if (!getDepartmentIDs().isEmpty()) {
                if (getDepartmentIDs().size() == 1) {
                    List<Department> dList = getDepartments();
                    scope.add(!dList.isEmpty() ? dList.get(0).getName() : "Scope is corrupt");
                } else {
                    scope.add("" + getDepartmentIDs().size() + " departments");
                }
            }

            if (!classroomIDs.isEmpty()) {
                if (classroomIDs.size() == 1) {
                    List<Classroom> cList = getClassrooms();
                    scope.add(!cList.isEmpty() ? cList.get(0).getName() : "Scope is corrupt");
                } else {
                    scope.add("" + classroomIDs.size() + " classrooms");
                }
            }
            
            if (!userIDs.isEmpty()) {
                if (userIDs.size() == 1) {
                    List<User> uList = getUsers();
                    scope.add(!uList.isEmpty() ? uList.get(0).getName() : "Scope is corrupt");
                } else {
                    scope.add("" + userIDs.size() + " users");
                }
            }

            if (!userGroupIDs.isEmpty()) {
                if (userGroupIDs.size() == 1) {
                    List<UserGroup> ugList = getUserObjectGroups();
                    scope.add(!ugList.isEmpty() ? ugList.get(0).getName() : "Scope is corrupt");
                } else {
                    scope.add("" + userGroupIDs.size() + " user groups");
                }
            }
        }
            
        // Limitations and exclusions are listed even when an all-* flag is set, since they narrow
        // whatever the targets are.
        if (!getUserGroups().isEmpty()) {
            if (getUserGroups().size() == 1) {
                scope.add("Limited to users in " + getUserGroups().iterator().next().getName());
            } else {
                scope.add("Limited to users in " + getUserGroups().size() + " user groups");
            }
        }

        if (!getUsernames().isEmpty()) {
            if (getUsernames().size() == 1) {
                scope.add("Limited to user " + getUsernames().iterator().next().toString());
            } else {
                scope.add("Limited to " + getUsernames().size() + " specific usernames");
            }
        }

        if (!getNetworkSegments().isEmpty()) {
            if (getNetworkSegments().size() == 1) {
                scope.add("Limited to the network segment " + getNetworkSegments().iterator().next().getName());
            } else {
                scope.add("Limited to " + getNetworkSegments().size() + " network segments");
            }
        }

        // getIBeacons resolves the list on each call, so this block may query the helper up to
        // three times.
        if (!getIBeacons().isEmpty()) {
            if (getIBeacons().size() == 1) {
                scope.add("Limited to the iBeacon region " + getIBeacons().iterator().next().getName());
            } else {
                scope.add("Limited to " + getIBeacons().size() + " iBeacon regions");
            }
        }

        if (!getExcludedComputerIDs().isEmpty()) {
            if (getExcludedComputerIDs().size() == 1) {
                scope.add("1 computer excluded");
            } else {
                scope.add("" + getExcludedComputerIDs().size() + " computers excluded");
            }
        }       

        if (!getExcludedMobileDeviceIDs().isEmpty()) {
            if (getExcludedMobileDeviceIDs().size() == 1) {
                scope.add("1 mobile device excluded");
            } else {
                scope.add("" + getExcludedMobileDeviceIDs().size() + " excluded mobile devices");
            }
        }

        if (!getExcludedComputerGroupIDs().isEmpty()) {
            if (getExcludedComputerGroupIDs().size() == 1) {
                List<ComputerGroup> cList = getExcludedComputerGroups();
                scope.add(!cList.isEmpty() ? cList.get(0).getName() + " excluded" : "Scope is corrupt");
            } else {
                scope.add("" + getExcludedComputerGroupIDs().size() + " computer groups excluded");
            }
        }

        if (!getExcludedMobileDeviceGroupIDs().isEmpty()) {
            if (getExcludedMobileDeviceGroupIDs().size() == 1) {
                List<MobileDeviceGroup> mdList = getExcludedMobileDeviceGroups();
                scope.add(!mdList.isEmpty() ? mdList.get(0).getName() + " excluded" : "Scope is corrupt");
            } else {
                scope.add("" + getExcludedMobileDeviceGroupIDs().size() + " mobile device groups excluded");
            }
        }

        if (!getExcludedBuildingIDs().isEmpty()) {
            if (getExcludedBuildingIDs().size() == 1) {
                List<Building> bList = getExcludedBuildings();
                scope.add(!bList.isEmpty() ? bList.get(0).getName() + " excluded" : "Scope is corrupt");
            } else {
                scope.add("" + getExcludedBuildingIDs().size() + " buildings excluded");
            }
        }

        if (!getExcludedDepartmentIDs().isEmpty()) {
            if (getExcludedDepartmentIDs().size() == 1) {
                List<Department> dList = getExcludedDepartments();
                scope.add(!dList.isEmpty() ? dList.get(0).getName() + " excluded" : "Scope is corrupt");
            } else {
                scope.add("" + getExcludedDepartmentIDs().size() + " departments excluded");
            }
        }           

        if (!getExcludedUserGroups().isEmpty()) {
            if (getExcludedUserGroups().size() == 1) {
                scope.add("Excluded from users in " + getExcludedUserGroups().iterator().next().getName());
            } else {
                scope.add("Excluded from " + getExcludedUserGroups().size() + " user groups");
            }
        }

        if (!getExcludedUsernames().isEmpty()) {
            if (getExcludedUsernames().size() == 1) {
                scope.add("Excluded from the user " + getExcludedUsernames().iterator().next().toString());
            } else {
                scope.add("Excluded from " + getExcludedUsernames().size() + " specific usernames");
            }
        }

        if (!getExcludedUsers().isEmpty()) {
            if (getExcludedUsers().size() == 1) {
                scope.add("Excluded from the user " + getExcludedUsers().iterator().next().getName());
            } else {
                scope.add("Excluded from " + getExcludedUsers().size() + " specific users");
            }
        }

        if (!getExcludedUserObjectGroups().isEmpty()) {
            if (getExcludedUserObjectGroups().size() == 1) {
                scope.add("Excluded from users in " + getExcludedUserObjectGroups().iterator().next().getName());
            } else {
                scope.add("Excluded from " + getExcludedUserObjectGroups().size() + " user groups");
            }
        }

        if (!getExcludedNetworkSegments().isEmpty()) {
            if (getExcludedNetworkSegments().size() == 1) {
                scope.add("Excluded from the network segment " + getExcludedNetworkSegments().iterator().next().getName());
            } else {
                scope.add("Excluded from " + getExcludedNetworkSegments().size() + " network segments");
            }
        }

        if (!getExcludedIBeacons().isEmpty()) {
            if (getExcludedIBeacons().size() == 1) {
                scope.add("Excluded from the iBeacon region " + getExcludedIBeacons().iterator().next().getName());
            } else {
                scope.add("Excluded from " + getExcludedIBeacons().size() + " iBeacon regions");
            }
        }

        if (scope.isEmpty()) {
            scope.add("No scope defined");
        }

        // Always true here, because the empty case added "No scope defined" just above.
        if (scope.size() > 0) {
            scopeDesc.append(scope.get(0).toString());
            for (int i = 1; i < scope.size(); i++) {
                scopeDesc.append(", ");
                scopeDesc.append(scope.get(i).toString());
            }
        }

        return scopeDesc.toString();
    }

    /**
     * Individual scoping allows scoping a single target for a DeployableObject.
     */
    
    public <T extends DeployableObject> int deleteIndividualObjectScope(int targetType, int targetId) {
        // Deletes the rows for one target of this object and returns how many went; errors are
        // logged at debug level and give 0.
        String sql = "DELETE FROM " + getDeploymentTable() + " WHERE " + objectIDColumn + "=? AND target_type=? AND target_id=?";

        PreparedStatement ps = null;
        int rowsAffected = 0;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, getID());
            ps.setInt(2, targetType);
            ps.setInt(3, targetId);
            rowsAffected = DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.debug("Error deleting from " + getDeploymentTable(), e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return rowsAffected;
    }

    /**
     * @return Number of rows deleted
     */
    private static int deleteForObj(String deploymentTable, int targetType, int targetId) {
        String sql = "DELETE FROM " + deploymentTable + " WHERE target_type=? and target_id=?";
        PreparedStatement ps = null;
        int numRows = 0;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, targetType);
            ps.setInt(2, targetId);
            numRows = DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error("Error deleting from " + deploymentTable);
            jamfLog.debug("Error deleting from " + deploymentTable, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return numRows;
    }

    /**
     * Uses the object's own getObjectID as target_type, so it matches only rows written with the
     * same code. A throwaway instance of each listed subclass supplies its table name, and that
     * type's helper is refreshed only when rows were removed.
     */
    public static <T extends CRUDObject> void deleteObjectFromScope(T obj) {
        int objectType = obj.getObjectID();
        int objectId = obj.getID();
        // For each DeployableObject type, have it delete any matching target obj,
        // and if found rows to delete, refresh deployable object helper

        if (DeployableObject.deleteForObj((new EBook()).getDeploymentTable(), objectType, objectId) > 0) {
            (new EBookHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new Policy()).getDeploymentTable(), objectType, objectId) > 0) {
            (new PolicyHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new RestrictedSoftware()).getDeploymentTable(), objectType, objectId) > 0) {
            (new RestrictedSoftwareHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new MobileDeviceApp()).getDeploymentTable(), objectType, objectId) > 0) {
            (new MobileDeviceAppHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new MacApp()).getDeploymentTable(), objectType, objectId) > 0) {
            (new MacAppHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new IOSConfigurationProfile()).getDeploymentTable(), objectType, objectId) > 0) {
            (new IOSConfigurationProfileHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new OSXConfigurationProfile()).getDeploymentTable(), objectType, objectId) > 0) {
            (new OSXConfigurationProfileHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new ManagedPreferenceProfile()).getDeploymentTable(), objectType, objectId) > 0) {
            (new ManagedPreferenceProfileHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new Message()).getDeploymentTable(), objectType, objectId) > 0) {
            (new MessageHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new VppAssignment()).getDeploymentTable(), objectType, objectId) > 0) {
            (new VppAssignmentHelper()).refresh();
        }
        if (DeployableObject.deleteForObj((new VPPInvitation()).getDeploymentTable(), objectType, objectId) > 0) {
            (new VPPInvitationHelper()).refresh();
        }
    }

    /**
     * Removes the target from the individual scope of those deployable objects of the helper's
     * type that belong to a site outside the given sites; objects with no site keep it. The helper
     * is refreshed when a row was removed.
     */
    static void removeFromScopesOutsideSites(CRUDHelper<? extends CRUDObject> helper, CRUDObject target, Sites sites) {
        DeployableObject type = (DeployableObject) helper.getParentObject();
        if (type.objectIDColumn == null) {
            return;
        }
        // The join keeps only objects that have a site row, so objects without a site keep the
        // target. A site ID of 0 or less is also kept. For example, with sites {2}, objects on
        // sites 2 and 3 both hold the target and only the object on site 3 loses it.
        String sql = "SELECT d." + type.objectIDColumn + " AS object_id, so.site_id FROM " + type.getDeploymentTable() + " d"
                + " JOIN site_objects so ON so.object_type=? AND so.object_id=d." + type.objectIDColumn
                + " WHERE d.target_type=? AND d.target_id=?";
        List<Integer> outsideSites = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, type.getObjectID());
            ps.setInt(2, target.getObjectID());
            ps.setInt(3, target.getID());
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                if (rs.getInt("site_id") > 0 && !sites.containsSite(rs.getInt("site_id"))) {
                    outsideSites.add(rs.getInt("object_id"));
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error reading the sites of " + type.getDeploymentTable(), e);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        int removed = 0;
        // Deletes one row set per object, each in its own statement; one failure is logged and the
        // rest still run.
        for (int objectId : outsideSites) {
            ps = null;
            try {
                ps = DataSource.prepareStatementForExecute("DELETE FROM " + type.getDeploymentTable() + " WHERE " + type.objectIDColumn + "=? AND target_type=? AND target_id=?");
                ps.setInt(1, objectId);
                ps.setInt(2, target.getObjectID());
                ps.setInt(3, target.getID());
                removed += DataSource.execute(ps);
            } catch (Exception e) {
                jamfLog.error("Error deleting from " + type.getDeploymentTable(), e);
            } finally {
                DataSource.closeStatement(ps);
            }
        }
        // The helper is refreshed only when at least one row was deleted.
        if (removed > 0) {
            helper.refresh();
        }
    }

    /**
     * Names the table that scope rows are read from and written to; the SQL in this class joins it
     * with objectIDColumn.
     */
    public abstract String getDeploymentTable();

    @Override
    public void setSiteForEdit(int siteID) {
        // After the site changes, explicit computer, device and group targets and exclusions
        // outside the new site are removed in memory, for each kind the subclass allows.
        // Buildings, departments, users and limitations are left as they are, and NO_SITE removes
        // nothing.
        super.setSiteForEdit(siteID);

        if (siteID == Site.NO_SITE.getID()) {
            return;
        }

        if (isAllowComputers()) {
            filterIdsBySite(getComputerIDs(), getSite().getComputerIDs());
        }
        if (isAllowComputerGroups()) {
            filterIdsBySite(getComputerGroupIDs(), getSite().getComputerGroupIDs());
        }
        if (isAllowMobileDevices()) {
            filterIdsBySite(getMobileDeviceIDs(), getSite().getMobileDeviceIDs());
        }
        if (isAllowMobileDeviceGroups()) {
            filterIdsBySite(getMobileDeviceGroupIDs(), getSite().getMobileDeviceGroupIDs());
        }

        if (isAllowComputers()) {
            filterIdsBySite(getExcludedComputerIDs(), getSite().getComputerIDs());
        }
        if (isAllowMobileDevices()) {
            filterIdsBySite(getExcludedMobileDeviceIDs(), getSite().getMobileDeviceIDs());
        }
        if (isAllowComputerGroups()) {
            filterIdsBySite(getExcludedComputerGroupIDs(), getSite().getComputerGroupIDs());
        }
        if (isAllowMobileDeviceGroups()) {
            filterIdsBySite(getExcludedMobileDeviceGroupIDs(), getSite().getMobileDeviceGroupIDs());
        }
    }

    /**
     * Removes in place through the iterator; List.contains scans the site's list for each ID, so
     * the cost grows with both sizes.
     */
    private void filterIdsBySite(Set<Integer> currentSet, List<Integer> siteIds) {
        Iterator<Integer> computerIt = currentSet.iterator();
        while (computerIt.hasNext()) {
            int id = computerIt.next();
            if (!siteIds.contains(id)) {
                computerIt.remove();
            }
        }
    }

    /**
     * Returns the target tab labels the account may see: each kind needs the subclass to allow it
     * and the account to hold read privilege. Buildings and departments need computer or device
     * read privilege, and Classes appear only for EBook.
     */
    public List<String> getTargets(Account account) {
        List<String> targets = new ArrayList<String>();

        if (isAllowComputers() && account.isPrivileged((new Computer()).getPrivilegeRead())) {
            targets.add("Computers");
            targets.add("Computer Groups");
        }
        if (isAllowMobileDevices() && account.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead())) {
            targets.add("Mobile Devices");
            targets.add("Mobile Device Groups");
        }
        if (isAllowUsers() && account.isPrivileged((new User()).getPrivilegeRead())) {
            targets.add("Users");
            targets.add("User Groups");
        }
        if (account.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead())
                || account.isPrivileged((new Computer()).getPrivilegeRead())) {
            if (isAllowBuildings()) {
                targets.add("Buildings");
            }
            if (isAllowDepartments()) {
                targets.add("Departments");
            }
        }
        if (isAllowMobileDevices() && account.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead())) {
            if (this instanceof EBook) {
                targets.add("Classes");
            }
        }

        return targets;
    }

    /**
     * The account is not consulted here, and "LDAP User Groups" is always listed, while
     * getExclusions lists it only when isAllowUserGroups is true.
     */
    public List<String> getLimitations(Account account) {
        List<String> limitations = new ArrayList<String>();
        if (isAllowNetworkSegments()) {
            limitations.add("Network Segments");
        }
        if (isAllowUsernames()) {
            limitations.add("LDAP/Local Users");
        }
        limitations.add("LDAP User Groups");

        if (isAllowIBeacons()) {
            limitations.add("iBeacons");
        }

        return limitations;
    }

    /**
     * Same privilege rules as getTargets, followed by the limitation-style kinds that can also
     * exclude.
     */
    public List<String> getExclusions(Account account) {
        List<String> exclusions = new ArrayList<String>();

        if (isAllowComputers() && account.isPrivileged((new Computer()).getPrivilegeRead())) {
            exclusions.add("Computers");
            exclusions.add("Computer Groups");
        }
        if (isAllowMobileDevices() && account.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead())) {
            exclusions.add("Mobile Devices");
            exclusions.add("Mobile Device Groups");
        }
        if (isAllowUsers() && account.isPrivileged((new User()).getPrivilegeRead())) {
            exclusions.add("Users");
            exclusions.add("User Groups");
        }
        if (account.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead())
                || account.isPrivileged((new Computer()).getPrivilegeRead())) {
            if (isAllowBuildings()) {
                exclusions.add("Buildings");
            }
            if (isAllowDepartments()) {
                exclusions.add("Departments");
            }
        }

        if (isAllowNetworkSegments()) {
            exclusions.add("Network Segments");
        }
        if (isAllowUsernames()) {
            exclusions.add("LDAP/Local Users");
        }
        if (isAllowUserGroups()) {
            exclusions.add("LDAP User Groups");
        }
        if (isAllowIBeacons()) {
            exclusions.add("iBeacons");
        }

        return exclusions;
    }

	/**
	 * Clears every scope set and flag in memory only; the stored rows stay until enterScope or
	 * deleteScope runs, and the group search results are kept.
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
		iBeaconIDs.clear();
		excludedIBeaconIDs.clear();
		classroomIDs.clear();
	}

	/**
	 * Removes users and user groups, targets and exclusions alike, that share no site with the
	 * given sites. The lists are resolved before the loops, so removing from the ID sets does not
	 * disturb the iteration.
	 */
	public void filterTargetsBySite(Sites sites) {
		// remove targets that aren't in the sites
		for (User targetUser : getUsers()) {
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

	/**
	 * Reads the stored rows rather than the allUsers field, so it reflects the last saved scope; a
	 * database error is logged and gives false.
	 */
	public boolean isScopedToAllUsers() {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String sql = "SELECT * FROM " + (getDeploymentTable()) + " WHERE " + objectIDColumn + " = ? AND target_type = ?";

			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, getID());
			ps.setInt(2, 106);
			rs = DataSource.executeQuery(ps);

			if (rs.next()) {
				return true;
			}

			return false;
		} catch (Exception e) {
			jamfLog.error("", e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		return false;
	}

	/**
	 * Only the COMPUTER level clears anything: username and LDAP group limits are replaced with
	 * new empty sets, and excluded user and user group IDs are cleared in place.
	 */
	public static void clearUserLimitationsExclusions(OSXConfigurationProfile profile, DeviceType newLevel) {
		if (newLevel == DeviceType.COMPUTER) {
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
	 * Guava predicate for filtering collections down to the objects that report themselves
	 * enabled.
	 */
	public static final Predicate<DeployableObject> IS_ENABLED = new Predicate<DeployableObject>() {

		@Override
		public boolean apply(DeployableObject deployable) {
			return deployable.isEnabledForDeployment();
		}
	};

	/**
	 * Fetches the Spring bean on first use and keeps it for later calls on this instance.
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
