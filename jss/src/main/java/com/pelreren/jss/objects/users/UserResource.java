/*
 * Serves the REST resource for users on top of APIResource. Reads find one user by URL-decoded
 * name or numeric id, or every user sharing an email, and turn a user or the full user list into
 * nested XMLObjectPair trees. Posted XML goes the other way: mapXMLToObject walks the element tree
 * through the parse_ methods into name/value pairs. createObject and updateObject hand those pairs
 * to User.set_user and, for callers with the education update privilege, to set_custom_photo. Both
 * then run checkRequiredFields and a username uniqueness check, and report the outcome in a
 * CRUDStatus.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.roster.RosterUser;
import com.pelreren.jss.objects.users.roster.RosterUserRepository;
import com.pelreren.jss.objects.users.roster.RosterUserRepositoryImpl;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The base class is given a fresh User and a UserHelper, and supplies the crudObject and user
 * fields and getClientInfo that the methods below read.
 */
public class UserResource extends APIResource<User> {
    private static Logger jamfLog = Logger.getLogger(UserResource.class);

    public UserResource() {
        super(new User(), new UserHelper());
    }

    /**
     * Protected, non-final repository taken from the shared RosterUserRepositoryImpl instance;
     * only checkRequiredFields uses it, to match a posted roster record to a stored one.
     */
    protected RosterUserRepository rosterUserRepository = RosterUserRepositoryImpl.getInstance();

