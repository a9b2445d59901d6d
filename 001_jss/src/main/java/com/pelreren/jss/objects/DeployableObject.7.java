package com.pelreren.jss.objects;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroupHelper;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.XMLUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DeployableObject extends CRUDObject {

    private static Logger jamfLog = Logger.getLogger(DeployableObject.class);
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

    private Set<Integer> iBeaconIDs = new HashSet<Integer>();

    private Set<Integer> excludedIBeaconIDs = new HashSet<Integer>();

    private Set<Integer> classroomIDs = new HashSet<Integer>();

    private Set<Username> usernames = new HashSet<Username>();

    private Set<Username> excludedUsernames = new HashSet<Username>();

    private Set<LDAPObject> userGroups = new HashSet<LDAPObject>();

    private Set<LDAPObject> excludedUserGroups = new HashSet<LDAPObject>();

    private List<LDAPObject> searchResultsForGroupLimit = new ArrayList<LDAPObject>();

    private List<LDAPObject> searchResultsForGroupExclude = new ArrayList<LDAPObject>();

    /**
     * Username does not override equals or hashCode, so the sets holding it compare by identity.
     * Adding the same name twice stores two entries, and each removal request drops only one of
     * them.
     */
    public static class Username {

        private String username = "";
        private String hex = "";

        public Username(String user) {
            setUsername(user);
        }

        /**
         * Any exception, including a null username or an empty string (BigInteger rejects a
         * zero-length byte array), is swallowed. In that case hex keeps its value from before the
         * call, so a fresh Username keeps "" and a reused one keeps the old name's hex.
         */
        public void setUsername(String username) {
            this.username = username;
            try {
                // Convert string to hexadecimal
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
         * The "51_" prefix matches the type code that the generic uid branch of
         * respondToAJAXRequestForDeployableObject resolves to no object. Username removal never
         * goes through that branch; it strips the prefix itself and matches on hex.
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
     * Only the first matching instanceof branch applies, so the branch order decides which set a
     * subtype lands in. Unlisted types are ignored without error, and adding an ID that is already
     * present has no effect.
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
     * Removing an ID that is not present leaves the set unchanged.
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
     * There is no Classroom branch here, unlike addObject, so classrooms can be targeted but never
     * excluded.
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
            // equals is case-sensitive, so "all" clears the flag.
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
            uid = request.getParameter("uid");
            // Everything after the first underscore is taken as the hex, so "51_6162" yields
            // "6162". A uid with no underscore is compared whole. A missing uid parameter throws
            // NullPointerException here.
            hex = uid.substring(uid.indexOf("_") + 1);
            Username existingObject = null;
            // The loop does not break, so if several entries share the hex, the last one seen in
            // HashSet order is removed.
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
            // The results are kept so that a later ADD_USERGROUP_LIMIT can pick a group from them
            // by uid. A new search replaces the list, and a group from an earlier search can no
            // longer be added.
            searchResultsForGroupLimit = LDAPLookupHelper.searchForGroupInAllServers(
                request.getParameter("FIELD_SEARCH_USER_GROUP_LIMITATION"), true);
            Element groupElement;
            XMLUtils.addElementToDocument(xmldoc, root, "action", action);
            for (LDAPObject group : searchResultsForGroupLimit) {
                groupElement = xmldoc.createElementNS(null, "group");
                XMLUtils.addElementToDocument(xmldoc, groupElement, "name", group.getName());
                XMLUtils.addElementToDocument(xmldoc, groupElement, "id", group.getID());
                XMLUtils.addElementToDocument(xmldoc, groupElement, "uid", group.getUID());
                // This assumes every result's LDAP server ID resolves through getLDAPServerByID. A
                // null lookup would throw while the response is half written.
                XMLUtils.addElementToDocument(xmldoc, groupElement, "server",
                    LDAPServerHelper.getLDAPServerByID(group.getLDAPServerID()).getName());
                root.appendChild(groupElement);
            }
            return true;
        }

        // Search for group exclusion
        if (action.equals("SEARCH_FOR_USERGROUP_EXCLUDE")) {
            // This list is kept apart from the limit search so that a limitation search never
            // changes which groups can be excluded, and the reverse.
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
            // Only groups from the most recent limitation search can be added. An arbitrary uid
            // from the client that is not in that list is ignored, yet the method still returns
            // true.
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
            // The group is matched by getUID rather than by set equality, so removal works even
            // when a group from a newer search is a different instance.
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
            // Unlike the limit case, this loop has no break, so if several results share the uid,
            // the last match is used.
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

        // Every named action above returns before this point. Only the generic target, limitation
        // and exception actions fall through and need a uid of the form "<type>_<id>".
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

            // Both type codes resolve through the same mobile device lookup.
            case 21:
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

            // Types 51 and 52 leave targetObject null, so requests of these types always end in
            // the unresolved-object return below.
            case 51:
                // Only logged; no object is resolved for this type
                jamfLog.debug("Found user in request: + " + targetObjectID);
                break;

            case 52:
                // No object is resolved for this type
                break;

            case 53:
                User u = new User();
                // Integer.valueOf throws NumberFormatException for a non-numeric ID. The user is
                // loaded by reading a new User with only its ID set.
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

        // This is reached for unknown types, for 51 and 52, and whenever a helper finds nothing.
        // The action is reported as not handled, and no set is changed.
        if (targetObject == null) {
            jamfLog.debug("Object could not be resolved: " + uid);
            return false;
        }

        boolean execute = false;

        // Targets and limitations share the same include sets, and both add and remove go through
        // the same type dispatch. An object whose type has no branch in addObject or removeObject
        // is silently ignored, yet the response is still written.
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

        // An unrecognised action with a valid uid returns false after the object lookup, and the
        // object is never changed.
        if (!execute) {
            return false;
        }

        XMLUtils.addElementToDocument(xmldoc, root, "action", action);
        XMLUtils.addElementToDocument(xmldoc, root, "type", targetObject.getHumanReadableName());
        XMLUtils.addElementToDocument(xmldoc, root, "name", targetObject.getName());
        XMLUtils.addElementToDocument(xmldoc, root, "uid", targetObject.getUID());

        jamfLog.debug(this);
        return true;
    }

}
