package com.pelreren.jss.objects;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfile;
import com.pelreren.jss.objects.managedpreferenceprofile.ManagedPreferenceProfileHelper;
import com.pelreren.jss.objects.messaging.Message;
import com.pelreren.jss.objects.messaging.MessageHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftware;
import com.pelreren.jss.objects.restrictedsoftware.RestrictedSoftwareHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;

import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.log4j.Logger;

public abstract class DeployableObject extends CRUDObject {

    private static Logger jamfLog = Logger.getLogger(DeployableObject.class);
   
    // Scope for this object
    private String objectIDColumn = null;
    private final Set<Integer> userIDs = new HashSet<Integer>();
    private final Set<Integer> userGroupIDs = new HashSet<Integer>();
    private Set<Integer> classroomIDs = new HashSet<Integer>();

    /**
     * Gets a String which contains parsable text that describes the object's
     * scope.
     */
    public String getScopeDescription() {
        // The description lists inclusions first, then limitations, then exclusions, joined with
        // ", ". An object with nothing set gives "No scope defined".
        StringBuffer scopeDesc = new StringBuffer();
        List<String> scope = new ArrayList<String>();
        // Any "all" flag replaces the per-id targets entirely, so listed computers, devices,
        // groups, buildings, departments, classrooms, users and user groups are not described
        // then. The limitations and exclusions further down are still added.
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
                    // When a single id is set but its group cannot be loaded, "Scope is corrupt"
                    // is shown in place of a name. The other single-entry cases below do the same.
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

            // Classrooms, users and user groups read this class's own sets directly rather than
            // going through getters.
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
            
        // These limitations apply whether or not an "all" flag is set.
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
                // This wording reads "excluded mobile devices", unlike the "... excluded" form the
                // other exclusion counts use.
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

        // This is always true after the check above, since the list can no longer be empty here.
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
     * A username in scope, kept together with the hex form of its UTF-8 bytes.
     */
    public static class Username {

        private String username = "";
        private String hex = "";

        /**
         * The username is set through the setter so the hex form is always computed along with it.
         */
        public Username(String s) {
            setUsername(s);
        }

        public void setUsername(String username) {
            this.username = username;
            // A failure here is swallowed, so hex keeps its earlier value. For a new Username that
            // is the empty string, and getUID then returns just "51_".
            try {
                // Formats the UTF-8 bytes, read as one signed big-endian number, as lowercase hex
                // left-padded with zeros to at least 40 digits. For "ab" (bytes 0x61 0x62) this
                // gives 36 zeros then "6162". Longer names give more than 40 digits, and leading
                // zero bytes drop out of the number.
                hex = String.format("%040x", new BigInteger(username.getBytes("UTF8")));
            } catch (Exception e) {
            }
        }

        public String getUsername() {
            return username;
        }

        public String getHex() {
            return hex;
        }

        /**
         * The UID is the fixed prefix "51_" followed by the hex form, so two usernames share a UID
         * exactly when their hex forms match.
         */
        public String getUID() {
            return "51_" + hex;
        }

        @Override
        public String toString() {
            return getUsername();
        }
    }
    
    
    /**
     * Individual scoping allows scoping a single target for a DeployableObject.
     */
    
    public <T extends DeployableObject> int deleteIndividualObjectScope(int targetType, int targetId) {
        // The table name and id column are joined into the SQL text, not bound. Only the object
        // id, target type and target id go in as parameters.
        String sql = "DELETE FROM " + getDeploymentTable() + " WHERE " + objectIDColumn + "=? AND target_type=? AND target_id=?";

        PreparedStatement ps = null;
        int rowsAffected = 0;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, getID());
            ps.setInt(2, targetType);
            ps.setInt(3, targetId);
            // Returns the number of deleted rows, or 0 when preparing or executing the statement
            // throws. The error is logged only at debug level, and the statement is always closed
            // in the finally block.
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
        // Matches on target type and id alone, with no owning-object column. It therefore clears
        // that target from every object's scope in the given table.
        String sql = "DELETE FROM " + deploymentTable + " WHERE target_type=? and target_id=?";
        PreparedStatement ps = null;
        int numRows = 0;
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setInt(1, targetType);
            ps.setInt(2, targetId);
            numRows = DataSource.execute(ps);
        } catch (Exception e) {
            // The summary is logged at error level and the stack trace only at debug, so the
            // return value of 0 is the only signal a failed delete gives the caller.
            jamfLog.error("Error deleting from " + deploymentTable);
            jamfLog.debug("Error deleting from " + deploymentTable, e);
        } finally {
            DataSource.closeStatement(ps);
        }
        return numRows;
    }
    
    /**
     * The target is identified by its object type id together with its own id. A throwaway
     * instance of each deployable type is built only to read that type's deployment table name.
     */
    public static <T extends CRUDObject> void deleteObjectFromScope(T obj) {
        int objectType = obj.getObjectID();
        int objectId = obj.getID();
        // For each DeployableObject type, have it delete any matching target obj,
        // and if found rows to delete, refresh deployable object helper

        if (DeployableObject.deleteForObj((new EBook()).getDeploymentTable(), objectType, objectId) > 0) {
            (new EBookHelper()).refresh();
        }
        // Each helper is refreshed only when rows were actually removed from its table, so types
        // without a matching target keep their current state.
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

    public abstract String getDeploymentTable();

    @Override
    public void setSiteForEdit(int siteID) {
        super.setSiteForEdit(siteID);

        // With no site there is nothing to restrict to, so the scope is left unchanged.
        if (siteID == Site.NO_SITE.getID()) {
            return;
        }

        // Each included and excluded id set is trimmed to ids the site also lists. This runs only
        // for target kinds the object allows, and the sets are changed in place.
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
     * Removes from currentSet, through its iterator, every id that is not in siteIds. The set is
     * changed in place. siteIds is a List, so each lookup is linear.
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
     * Computer and computer-group targets need computer read privilege, and mobile targets need
     * mobile device read privilege. Buildings and departments need either of the two read
     * privileges.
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
        // The "Classes" target is offered only for EBook objects that allow mobile devices, and
        // only to an account with mobile device read privilege.
        if (isAllowMobileDevices() && account.isPrivileged(MobileDeviceHelper.getDefaultInstance().createNewObject().getPrivilegeRead())) {
            if (this instanceof EBook) {
                targets.add("Classes");
            }
        }

        return targets;
    }

    /**
     * The account is not consulted here. "LDAP User Groups" is always offered as a limitation,
     * while exclusions offer it only when user groups are allowed.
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
     * Exclusions follow the same privilege checks as targets, but add no "Classes" entry. They
     * also include network segment, username, user group and iBeacon options.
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
}
