/*
 * Handles a REST request that cancels pending and/or failed MDM commands for chosen computers,
 * mobile devices and their groups, then answers with an XML summary. deleteFlush builds a form map
 * from either the XML body or the URL path attributes. validateForm checks that form, resolves the
 * IDs into object sets and checks site access. flush expands the groups into their members and
 * cancels commands on each one. The form map is the state they all share: validateForm adds the
 * resolved sets to it, and flush reads them back, so validation must run before flush.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.Put;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CommandFlushResource extends ServerResource {

    /**
     * These four names serve as XML element names, as form keys for the ID lists and as output
     * element names; only COMPUTERS also matches an "idtype" URL value.
     */
    private static final String COMPUTERS = "computers";
    private static final String COMPUTER_GROUPS = "computer_groups";
    private static final String MOBILE_DEVICES = "mobile_devices";
    private static final String MOBILE_DEVICE_GROUPS = "mobile_device_groups";
    /**
     * The *_LIST keys are never read from input; validateForm puts the resolved object sets under
     * them for flush to use.
     */
    private static final String COMPUTER_LIST = "computer_list";
    private static final String COMPUTER_GROUP_LIST = "computer_group_list";
    private static final String MOBILE_DEVICE_LIST = "mobile_device_list";
    private static final String MOBILE_DEVICE_GROUP_LIST = "mobile_device_group_list";
    private static final String STATUS = "status";
    /**
     * PENDING and FAILED are used as presence flags: their form keys exist only if the status
     * value named them.
     */
    private static final String PENDING = "pending";
    private static final String FAILED = "failed";
    private static final Logger jamfLog = Logger.getLogger(CommandFlushResource.class);
    /**
     * Both are set in doInit once per request; user is read by checkSite to decide site access.
     */
    private Request request;
    private Account user;

    @Override
    protected void doInit() {
        request = getRequest();
        user = (Account) getResponse().getAttributes().get("user");
    }

    @Get("xml")
    @Put
    @Post
    @Delete
    @SuppressWarnings("unchecked")
    public Representation deleteFlush(Representation entity) throws IOException {
        Representation returnRep = null;
        // Set before the work so a valid flush returns 201; a validation failure replaces it with
        // 400, carries the collected messages in the reason phrase and returns a null body.
        setStatus(Status.SUCCESS_CREATED);

        Map<String, Object> form;
        if (entity != null) {
            form = createFormFromXml(entity);
        } else {
            form = createFormFromURL();
        }
        String mesg = validateForm(form);
        if (StringUtils.isBlank(mesg)) {
            returnRep = flush(form);
        } else {
            setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "Problem: " + mesg);
        }
        return returnRep;
    }

    @SuppressWarnings("unchecked")
    public Representation flush(Map<String, Object> form) {
        Set<Computer> flushComputers = (Set<Computer>) form.get(COMPUTER_LIST);
        Set<ComputerGroup> flushComputerGroups = (Set<ComputerGroup>) form.get(COMPUTER_GROUP_LIST);

        // Each group member's ID is looked up and added to the same set held in the form, so a
        // device that is named directly and also belongs to a group is only flushed once.
        for (ComputerGroup cg : flushComputerGroups) {
            for (Integer cid : cg.getObjectIDs()) {
                Computer c = ComputerHelper.lookupDetailedComputer(cid);
                flushComputers.add(c);
            }
        }

        for (Computer computer : flushComputers) {
            // A lookup can return null for an unknown ID; the HashSet keeps at most one null and
            // it is skipped here.
            if (computer != null) {
                if (form.get(PENDING) != null) {
                    MDMHelper.cancelAllPendingCommands(computer);
                    // The local command list is cleared after the MDMHelper cancel, so this object
                    // no longer lists the commands it just cancelled.
                    computer.getPendingCommands().clear();
                }

                if (form.get(FAILED) != null) {
                    MDMHelper.cancelAllFailedCommands(computer);
                    computer.getFailedCommands().clear();
                }
            }
        }

        Set<MobileDevice> flushMobileDevices = (Set<MobileDevice>) form.get(MOBILE_DEVICE_LIST);
        Set<MobileDeviceGroup> flushMobileDeviceGroups = (Set<MobileDeviceGroup>) form.get(MOBILE_DEVICE_GROUP_LIST);

        for (MobileDeviceGroup mdg : flushMobileDeviceGroups) {
            for (Integer id : mdg.getObjectIDs()) {
                MobileDevice device = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
                flushMobileDevices.add(device);
            }
        }

        for (MobileDevice device : flushMobileDevices) {
            if (device != null) {
                if (form.get(PENDING) != null) {
                    MDMHelper.cancelAllPendingCommands(device);
                    device.getPendingCommands().clear();
                }

                if (form.get(FAILED) != null) {
                    MDMHelper.cancelAllFailedCommands(device);
                    device.getFailedCommands().clear();
                }
            }
        }
        return getReturnStatusRep(form);
    }

    @SuppressWarnings({"unchecked"})
    private String validateForm(Map<String, Object> form) {
        String mesg = "";
        if (form.isEmpty()) {
            mesg = " Empty form.";
        } else {
            // check status
            if (!form.keySet().contains(PENDING) && !form.keySet().contains(FAILED)) {
                mesg += " Missing status.";
            }
        }
        // check ids
        boolean idOK = false;
        // At least one of the four ID lists must be non-empty; a missing key counts the same as an
        // empty list.
        String[] next = {
                COMPUTERS,
                COMPUTER_GROUPS,
                MOBILE_DEVICES,
                MOBILE_DEVICE_GROUPS};
        for (String s : next) {
            List<Integer> ids = (List<Integer>) form.get(s);
            if ((ids != null) && !ids.isEmpty()) {
                idOK = true;
                break;
            }
        }
        if (!idOK) {
            mesg += " Problem with identifiers.";
        } else {
            Set<Computer> flushComputers = new HashSet<>();
            // This branch assumes all four ID list keys exist; both form builders put all four
            // before filling any.
            for (Integer id : (List<Integer>) form.get(COMPUTERS)) {
                Computer c = ComputerHelper.lookupDetailedComputer(id);
                flushComputers.add(c);
                // A site problem adds a message but does not stop the loop, so one response can
                // name every object the user cannot reach.
                mesg += checkSite(c);
            }
            form.put(COMPUTER_LIST, flushComputers);

            Set<ComputerGroup> flushComputerGroups = new HashSet<>(ComputerGroupHelper.getComputerGroups((List<Integer>) form.get(COMPUTER_GROUPS)));
            for (ComputerGroup cg : flushComputerGroups) {
                mesg += checkSite(cg);
            }
            form.put(COMPUTER_GROUP_LIST, flushComputerGroups);

            Set<MobileDevice> flushMobileDevices = new HashSet<>();
            for (Integer id : (List<Integer>) form.get(MOBILE_DEVICES)) {
                MobileDevice device = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
                flushMobileDevices.add(device);
                mesg += checkSite(device);
            }
            form.put(MOBILE_DEVICE_LIST, flushMobileDevices);

            Set<MobileDeviceGroup> flushMobileDeviceGroups = new HashSet<>(MobileDeviceGroupHelper.getMobileDeviceGroups((List<Integer>) form.get(MOBILE_DEVICE_GROUPS)));
            for (MobileDeviceGroup mdg : flushMobileDeviceGroups) {
                mesg += checkSite(mdg);
            }
            form.put(MOBILE_DEVICE_GROUP_LIST, flushMobileDeviceGroups);
        }
        return mesg;
    }

    /**
     * Returns an empty string unless the server is site aware, the user lacks full access and the
     * object exists. In that case the user's current site must appear among the object's sites.
     */
    private String checkSite(CRUDObject o) {
        String mesg = "";
        if (SiteHelper.isSiteAware()) { //do only if site aware
            if (user.getAccessLevel() != Account.FULL_ACCESS) {
                if (o != null) {
                    Sites currentObjectSites = SiteHelper.getSitesForObject(o);
                    Site currentUserSite = SiteHelper.getSiteByID(user.getCurrentSiteID());

                    if (!currentObjectSites.contains(currentUserSite)) {
                        mesg += " User does not have site access to " + o.getName() + ".";
                    }
                }
            }
        }
        return mesg;
    }

    @SuppressWarnings("unchecked")
    private Representation getReturnStatusRep(Map<String, Object> form) {
        DomRepresentation representation = null;
        try {
            representation = new DomRepresentation(MediaType.TEXT_XML);
            Document d = representation.getDocument();
            Element element = d.createElementNS(null, "commandflush");
            d.appendChild(element);

            String pending = (String) form.get(PENDING);
            String failed = (String) form.get(FAILED);
            // The status is always written with a plus sign: pending only gives "pending+", failed
            // only gives "+failed", and both give "pending+failed".
            String status = StringUtils.isNotBlank(pending) ? PENDING : "";
            status += "+";
            status += StringUtils.isNotBlank(failed) ? FAILED : "";
            element.appendChild(APIUtils.getValue(STATUS, status, d));

            List<Integer> devices;
            devices = (List<Integer>) form.get(COMPUTERS);
            if (!devices.isEmpty()) {
                element.appendChild(APIUtils.getValue(COMPUTERS, devices.toString(), d));
            }
            devices = (List<Integer>) form.get(COMPUTER_GROUPS);
            if (!devices.isEmpty()) {
                element.appendChild(APIUtils.getValue(COMPUTER_GROUPS, devices.toString(), d));
            }
            devices = (List<Integer>) form.get(MOBILE_DEVICES);
            if (!devices.isEmpty()) {
                element.appendChild(APIUtils.getValue(MOBILE_DEVICES, devices.toString(), d));
            }
            devices = (List<Integer>) form.get(MOBILE_DEVICE_GROUPS);
            if (!devices.isEmpty()) {
                element.appendChild(APIUtils.getValue(MOBILE_DEVICE_GROUPS, devices.toString(), d));
            }
            d.normalizeDocument();
        } catch (IOException e) {
            // On an IOException the error is only logged and whatever representation was made so
            // far is returned.
            jamfLog.error("CommandFlush Return Exception:" + e);
        }

        return representation;
    }

    @SuppressWarnings({"unchecked"})
    public Map<String, Object> createFormFromURL() {
        Map<String, Object> form = new HashMap<>();

        getStatus(form, (String) request.getAttributes().get(STATUS));
        getDevices(form);
        return form;
    }

    public Map<String, Object> createFormFromXml(Representation entity) {
        Map<String, Object> form = new HashMap<>();
        // If the body cannot be parsed, the IOException is logged and the form stays empty, so
        // validateForm rejects it as an empty form.
        DomRepresentation xmlRep = new DomRepresentation(entity);
        // never resolve external entities from the request body
        xmlRep.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            Document xmlDoc = xmlRep.getDocument();
            Element root = xmlDoc.getDocumentElement();
            parseCommandflush(form, root.getChildNodes());
        } catch (IOException e) {
            jamfLog.debug("Problem with XML: " + e);
        }
        return form;
    }

    @SuppressWarnings({"unchecked"})
    protected void parseCommandflush(Map<String, Object> form, NodeList nl) {
        form.put(COMPUTERS, new ArrayList<Integer>());
        form.put(COMPUTER_GROUPS, new ArrayList<Integer>());
        form.put(MOBILE_DEVICES, new ArrayList<Integer>());
        form.put(MOBILE_DEVICE_GROUPS, new ArrayList<Integer>());

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // must be a newline between the outer tags -- ignore
            } else if (COMPUTERS.equals(nodeName)) {
                parseComputers(form, x);
            } else if (COMPUTER_GROUPS.equals(nodeName)) {
                parseComputerGroups(form, x);
            } else if (MOBILE_DEVICES.equals(nodeName)) {
                parseMobileDevices(form, x);
            } else if (MOBILE_DEVICE_GROUPS.equals(nodeName)) {
                parseMobileDeviceGroups(form, x);
            } else if (STATUS.equals(nodeName)) {
                // Only the first child node's text is read, so a status element with no content
                // causes a NullPointerException.
                getStatus(form, n.getFirstChild().getTextContent().trim());
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    protected void parseComputers(Map<String, Object> form, NodeList nl) {
        List<Integer> ids = (List<Integer>) form.get(COMPUTERS);
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                // must be a newline between the outer tags -- ignore
            } else if ("computer".equals(nodeName)) {
                ids.add(parseUnit(x));
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    protected void parseComputerGroups(Map<String, Object> form, NodeList nl) {
        List<Integer> ids = (List<Integer>) form.get(COMPUTER_GROUPS);
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                // must be a newline between the outer tags -- ignore
            } else if ("group".equals(nodeName) || "computer_group".equals(nodeName)) {
                ids.add(parseUnit(x));
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    protected void parseMobileDevices(Map<String, Object> form, NodeList nl) {
        List<Integer> ids = (List<Integer>) form.get(MOBILE_DEVICES);
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                // must be a newline between the outer tags -- ignore
            } else if ("mobile_device".equals(nodeName) || "device".equals(nodeName)) {
                ids.add(parseUnit(x));
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    protected void parseMobileDeviceGroups(Map<String, Object> form, NodeList nl) {
        List<Integer> ids = (List<Integer>) form.get(MOBILE_DEVICE_GROUPS);
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // must be a newline between the outer tags -- ignore
            } else if ("group".equals(nodeName) || "mobile_device_group".equals(nodeName)) {
                ids.add(parseUnit(x));
            }
        }
    }

    /**
     * Returns 0 when the entry has no <id> child or its text is not an integer. When there are
     * several <id> children, the last one that parses wins.
     */
    protected Integer parseUnit(NodeList nl) {
        int id = 0;
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // must be a newline between the outer tags -- ignore
            } else if ("id".equals(nodeName)) {
                String idStr = n.getFirstChild().getTextContent().trim();
                try {
                    id = Integer.parseInt(idStr);
                } catch (NumberFormatException e) {
                    // The message says "computer" even though this method parses every kind of
                    // entry.
                    jamfLog.debug("Problem with computer id: " + idStr);
                }
            }
        }
        return id;
    }

    // marks each status type (pending, failed) named in the value for flushing
    private void getStatus(Map<String, Object> form, String status) {
        String statusStr = "";

        if (StringUtils.isNotBlank(status)) {
            try {
                // If decoding fails, statusStr stays empty and no flag is set, which makes
                // validateForm report a missing status.
                statusStr = URLDecoder.decode(status, "UTF-8").toLowerCase();
            } catch (UnsupportedEncodingException e) {
                jamfLog.error("createFormFromURL UnsupportedEncodingException: " + e);
            }
            if (statusStr.indexOf(PENDING) >= 0) {
                form.put(PENDING, PENDING);
            }
            if (statusStr.indexOf(FAILED) >= 0) {
                form.put(FAILED, FAILED);
            }
        }
    }

    private void getDevices(Map<String, Object> form) {
        // The defaults are immutable empty lists; at most one of them is replaced below, chosen by
        // idtype.
        form.put(COMPUTERS, Collections.emptyList());
        form.put(COMPUTER_GROUPS, Collections.emptyList());
        form.put(MOBILE_DEVICES, Collections.emptyList());
        form.put(MOBILE_DEVICE_GROUPS, Collections.emptyList());

        List<Integer> ids = new ArrayList<>();

        String idType = (String) request.getAttributes().get("idtype");
        String idStr = (String) request.getAttributes().get("id");
        // Returns early only when both attributes are blank, which leaves all four lists empty so
        // validation fails on the identifiers.
        if (StringUtils.isBlank(idType) && StringUtils.isBlank(idStr)) {
            return;
        }
        // Tracing "1,2,,x": blank pieces are skipped and a piece that is not a number adds null,
        // so the result is [1, 2, null].
        String[] idParts = idStr.split(",");
        for (String id : idParts) {
            try {
                if (StringUtils.isNotBlank(id)) {
                    ids.add(Integer.parseInt(id));
                }
            } catch (NumberFormatException e) {
                jamfLog.error("createFormFromURL NumberFormatException: " + e);
                // A null entry later looks up to no object, so it is skipped during the flush but
                // still shows in the response list.
                ids.add(null);
            }
        }

        if (COMPUTERS.equals(idType)) {
            form.put(COMPUTERS, ids);
        } else if ("computergroups".equals(idType)) {
            form.put(COMPUTER_GROUPS, ids);
        } else if ("mobiledevices".equals(idType)) {
            form.put(MOBILE_DEVICES, ids);
        } else if ("mobiledevicegroups".equals(idType)) {
            form.put(MOBILE_DEVICE_GROUPS, ids);
        }
    }
}
