/*
 * Builds the scope section of a DeployableObject's API output as a tree of XMLObjectPair nodes.
 * getScopeXml first adds the all_mobile_devices, all_computers and all_jss_users flags for the
 * target kinds the object allows. It then asks getScopeTargetXml for a node for each ScopeTargets
 * value the object reports and each ScopeType. Target nodes go straight into the result, while
 * Limitation and Exclusion nodes are gathered into the limitations and exclusions lists appended
 * at the end. getScopeTargetXml reads the matching list or set from the object, using getSimpleXml
 * for kinds that need only id and name and building richer entries inline for the rest.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableObject.ScopeTargets;
import com.pelreren.jss.objects.DeployableObject.ScopeTargets.ScopeType;
import com.pelreren.jss.objects.DeployableObject.Username;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.users.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class APIScopeUtils {
    /**
     * Written to only when getScopeTargetXml meets a ScopeTargets value its switch has no case
     * for.
     */
    private static Logger jamfLog = Logger.getLogger(APIScopeUtils.class);

    /**
     * Returns entries in a fixed order: the allowed all_* flags, then target nodes in the order
     * getTargets yields kinds, then the limitations node and last the exclusions node. The object
     * must not be null, since every step calls into it.
     */
    public static List<XMLObjectPair> getScopeXml(DeployableObject o) {
        List<XMLObjectPair> scopeXml = new ArrayList<>();
        List<XMLObjectPair> limitationsXml = new ArrayList<>();
        List<XMLObjectPair> exclusionsXml = new ArrayList<>();

        // A kind the object does not allow gets no flag at all rather than a false one, so callers
        // cannot rely on all three flags being present.
        if (o.isAllowScope(DeployableObject.ScopeTargets.MobileDevices)) {
            scopeXml.add(new XMLObjectPair("all_mobile_devices", o.isAllMobileDevices()));
        }
        if (o.isAllowScope(DeployableObject.ScopeTargets.Computers)) {
            scopeXml.add(new XMLObjectPair("all_computers", o.isAllComputers()));
        }
        if (o.isAllowScope(DeployableObject.ScopeTargets.Users)) {
            scopeXml.add(new XMLObjectPair("all_jss_users", o.isAllUsers()));
        }

        // Each scope kind is asked once per ScopeType. For example, if getTargets yields only
        // Buildings and the object has two buildings as targets and one as an exclusion, a
        // buildings node with two entries lands in the result and one with a single entry goes
        // under exclusions. Whether a node also appears under limitations depends on getBuildings
        // returning null there or an empty list.
        for (ScopeTargets scope : o.getTargets()) {
            //get xml for scope type
            for (ScopeType type : ScopeTargets.ScopeType.values()) {
                XMLObjectPair xml = getScopeTargetXml(o, type, scope);
                if (xml != null) {
                    // There is no default branch, so a node returned for any ScopeType other than
                    // these three is dropped.
                    switch (type) {
                        case Target:
                            scopeXml.add(xml);
                            break;
                        case Limitation:
                            limitationsXml.add(xml);
                            break;
                        case Exclusion:
                            exclusionsXml.add(xml);
                            break;
                    }
                }
            }
        }

        // Both wrappers are added even when nothing was gathered, so they are always the last two
        // entries and may be empty.
        scopeXml.add(new XMLObjectPair("limitations", limitationsXml));
        scopeXml.add(new XMLObjectPair("exclusions", exclusionsXml));
        return scopeXml;
    }

    /**
     * Returns null, which omits the kind, when the object's accessor for that kind and type
     * returns null or the kind has no case. A non-null but empty collection instead gives a plural
     * node with no children. Each entry is a getNodeName() node inside one getPluralNodeName()
     * node, with child fields in the order they are added.
     */
    private static XMLObjectPair getScopeTargetXml(DeployableObject object, ScopeType type, ScopeTargets scope) {
        XMLObjectPair xml = null;
        switch (scope) {
            case Buildings:
                List<Building> buildings = object.getBuildings(type);
                if (buildings != null) {
                    xml = getSimpleXml(buildings, scope);
                }
                break;

            case Classrooms:
                List<Classroom> classrooms = object.getClassrooms(type);
                if (classrooms != null) {
                    xml = getSimpleXml(classrooms, scope);
                }
                break;

            case Departments:
                List<Department> departments = object.getDepartments(type);
                if (departments != null) {
                    xml = getSimpleXml(departments, scope);
                }
                break;

            case MobileDeviceGroups:
                List<MobileDeviceGroup> mobileDeviceGroups = object.getMobileDeviceGroups(type);
                if (mobileDeviceGroups != null) {
                    xml = getSimpleXml(mobileDeviceGroups, scope);
                }
                break;

            case ComputerGroups:
                List<ComputerGroup> computerGroups = object.getComputerGroups(type);
                if (computerGroups != null) {
                    xml = getSimpleXml(computerGroups, scope);
                }
                break;

            // Computer entries carry a udid after id and name, which getSimpleXml does not write,
            // so they are built here.
            case Computers:
                List<ComputerShell> computers = object.getComputers(type);
                if (computers != null) {
                    List<XMLObjectPair> computerXml = new ArrayList<>();
                    for (ComputerShell cs : computers) {
                        List<XMLObjectPair> xmlObject = new ArrayList<>();
                        xmlObject.add(new XMLObjectPair("id", cs.getID()));
                        xmlObject.add(new XMLObjectPair("name", cs.getName()));
                        xmlObject.add(new XMLObjectPair("udid", cs.getUDID()));
                        computerXml.add(new XMLObjectPair(scope.getNodeName(), xmlObject));
                    }
                    xml = new XMLObjectPair(scope.getPluralNodeName(), computerXml);
                }
                break;

            case Ibeacons:
                List<IBeacon> iBeacons = object.getIBeacons(type);
                if (iBeacons != null) {
                    xml = getSimpleXml(iBeacons, scope);
                }
                break;

            // Mobile device entries add udid and then wifi_mac_address after id and name.
            case MobileDevices:
                List<MobileDeviceShell> mobileDevices = object.getMobileDevices(type);
                if (mobileDevices != null) {
                    List<XMLObjectPair> mobileDeviceXml = new ArrayList<>();
                    for (MobileDeviceShell mds : mobileDevices) {
                        List<XMLObjectPair> xmlObject = new ArrayList<>();
                        xmlObject.add(new XMLObjectPair("id", mds.getID()));
                        xmlObject.add(new XMLObjectPair("name", mds.getName()));
                        xmlObject.add(new XMLObjectPair("udid", mds.getUDID()));
                        xmlObject.add(new XMLObjectPair("wifi_mac_address", mds.getWifiMacAddress()));
                        mobileDeviceXml.add(new XMLObjectPair(scope.getNodeName(), xmlObject));
                    }
                    xml = new XMLObjectPair(scope.getPluralNodeName(), mobileDeviceXml);
                }
                break;

            // Network segment entries put uid between id and name.
            case NetworkSegments:
                List<NetworkSegment> networkSegments = object.getNetworkSegments(type);
                if (networkSegments != null) {
                    List<XMLObjectPair> networkSegmentXML = new ArrayList<>();
                    for (NetworkSegment n : networkSegments) {
                        List<XMLObjectPair> xmlObject = new ArrayList<>();
                        xmlObject.add(new XMLObjectPair("id", n.getID()));
                        xmlObject.add(new XMLObjectPair("uid", n.getUID()));
                        xmlObject.add(new XMLObjectPair("name", n.getName()));
                        networkSegmentXML.add(new XMLObjectPair(scope.getNodeName(), xmlObject));
                    }
                    xml = new XMLObjectPair(scope.getPluralNodeName(), networkSegmentXML);
                }
                break;

            // LDAP groups come as a Set, so entry order follows the set's iteration order, and
            // only a name is written, with no id.
            case LDAPUserGroups:
                Set<LDAPObject> userGroups = object.getUserGroups(type);
                if (userGroups != null) {
                    List<XMLObjectPair> ldapGroupXml = new ArrayList<>();
                    for (LDAPObject ldapGroup : userGroups) {
                        List<XMLObjectPair> xmlObject = new ArrayList<>();
                        xmlObject.add(new XMLObjectPair("name", ldapGroup.getName()));
                        ldapGroupXml.add(new XMLObjectPair(scope.getNodeName(), xmlObject));
                    }
                    xml = new XMLObjectPair(scope.getPluralNodeName(), ldapGroupXml);
                }
                break;

            // Usernames are also a Set and write only a name field, taken from getUsername.
            case LDAPUsernames:
                Set<Username> usernames = object.getUsernames(type);
                if (usernames != null) {
                    List<XMLObjectPair> ldapUserXml = new ArrayList<>();
                    for (Username username : usernames) {
                        List<XMLObjectPair> xmlObject = new ArrayList<>();
                        xmlObject.add(new XMLObjectPair("name", username.getUsername()));
                        ldapUserXml.add(new XMLObjectPair(scope.getNodeName(), xmlObject));
                    }
                    xml = new XMLObjectPair(scope.getPluralNodeName(), ldapUserXml);
                }
                break;

            case UserGroups:
                List<UserGroup> userObjectGroups = object.getUserObjectGroups(type);
                if (userObjectGroups != null) {
                    xml = getSimpleXml(userObjectGroups, scope);
                }
                break;

            case Users:
                List<User> users = object.getUsers(type);
                if (users != null) {
                    xml = getSimpleXml(users, scope);
                }
                break;

            // An unhandled kind is logged at fatal level and leaves xml null, so getScopeXml skips
            // it without throwing.
            default:
                jamfLog.fatal("New scope target not implemented in API: " + scope);
                break;
        }
        return xml;
    }

    /**
     * For two buildings the result is one plural node holding two node-name children, each with an
     * id pair then a name pair; an empty list gives the plural node with no children. A null list
     * would throw here, which is why every caller checks for null first.
     */
    private static XMLObjectPair getSimpleXml(List<? extends CRUDObject> objects, ScopeTargets scope) {
        List<XMLObjectPair> basicXmlObjects = new ArrayList<>();
        for (CRUDObject o : objects) {
            List<XMLObjectPair> xmlObject = new ArrayList<>();
            xmlObject.add(new XMLObjectPair("id", o.getID()));
            xmlObject.add(new XMLObjectPair("name", o.getName()));
            basicXmlObjects.add(new XMLObjectPair(scope.getNodeName(), xmlObject));
        }
        return new XMLObjectPair(scope.getPluralNodeName(), basicXmlObjects);
    }

}
