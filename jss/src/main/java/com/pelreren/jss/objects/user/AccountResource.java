/*
 * Serves user accounts over the XML API. It finds an account from URI variables. It renders either
 * one account or the list of all accounts and groups as nested XMLObjectPair lists, where a child
 * list is held as the value of its parent pair. Incoming XML is walked with one parse_ method per
 * nesting level: each method picks a section by element name and reduces leaves to trimmed text.
 * createObject and updateObject pass that tree through getObjectDefinition to Account.set_user,
 * then run the required-field and duplicate-name checks, reporting through a CRUDStatus that
 * starts out successful.
 */
package com.pelreren.jss.objects.user;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.privilege.Privilege;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.privilege.PrivilegeSet;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.utils.HashUtils;
import com.pelreren.jss.utils.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountResource extends APIResource<Account> {

    public AccountResource() {
        super(new Account(), new AccountHelper());
    }

    /**
     * Resolves the account from the name or id URI variable. Name takes priority, so a request
     * carrying both is looked up by name only. Returns null when neither value is usable; for
     * example, an id of 12a fails isNumeric and is never looked up.
     */
    @Override
    protected Account getObject(Map<String, Object> uriVariables) {
        Account o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");

        if (StringUtils.isNotBlank(name)) {
            try {
                // Decoding then trimming turns a raw value such as %20admin%20 into admin, and
                // URLDecoder also maps + to a space. UTF-8 is a charset every Java platform must
                // support, so the catch keeps the undecoded name only in theory.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException ex) {

            }
            o = AccountHelper.getUserByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = AccountHelper.getUserByID(id);
        }

        return o;
    }

    /**
     * Builds the listing of every account and every group. Each user contributes only id and name.
     * Each group also gets a site child, written as id -1 and name None when SiteHelper finds no
     * site for the group's site ID.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectXML = new ArrayList<>();

        try {
            // The first pair carries the root element name with this same list as its value;
            // mapObjectToXML opens with the same pattern for account.
            objectXML.add(new XMLObjectPair("accounts", objectXML));

            List<XMLObjectPair> usersXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("users", usersXML));

            // Users are written before groups, and each section's pair is added to its parent
            // before its own list is filled.
            for (Account o : AccountHelper.getUsers()) {
                List<XMLObjectPair> userXML = new ArrayList<>();
                usersXML.add(new XMLObjectPair("user", userXML));

                userXML.add(new XMLObjectPair("id", o.getID()));
                userXML.add(new XMLObjectPair("name", o.getName()));
            }

            List<XMLObjectPair> groupsXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("groups", groupsXML));

            for (AccountGroup o : AccountGroupHelper.getUserGroups()) {
                List<XMLObjectPair> groupXML = new ArrayList<>();
                groupsXML.add(new XMLObjectPair("group", groupXML));

                groupXML.add(new XMLObjectPair("id", o.getID()));
                groupXML.add(new XMLObjectPair("name", o.getName()));
                List<XMLObjectPair> siteXML = new ArrayList<>();
                groupXML.add(new XMLObjectPair("site", siteXML));

                Site s = SiteHelper.getSiteByID(o.getSiteID());
                if (s == null) {
                    siteXML.add(new XMLObjectPair("id", -1));
                    siteXML.add(new XMLObjectPair("name", "None"));
                } else {
                    siteXML.add(new XMLObjectPair("id", s.getID()));
                    siteXML.add(new XMLObjectPair("name", s.getName()));
                }
            }

        } catch (Exception e) {
            // Any exception ends the walk early and is only logged at debug level, so the caller
            // gets whatever pairs were added before it was thrown.
            jamfLog.debug("Exception in accounts mapXMLObjectsToList" + e, e);
        }

        return objectXML;
    }

    /**
     * Renders crudObject, the account already resolved for this request, as one account element.
     * The order is: fixed fields, an ldap_server section for directory users, the access level and
     * privilege set labels, a site section for site-access accounts, and finally either the
     * account's own privileges or one entry per group membership.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        Account o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<>();

        objectXML.add(new XMLObjectPair("account", objectXML));

        objectXML.add(new XMLObjectPair("id", o.getID()));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        objectXML.add(new XMLObjectPair("directory_user", o.isDirectoryUser()));

        objectXML.add(new XMLObjectPair("full_name", o.getRealname()));
        objectXML.add(new XMLObjectPair("email", o.getEmail()));
        objectXML.add(new XMLObjectPair("password", o.getPassword(), HashUtils.HashAlgorithm.SHA256, new Pair<>(XMLObjectPair.XMLAttribute.SINCE, "9.32")));

        // Only directory users get an ldap_server element. A server ID that resolves to nothing is
        // written as id -1 and name None rather than left out.
        if (o.isDirectoryUser()) {
            List<XMLObjectPair> ldapXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("ldap_server", ldapXML));

            LDAPServer server = LDAPServerHelper.getLDAPServerByID(o.getLdapServerID());
            if (server == null) {
                ldapXML.add(new XMLObjectPair("id", -1));
                ldapXML.add(new XMLObjectPair("name", "None"));
            } else {
                ldapXML.add(new XMLObjectPair("id", server.getID()));
                ldapXML.add(new XMLObjectPair("name", server.getName()));
            }
        }

        // Full Access is the fallback, so any access level other than SiteAccess and
        // GroupBasedAccess, null included, is labelled Full Access.
        String accountType = "Full Access";
        if (o.getAccessLevel() == Account.AccessLevelType.SiteAccess) {
            accountType = "Site Access";
        } else if (o.getAccessLevel() == Account.AccessLevelType.GroupBasedAccess) {
            accountType = "Group Access";
        }
        objectXML.add(new XMLObjectPair("access_level", accountType));

        // Custom is both the starting value and an explicit branch, so a level matching none of
        // the four constants is also written as Custom.
        String privilegeSet = "Custom";
        if (o.getPrivilegeLevel() == Account.PrivilegeLevelType.Administrator) {
            privilegeSet = "Administrator";
        } else if (o.getPrivilegeLevel() == Account.PrivilegeLevelType.Auditor) {
            privilegeSet = "Auditor";
        } else if (o.getPrivilegeLevel() == Account.PrivilegeLevelType.Custom) {
            privilegeSet = "Custom";
        } else if (o.getPrivilegeLevel() == Account.PrivilegeLevelType.Enrollment) {
            privilegeSet = "Enrollment Only";
        }

        // The site is looked up once from the current site ID and reused below. It decides whether
        // settings and admin sections appear.
        Site site = SiteHelper.getSiteByID(o.getCurrentSiteID());
        objectXML.add(new XMLObjectPair("privilege_set", privilegeSet));
        // The site element is written only for site-access accounts, but the site found above is
        // still checked for every access level further down.
        if (o.getAccessLevel() == Account.AccessLevelType.SiteAccess) {
            List<XMLObjectPair> siteXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("site", siteXML));

            if (site == null) {
                siteXML.add(new XMLObjectPair("id", -1));
                siteXML.add(new XMLObjectPair("name", "None"));
            } else {
                siteXML.add(new XMLObjectPair("id", site.getID()));
                siteXML.add(new XMLObjectPair("name", site.getName()));
            }
        }

        // Group-based accounts skip their own privileges and instead list each group with that
        // group's privileges in the else branch.
        if (o.getAccessLevel() != Account.GROUP_BASED_ACCESS) {

            List<CRUDObject> privilegeMap;
            // Full-access accounts are checked against the full privilege map. Any other non-group
            // level uses the site-limited map, so privileges outside that map never reach the
            // output, because only map entries are tested.
            if (o.getAccessLevel() == Account.FULL_ACCESS) {
                privilegeMap = PrivilegeHelper.getPrivilegeMap();
            } else {
                privilegeMap = PrivilegeHelper.getSiteLimitedPrivilegeMap();
            }

            List<XMLObjectPair> privilegesXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("privileges", privilegesXML));

            List<XMLObjectPair> jssObjectsXML = new ArrayList<>();
            privilegesXML.add(new XMLObjectPair("jss_objects", jssObjectsXML));

            // Objects that are not one-to-one carry create, read, update and delete privileges,
            // each written only when the account holds it. One-to-one objects are left for
            // jss_settings below, where only read and update are tested.
            for (CRUDObject object : privilegeMap) {
                if (!object.isOneToOneObject()) {
                    if (o.isPrivileged(object.getPrivilegeCreate())) {
                        jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeCreate()));
                    }

                    if (o.isPrivileged(object.getPrivilegeRead())) {
                        jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeRead()));
                    }

                    if (o.isPrivileged(object.getPrivilegeUpdate())) {
                        jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeUpdate()));
                    }

                    if (o.isPrivileged(object.getPrivilegeDelete())) {
                        jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeDelete()));
                    }
                }
            }

            // jss_settings is written only when the account has no current site or that site is
            // not assigned. Otherwise the element is absent, not empty.
            if (site == null || (site != null && !site.isAssigned())) {

                List<XMLObjectPair> jssSettingsXML = new ArrayList<>();
                privilegesXML.add(new XMLObjectPair("jss_settings", jssSettingsXML));

                for (CRUDObject object : privilegeMap) {
                    if (object.isOneToOneObject()) {
                        if ((o.isPrivileged(object.getPrivilegeRead()))) {
                            jssSettingsXML.add(new XMLObjectPair("privilege", object.getPrivilegeRead()));
                        }
                        if ((o.isPrivileged(object.getPrivilegeUpdate()))) {
                            jssSettingsXML.add(new XMLObjectPair("privilege", object.getPrivilegeUpdate()));
                        }
                    }
                }
            }

            // jss_actions, recon, casper_remote and casper_imaging are written for every non-group
            // account, even when empty, because each list is attached to privilegesXML before its
            // loop runs.
            List<XMLObjectPair> jssActions = new ArrayList<>();
            privilegesXML.add(new XMLObjectPair("jss_actions", jssActions));

            for (Privilege p : PrivilegeHelper.getJSSPrivileges()) {
                if (o.isPrivileged(p.getPrivilege())) {
                    jssActions.add(new XMLObjectPair("privilege", p.getPrivilege()));
                }
            }

            List<XMLObjectPair> reconXML = new ArrayList<>();
            privilegesXML.add(new XMLObjectPair("recon", reconXML));

            for (Privilege p : PrivilegeHelper.getReconPrivileges()) {
                if (o.isPrivileged(p.getPrivilege())) {
                    reconXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
                }
            }

            // Casper admin entries are whole privilege sets, not single privileges: a set's name
            // is written when hasPrivilegeSet reports it for the account. The site condition is
            // the same as for jss_settings.
            if (site == null || (site != null && !site.isAssigned())) {
                List<XMLObjectPair> casperAdminXML = new ArrayList<>();
                privilegesXML.add(new XMLObjectPair("casper_admin", casperAdminXML));

                for (PrivilegeSet ps : PrivilegeHelper.getCasperAdminPrivilegeSets()) {
                    if (ps.hasPrivilegeSet(o)) {
                        casperAdminXML.add(new XMLObjectPair("privilege", ps.getName()));
                    }
                }
            }

            List<XMLObjectPair> casperRemoteXML = new ArrayList<>();
            privilegesXML.add(new XMLObjectPair("casper_remote", casperRemoteXML));

            for (Privilege p : PrivilegeHelper.getCasperRemotePrivileges()) {
                if (o.isPrivileged(p.getPrivilege())) {
                    casperRemoteXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
                }
            }

            List<XMLObjectPair> casperImagingXML = new ArrayList<>();
            privilegesXML.add(new XMLObjectPair("casper_imaging", casperImagingXML));

            for (Privilege p : PrivilegeHelper.getCasperImagingPrivileges()) {
                if (o.isPrivileged(p.getPrivilege())) {
                    casperImagingXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
                }
            }
        } else {
            List<XMLObjectPair> groupsXML = new ArrayList<>();
            objectXML.add(new XMLObjectPair("groups", groupsXML));

            // Each membership ID is resolved to its AccountGroup. From here on, the group's access
            // level, privileges and site drive what is written for that entry.
            for (Integer groupID : o.getGroupMembershipIDs()) {
                AccountGroup group = AccountGroupHelper.getUserGroupByID(groupID);

                List<XMLObjectPair> groupXML = new ArrayList<>();
                groupsXML.add(new XMLObjectPair("group", groupXML));

                groupXML.add(new XMLObjectPair("id", group.getID()));
                groupXML.add(new XMLObjectPair("name", group.getName()));

                List<XMLObjectPair> siteXML = new ArrayList<>();
                groupXML.add(new XMLObjectPair("site", siteXML));

                // This is the site looked up for the group itself.
                Site groupSite = SiteHelper.getSiteByID(group.getSiteID());
                if (groupSite == null) {
                    siteXML.add(new XMLObjectPair("id", -1));
                    siteXML.add(new XMLObjectPair("name", "None"));
                } else {
                    siteXML.add(new XMLObjectPair("id", groupSite.getID()));
                    siteXML.add(new XMLObjectPair("name", groupSite.getName()));
                }

                List<CRUDObject> privilegeMap;
                // The map is chosen as for accounts, but from the group's access level, so two
                // groups of one account can be checked against different maps.
                if (group.getAccessLevel() == AccountGroup.FULL_ACCESS) {
                    privilegeMap = PrivilegeHelper.getPrivilegeMap();
                } else {
                    privilegeMap = PrivilegeHelper.getSiteLimitedPrivilegeMap();
                }

                List<XMLObjectPair> privilegesXML = new ArrayList<>();
                groupXML.add(new XMLObjectPair("privileges", privilegesXML));

                List<XMLObjectPair> jssObjectsXML = new ArrayList<>();
                privilegesXML.add(new XMLObjectPair("jss_objects", jssObjectsXML));

                // Same CRUD selection as the account branch, but tested through
                // group.isPrivileged.
                for (CRUDObject object : privilegeMap) {
                    if (!object.isOneToOneObject()) {
                        if (group.isPrivileged(object.getPrivilegeCreate())) {
                            jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeCreate()));
                        }

                        if (group.isPrivileged(object.getPrivilegeRead())) {
                            jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeRead()));
                        }

                        if (group.isPrivileged(object.getPrivilegeUpdate())) {
                            jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeUpdate()));
                        }

                        if (group.isPrivileged(object.getPrivilegeDelete())) {
                            jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeDelete()));
                        }
                    }
                }

                // This condition reads the account-level site found before the branch, not
                // groupSite. Every group in the loop therefore gets the same jss_settings and
                // casper_admin decision.
                if (site == null || (site != null && !site.isAssigned())) {
                    List<XMLObjectPair> jssSettingsXML = new ArrayList<>();
                    privilegesXML.add(new XMLObjectPair("jss_settings", jssSettingsXML));

                    for (CRUDObject object : privilegeMap) {
                        if (object.isOneToOneObject()) {
                            if ((group.isPrivileged(object.getPrivilegeRead()))) {
                                jssSettingsXML.add(new XMLObjectPair("privilege", object.getPrivilegeRead()));
                            }
                            if ((group.isPrivileged(object.getPrivilegeUpdate()))) {
                                jssSettingsXML.add(new XMLObjectPair("privilege", object.getPrivilegeUpdate()));
                            }
                        }
                    }
                }

                // No jss_actions section is written per group; the group block goes straight from
                // jss_settings to recon.
                List<XMLObjectPair> reconXML = new ArrayList<>();
                privilegesXML.add(new XMLObjectPair("recon", reconXML));

                for (Privilege p : PrivilegeHelper.getReconPrivileges()) {
                    if (group.isPrivileged(p.getPrivilege())) {
                        reconXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
                    }
                }

                if (site == null || (site != null && !site.isAssigned())) {
                    List<XMLObjectPair> casperAdminXML = new ArrayList<>();
                    privilegesXML.add(new XMLObjectPair("casper_admin", casperAdminXML));

                    // Here each privilege set is tested against the group rather than the account.
                    for (PrivilegeSet ps : PrivilegeHelper.getCasperAdminPrivilegeSets()) {
                        if (ps.hasPrivilegeSet(group)) {
                            casperAdminXML.add(new XMLObjectPair("privilege", ps.getName()));
                        }
                    }
                }

                List<XMLObjectPair> casperRemoteXML = new ArrayList<>();
                privilegesXML.add(new XMLObjectPair("casper_remote", casperRemoteXML));

                for (Privilege p : PrivilegeHelper.getCasperRemotePrivileges()) {
                    if (group.isPrivileged(p.getPrivilege())) {
                        casperRemoteXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
                    }
                }

                List<XMLObjectPair> casperImagingXML = new ArrayList<>();
                privilegesXML.add(new XMLObjectPair("casper_imaging", casperImagingXML));

                for (Privilege p : PrivilegeHelper.getCasperImagingPrivileges()) {
                    if (group.isPrivileged(p.getPrivilege())) {
                        casperImagingXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
                    }
                }
            }
        }

        return objectXML;
    }

    /**
     * Parsing starts at the root's children, so the root element's own name is never checked.
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_user(root.getChildNodes());

        return elements;
    }

    /**
     * Turns the top-level children into name/value pairs, skipping the whitespace text nodes named
     * #text. Named sections go to their own parsers, and any other element becomes a leaf. For
     * example, <name/> gives name with an empty string, and <name> admin </name> gives name with
     * admin. An element with two or more child nodes that is not a named section yields no pair.
     */
    protected List<XMLObjectPair> parse_user(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if ("privileges".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_privileges(x)));
            } else if ("ldap_server".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_ldap_server(x)));
            } else if ("site".equals(nodeName)) {
                // Site parsing goes to APIScopeSiteUtils.parse_site, with a new instance per site
                // element.
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
            } else if ("groups".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_groups(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                // With exactly one child node, getTextContent returns that child's text, or all
                // text inside it when the child is itself an element; the result is then trimmed.
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Flattens the ldap_server children to leaf pairs, matching the id and name children that
     * mapObjectToXML writes. Structure nested below that level is not kept.
     */
    protected List<XMLObjectPair> parse_ldap_server(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Sends each of the seven privilege sections to its parser. Other elements inside privileges
     * fall back to the same leaf rules as parse_user.
     */
    protected List<XMLObjectPair> parse_privileges(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if ("jss_objects".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_jss_objects(x)));
            } else if ("jss_settings".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_jss_settings(x)));
            } else if ("jss_actions".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_jss_actions(x)));
            } else if ("recon".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_recon(x)));
            } else if ("casper_admin".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_casper_admin(x)));
            } else if ("casper_remote".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_casper_remote(x)));
            } else if ("casper_imaging".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_casper_imaging(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Each <privilege> child becomes its own privilege pair, so repeated names are kept in
     * document order and duplicates are not merged.
     */
    protected List<XMLObjectPair> parse_jss_objects(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Same leaf rule as parse_jss_objects, applied to the jss_actions entries.
     */
    protected List<XMLObjectPair> parse_jss_actions(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * The output side writes only read and update privileges of one-to-one objects here, but this
     * parser accepts any leaf name.
     */
    protected List<XMLObjectPair> parse_jss_settings(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * An empty <privilege/> in recon gives a pair with an empty string value rather than being
     * skipped.
     */
    protected List<XMLObjectPair> parse_recon(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * For casper_admin the text is a privilege set name, matching the names mapObjectToXML writes
     * from getName.
     */
    protected List<XMLObjectPair> parse_casper_admin(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Leaf pairs for casper_remote, with the same #text skipping and trimming as the other section
     * parsers.
     */
    protected List<XMLObjectPair> parse_casper_remote(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Leaf pairs for casper_imaging. An element holding several child nodes, for instance text
     * split by a nested tag, yields no pair.
     */
    protected List<XMLObjectPair> parse_casper_imaging(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Keeps only group children, each parsed into its own list. Any other element under groups is
     * ignored rather than turned into a leaf.
     */
    protected List<XMLObjectPair> parse_groups(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if ("group".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_group(x)));
            }
        }
        return arguments;
    }

    /**
     * Flattens one group to leaf pairs. A site block with whitespace around its id and name
     * children has more than one child node and is dropped. <site><id>1</id></site> has a single
     * child and becomes site with the value 1.
     */
    protected List<XMLObjectPair> parse_group(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<>();

        for (int i = 0; i < nl.getLength(); ++i) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            }

            if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Builds a new Account from the parsed elements. Required fields and name uniqueness are
     * checked only after set_user succeeds. Each failing check overwrites the message, so when
     * both fail, the later Duplicate name message is the one returned.
     */
    @Override
    protected CRUDStatus<Account> createObject(List<XMLObjectPair> elements) {

        Account user = new Account();
        CRUDStatus<Account> status = new CRUDStatus<>(true, user);
        String worked = user.set_user(getObjectDefinition(elements));

        // A blank result from set_user means the definition was applied without error. Any other
        // text is returned as the failure message.
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            // Any existing account with this name blocks creation, since a new account has no ID
            // of its own to match against.
            Account check = AccountHelper.getUserByName(user.getName());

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
     * Applies the parsed elements to the object returned by crudObject.getCopy(). That object, not
     * crudObject, is the one carried in the returned status.
     */
    @Override
    protected CRUDStatus<Account> updateObject(Account crudObject, List<XMLObjectPair> elements) {

        Account user = crudObject.getCopy();
        jamfLog.debug("Privileges:" + user.getPrivileges());
        CRUDStatus<Account> status = new CRUDStatus<>(true, user);
        String worked = user.set_user(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);

            Account check = AccountHelper.getUserByName(user.getName());

            // The name lookup may find the account being updated. Keeping its own name finds
            // itself with the same ID and passes, while taking a name held by another account
            // fails.
            if (check != null && check.getID() != user.getID()) {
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
     * Changes and returns the status it is given. A blank name marks it failed. For the
     * Administrator, Auditor and Enrollment levels the submitted privileges are discarded, so only
     * other levels keep the individual privileges sent in the request.
     */
    private CRUDStatus<Account> checkRequiredFields(CRUDStatus<Account> status) {

        Account user = status.getCrudObject();

        if (StringUtils.isBlank(user.getName())) {
            status.setSuccessful(false);
            status.setMessage("User name is required");
        }

        if (Account.PrivilegeLevelType.Administrator.equals(user.getPrivilegeLevel())
                || Account.PrivilegeLevelType.Auditor.equals(user.getPrivilegeLevel())
                || Account.PrivilegeLevelType.Enrollment.equals(user.getPrivilegeLevel())) {
            // Clearing comes first and the level is then set again to its own value, so whatever
            // setPrivilegeLevel does for that level is not undone by the clear.
            user.clearPrivileges();
            user.setPrivilegeLevel(user.getPrivilegeLevel());
        }
        return status;
    }
}
