/*
 * Serves restricted software titles through the inherited API resource flow: a title is looked up
 * by decoded name or numeric id, listed as id and name pairs, or rendered as a nested
 * XMLObjectPair tree whose sections are picked by a subset bitmask. Incoming XML is walked by the
 * parse_ methods into name and value pairs. createObject and updateObject pass those pairs,
 * through getObjectDefinition, to set_restricted_software on a new object or on a copy of the
 * current one, and then validate it. Validation rejects a blank name or process, mobile-device,
 * network-segment and user limitation scopes, duplicate names, and computers or computer groups
 * whose site does not fit the title's site or the caller's access. The outcome and any error text
 * come back in a CRUDStatus.
 */
package com.pelreren.jss.objects.restrictedsoftware;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RestrictedSoftwareResource extends
        APIResource<RestrictedSoftware> {
    /**
     * Bit flags for the inherited subset mask: General (value 1) selects the general section and
     * Scope (value 2) selects the scope section in mapObjectToXML.
     */
    private static final int General = 1 << 0;
    private static final int Scope = 1 << 1;

    public RestrictedSoftwareResource() {
        // Hands the base class a template object and the helper used for lookups.
        super(new RestrictedSoftware(), new RestrictedSoftwareHelper());
    }

    @Override
    protected RestrictedSoftware getObject(Map<String, Object> uriVariables) {
        RestrictedSoftware o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotBlank(name)) {
            try {
                // URL-decodes and trims before the lookup, so "Chess%20App%20" becomes "Chess
                // App". If decoding throws UnsupportedEncodingException, the raw name is kept and
                // still looked up.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException ignored) {
            }
            o = RestrictedSoftwareHelper.getRestrictedSoftwareTitleByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = RestrictedSoftwareHelper.getRestrictedSoftwareTitleByID(id);
        }
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<>();
        try {
            List<RestrictedSoftware> results = RestrictedSoftwareHelper.getRestrictedSoftwareTitles();
            objectListXML.add(new XMLObjectPair("restricted_software", objectListXML));
            objectListXML.add(new XMLObjectPair("size", results.size()));
            List<XMLObjectPair> objectXML;
            for (RestrictedSoftware o : results) {
                objectXML = new ArrayList<>();
                // The title pair is added first and its child list is filled after it.
                objectListXML.add(new XMLObjectPair("restricted_software_title", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
            }
        } catch (Exception e) {
            jamfLog.debug("Exception in restricted_software mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectXML;
        RestrictedSoftware o = crudObject;
        String subsets = (String) uriVariables.get("subset");
        if (StringUtils.isBlank(subsets)) {
            // A blank subset turns on all twelve low bits, which covers both General and Scope.
            subset |= 0xfff;
        } else {
            subsets = subsets.toLowerCase();
            if (subsets.indexOf("general") != -1) {
                subset |= General;
            }
            if (subsets.indexOf("scope") != -1) {
                subset |= Scope;
            }
        }
        List<XMLObjectPair> restrictedSoftwareXML = new ArrayList<>();
        // The root pair wraps the list it sits in. The sections chosen below are appended after
        // it, general first and then scope.
        restrictedSoftwareXML.add(new XMLObjectPair("restricted_software", restrictedSoftwareXML));
        if ((subset & General) != 0) {
            List<XMLObjectPair> generalXML = new ArrayList<>();
            restrictedSoftwareXML.add(new XMLObjectPair("general", generalXML));
            generalXML.add(new XMLObjectPair("id", o.getID()));
            generalXML.add(new XMLObjectPair("name", o.getName()));
            generalXML.add(new XMLObjectPair("process_name", o.getProcess()));
            generalXML.add(new XMLObjectPair("match_exact_process_name", o.isMatchExactProcess()));
            generalXML.add(new XMLObjectPair("send_notification", o.isSendNotificationToAdmins()));
            generalXML.add(new XMLObjectPair("kill_process", o.isKillProcess()));
            generalXML.add(new XMLObjectPair("delete_executable", o.isDeleteExecutable()));
            generalXML.add(new XMLObjectPair("display_message", o.getDisplayMessageToUser()));
            // The site is rendered by APIScopeSiteUtils.getSiteXML and is not built here.
            generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
        }
        if ((subset & Scope) != 0) {
            List<XMLObjectPair> scopeXML = new ArrayList<>();
            restrictedSoftwareXML.add(new XMLObjectPair("scope", scopeXML));
            // The scope section is written in a fixed order: all_computers, computers,
            // computer_groups, buildings, departments, then exclusions. Each container is added
            // even when it has no entries.
            scopeXML.add(new XMLObjectPair("all_computers", o.isAllComputers()));
            //computers
            List<XMLObjectPair> computerTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("computers", computerTargetsXML));
            for (ComputerShell computerShell : o.getComputers()) {
                List<XMLObjectPair> computerXML = new ArrayList<>();
                computerTargetsXML.add(new XMLObjectPair("computer", computerXML));
                computerXML.add(new XMLObjectPair("id", computerShell.getID()));
                computerXML.add(new XMLObjectPair("name", computerShell.getName()));
                // Computers carry a udid as well as an id and a name. Groups, buildings and
                // departments carry only an id and a name.
                computerXML.add(new XMLObjectPair("udid", computerShell.getUDID()));
            }
            //computer_groups
            List<XMLObjectPair> computerGroupTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("computer_groups", computerGroupTargetsXML));
            for (ComputerGroup computerGroup : o.getComputerGroups()) {
                // objectXML is reused as a variable, but each iteration gives it a fresh list, so
                // entries never share children.
                objectXML = new ArrayList<>();
                computerGroupTargetsXML.add(new XMLObjectPair("computer_group", objectXML));
                objectXML.add(new XMLObjectPair("id", computerGroup.getID()));
                objectXML.add(new XMLObjectPair("name", computerGroup.getName()));
            }
            //buildings 
            List<XMLObjectPair> buildingTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("buildings", buildingTargetsXML));
            for (Building b : o.getBuildings()) {
                objectXML = new ArrayList<>();
                buildingTargetsXML.add(new XMLObjectPair("building", objectXML));
                objectXML.add(new XMLObjectPair("id", b.getID()));
                objectXML.add(new XMLObjectPair("name", b.getName()));
            }
            //departments
            List<XMLObjectPair> departmentTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("departments", departmentTargetsXML));
            for (Department d : o.getDepartments()) {
                objectXML = new ArrayList<>();
                departmentTargetsXML.add(new XMLObjectPair("department", objectXML));
                objectXML.add(new XMLObjectPair("id", d.getID()));
                objectXML.add(new XMLObjectPair("name", d.getName()));
            }
            //exclusions
            List<XMLObjectPair> exclusionsXML = new ArrayList<>();
            // Exclusions nest under scope and hold computers, computer_groups, buildings,
            // departments and users, in that order.
            scopeXML.add(new XMLObjectPair("exclusions", exclusionsXML));
            //excluded computers
            List<XMLObjectPair> computerExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("computers", computerExclusionsXML));
            // Excluded computers come back as ManagementShell, yet they are written with the same
            // id, name and udid fields as included computers.
            for (ManagementShell shell : o.getExcludedComputers()) {
                objectXML = new ArrayList<>();
                computerExclusionsXML.add(new XMLObjectPair("computer", objectXML));
                objectXML.add(new XMLObjectPair("id", shell.getID()));
                objectXML.add(new XMLObjectPair("name", shell.getName()));
                objectXML.add(new XMLObjectPair("udid", shell.getUDID()));
            }
            //excluded computer groups
            List<XMLObjectPair> computerGroupExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("computer_groups", computerGroupExclusionsXML));
            for (ComputerGroup cg : o.getExcludedComputerGroups()) {
                objectXML = new ArrayList<>();
                computerGroupExclusionsXML.add(new XMLObjectPair("computer_group", objectXML));
                objectXML.add(new XMLObjectPair("id", cg.getID()));
                objectXML.add(new XMLObjectPair("name", cg.getName()));
            }
            //excluded buildings 
            List<XMLObjectPair> buildingExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("buildings", buildingExclusionsXML));
            for (Building b : o.getExcludedBuildings()) {
                objectXML = new ArrayList<>();
                buildingExclusionsXML.add(new XMLObjectPair("building", objectXML));
                objectXML.add(new XMLObjectPair("id", b.getID()));
                objectXML.add(new XMLObjectPair("name", b.getName()));
            }
            //excluded departments
            List<XMLObjectPair> departmentExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("departments", departmentExclusionsXML));
            for (Department d : o.getExcludedDepartments()) {
                objectXML = new ArrayList<>();
                departmentExclusionsXML.add(new XMLObjectPair("department", objectXML));
                objectXML.add(new XMLObjectPair("id", d.getID()));
                objectXML.add(new XMLObjectPair("name", d.getName()));
            }
            //excluded users
            List<XMLObjectPair> userExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("users", userExclusionsXML));
            // Logs the whole excluded-username collection at debug level before mapping it.
            jamfLog.debug("getExcludedUsernames:" + o.getExcludedUsernames());
            for (DeployableObject.Username u : o.getExcludedUsernames()) {
                objectXML = new ArrayList<>();
                userExclusionsXML.add(new XMLObjectPair("user", objectXML));
                // Excluded users are written by name only, with no id.
                objectXML.add(new XMLObjectPair("name", u.getUsername()));
            }
        }

        return restrictedSoftwareXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_restricted_software(root.getChildNodes());
        return elements;
    }

    /**
     * Text nodes between elements are skipped, while general and scope each get their own parser.
     * Any other element becomes a pair: with no children its value is "", and with exactly one
     * child its value is that child's trimmed text content. For example, <name> Foo </name> gives
     * ("name", "Foo") and <name/> gives ("name", ""). An element with two or more children is
     * dropped without any message.
     */
    protected List<XMLObjectPair> parse_restricted_software(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // text nodes between elements are skipped
            } else if ("general".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
            } else if ("scope".equals(nodeName)) {
                // Scope parsing goes through a fresh APIScopeSiteUtils instance.
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Follows the same leaf rules as parse_restricted_software, except that a site element is
     * handed to parse_site to be parsed as a nested list.
     */
    protected List<XMLObjectPair> parse_general(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // text nodes between elements are skipped
            } else if ("site".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_site(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Flat parse with no further nesting. For example, <id>3</id><name>HQ</name> inside site gives
     * ("id", "3") and ("name", "HQ").
     */
    protected List<XMLObjectPair> parse_site(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName)) {
                // text nodes between elements are skipped
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<RestrictedSoftware> createObject(List<XMLObjectPair> elements) {
        RestrictedSoftware o = new RestrictedSoftware();
        CRUDStatus<RestrictedSoftware> status = new CRUDStatus<>(true, o);

        String worked = o.set_restricted_software(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // checkRequiredFields hands back the same status object it receives, marked failed if
            // a rule is broken.
            status = checkRequiredFields(status);
            RestrictedSoftware check = RestrictedSoftwareHelper.getRestrictedSoftwareTitleByName(o.getName());
            if (check != null) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }

        return status;
    }

    @Override
    protected CRUDStatus<RestrictedSoftware> updateObject(RestrictedSoftware crudObject, List<XMLObjectPair> elements) {
        // The edits are applied to the object returned by getCopy, not to crudObject itself, and
        // that object is the one carried in the status.
        RestrictedSoftware o = crudObject.getCopy();
        CRUDStatus<RestrictedSoftware> status = new CRUDStatus<>(true, o);

        String worked = o.set_restricted_software(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            RestrictedSoftware check = RestrictedSoftwareHelper.getRestrictedSoftwareTitleByName(o.getName());
            // A same-name match is accepted when it is the title being updated. For example,
            // updating title 5 while keeping its name finds title 5 and passes, but if title 7
            // already uses the new name, the update fails.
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
     * The else-if chain stops at the first failure, checked in this order: name, process, mobile
     * devices, excluded mobile devices, network segments, mobile device groups, excluded mobile
     * device groups, excluded network segments. When both usernames and user groups are empty,
     * every computer, computer group, excluded computer and excluded computer group id is
     * site-checked, returning at the first mismatch. Otherwise the limitations message is set.
     */
    private CRUDStatus<RestrictedSoftware> checkRequiredFields(CRUDStatus<RestrictedSoftware> status) {
        RestrictedSoftware o = status.getCrudObject();
        jamfLog.debug("check:" + o);
        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("Restricted Software name is required");
        } else if (StringUtils.isBlank(o.getProcess())) {
            status.setSuccessful(false);
            status.setMessage("Restricted Software process is required");
        } else if (!o.getMobileDevices().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Mobile devices cannot be assigned to restricted software");
        } else if (!o.getExcludedMobileDevices().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Mobile devices cannot be excluded to restricted software");
        } else if (!o.getNetworkSegments().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Network segments cannot be assigned to restricted software");
        } else if (!o.getMobileDeviceGroups().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Mobile device groups cannot be assigned to restricted software");
        } else if (!o.getExcludedMobileDeviceGroups().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Mobile device groups cannot be excluded from restricted software");
        } else if (!o.getExcludedNetworkSegments().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Excluded network segments cannot be assigned to restricted software");
        } else if (o.getUsernames().isEmpty() && o.getUserGroups().isEmpty()) {
            // A null id list skips its loop entirely, and an empty list passes trivially.
            if (o.getComputerIDs() != null) {
                for (Integer id : o.getComputerIDs()) {
                    ComputerShell cs = ComputerHelper.getComputerByID(id);
                    Site csSite = SiteHelper.getSiteForObject(cs);
                    // If the title has a site, the computer must be in that same site, and a user
                    // without full access must also have it as their current site. If the title
                    // has no site, the computer must have no site either, and the user needs full
                    // access. For example, title site 4, computer site 4 and a user whose current
                    // site is 2 without full access fails with "not site-enabled for this user".
                    // The same case passes for a full-access user.
                    if (o.getSite().isAssigned()) {
                        if (csSite.isAssigned() && csSite.getID() == o.getSite().getID()) {
                            if (user.getAccessLevel() != Account.FULL_ACCESS
                                    && user.getCurrentSiteID() != csSite.getID()) {
                                status.setSuccessful(false);
                                status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");

                                return status;
                            }
                        } else {
                            status.setSuccessful(false);
                            status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this site");
                            return status;
                        }
                    } else {
                        if (csSite.isAssigned()) {
                            status.setSuccessful(false);
                            status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is enabled for a site.");

                            return status;
                        } else if (user.getAccessLevel() != Account.FULL_ACCESS) {
                            status.setSuccessful(false);
                            status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
                            return status;
                        }
                    }
                }
            }
            // Applies the same site and access rule to each computer group, with ComputerGroup in
            // the message.
            if (o.getComputerGroupIDs() != null) {
                for (Integer id : o.getComputerGroupIDs()) {
                    ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);
                    Site cgSite = SiteHelper.getSiteForObject(cg);
                    if (o.getSite().isAssigned()) {
                        if (cgSite.isAssigned() && cgSite.getID() == o.getSite().getID()) {
                            if (user.getAccessLevel() != Account.FULL_ACCESS
                                    && user.getCurrentSiteID() != cgSite.getID()) {
                                status.setSuccessful(false);
                                status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this user");
                                return status;
                            }
                        } else {
                            status.setSuccessful(false);
                            status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this site");
                            return status;
                        }
                    } else {
                        if (cgSite.isAssigned()) {
                            status.setSuccessful(false);
                            status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is enabled for a site.");

                            return status;
                        } else if (user.getAccessLevel() != Account.FULL_ACCESS) {
                            status.setSuccessful(false);
                            status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this user");

                            return status;
                        }
                    }
                }
            }
            // Applies the same site and access rule to each excluded computer.
            if (o.getExcludedComputerIDs() != null) {
                for (Integer id : o.getExcludedComputerIDs()) {
                    ComputerShell cs = ComputerHelper.getComputerByID(id);
                    Site csSite = SiteHelper.getSiteForObject(cs);
                    if (o.getSite().isAssigned()) {
                        if (csSite.isAssigned() && csSite.getID() == o.getSite().getID()) {
                            if (user.getAccessLevel() != Account.FULL_ACCESS
                                    && user.getCurrentSiteID() != csSite.getID()) {
                                status.setSuccessful(false);
                                status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
                                return status;
                            }
                        } else {
                            status.setSuccessful(false);
                            status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this site");
                            return status;
                        }
                    } else {
                        if (csSite.isAssigned()) {
                            status.setSuccessful(false);
                            status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is enabled for a site.");

                            return status;
                        } else if (user.getAccessLevel() != Account.FULL_ACCESS) {
                            status.setSuccessful(false);
                            status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
                            return status;
                        }
                    }
                }
            }
            // Applies the same site and access rule to each excluded computer group.
            if (o.getExcludedComputerGroupIDs() != null) {
                for (Integer id : o.getExcludedComputerGroupIDs()) {
                    ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);
                    Site cgSite = SiteHelper.getSiteForObject(cg);
                    if (o.getSite().isAssigned()) {
                        if (cgSite.isAssigned() && cgSite.getID() == o.getSite().getID()) {
                            if (user.getAccessLevel() != Account.FULL_ACCESS
                                    && user.getCurrentSiteID() != cgSite.getID()) {
                                status.setSuccessful(false);
                                status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this user");

                                return status;
                            }
                        } else {
                            status.setSuccessful(false);
                            status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this site");
                            return status;
                        }
                    } else {
                        if (cgSite.isAssigned()) {
                            status.setSuccessful(false);
                            status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is enabled for a site.");

                            return status;
                        } else if (user.getAccessLevel() != Account.FULL_ACCESS) {
                            status.setSuccessful(false);
                            status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this user");

                            return status;
                        }
                    }
                }
            }
        } else {
            // Reached whenever any username or user group is in scope, before any computer or
            // group is examined.
            status.setSuccessful(false);
            status.setMessage("Limitations cannot be used with restricted software");
        }
        return status;
    }
}