    /**
     * Name wins over id when both are present. The name is URL-decoded and trimmed before the
     * lookup, so "jane%20doe " finds "jane doe"; if decoding throws, the undecoded name is looked
     * up. An id is used only when it is all digits, so "-5" or "abc" returns null, as does a
     * request with neither variable.
     */
    @Override
    protected User getObject(Map<String, Object> uriVariables) {
        User o = null;
        String name = (String)uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotBlank(name)){
            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                jamfLog.debug("URLDecoder problem with name");
            }
            o = UserHelper.getUserByUsername(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = UserHelper.getUserById(Integer.parseInt(id));
        }
        return o;
    }

    /**
     * Returns every user whose email matches the decoded, trimmed email variable. With no email it
     * returns an empty list, never null.
     */
    @Override
    protected List<User> getDuplicateObjects(Map<String, Object> uriVariables, Account user) {
        List<User> duplicateUsers = new ArrayList<>();
        String email = (String)uriVariables.get("email");
        if (StringUtils.isNotBlank(email)){
            try {
                email = URLDecoder.decode(email, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                jamfLog.debug("URLDecoder problem with email");
            }
            duplicateUsers = UserHelper.getUserByEMail(email);
        }
        return duplicateUsers;
    }

    /**
     * Builds the list document. The first pair refers back to this same list under "users", then
     * comes "size", then one "user" entry with id and name for each user that SiteIterable yields
     * for the calling account. The count comes from APIUtils.objectCount over the same results and
     * account. Any exception is logged at debug level and the partly built list is returned, so
     * the caller never sees it.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<>();
        try {
            List<User> results = UserHelper.getAllUsers();
            objectListXML.add(new XMLObjectPair("users", objectListXML));
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
            for (User o : new SiteIterable<>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                objectListXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
            }
        } catch (Exception e) {
            jamfLog.debug("Exception in users mapObjectsToXMLList" + e,e);
        }

        return objectListXML;
    }

    /**
     * Serializes crudObject, which must already be set when this runs. Nested elements are
     * sublists added as values, and the order of add calls fixes the order of children in each
     * list.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {

        User o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();

        objectXML.add(new XMLObjectPair("user", objectXML));
        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("full_name", o.getRealname()));
        objectXML.add(new XMLObjectPair("email", o.getEmail()));
        objectXML.add(new XMLObjectPair("phone_number", o.getPhone()));
        objectXML.add(new XMLObjectPair("position", o.getPosition()));

        // Photo fields are written only when the client's roles include the read privilege named
        // in the education feature settings.
        if (APIUtils.isInRole(getClientInfo().getRoles(),
                EduFeatureSettingsHelper.getInstance().getSettings().getPrivilegeRead())) {
            objectXML.add(new XMLObjectPair("enable_custom_photo_url", o.isEnableCustomPhotoUrl()));
            objectXML.add(new XMLObjectPair("custom_photo_url", o.getCustomPhotoUrl()));
        }

        // Roster fields appear only for users linked to a roster record; the passcode type is
        // written as its Apple profile string.
        if(o.getRosterUser() != null) {
            objectXML.add(new XMLObjectPair("roster_managed_apple_id", o.getRosterUser().getManagedAppleId()));
            objectXML.add(new XMLObjectPair("roster_name", o.getRosterUser().getName()));
            objectXML.add(new XMLObjectPair("roster_source", o.getRosterUser().getSource()));
            objectXML.add(new XMLObjectPair("roster_source_system_identifier", o.getRosterUser().getSourceSystemIdentifier()));
            objectXML.add(new XMLObjectPair("roster_unique_identifier", o.getRosterUser().getUniqueIdentifier()));
            objectXML.add(new XMLObjectPair("roster_passcode_type", o.getRosterUser().getPasscodeType().getAppleProfileStr()));
        }

        List<XMLObjectPair> ldapXML = new ArrayList<>();

        objectXML.add(new XMLObjectPair("ldap_server", ldapXML));
        LDAPServer server = LDAPServerHelper.getLDAPServerByID(o.getLdapServerId());
        // A user whose LDAP server id resolves to nothing still gets an ldap_server element, with
        // id -1 and name "None".
        if (server == null) {
            ldapXML.add(new XMLObjectPair("id", -1));
            ldapXML.add(new XMLObjectPair("name", "None"));
        } else {
            ldapXML.add(new XMLObjectPair("id", server.getID()));
            ldapXML.add(new XMLObjectPair("name", server.getName()));
        }

        List<XMLObjectPair> extensionAttributesXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("extension_attributes", extensionAttributesXML));
        for (UserExtensionAttribute attribute : o.getExtensionAttributes()) {
            List<XMLObjectPair> attributeXML = new ArrayList<>();
            extensionAttributesXML.add(new XMLObjectPair("extension_attribute", attributeXML));
            attributeXML.add(new XMLObjectPair("id", attribute.getID()));
            attributeXML.add(new XMLObjectPair("name", attribute.getName()));
            attributeXML.add(new XMLObjectPair("type", attribute.getDataTypeOption()));
            attributeXML.add(new XMLObjectPair("value", attribute.getValueOnClient()));
        }

        List<XMLObjectPair> sitesXML = new ArrayList<>();
        objectXML.add(new XMLObjectPair("sites", sitesXML));
        for (Site site : o.getSites()) {
            List<XMLObjectPair> siteXML = new ArrayList<>();
            sitesXML.add(new XMLObjectPair("site", siteXML));
            siteXML.add(new XMLObjectPair("id", site.getID()));
            siteXML.add(new XMLObjectPair("name", site.getName()));
        }

        // Called with a null first argument, ahead of the links block, which then reads o's
        // computers, peripherals, mobile devices and VPP licenses.
        UserHelper.lookupUserDetails(null, o, user);

        List<XMLObjectPair> linksXML = new ArrayList<>();

        objectXML.add(new XMLObjectPair("links", linksXML));
        List<XMLObjectPair> computersXML = new ArrayList<>();
        linksXML.add(new XMLObjectPair("computers", computersXML));
        for (Computer attribute : o.getComputers()) {
            List<XMLObjectPair> attributeXML = new ArrayList<>();
            computersXML.add(new XMLObjectPair("computer", attributeXML));
            attributeXML.add(new XMLObjectPair("id", attribute.getID()));
            attributeXML.add(new XMLObjectPair("name", attribute.getName()));
        }
        List<XMLObjectPair> peripheralsXML = new ArrayList<>();
        linksXML.add(new XMLObjectPair("peripherals", peripheralsXML));
        for (Peripheral attribute : o.getPeripherals()) {
            List<XMLObjectPair> attributeXML = new ArrayList<>();
            peripheralsXML.add(new XMLObjectPair("peripheral", attributeXML));
            attributeXML.add(new XMLObjectPair("id", attribute.getID()));
            attributeXML.add(new XMLObjectPair("name", attribute.getName()));
        }
        List<XMLObjectPair> mobileDevicesXML = new ArrayList<>();
        linksXML.add(new XMLObjectPair("mobile_devices", mobileDevicesXML));
        for (MobileDevice attribute : o.getMobileDevices()) {
            List<XMLObjectPair> attributeXML = new ArrayList<>();
            mobileDevicesXML.add(new XMLObjectPair("mobile_device", attributeXML));
            attributeXML.add(new XMLObjectPair("id", attribute.getID()));
            attributeXML.add(new XMLObjectPair("name", attribute.getName()));
        }
        List<XMLObjectPair> vppAssignmentsXML = new ArrayList<>();
        linksXML.add(new XMLObjectPair("vpp_assignments", vppAssignmentsXML));
        for (VPPAssociatedLicense license : o.getVppLicenses()) {
            List<XMLObjectPair> attributeXML = new ArrayList<>();
            vppAssignmentsXML.add(new XMLObjectPair("vpp_assignment", attributeXML));
            attributeXML.add(new XMLObjectPair("id", license.getID()));
            attributeXML.add(new XMLObjectPair("uid", license.getUID()));
        }
        // The VPP code total sits beside the lists inside links, not inside vpp_assignments.
        linksXML.add(new XMLObjectPair("total_vpp_code_count", o.getTotalVPPCodeCount()));

        return objectXML;
    }

    /**
     * Flattens the children of the posted root element through parse_user; the root's own name is
     * not checked here.
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_user(root.getChildNodes());
        return elements;
    }


    /**
     * Turns each child element into one pair. Whitespace "#text" nodes are skipped, and
     * extension_attributes, site, sites and ldap_server get nested lists. An empty element such as
     * <email/> becomes ("email", ""), and an element with one child becomes its trimmed text, so
     * <name> jdoe </name> gives ("name", "jdoe"). Any other element with two or more children is
     * dropped without an error.
     */
    protected List<XMLObjectPair> parse_user(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();

            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("extension_attributes".equals(nodeName)) { // special object
                    arguments.add(new XMLObjectPair(nodeName, parse_extension_attributes(x)));
                } else if ("site".equals(nodeName)) {
                    // A single site goes through the shared APIScopeSiteUtils parser, while the
                    // sites wrapper uses this class's parse_sites.
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
                } else if ("sites".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_sites(x)));
                } else if ("ldap_server".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_ldap_server(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if (x.getLength() == 1) {
                    // Uses a key/value pair
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }
    
    /**
     * Entries named either extension_attribute or attribute are parsed with parse_attribute. The
     * empty check runs before the size check, so <size/> still yields ("size", ""), while a size
     * element with text is skipped.
     */
    protected List<XMLObjectPair> parse_extension_attributes(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();

            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("extension_attribute".equals(nodeName) || "attribute".equals(nodeName)) { // special object
                    arguments.add(new XMLObjectPair(nodeName, parse_attribute(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if ("size".equals(nodeName)) {
                    // a posted size value is ignored
                    continue;
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }
    
    /**
     * Reads only leaf children: an empty child maps to "", a single-child one to its trimmed text,
     * and anything with more children is dropped.
     */
    protected List<XMLObjectPair> parse_attribute(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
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

    /**
     * Same shape as parse_extension_attributes, but each site entry goes to parse_site, and the
     * same empty-versus-text rule applies to size.
     */
    protected List<XMLObjectPair> parse_sites(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();

            String nodeName = n.getNodeName();
            if (!"#text".equals(nodeName)) {
                if ("site".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_site(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));
                } else if ("size".equals(nodeName)) {
                    // a posted size value is ignored
                    continue;
                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }

        return arguments;
    }

    /**
     * Leaf-only reading of one site's children, with the same empty and single-child rules as
     * parse_attribute.
     */
    protected List<XMLObjectPair> parse_site(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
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

    /**
     * Leaf-only reading of the ldap_server block: empty elements map to "" and single-child
     * elements to their trimmed text.
     */
    protected List<XMLObjectPair> parse_ldap_server(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();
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

    /**
     * Starts from a fresh User and a status marked successful. A blank result from set_user counts
     * as success, and anything else becomes the failure message. The custom photo is applied only
     * after set_user succeeds and only for clients holding the education update privilege. Any
     * existing user with the same name fails creation, since a new user cannot match itself.
     */
    @Override
    protected CRUDStatus<User> createObject(List<XMLObjectPair> elements) {
        User user = new User();
        CRUDStatus<User> status = new CRUDStatus<>(true, user);
        String worked = user.set_user(getObjectDefinition(elements));

        if (APIUtils.isInRole(getClientInfo().getRoles(),
                EduFeatureSettingsHelper.getInstance().getSettings().getPrivilegeUpdate())
                && StringUtils.isBlank(worked)) {
            worked = user.set_custom_photo(getObjectDefinition(elements));
        }

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            User check = UserHelper.getUserByUsername(user.getName());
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

    /**
     * Applies the posted values to a copy from getCopy, and the status carries that copy. A name
     * match counts as a duplicate only when it belongs to a different ID, so keeping one's own
     * name passes.
     */
    @Override
    protected CRUDStatus<User> updateObject(User crudObject, List<XMLObjectPair> elements) {
        User user = crudObject.getCopy();
        CRUDStatus<User> status = new CRUDStatus<>(true, user);
        String worked = user.set_user(getObjectDefinition(elements));

        if (APIUtils.isInRole(getClientInfo().getRoles(),
                EduFeatureSettingsHelper.getInstance().getSettings().getPrivilegeUpdate())
                && StringUtils.isBlank(worked)) {
            worked = user.set_custom_photo(getObjectDefinition(elements));
        }

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            User check = UserHelper.getUserByUsername(user.getName());
            if (check != null && check.getID() != user.getID()) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            } else if (check != null && user.getRosterUser() != null && check.getRosterUser() != null) {
                user.getRosterUser().setSource(check.getRosterUser().getSource());
                user.getRosterUser().setUniqueIdentifier(check.getRosterUser().getUniqueIdentifier());
                user.getRosterUser().setSourceSystemIdentifier(check.getRosterUser().getSourceSystemIdentifier());
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Copies the id of the repository's matching roster record onto the posted roster record, but
     * only when both exist. It then fails the status if the name is blank. It changes and returns
     * the same status object it was given.
     */
    private CRUDStatus<User> checkRequiredFields(CRUDStatus<User> status) {
        User user = status.getCrudObject();
        RosterUser rosterUser = rosterUserRepository.lookupRosterUserFromUser(user);
        if (user.getRosterUser() != null && rosterUser != null) {
            user.getRosterUser().setId(rosterUser.getId());
        }
        if (StringUtils.isBlank(user.getName())) {
            status.setSuccessful(false);
            status.setMessage("User name is required");
        }
        return status;
    }
}
