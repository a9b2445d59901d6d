/*
 * Serves mobile device groups over the REST API: it finds a group by name or numeric ID, renders
 * one group or the group list as nested XMLObjectPair trees, parses submitted XML into name/value
 * pairs, and creates or updates smart and static groups. isPrivileged(ClientInfo, ...) stores two
 * permission flags in fields, and the per-object privilege check and the list query both read
 * them, so it has to run before them. Create chooses the smart or static class and helper from
 * is_smart. Create and update then both apply the definition, validate it with
 * checkRequiredFields, and either recompute a smart group's members or clear a static group's
 * criteria.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.api.APICommonAssignmentUtils;
import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.exceptions.advancedsearches.MembershipCalculationException;
import com.pelreren.jss.objects.advancedsearch.AdvancedMobileDeviceSearchHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.ClientInfo;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MobileDeviceGroupResource extends APIResource<MobileDeviceGroup> {

    /**
     * Set by isPrivileged(ClientInfo, ...) for each request; they stay false, granting nothing,
     * until that method runs.
     */
    boolean hasSmartPermission = false;
    boolean hasStaticPermission = false;

    public MobileDeviceGroupResource() {
        super(
                new StaticMobileDeviceGroup(),
                new StaticMobileDeviceGroupHelper());
    }

    @Override
    protected void doInit() throws ResourceException {
        super.doInit();
        // Swaps the helper passed to super for the one MobileDeviceGroupHelper.get picks for the
        // resolved crudObject.
        crudHelper = MobileDeviceGroupHelper.get(crudObject);
    }

    @Override
    protected boolean isPrivileged(ClientInfo client, MobileDeviceGroup crudObject) {
        // The request's HTTP method name is checked against both a smart and a static template
        // group, and holding either privilege lets the request through this first gate.
        hasSmartPermission =
                APIUtils.isInRole(client.getRoles(), getPrivilege(new SmartMobileDeviceGroup(), request.getMethod().getName()));
        hasStaticPermission =
                APIUtils.isInRole(client.getRoles(), getPrivilege(new StaticMobileDeviceGroup(), request.getMethod().getName()));
        return hasSmartPermission || hasStaticPermission;
    }

    @Override
    protected boolean isPrivileged(MobileDeviceGroup crudObject) {
        // A null group passes; otherwise the group's kind must match a held flag, so a smart group
        // requested by a client holding only the static privilege is refused.
        return (crudObject == null) ||
                (crudObject.isSmart() && hasSmartPermission) ||
                (crudObject.isSmart() == false && hasStaticPermission);
    }

    @Override
    public MobileDeviceGroup getObject(Map<String, Object> uriVariables) {
        MobileDeviceGroup d = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");

        // A name takes precedence over an id; the id must be all digits, so "12a" returns null,
        // and a name that fails to decode is looked up as given.
        if (StringUtils.isNotBlank(name)) {
            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
            }
            d = MobileDeviceGroupHelper.getMobileDeviceGroupByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            d = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
        }

        return d;
    }

    @Override
    public List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        MobileDeviceGroup mdg = crudObject;

        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("mobile_device_group", objectXML));
        objectXML.add(new XMLObjectPair("id", mdg.getID()));
        objectXML.add(new XMLObjectPair("name", mdg.getName()));
        objectXML.add(new XMLObjectPair("is_smart", mdg.isSmart()));

        List<XMLObjectPair> criteriaXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("criteria", criteriaXML));

        criteriaXML.add(new XMLObjectPair("size", mdg.getCriteria() != null ? mdg.getCriteria().size() : 0));
        for (ReconField criteria : mdg.getCriteria()) {
            List<XMLObjectPair> criterionXML = new ArrayList<XMLObjectPair>();
            criteriaXML.add(new XMLObjectPair("criterion", criterionXML));
            criterionXML.add(new XMLObjectPair("name", criteria.getName()));
            criterionXML.add(new XMLObjectPair("priority", criteria.getIndex()));
            criterionXML.add(new XMLObjectPair("and_or", criteria.getAndOr()));
            criterionXML.add(new XMLObjectPair("search_type", criteria.getSearchType()));
            criterionXML.add(new XMLObjectPair("value", criteria.getCriteria()));
        }
        objectXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(mdg.getSite())));

        // Members are loaded from the group's object IDs, and both the count and the loop are
        // given the current user, so "size" is computed for the same user as the listed devices.
        List<MobileDeviceShell> mobileDevices = MobileDeviceHelper.getDefaultInstance().getDeviceShells(mdg.getObjectIDs());
        List<XMLObjectPair> mobile_devicesXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("mobile_devices", mobile_devicesXML));
        mobile_devicesXML.add(new XMLObjectPair("size", APIUtils.objectCount(mobileDevices, user)));

        for (MobileDeviceShell mds : new SiteIterable<MobileDeviceShell>(mobileDevices, user)) {
            List<XMLObjectPair> mobile_deviceXML = new ArrayList<XMLObjectPair>();
            mobile_devicesXML.add(new XMLObjectPair("mobile_device", mobile_deviceXML));

            mobile_deviceXML.add(new XMLObjectPair("id", mds.getID()));
            mobile_deviceXML.add(new XMLObjectPair("name", mds.getName()));
            mobile_deviceXML.add(new XMLObjectPair("mac_address", mds.getMacAddress()));
            mobile_deviceXML.add(new XMLObjectPair("udid", mds.getUDID()));
            mobile_deviceXML.add(new XMLObjectPair("wifi_mac_address", mds.getWifiMacAddress()));
            mobile_deviceXML.add(new XMLObjectPair("serial_number", mds.getSerialNumber()));
        }

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
        try {
            // The query is filtered by both permission flags; any exception is logged at debug
            // level and whatever list was built so far is returned.
            List<MobileDeviceGroup> results = MobileDeviceGroupHelper.getMobileDeviceGroups(hasSmartPermission, hasStaticPermission);
            objectListXML.add(new XMLObjectPair("mobile_device_groups", objectListXML));
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

            for (MobileDeviceGroup o : new SiteIterable<MobileDeviceGroup>(results, user)) {

                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("mobile_device_group", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
                objectXML.add(new XMLObjectPair("is_smart", o.isSmart()));
            }
        } catch (Exception e) {
            jamfLog.debug("Exception in mobile_device group mapXMLObjectsToList" + e, e);
        }

        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_mobile_device_group(root.getChildNodes());
        return elements;
    }

    /**
     * Turns each child element into a pair. Whitespace text nodes are skipped, site, criteria and
     * device elements become nested lists, an empty leaf maps to "", and a single-child leaf maps
     * to its trimmed text, so <name> Lab </name> gives ("name", "Lab"). Elements with more than
     * one child and no special case are silently dropped.
     */
    protected List<XMLObjectPair> parse_mobile_device_group(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // we ignore this
            } else if ("site".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
            } else if ("criteria".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
            } else if ("criteria_additions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
            } else if ("criteria_deletions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, APICommonAssignmentUtils.parse_criteria(x)));
            } else if ("mobile_devices".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
            } else if ("mobile_device_additions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
            } else if ("mobile_device_deletions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_mobile_devices(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Same leaf rules as parse_mobile_device_group; only "mobile_device" children are parsed one
     * level deeper.
     */
    protected List<XMLObjectPair> parse_mobile_devices(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // we ignore this
            } else if ("mobile_device".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_mobile_device(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Flat parse of one device's fields, e.g. <id>7</id> becomes ("id", "7"); nested elements with
     * several children are ignored.
     */
    protected List<XMLObjectPair> parse_mobile_device(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // we ignore this
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<MobileDeviceGroup> createObject(List<XMLObjectPair> elements) {
        MobileDeviceGroup o = null;
        List<XMLObjectPair> definition = getObjectDefinition(elements);
        // The first is_smart in the definition decides; "true" in any letter case gives a smart
        // group, and any other value, including "", gives a static one.
        for (XMLObjectPair element : definition) {
            if ("is_smart".equals(element.getFirst())) {
                if ("true".equalsIgnoreCase((String) element.getSecond())) {
                    o = new SmartMobileDeviceGroup();
                    crudHelper = new SmartMobileDeviceGroupHelper();
                } else {
                    o = new StaticMobileDeviceGroup();
                    o.getDelta().revert();
                    crudHelper = new StaticMobileDeviceGroupHelper();
                }
                break;
            }
        }

        CRUDStatus<MobileDeviceGroup> status = new CRUDStatus<MobileDeviceGroup>(true, o);
        String worked = "";
        // Without is_smart nothing else is applied and the failure message is returned. Otherwise
        // set_mobile_device_group returns a blank string on success or an error message.
        if (o == null) {
            worked = "Mobile Device Group definition missing is_smart attribute";
        }
        if (StringUtils.isBlank(worked)) {
            // As in updateObject, parse messages from set_mobile_device_group fail the create.
            worked = o.set_mobile_device_group(getObjectDefinition(elements));
        }
        if (StringUtils.isBlank(worked)) {
            // The object-level privilege check runs only now because the group's kind is known
            // only after is_smart is read.
            if (isPrivileged(o) == false) {
                status.setSuccessful(false);
                status.setMessage(Status.CLIENT_ERROR_UNAUTHORIZED.getReasonPhrase());
            } else {
                status = checkRequiredFields(status);
                if (status.isSuccessful()) {
                    // Smart members come from the group's SQL text; if the lookup fails, the error
                    // is only logged and the create still reports success with the IDs unchanged.
                    o.invalidate();
                    if (o.isSmart()) {
                        try {
                            o.setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(o.getSqlText()));
                        } catch (MembershipCalculationException e) {
                            jamfLog.error(e, e);
                        }
                    } else {
                        o.clearCriteria();
                    }
                }
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<MobileDeviceGroup> updateObject(MobileDeviceGroup crudObject, List<XMLObjectPair> elements) {
        // Changes go to a copy, so the resolved crudObject keeps its state when validation fails.
        // The copy's delta is seeded with its current member IDs before the new definition is
        // applied, and checkRequiredFields reads its added and removed sets.
        MobileDeviceGroup o = crudObject.getCopy();
        o.getDelta().replace(o.getObjectIDs());
        CRUDStatus<MobileDeviceGroup> status = new CRUDStatus<MobileDeviceGroup>(true, o);
        String worked = o.set_mobile_device_group(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            if (status.isSuccessful()) {
                o.invalidate();
                if (o.isSmart()) {
                    try {
                        o.setObjectIDs(AdvancedMobileDeviceSearchHelper.lookupMemberships(o.getSqlText()));
                    } catch (MembershipCalculationException e) {
                        jamfLog.error(e, e);
                    }
                } else {
                    o.clearCriteria();
                }
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Checks run in order: a non-blank name, then a unique name, then criteria cycles, then site
     * rules for every device whose membership changed. The blank and duplicate checks return at
     * once, and the site loop returns at the first device that fails.
     */
    private CRUDStatus<MobileDeviceGroup> checkRequiredFields(CRUDStatus<MobileDeviceGroup> status) {
        MobileDeviceGroup o = status.getCrudObject();
        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("MobileDeviceGroup name is required");
            return status;
        }

        MobileDeviceGroup check = MobileDeviceGroupHelper.getMobileDeviceGroupByName(o.getName());
        // A match with the same ID is the group being updated, so keeping its own name is allowed.
        if (check != null && check.getID() != o.getID()) {
            status.setSuccessful(false);
            status.setMessage("Duplicate name");
            return status;
        }

        String cycleCheck = new AdvancedMobileDeviceSearchHelper().checkForCyclesInGroup(o.getName(), o.getCriteria());
        // Any non-empty result from the cycle check marks the status failed and is appended to the
        // message.
        if ("".equals(cycleCheck) == false) {
            status.setSuccessful(false);
            status.setMessage("Group criteria contains a cycle: " + cycleCheck);
        }

        if (o.getDelta().isChanged()) {
            // Added and removed IDs are merged into a set, so a device is checked once even if it
            // appears in both.
            Collection<Integer> changedMobileDeviceIds = new HashSet<Integer>();
            changedMobileDeviceIds.addAll(o.getDelta().getAdded());
            changedMobileDeviceIds.addAll(o.getDelta().getRemoved());
            for (MobileDeviceShell md : MobileDeviceHelper.getDefaultInstance().getDeviceShells(changedMobileDeviceIds)) {
                Site mobileDeviceSite = SiteHelper.getSiteForObject(md);
                // For a group assigned to a site, each changed device must belong to that same
                // site, and the user needs full access or a current site equal to it. For example,
                // group and device in site 3 with a site-limited user currently on site 5 fails
                // with "not site-enabled for this user". For a group with no site, only
                // full-access users may change members.
                if (o.getSite().isAssigned()) {
                    if (mobileDeviceSite.isAssigned() && mobileDeviceSite.getID() == o.getSite().getID()) {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mobileDeviceSite.getID()) {
                            continue;
                        } else {
                            status.setSuccessful(false);
                            status.setMessage("Device (ID:" + md.getID() + ", Name:" + md.getName() + ") is not site-enabled for this user");
                            return status;
                        }
                    } else {
                        status.setSuccessful(false);
                        status.setMessage("Device (ID:" + md.getID() + ", Name:" + md.getName() + ") is not site-enabled for this site");
                        return status;
                    }
                } else {
                    if (user.getAccessLevel() == Account.FULL_ACCESS) {
                        continue;
                    } else {
                        status.setSuccessful(false);
                        status.setMessage("Device (ID:" + md.getID() + ", Name:" + md.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }
            }
        }
        return status;
    }
}
