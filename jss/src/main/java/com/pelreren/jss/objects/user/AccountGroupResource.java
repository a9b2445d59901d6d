/*
 * Serves account groups through the generic API resource. It finds one group from URI variables,
 * and it renders either one group or the full user and group catalogue as nested XMLObjectPair
 * trees, where a pair whose value is a list forms a child element. For input, the parse_* methods
 * turn an incoming group document into the same kind of tree: parse_group hands each known section
 * to its own parser, and leaf elements become name/text pairs. createObject and updateObject pass
 * that tree through getObjectDefinition into AccountGroup.set_group, then run checkRequiredFields
 * and a name-uniqueness lookup, and report the result in a CRUDStatus.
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
 * Hooks for the base resource. mapObjectToXML reads the group from the inherited crudObject field,
 * so that field must already hold the loaded group when it is called.
 */
public class AccountGroupResource
    extends APIResource<AccountGroup>
{

    public AccountGroupResource()
    {
        super(new AccountGroup(), new AccountGroupHelper());
    }

    @Override
    protected AccountGroup getObject(Map<String, Object> uriVariables)
    {
        AccountGroup o = null;
        // A non-blank name wins over id; id is only consulted when name is blank.
        String name = (String)uriVariables.get("name");
        String id = (String)uriVariables.get("id");
        if(StringUtils.isNotBlank(name))
        {
            try
            {
                // URL-decodes the path segment before lookup, e.g. "Help%20Desk+" becomes "Help
                // Desk " and then "Help Desk" after trim. If decoding throws, the raw undecoded
                // name is used.
                name = URLDecoder.decode(name, "UTF-8").trim();
            }
            catch(UnsupportedEncodingException e) { }
            // Returns null when neither variable is usable. For example, id "-3" or "12a" fails
            // isNumeric because the sign and the letter are not digits, so no ID lookup happens.
            o = AccountGroupHelper.getUserGroupByName(name);
        } else
        if(StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
            o = AccountGroupHelper.getUserGroupByID(id);
        return o;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        // Builds an "accounts"-headed tree with a "users" list and a "groups" list, each entry
        // holding id and name.
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        try
        {
            objectXML.add(new XMLObjectPair("accounts", objectXML));
            List<XMLObjectPair> usersXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("users", usersXML));
            // Each user contributes only its id and name here; group membership is not listed in
            // this catalogue view.
            for(Account o : AccountHelper.getUsers())
            {
                List<XMLObjectPair> userXML = new ArrayList<XMLObjectPair>();
                usersXML.add(new XMLObjectPair("user", userXML));
                userXML.add(new XMLObjectPair("id", Integer.valueOf(o.getID())));
                userXML.add(new XMLObjectPair("name", o.getName()));
            }

            List<XMLObjectPair> groupsXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("groups", groupsXML));
            for(AccountGroup o : AccountGroupHelper.getUserGroups())
            {
                List<XMLObjectPair> groupXML = new ArrayList<XMLObjectPair>();
                groupsXML.add(new XMLObjectPair("group", groupXML));
                groupXML.add(new XMLObjectPair("id", Integer.valueOf(o.getID())));
                groupXML.add(new XMLObjectPair("name", o.getName()));
                List<XMLObjectPair> siteXML = new ArrayList<XMLObjectPair>();
                groupXML.add(new XMLObjectPair("site", siteXML));
                // A group whose site ID resolves to no Site is reported with id -1 and name "None"
                // instead of being omitted, so every group entry carries a site block.
                Site s = SiteHelper.getSiteByID(o.getSiteID());
                if(s == null)
                {
                    siteXML.add(new XMLObjectPair("id", Integer.valueOf(-1)));
                    siteXML.add(new XMLObjectPair("name", "None"));
                } else
                {
                    siteXML.add(new XMLObjectPair("id", Integer.valueOf(s.getID())));
                    siteXML.add(new XMLObjectPair("name", s.getName()));
                }
            }

        }
        catch(Exception e)
        {
            // Any exception stops the walk and is only logged at debug level. The lists built so
            // far are still returned, so a caller can receive a partial catalogue with no error.
            jamfLog.debug((new StringBuilder()).append("Exception in accounts mapXMLObjectsToList").append(e).toString(), e);
        }
        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        // Renders the group loaded by the base class into one tree with this section order: id,
        // name, access_level, privilege_set, optional ldap_server, site, privileges, members.
        AccountGroup o = crudObject;
        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("group", objectXML));
        objectXML.add(new XMLObjectPair("id", Integer.valueOf(o.getID())));
        objectXML.add(new XMLObjectPair("name", o.getName()));
        // Only SiteAccess yields "Site Access"; every other access level, including null, is
        // rendered as "Full Access".
        String accountType = "Full Access";
        if(o.getAccessLevel() == AccountGroup.AccessLevelType.SiteAccess)
            accountType = "Site Access";
        objectXML.add(new XMLObjectPair("access_level", accountType));
        // "Custom" is the default, so a privilege level that matches none of the four branches,
        // including null, is also reported as "Custom".
        String privilegeSet = "Custom";
        if(o.getPrivilegeLevel() == AccountGroup.PrivilegeLevelType.Administrator)
            privilegeSet = "Administrator";
        else
        if(o.getPrivilegeLevel() == AccountGroup.PrivilegeLevelType.Auditor)
            privilegeSet = "Auditor";
        else
        if(o.getPrivilegeLevel() == AccountGroup.PrivilegeLevelType.Custom)
            privilegeSet = "Custom";
        else
        if(o.getPrivilegeLevel() == AccountGroup.PrivilegeLevelType.Enrollment)
            privilegeSet = "Enrollment Only";
        objectXML.add(new XMLObjectPair("privilege_set", privilegeSet));
        // The ldap_server block appears only for directory groups. An LDAP server ID that no
        // longer resolves is rendered as id -1 and name "None".
        if(o.isDirectoryGroup())
        {
            List<XMLObjectPair> ldapXML = new ArrayList<XMLObjectPair>();
            objectXML.add(new XMLObjectPair("ldap_server", ldapXML));
            LDAPServer server = LDAPServerHelper.getLDAPServerByID(o.getLdapServerID());
            if(server == null)
            {
                ldapXML.add(new XMLObjectPair("id", Integer.valueOf(-1)));
                ldapXML.add(new XMLObjectPair("name", "None"));
            } else
            {
                ldapXML.add(new XMLObjectPair("id", Integer.valueOf(server.getID())));
                ldapXML.add(new XMLObjectPair("name", server.getName()));
            }
        }
        List<XMLObjectPair> siteXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("site", siteXML));
        // The same -1/"None" fallback as in the catalogue applies. The resolved site is kept
        // because it also decides which privilege sections appear below.
        Site site = SiteHelper.getSiteByID(o.getSiteID());
        if(site == null)
        {
            siteXML.add(new XMLObjectPair("id", Integer.valueOf(-1)));
            siteXML.add(new XMLObjectPair("name", "None"));
        } else
        {
            siteXML.add(new XMLObjectPair("id", Integer.valueOf(site.getID())));
            siteXML.add(new XMLObjectPair("name", site.getName()));
        }
        List<CRUDObject> privilegeMap;
        // Full-access groups are checked against the complete privilege map, and other groups
        // against the site-limited map. The chosen map feeds both the jss_objects and jss_settings
        // sections.
        if(o.getAccessLevel() == AccountGroup.FULL_ACCESS)
            privilegeMap = PrivilegeHelper.getPrivilegeMap();
        else
            privilegeMap = PrivilegeHelper.getSiteLimitedPrivilegeMap();
        List<XMLObjectPair> privilegesXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("privileges", privilegesXML));
        List<XMLObjectPair> jssObjectsXML = new ArrayList<XMLObjectPair>();
        privilegesXML.add(new XMLObjectPair("jss_objects", jssObjectsXML));
        // One-to-one objects are skipped here and handled as settings below. Each remaining object
        // can contribute up to four privilege names, one for each of create, read, update and
        // delete that the group holds.
        for(CRUDObject object : privilegeMap)
        {
            if(object.isOneToOneObject())
                continue;
            if(o.isPrivileged(object.getPrivilegeCreate()))
                jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeCreate()));
            if(o.isPrivileged(object.getPrivilegeRead()))
                jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeRead()));
            if(o.isPrivileged(object.getPrivilegeUpdate()))
                jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeUpdate()));
            if(o.isPrivileged(object.getPrivilegeDelete()))
                jssObjectsXML.add(new XMLObjectPair("privilege", object.getPrivilegeDelete()));
        }

        // jss_settings is written only when the group has no resolvable site or its site is not
        // assigned. For these one-to-one objects only read and update are checked; create and
        // delete are never emitted.
        if(site == null || site != null && !site.isAssigned())
        {
            List<XMLObjectPair> jssSettingsXML = new ArrayList<XMLObjectPair>();
            privilegesXML.add(new XMLObjectPair("jss_settings", jssSettingsXML));
            for(CRUDObject object : privilegeMap)
            {
                if(!object.isOneToOneObject())
                    continue;
                if(o.isPrivileged(object.getPrivilegeRead()))
                    jssSettingsXML.add(new XMLObjectPair("privilege", object.getPrivilegeRead()));
                if(o.isPrivileged(object.getPrivilegeUpdate()))
                    jssSettingsXML.add(new XMLObjectPair("privilege", object.getPrivilegeUpdate()));
            }

        }
        List<XMLObjectPair> jssActions = new ArrayList<XMLObjectPair>();
        privilegesXML.add(new XMLObjectPair("jss_actions", jssActions));
        // jss_actions, recon and the remote and imaging sections all follow one pattern: each
        // privilege from the helper's list is emitted by its privilege string when the group holds
        // it.
        for(Privilege p : PrivilegeHelper.getJSSPrivileges())
        {
            if(o.isPrivileged(p.getPrivilege()))
                jssActions.add(new XMLObjectPair("privilege", p.getPrivilege()));
        }

        List<XMLObjectPair> reconXML = new ArrayList<XMLObjectPair>();
        privilegesXML.add(new XMLObjectPair("recon", reconXML));
        for(Privilege p : PrivilegeHelper.getReconPrivileges())
        {
            if(o.isPrivileged(p.getPrivilege()))
                reconXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
        }

        // The admin section has the same site condition as jss_settings. Unlike the other
        // sections, it lists the names of whole privilege sets that the group satisfies, via
        // hasPrivilegeSet, not single privilege strings.
        if(site == null || site != null && !site.isAssigned())
        {
            List<XMLObjectPair> casperAdminXML = new ArrayList<XMLObjectPair>();
            privilegesXML.add(new XMLObjectPair("casper_admin", casperAdminXML));
            for(PrivilegeSet ps : PrivilegeHelper.getCasperAdminPrivilegeSets())
            {
                if(ps.hasPrivilegeSet(o))
                    casperAdminXML.add(new XMLObjectPair("privilege", ps.getName()));
            }

        }
        List<XMLObjectPair> casperRemoteXML = new ArrayList<XMLObjectPair>();
        privilegesXML.add(new XMLObjectPair("casper_remote", casperRemoteXML));
        for(Privilege p : PrivilegeHelper.getCasperRemotePrivileges())
        {
            if(o.isPrivileged(p.getPrivilege()))
                casperRemoteXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
        }

        List<XMLObjectPair> casperImagingXML = new ArrayList<XMLObjectPair>();
        privilegesXML.add(new XMLObjectPair("casper_imaging", casperImagingXML));
        for(Privilege p : PrivilegeHelper.getCasperImagingPrivileges())
        {
            if(o.isPrivileged(p.getPrivilege()))
                casperImagingXML.add(new XMLObjectPair("privilege", p.getPrivilege()));
        }

        // Each member user ID is resolved through AccountHelper, and the account's current id and
        // name are written, not the stored ID alone.
        List<XMLObjectPair> membersXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("members", membersXML));
        for(Integer userID : o.getMemberUserIDs())
        {
            Account user = AccountHelper.getUserByID(userID.intValue());
            List<XMLObjectPair> userXML = new ArrayList<XMLObjectPair>();
            membersXML.add(new XMLObjectPair("user", userXML));
            userXML.add(new XMLObjectPair("id", Integer.valueOf(user.getID())));
            userXML.add(new XMLObjectPair("name", user.getName()));
        }

        return objectXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        // Parses the children of the request's root element into the pair tree that createObject
        // and updateObject receive as elements.
        List<XMLObjectPair> elements = parse_group(root.getChildNodes());
        return elements;
    }

    protected List<XMLObjectPair> parse_group(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        // Node kinds are told apart by DOM node name. "#text" nodes, such as whitespace between
        // elements, are dropped. Comment nodes are not dropped: they have no children, so a
        // comment becomes a ("#comment", "") pair.
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            // The four structured sections go to their own parsers. Any other element is a leaf:
            // with no children it maps to "", and with one child it maps to that child's trimmed
            // text content. An element with two or more child nodes, such as mixed text and tags,
            // is silently left out.
            if("privileges".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_privileges(x)));
            else if("site".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, (new APIScopeSiteUtils()).parse_site(x)));
            else if("ldap_server".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_ldap_server(x)));
            else if("members".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_members(x)));
            else if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }
    /**
     * Flattens the ldap_server block into name/text pairs, e.g. <id> 4 </id> gives ("id", "4").
     * Nested structure is not kept, because a single child element contributes its whole text
     * content.
     */
    protected List<XMLObjectPair> parse_ldap_server(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName)) 
                    continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
        return arguments;
    }
    /**
     * Dispatches each privilege category to its parser. An unknown element inside privileges falls
     * back to the same leaf rule as in parse_group, so it is kept as a plain pair and not
     * rejected.
     */
    protected List<XMLObjectPair> parse_privileges(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            // Inter-element whitespace must be skipped here as well; otherwise indentation text
            // would pass the leaf rule as a "#text" pair.
            if("#text".equals(nodeName))
                continue;
            if("jss_objects".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_jss_objects(x)));
            else if("jss_settings".equals(nodeName)) 
                arguments.add(new XMLObjectPair(nodeName, parse_jss_settings(x)));
            else if("jss_actions".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_jss_actions(x)));
            else if("recon".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_recon(x)));
            else if("casper_admin".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_casper_admin(x)));
            else if("casper_remote".equals(nodeName)) 
                arguments.add(new XMLObjectPair(nodeName, parse_casper_remote(x)));
            else if("casper_imaging".equals(nodeName)) 
                arguments.add(new XMLObjectPair(nodeName, parse_casper_imaging(x)));
            else if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
        return arguments;
    } 
    /**
     * Each <privilege> child becomes a ("privilege", text) pair, and repeated names are all kept
     * in document order, e.g. two privilege elements give two pairs. An empty <privilege/> gives
     * ("privilege", "").
     */
    protected List<XMLObjectPair> parse_jss_objects(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }
    /**
     * Uses the same leaf-only parse as parse_jss_objects. Any grouping between actions and other
     * privileges is kept only by the section pair this list is wrapped in.
     */
    protected List<XMLObjectPair> parse_jss_actions(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }
    /**
     * Settings privileges are parsed the same way. Whether create or delete entries here are
     * honoured is left to set_group.
     */
    protected List<XMLObjectPair> parse_jss_settings(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }
    /**
     * Recon privileges are parsed with the identical leaf rule. An element with more than one
     * child node is dropped, not flattened.
     */
    protected List<XMLObjectPair> parse_recon(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }
    /**
     * Entries in this admin section are privilege-set names, matching what mapObjectToXML writes
     * for this section. They are parsed as plain text pairs all the same.
     */
    protected List<XMLObjectPair> parse_casper_admin(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }
    /**
     * Remote privileges are parsed with the same leaf rule as the other categories.
     */
    protected List<XMLObjectPair> parse_casper_remote(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }
    /**
     * Imaging privileges are parsed with the same leaf rule as the other categories.
     */
    protected List<XMLObjectPair> parse_casper_imaging(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }

        return arguments;
    }
    /**
     * Only <user> children are kept. Any other element under members is ignored entirely, not even
     * kept as a leaf pair.
     */
    protected List<XMLObjectPair> parse_members(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            // Each user becomes ("user", list of its id/name pairs), e.g. <user><id>7</id></user>
            // gives ("user", [("id", "7")]).
            if("user".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_member(x)));
        }

        return arguments;
    }
    /**
     * Reads one member's fields with the leaf rule. Both id and name may appear, and resolving
     * them is left to set_group.
     */
    protected List<XMLObjectPair> parse_member(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
                continue;
            if(x.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if(x.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
        return arguments;
    } 
    @Override
    protected CRUDStatus<AccountGroup> createObject(List<XMLObjectPair> elements)
    {
        // Starts from a blank group, so any field absent from the request keeps AccountGroup's
        // default value.
        AccountGroup accountGroup = new AccountGroup();
        CRUDStatus<AccountGroup> status = new CRUDStatus<AccountGroup>(true, accountGroup);
        // set_group returns a blank string on success and an error message otherwise. Validation
        // runs only when that string is blank.
        String worked = accountGroup.set_group(getObjectDefinition(elements));
        if(StringUtils.isBlank(worked))
        {
            // Required-field checks run before the duplicate test. If both fail, the later
            // "Duplicate name" message replaces "Group name is required".
            status = checkRequiredFields(status);
            // On create, any existing group with this name is a conflict, since the new group has
            // no stored identity yet.
            AccountGroup check = AccountGroupHelper.getUserGroupByName(accountGroup.getName());
            if(check != null)
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }
    
    @Override
    protected CRUDStatus<AccountGroup> updateObject(AccountGroup crudObject, List<XMLObjectPair> elements)
    {
        // Changes are applied to a copy, so a failed parse or validation leaves the loaded group
        // as it was. The base class receives the copy through the status.
        AccountGroup accountGroup = (crudObject).getCopy();
        CRUDStatus<AccountGroup> status = new CRUDStatus<AccountGroup>(true, accountGroup);
        String worked = accountGroup.set_group(getObjectDefinition(elements));
        if(StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);
            AccountGroup check = AccountGroupHelper.getUserGroupByName(accountGroup.getName());
            // A match counts as a duplicate only when it has a different ID, so saving a group
            // under its own unchanged name passes.
            if(check != null && check.getID() != accountGroup.getID())
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
        } else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    } 
    private CRUDStatus<AccountGroup> checkRequiredFields(
            CRUDStatus<AccountGroup> status)
    {
        // Works on the status's group in place and returns the same status object, so callers may
        // keep either reference.
        AccountGroup group = status.getCrudObject();
        // A blank name, including null or all whitespace, fails the status, but processing
        // continues to the privilege-level normalisation.
        if(StringUtils.isBlank(group.getName()))
        {
            status.setSuccessful(false);
            status.setMessage("Group name is required");
        }
        // Administrator, Auditor and Enrollment are fixed privilege levels, so any individual
        // privileges parsed from the request for such a group are discarded. Custom groups keep
        // theirs.
        if(AccountGroup.PrivilegeLevelType.Administrator.equals(group.getPrivilegeLevel()) || 
            AccountGroup.PrivilegeLevelType.Auditor.equals(group.getPrivilegeLevel()) || 
            AccountGroup.PrivilegeLevelType.Enrollment.equals(group.getPrivilegeLevel()))
        {
            // The clear comes first and the level is then set again to the value it already had;
            // this order is kept.
            group.clearPrivileges();
            group.setPrivilegeLevel(group.getPrivilegeLevel());
        }
        return status;
    } 
}
