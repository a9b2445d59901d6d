/*
 * Serves managed preference profiles over the API as trees of XMLObjectPair entries, where a pair
 * holding a list becomes an element with children. Reads start in getObject, which looks a profile
 * up by name or numeric id, or in mapObjectsToXMLList, which lists id and name for the full set of
 * profiles. mapObjectToXML then renders crudObject in general, scope and settings sections chosen
 * through the inherited subset bit mask. Writes go the other way: mapXMLToObject turns the request
 * XML into nested pairs, and createObject or updateObject feed them to
 * set_managed_preference_profile and then check the name.
 */
package com.pelreren.jss.objects.managedpreferenceprofile;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.system.ldap.LDAPObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each override only builds or consumes pair lists and status objects. The base class decides when
 * each one runs and what happens to the result.
 */
public class ManagedPreferenceProfileResource extends APIResource<ManagedPreferenceProfile> {

    /**
     * The section flags are separate bits, so they combine with OR. For example, General |
     * Settings = 5 selects two sections, and the checks in mapObjectToXML test each bit on its
     * own.
     */
    private static final int General = 1;
    private static final int Scope = 2;
    private static final int Settings = 4;

    public ManagedPreferenceProfileResource() {
        super(new ManagedPreferenceProfile(), new ManagedPreferenceProfileHelper());
    }

