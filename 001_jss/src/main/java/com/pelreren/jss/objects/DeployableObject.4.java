package com.pelreren.jss.objects;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.ibeacon.IBeaconDeviceProximity;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.users.User;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;

public abstract class DeployableObject extends CRUDObject {

    /**
     * Wraps a scope username together with a hex form of it. Matching against devices always
     * compares getUsername() ignoring case, never the hex.
     */
    public static class Username {

        private String username = "";
        private String hex = "";

        public Username(String un) {
            setUsername(un);
        }

        public void setUsername(String un) {
            username = un;
            try {
                // Encodes the UTF-8 bytes as one unsigned big-endian number in lowercase hex,
                // zero-padded to at least 40 digits. For "ab" (bytes 0x61 0x62) this gives 36
                // zeros followed by "6162". Leading zero bytes are lost because they add nothing
                // to the number. If encoding or BigInteger construction fails, including a null or
                // empty name, hex keeps its previous value.
                hex = String.format("%040x", new BigInteger(un.getBytes("UTF8")));
            } catch (Exception ex) {

            }
        }

        public String getUsername() {
            return username;
        }

        public String getHex() {
            return hex;
        }

        /**
         * The UID is the hex form with a fixed "51_" prefix, so two usernames share a UID exactly
         * when their hex strings match.
         */
        public String getUID() {
            return "51_" + hex;
        }

        @Override
        public String toString() {
            return getUsername();
        }
    }

    private boolean allComputers = false;
    private boolean allMobileDevices = false;
    private Set<Integer> computerIDs = new HashSet<Integer>();
    private Set<Integer> excludedComputerIDs = new HashSet<Integer>();
    private Set<Integer> mobileDeviceIDs = new HashSet<Integer>();
    private final Set<Integer> userIDs = new HashSet<Integer>();
    private final Set<Integer> userGroupIDs = new HashSet<Integer>();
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

    public static <T extends DeployableObject> List<T> getInScope(MobileDevice mobileDevice,
            Iterable<T> objects)
            throws NamingException {

        return getInScope(mobileDevice, objects, false);
    }

    /**
     * Returns true as soon as any exclusion matches, cheap checks first and LDAP lookups last. The
     * two LDAP cache sets may be null, and when they are given they are updated in place. Building
     * and department lookups assume the location information, building and department are
     * non-null.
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
        // A segment ID that no longer resolves is skipped, so it cannot exclude anything.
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
                // An iBeacon only counts when its reported proximity is in range, and merely being
                // seen is not enough.
                if (iBeaconId == iBeaconDeviceProximity.getiBeaconId() && iBeaconDeviceProximity
                        .getProximity().isInRange()) {
                    return true;
                }
            }
        }

        // Uses the caller's precomputed group set when one is given, and otherwise looks up
        // memberships for this computer. The lookup result is not kept for later calls.
        if (!excludedComputerGroupIDs.isEmpty() && compGroups != null) {

            for (ComputerGroup group : compGroups) {
                if (excludedComputerGroupIDs.contains(group.getID())) {
                    return true;
                }
            }

        } else if (!excludedComputerGroupIDs.isEmpty()) {

            List<ComputerGroup> groups = ComputerHelper.lookupComputerGroupMemberships(computer.getID());
            for (ComputerGroup group : groups) {
                if (excludedComputerGroupIDs.contains(group.getID())) {
                    return true;
                }
            }
        }

        // This is a fast path that needs no LDAP query. Any excluded group already found to
        // contain the user excludes the device.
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

        // Runs the slow LDAP membership check only after every local exclusion has failed. Groups
        // already known to hold the user are handled by the loop above, and groups known not to
        // hold the user are skipped here. Every result is recorded in the caller's sets so one
        // scope pass can reuse them.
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
     * Scope check against a prebuilt target. An entity ID counts as present only when it is
     * greater than 0. The explicit ID lists are checked only when the matching isAllow flag is
     * set. Group checks read the target's cache and never query directly.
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
            // Each classroom is loaded and its device list fetched on every call, so cost grows
            // with the number of classrooms.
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
     * Computer scope check. Any single match wins, and the LDAP computer groups are queried last
     * because they are the most expensive.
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

    protected boolean isUserLimitations() {
        return !(usernames.isEmpty());
    }

    protected boolean isUserGroupLimitations() {
        return !(userGroups.isEmpty());
    }

    /**
     * Treats an empty username list as no limitation, so every user passes. Compare
     * isInUsernameLimitationsNotEmpty, which returns false in that case.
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
     * Both cache sets must be non-null here because they are dereferenced without a check, unlike
     * in the NotEmpty variant.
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
     * An empty segment list means no limitation and returns true. Segment IDs that no longer
     * resolve are ignored, so if none resolve the computer is out of scope.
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
     * An empty iBeacon list means no limitation. Otherwise at least one listed iBeacon must report
     * the device in range.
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

    /**
     * A site ID of -1 means this object has no site, so it matches devices on any site.
     */
    protected boolean isInSameSite(ComputerShell computer) {
        int thisSiteID = this.getSite().getID();
        if (thisSiteID == -1) {
            // targets the NONE site so we can return true
            return true;
        }
        return (thisSiteID == computer.getSite().getID());
    }

    /**
     * Mirrors the computer version, but takes the username from the device's location information
     * instead of a parameter.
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

            // When the caller passes a group set, the looked-up memberships are copied into it. A
            // later isTarget call with the same set can then use them without a second lookup. The
            // isTarget overloads never fill the set themselves.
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

    /**
     * When all mobile devices are targeted, devices that report isPersonal still have to match one
     * of the explicit criteria below.
     */
    protected boolean isTarget(MobileDevice mobileDevice, Set<MobileDeviceGroup> mdGroups,
            User deviceUser) {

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

        // Matches when the device's assigned user is among this object's users, as decided by
        // hasUser.
        if (hasUser(deviceUser)) {
            return true;
        }

        for (int id : classroomIDs) {
            Classroom room = ClassroomHelper.getInstance().getClassroomByID(id);
            if (ClassroomHelper.getInstance().getMobileDeviceIDsForClassroom(room).contains(mobileDevice.getID())) {
                return true;
            }
        }

        // Uses the caller's group set when one is given. Otherwise it looks up memberships without
        // storing them back.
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

    protected boolean isNetworkSegmentLimitations() {
        return !(networkSegmentIDs.isEmpty());
    }

    protected boolean isIBeaconLimitations() {
        return !(iBeaconIDs.isEmpty());
    }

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
        if (thisSiteID == -1) {
            // targets the NONE site so we can return true
            return true;
        }
        return (thisSiteID == mobileDevice.getSite().getID());
    }

    /**
     * Same match as isInUsernameLimitations, except an empty list gives false, meaning no
     * limitation grants nothing.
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
     * Like isInUserGroupLimitations, but an empty group list or a blank username gives false. Here
     * the cache sets may be null.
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
     * An empty segment list gives false, not true.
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
     * Unlike the other NotEmpty variants, an empty iBeacon list returns true here.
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


}
