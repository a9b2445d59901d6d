package com.pelreren.jss.objects;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.deployable.scope.DeployableObjectScopeCalculationCache;
import com.pelreren.jss.objects.deployable.scope.DeployableObjectScopeHelper;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

public abstract class DeployableObject extends CRUDObject
{
    private boolean allMobileDevices = false;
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
            try {
                // Encodes the UTF-8 bytes of the username as a positive BigInteger and prints it
                // as lowercase hex, zero-padded to at least 40 digits. For "ab" (bytes 0x61 0x62)
                // the hex is 38 zeros followed by "6162". On an empty username the BigInteger
                // constructor throws, the exception is swallowed, and hex is left at its previous
                // value.
                this.hex = String.format("%040x", new BigInteger(username.getBytes("UTF8")));
            } catch (Exception e) {
                // NOOP
            }
        }
        public String getUsername() {
            return username;
        }
        public String getHex() {
            return hex;
        }
        public String getUID() {
            // The UID is the hex form with a fixed "51_" prefix, so two usernames with the same
            // UTF-8 bytes always yield the same UID.
            return "51_" + hex;
        }
        @Override
        public String toString() {
            return getUsername();
        }
    }
    
    public List<Department> getDepartments() {
        return getDepartmentHelper().getDepartments(new ArrayList<Integer>(departmentIDs));
    }
    
    public List<Department> getExcludedDepartments() {
        return getDepartmentHelper().getDepartments(new ArrayList<Integer>(excludedDepartmentIDs));
    }

    /**
     * Returns null for scope types that departments do not support, so callers must handle null as
     * well as an empty list.
     */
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
     * Network segments act only as limitations or exclusions; Target returns null.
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
    
    public List<IBeacon> getIBeacons() {
        return SpringBridge.beans().getIBeaconHelper().getIBeacons(new ArrayList<Integer>(iBeaconIDs));
    }

    public List<IBeacon> getExcludedIBeacons() {
        return SpringBridge.beans().getIBeaconHelper().getIBeacons(new ArrayList<Integer>(excludedIBeaconIDs));
    }

    /**
     * iBeacons act only as limitations or exclusions; Target returns null.
     */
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
     * Classrooms can only be targets; every other scope type returns null.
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
     * Starts from managed computers without extension attributes, optionally dropping
     * MDM-incapable ones, then trims the list to what the account's site may see.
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
        // The helper's list is copied before personal devices and site-restricted devices are
        // removed from it.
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
        return calculateTargetMobileDevices(null);
    }

    /**
     * @return All MobileDevices that are in-scope of the DeployableObject
     */
    public List<MobileDeviceShell> calculateTargetMobileDevices(DeployableObjectScopeCalculationCache cache) throws NamingException
    {
        // A null cache is replaced with a fresh one, so the one-argument overload always works but
        // shares no lookups with earlier calls.
        if(cache == null)
            cache = new DeployableObjectScopeCalculationCache();
        DeployableObjectScopeCalculationCache.DeployableObjectScopeCalculationCachePartition<MobileDeviceShell> partition = cache.forMobileDevices();

        Collection<Integer> matchingMobileDeviceIDs = new HashSet<Integer>();
        Collection<Integer> mobileDeviceIDsToRemove = new HashSet<Integer>();
        // When allMobileDevices is set, the individual device, group, building, department and
        // user targets are ignored entirely; exclusions and limitations below still apply.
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
            // The numeric keys passed to the partition separate cached memberships by object type;
            // the same key and callback are reused for the matching exclusion lookup so both share
            // cached results.
            matchingMobileDeviceIDs.addAll(partition.getMembershipsForObjects(25, getMobileDeviceGroupIDs(), MobileDeviceGroupCallback));
            matchingMobileDeviceIDs.addAll(partition.getMembershipsForObjects(41, getBuildingIDs(), MobileDeviceBuildingCallback));
            matchingMobileDeviceIDs.addAll(partition.getMembershipsForObjects(42, getDepartmentIDs(), MobileDeviceDepartmentCallback));
            matchingMobileDeviceIDs.addAll(mobileDeviceIDsAssociatedWithUsersInScope());
        }

        //filter by site if necessary
        if(getSite() != null && getSite().getID() > 0)
            getSite().filterArrayListOfIDs(matchingMobileDeviceIDs, 21);

        //convert to set of mobile devices to reduce number of lookups
        Collection<MobileDeviceShell> matchingMobileDevices = partition.getDevices(matchingMobileDeviceIDs);

        //load iBeacon membership if necessary
        if(!getIbeaconIDs().isEmpty() || !getExcludedIBeaconIDs().isEmpty()) {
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
                    // Excluded usernames match a device's location username ignoring case; the
                    // loop stops at the first hit so each device is added to the removal set once.
                    if(device.getLocationInformation().getUsername().equalsIgnoreCase(username.getUsername())) {
                        mobileDevicesToRemove.add(device);
                        break; //no need to check rest of usernames against this device
                    }
                }
            }
        }

        // Usernames are collected once and each LDAP server is queried only with its own excluded
        // groups, so a server with none of those groups is never contacted.
        if(!getExcludedUserGroups().isEmpty()) {
            //need to identify location information usernames that match excluded groups to exclude them
            List<String> usernamesInGroups = new ArrayList<String>();
            List<String> usernames = new ArrayList<String>();
            for(MobileDeviceShell computer : matchingMobileDevices) {
                // Devices with an empty location username are skipped so an empty string is never
                // sent to the LDAP lookup.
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

        // getExcludedNetworkSegments() reloads segments through the helper on each call, including
        // once per device inside the loop.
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
     * Returns the union of devices meeting any limitation; the result is a subset of the input
     * set. An empty result removes every device in the caller's retainAll.
     */
    private Collection<MobileDeviceShell> getDevicesMatchingLimitations(Collection<MobileDeviceShell> matchingMobileDevices) throws NamingException
    {
        Collection<MobileDeviceShell> devicesMatchingLimitations = new HashSet<MobileDeviceShell>();

        if(!getUsernames().isEmpty()) {
            for(MobileDeviceShell mobileDevice : matchingMobileDevices) {
                for(Username username : getUsernames()) {
                    // No break here, so a device matching several usernames is added repeatedly,
                    // which the HashSet absorbs.
                    if(mobileDevice.getLocationInformation().getUsername().equalsIgnoreCase(username.getUsername())) {
                        devicesMatchingLimitations.add(mobileDevice);
                    }
                }
            }
        }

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

        // Checked only for iBeacon limitations; callers must load iBeacon proximities first, as
        // calculateTargetMobileDevices does.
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
     * True when any limitation category is non-empty. getNetworkSegments() resolves the IDs
     * through the helper, so a segment ID that no longer resolves does not count as a limitation.
     */
    private boolean hasLimitations() {
        return !(getUsernames().isEmpty() && getUserGroups().isEmpty() && getNetworkSegments().isEmpty() && getIbeaconIDs().isEmpty());
    }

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
    
}