    @Override
    protected ManagedPreferenceProfile getObject(Map<String, Object> uriVariables) {
        ManagedPreferenceProfile o = null;
        String name = (String)uriVariables.get("name");
        String id = (String)uriVariables.get("id");
        if (StringUtils.isNotBlank(name)) {
            try {
                // URL-decoding turns "My%20Profile" or "My+Profile" into "My Profile" before
                // trimming. UTF-8 is a charset every Java platform must support, so the empty
                // catch below does not trigger in practice; if it did, the raw, untrimmed name
                // would be used.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {}
            o = ManagedPreferenceProfileHelper.getManagedPreferenceProfileByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = ManagedPreferenceProfileHelper.getManagedPreferenceProfileByID(id);
        }
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList();
        try {
            List<ManagedPreferenceProfile> results = ManagedPreferenceProfileHelper.getProfiles();
            // The first pair names the root element and points back at the list itself. The same
            // shape is used for the single-profile root in mapObjectToXML.
            objectListXML.add(new XMLObjectPair("managed_preference_profiles", objectListXML));

            // The size and the loop below both receive the current user, through objectCount and
            // SiteIterable.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
            for (ManagedPreferenceProfile o : new SiteIterable<ManagedPreferenceProfile>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList();
                objectListXML.add(new XMLObjectPair("managed_preference_profile", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
            }
        } catch (Exception e) {
            jamfLog.debug("Exception in managed profile mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        ManagedPreferenceProfile o = crudObject;
        String subsets = (String)uriVariables.get("subset");
        if (StringUtils.isBlank(subsets)) {
            // With no subset variable, every bit in 0xFFF is set, so all three section tests below
            // pass.
            subset |= 0xFFF;
        } else {
            // Matching is by case-insensitive substring, so any separator works. For example,
            // "General&Scope" becomes "general&scope" and sets 1 | 2 = 3, which renders general
            // and scope but not settings.
            subsets = subsets.toLowerCase();
            if (subsets.indexOf("general") != -1) {
                subset |= General;
            }
            if (subsets.indexOf("scope") != -1) {
                subset |= Scope;
            }
            if (subsets.indexOf("settings") != -1) {
                subset |= Settings;
            }
        }
        List<XMLObjectPair> managedPreferenceProfileXML = new ArrayList();
        managedPreferenceProfileXML.add(new XMLObjectPair("managed_preference_profile", managedPreferenceProfileXML));

        if ((subset & General) != 0) {
            List<XMLObjectPair> generalXML = new ArrayList();
            managedPreferenceProfileXML.add(new XMLObjectPair("general", generalXML));
            generalXML.add(new XMLObjectPair("id", o.getID()));
            generalXML.add(new XMLObjectPair("name", o.getName()));
            generalXML.add(new XMLObjectPair("enabled", o.isEnabled()));
            // The plist value is the profile's own XML from toXML(null), with anything before the
            // plist element removed by stripHeader.
            generalXML.add(new XMLObjectPair("plist", stripHeader(o.toXML(null))));
            generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
        }

        if ((subset & Scope) != 0) {
            List<XMLObjectPair> scopeXML = new ArrayList();
            managedPreferenceProfileXML.add(new XMLObjectPair("scope", scopeXML));
            // The scope section first lists the targets (all_computers, then computers, groups,
            // buildings and departments), then limitations, then exclusions. Every list element is
            // emitted even when empty, so the structure stays the same whatever the profile holds.
            scopeXML.add(new XMLObjectPair("all_computers", o.isAllComputers()));
            List<XMLObjectPair> computerTargetsXML = new ArrayList();
            scopeXML.add(new XMLObjectPair("computers", computerTargetsXML));
            for (ComputerShell mds : o.getComputers()) {
                List<XMLObjectPair> computerXML = new ArrayList();
                computerTargetsXML.add(new XMLObjectPair("computer", computerXML));
                computerXML.add(new XMLObjectPair("id", mds.getID()));
                computerXML.add(new XMLObjectPair("name", mds.getName()));
                computerXML.add(new XMLObjectPair("udid", mds.getUDID()));
            }
            List<XMLObjectPair> computerGroupTargetsXML = new ArrayList();
            scopeXML.add(new XMLObjectPair("computer_groups", computerGroupTargetsXML));
            for (ComputerGroup mdg : o.getComputerGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                computerGroupTargetsXML.add(new XMLObjectPair("computer_group", objectXML));
                objectXML.add(new XMLObjectPair("id", mdg.getID()));
                objectXML.add(new XMLObjectPair("name", mdg.getName()));
            }
            List<XMLObjectPair> buildingTargetsXML = new ArrayList();
            scopeXML.add(new XMLObjectPair("buildings", buildingTargetsXML));
            for (Building b : o.getBuildings()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                buildingTargetsXML.add(new XMLObjectPair("building", objectXML));
                objectXML.add(new XMLObjectPair("id", b.getID()));
                objectXML.add(new XMLObjectPair("name", b.getName()));
            }
            List<XMLObjectPair> departmentTargetsXML = new ArrayList();
            scopeXML.add(new XMLObjectPair("departments", departmentTargetsXML));
            for (Department d : o.getDepartments()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                departmentTargetsXML.add(new XMLObjectPair("department", objectXML));
                objectXML.add(new XMLObjectPair("id", d.getID()));
                objectXML.add(new XMLObjectPair("name", d.getName()));
            }

            // limit_to_users and network_limitations are filled from the same getUserGroups and
            // getNetworkSegments collections as the limitations block below, in a flatter form.
            // Here user groups are plain text, and segments carry only id and name.
            List<XMLObjectPair> limitToUsersXML = new ArrayList();
            scopeXML.add(new XMLObjectPair("limit_to_users", limitToUsersXML));

            List<XMLObjectPair> oldGroupLimitationsXML = new ArrayList();
            limitToUsersXML.add(new XMLObjectPair("user_groups", oldGroupLimitationsXML));
            for (LDAPObject group : o.getUserGroups()) {
                oldGroupLimitationsXML.add(new XMLObjectPair("user_group", group.getName()));
            }

            List<XMLObjectPair> networklimitationsXML = new ArrayList();
            scopeXML.add(new XMLObjectPair("network_limitations", networklimitationsXML));
            // any_ip_address is true exactly when the profile has no network segments. An empty
            // segment list therefore reads as "no network restriction".
            networklimitationsXML.add(new XMLObjectPair("any_ip_address", o.getNetworkSegments().isEmpty()));

            List<XMLObjectPair> oldNetworkSegmentLimitationsXML = new ArrayList();
            networklimitationsXML.add(new XMLObjectPair("network_segments", oldNetworkSegmentLimitationsXML));
            for (NetworkSegment segment : o.getNetworkSegments()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                oldNetworkSegmentLimitationsXML.add(new XMLObjectPair("network_segment", objectXML));
                objectXML.add(new XMLObjectPair("id", segment.getID()));
                objectXML.add(new XMLObjectPair("name", segment.getName()));
            }

            List<XMLObjectPair> limitationsXML = new ArrayList();
            scopeXML.add(new XMLObjectPair("limitations", limitationsXML));

            List<XMLObjectPair> userLimitationsXML = new ArrayList();
            limitationsXML.add(new XMLObjectPair("users", userLimitationsXML));
            for (DeployableObject.Username username : o.getUsernames()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                userLimitationsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("name", username.getUsername()));
            }

            List<XMLObjectPair> groupLimitationsXML = new ArrayList();
            limitationsXML.add(new XMLObjectPair("user_groups", groupLimitationsXML));
            for (LDAPObject group : o.getUserGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                groupLimitationsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            List<XMLObjectPair> networkSegmentLimitationsXML = new ArrayList();
            limitationsXML.add(new XMLObjectPair("network_segments", networkSegmentLimitationsXML));
            // Unlike network_limitations above, each segment here also carries its uid.
            for (NetworkSegment segment : o.getNetworkSegments()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                networkSegmentLimitationsXML.add(new XMLObjectPair("network_segment", objectXML));
                objectXML.add(new XMLObjectPair("id", segment.getID()));
                objectXML.add(new XMLObjectPair("uid", segment.getUID()));
                objectXML.add(new XMLObjectPair("name", segment.getName()));
            }

            List<XMLObjectPair> exclusionsXML = new ArrayList();
            scopeXML.add(new XMLObjectPair("exclusions", exclusionsXML));

            List<XMLObjectPair> computerExclusionsXML = new ArrayList();
            exclusionsXML.add(new XMLObjectPair("computers", computerExclusionsXML));
            // Excluded computers come as ManagementShell entries, and each is written with id,
            // name and udid, the same as the computer targets.
            for (ManagementShell shell : o.getExcludedComputers()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                computerExclusionsXML.add(new XMLObjectPair("computer", objectXML));
                objectXML.add(new XMLObjectPair("id", shell.getID()));
                objectXML.add(new XMLObjectPair("name", shell.getName()));
                objectXML.add(new XMLObjectPair("udid", shell.getUDID()));
            }

            List<XMLObjectPair> computerGroupExclusionsXML = new ArrayList();
            exclusionsXML.add(new XMLObjectPair("computer_groups", computerGroupExclusionsXML));
            for (ComputerGroup cg : o.getExcludedComputerGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                computerGroupExclusionsXML.add(new XMLObjectPair("computer_group", objectXML));
                objectXML.add(new XMLObjectPair("id", cg.getID()));
                objectXML.add(new XMLObjectPair("name", cg.getName()));
            }

            List<XMLObjectPair> buildingExclusionsXML = new ArrayList();
            exclusionsXML.add(new XMLObjectPair("buildings", buildingExclusionsXML));
            for (Building b : o.getExcludedBuildings()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                buildingExclusionsXML.add(new XMLObjectPair("building", objectXML));
                objectXML.add(new XMLObjectPair("id", b.getID()));
                objectXML.add(new XMLObjectPair("name", b.getName()));
            }

            List<XMLObjectPair> departmentExclusionsXML = new ArrayList();
            exclusionsXML.add(new XMLObjectPair("departments", departmentExclusionsXML));
            for (Department d : o.getExcludedDepartments()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                departmentExclusionsXML.add(new XMLObjectPair("department", objectXML));
                objectXML.add(new XMLObjectPair("id", d.getID()));
                objectXML.add(new XMLObjectPair("name", d.getName()));
            }

            List<XMLObjectPair> userExclusionsXML = new ArrayList();
            exclusionsXML.add(new XMLObjectPair("users", userExclusionsXML));
            for (DeployableObject.Username u : o.getExcludedUsernames()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                userExclusionsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("name", u.getUsername()));
            }

            List<XMLObjectPair> userGroupExclusionsXML = new ArrayList();
            exclusionsXML.add(new XMLObjectPair("user_groups", userGroupExclusionsXML));
            for (LDAPObject group : o.getExcludedUserGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList();
                userGroupExclusionsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            List<XMLObjectPair> networkSegmentExclusionsXML = new ArrayList();
            exclusionsXML.add(new XMLObjectPair("network_segments", networkSegmentExclusionsXML));
            for (NetworkSegment n : o.getExcludedNetworkSegments()) {
                List<XMLObjectPair> networkSegmentXML = new ArrayList();
                networkSegmentExclusionsXML.add(new XMLObjectPair("network_segment", networkSegmentXML));
                networkSegmentXML.add(new XMLObjectPair("id", n.getID()));
                networkSegmentXML.add(new XMLObjectPair("uid", n.getUID()));
                networkSegmentXML.add(new XMLObjectPair("name", n.getName()));
            }
        }

        // Each setting is written with title as name, plus its domain. The id is always the fixed
        // value -1, not a value read from the setting.
        if ((subset & Settings) != 0) {
            List<XMLObjectPair> settingsXML = new ArrayList();
            managedPreferenceProfileXML.add(new XMLObjectPair("settings", settingsXML));
            for (ManagedPreferenceSetting s : o.getSettings()) {
                List<XMLObjectPair> settingtXML = new ArrayList();
                settingsXML.add(new XMLObjectPair("managed_preference", settingtXML));
                settingtXML.add(new XMLObjectPair("id", -1));
                settingtXML.add(new XMLObjectPair("name", s.getTitle()));
                settingtXML.add(new XMLObjectPair("domain", s.getDomain()));
            }
        }

        return managedPreferenceProfileXML;
    }

    /**
     * Only cuts when "<plist" appears after position 0. For "<?xml version=\"1.0\"?><plist>…" the
     * result starts at "<plist"; text already starting with "<plist", or text without it, comes
     * back unchanged.
     */
    private String stripHeader(String xml) {
        int pos = xml.indexOf("<plist");
        if (pos > 0) {
            xml = xml.substring(pos);
        }
        return xml;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_managed_preference_profile(root.getChildNodes());
        return elements;
    }

    /**
     * The top-level parser sends the three known sections to their own parsers, and scope is
     * parsed by APIScopeSiteUtils. Other elements become leaf pairs: an empty element such as
     * <enabled/> gives "", and one child gives its trimmed text, so <name> Foo </name> gives
     * ("name", "Foo").
     */
    protected List<XMLObjectPair> parse_managed_preference_profile(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            // "#text" nodes, such as whitespace between elements, are skipped.
            if (!"#text".equals(nodeName)) {
                if ("general".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
                } else if ("scope".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
                } else if ("settings".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_settings(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    // With exactly one child, the text content of that child is used. A single
                    // nested element therefore contributes its whole text, not a sub-list.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * The general section uses the same leaf rules, except that a site element is handed to
     * APIScopeSiteUtils.parse_site and stored as a nested result.
     */
    protected List<XMLObjectPair> parse_general(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("site".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Each managed_preference child becomes its own nested pair list, so repeated entries stay
     * separate and in document order. Other children follow the usual leaf rules.
     */
    protected List<XMLObjectPair> parse_settings(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("managed_preference".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_managed_preference(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Only leaf values are read here. Children with two or more nodes are ignored, as in the other
     * parsers.
     */
    protected List<XMLObjectPair> parse_managed_preference(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<ManagedPreferenceProfile> createObject(List<XMLObjectPair> elements) {
        ManagedPreferenceProfile o = new ManagedPreferenceProfile();
        CRUDStatus<ManagedPreferenceProfile> status = new CRUDStatus(true, o);
        String worked = o.set_managed_preference_profile(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // The name check runs before the duplicate lookup. If the name is blank and a profile
            // with that name also exists, "Duplicate name" is the message that remains.
            status = checkRequiredFields(status);
            // Any existing profile with the same name fails creation, because a new profile has no
            // stored counterpart to exclude.
            ManagedPreferenceProfile check = ManagedPreferenceProfileHelper.getManagedPreferenceProfileByName(o.getName());
            if (check != null) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            // The message returned by set_managed_preference_profile is passed on unchanged as the
            // failure reason.
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<ManagedPreferenceProfile> updateObject(ManagedPreferenceProfile crudObject, List<XMLObjectPair> elements) {
        // Changes are applied to the object returned by getCopy, not to the passed crudObject. The
        // status carries that object back to the caller.
        ManagedPreferenceProfile o = crudObject.getCopy();
        CRUDStatus<ManagedPreferenceProfile> status = new CRUDStatus(true, o);
        String worked = o.set_managed_preference_profile(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            ManagedPreferenceProfile check = ManagedPreferenceProfileHelper.getManagedPreferenceProfileByName(o.getName());
            // A name match is a duplicate only when it belongs to a different profile ID. Saving a
            // profile under its current name therefore passes this check.
            if (check != null && check.getID() != o.getID()) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Only the name is required. A null, empty or whitespace-only name marks the status failed,
     * but the status object is still returned so the callers can keep checking it.
     */
    private CRUDStatus<ManagedPreferenceProfile> checkRequiredFields(CRUDStatus<ManagedPreferenceProfile> status) {
        ManagedPreferenceProfile o = status.getCrudObject();
        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("ManagedPreferenceProfile name is required");
        }
        return status;
    }
}
