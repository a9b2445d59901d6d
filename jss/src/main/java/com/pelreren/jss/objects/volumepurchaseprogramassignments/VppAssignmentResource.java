/*
 * REST resource for VPP assignments that turns stored assignments into nested XMLObjectPair trees
 * and turns incoming XML back into such trees. getObject resolves a single assignment from the
 * "id" URI variable. mapObjectToXML renders the inherited crudObject using the inherited user's
 * current site, and mapObjectsToXMLList renders a filtered summary list. For create and update,
 * mapXMLToObject walks the DOM through one parser per section. createObject and updateObject then
 * feed the parsed pairs to set_vpp_assignment and finish with the required-name check.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VppAssignmentLicenseDisplayBean;
import com.pelreren.jss.store.StoreSearchEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VppAssignmentResource extends APIResource<VppAssignment>
{

    public VppAssignmentResource()
    {
        super(new VppAssignment(), new VppAssignmentHelper());
    }

    /**
     * Returns null unless "id" is non-empty and made only of digits: "12" looks up assignment 12,
     * while "-3", "abc" or a missing id skip the lookup entirely.
     */
    @Override
    protected VppAssignment getObject(Map<String, Object> uriVariables)
    {
        VppAssignment assignment = null;

        String id = (String) uriVariables.get("id");

        if(StringUtils.isNotEmpty(id) && StringUtils.isNumeric(id))
        {
            assignment = VppAssignmentHelper.getVppAssignmentById(Integer.parseInt(id));
        }

        return assignment;
    }

    /**
     * Builds the full document for crudObject in a fixed order: general fields, then the checked
     * licenses per store type, then scope with targets, limitations and exclusions. The admin
     * account is fetched by the assignment's account id so that its id and name can be written
     * under general.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        VppAssignment assignment = crudObject;
        VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccount(assignment.getVppAdminAccountId());

        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        // The root entry names the element and holds the same list that the sections below are
        // appended to, so they become its children; the list method uses the same pattern.
        objectXML.add(new XMLObjectPair("vpp_assignment",objectXML));

        List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("general",generalXML));
        generalXML.add(new XMLObjectPair("id",assignment.getID()));
        generalXML.add(new XMLObjectPair("name",assignment.getName()));
        generalXML.add(new XMLObjectPair("vpp_admin_account_id", account.getID()));
        generalXML.add(new XMLObjectPair("vpp_admin_account_name", account.getName()));

        // Licenses are grouped by store type for the assignment's account, and adamIds holds
        // catalog items for the user's current site; both are inputs to every displayBeansForType
        // call below.
        Site currentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
        Map<StoreSearchEntity, List<VPPProgramLicense>> licensesByType = VPPProgramLicenseHelper.getProgramLicensesByAdminAccountIdByType(assignment.getVppAdminAccountId());
        Set<Long> adamIds = VPPProgramLicenseHelper.adamIdsFromItemsInJssCatalog(currentSite);

        // iPhone and iPad licenses are passed together, so they come back as one list written
        // under ios_apps.
        List<VppAssignmentLicenseDisplayBean> iosApps = VppAssignmentHelper.displayBeansForType(assignment, licensesByType, adamIds, StoreSearchEntity.iPhoneApp, StoreSearchEntity.iPadApp);
        List<VppAssignmentLicenseDisplayBean> macApps = VppAssignmentHelper.displayBeansForType(assignment, licensesByType, adamIds, StoreSearchEntity.MacApp);
        List<VppAssignmentLicenseDisplayBean> ebooks = VppAssignmentHelper.displayBeansForType(assignment, licensesByType, adamIds, StoreSearchEntity.EBook);

        List<XMLObjectPair> iosAppsXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("ios_apps", iosAppsXML));
        for(VppAssignmentLicenseDisplayBean iosApp : iosApps)
        {
            // Only checked beans are written, each with adam_id and name; unchecked licenses of
            // the account are left out of the output.
            if(iosApp.isChecked())
            {
                List<XMLObjectPair> iosAppXML = new ArrayList<XMLObjectPair>();
                iosAppsXML.add(new XMLObjectPair("ios_app", iosAppXML));
                iosAppXML.add(new XMLObjectPair("adam_id", iosApp.getAdamID()));
                iosAppXML.add(new XMLObjectPair("name",iosApp.getName()));
            }
        }

       List<XMLObjectPair> macAppsXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("mac_apps", macAppsXML));
        for(VppAssignmentLicenseDisplayBean macApp : macApps)
        {
            if(macApp.isChecked())
            {
                List<XMLObjectPair> macAppXML = new ArrayList<XMLObjectPair>();
                macAppsXML.add(new XMLObjectPair("mac_app", macAppXML));
                macAppXML.add(new XMLObjectPair("adam_id", macApp.getAdamID()));
                macAppXML.add(new XMLObjectPair("name",macApp.getName()));
            }
        }

       List<XMLObjectPair> ebooksXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("ebooks", ebooksXML));
        for(VppAssignmentLicenseDisplayBean ebook : ebooks)
        {
            if(ebook.isChecked())
            {
                List<XMLObjectPair> ebookXML = new ArrayList<XMLObjectPair>();
                ebooksXML.add(new XMLObjectPair("ebook", ebookXML));
                ebookXML.add(new XMLObjectPair("adam_id", ebook.getAdamID()));
                ebookXML.add(new XMLObjectPair("name",ebook.getName()));
            }
        }

        List<XMLObjectPair> scopeXML = new ArrayList<XMLObjectPair>();

        objectXML.add(new XMLObjectPair("scope",scopeXML));
        // The all-users flag is written first, and the explicit user and user-group targets follow
        // it even when it is true.
        scopeXML.add(new XMLObjectPair("all_jss_users",assignment.isAllUsers()));

        List<XMLObjectPair> userTargetsXML = new ArrayList<XMLObjectPair>();
        scopeXML.add(new XMLObjectPair("jss_users",userTargetsXML));
        // Each targeted user is written with its id and username.
        for(User username:assignment.getUsers())
        {
            List<XMLObjectPair> userXML = new ArrayList<XMLObjectPair>();
            userTargetsXML.add(new XMLObjectPair("user",userXML));
            userXML.add(new XMLObjectPair("id",username.getID()));
            userXML.add(new XMLObjectPair("name",username.getUsername()));
        }

        List<XMLObjectPair> groupTargetsXML = new ArrayList<XMLObjectPair>();
        scopeXML.add(new XMLObjectPair("jss_user_groups",groupTargetsXML));
        for(UserGroup group:assignment.getUserObjectGroups())
        {
            List<XMLObjectPair> userGroupXML = new ArrayList<XMLObjectPair>();
            groupTargetsXML.add(new XMLObjectPair("user_group",userGroupXML));
            userGroupXML.add(new XMLObjectPair("id",group.getID()));
            userGroupXML.add(new XMLObjectPair("name",group.getName()));
        }

        // User group limitation targets
        List<XMLObjectPair> limitationsXML = new ArrayList<XMLObjectPair>();
        // Limitation groups are LDAP objects, so only their name is written and no id.
        scopeXML.add(new XMLObjectPair("limitations",limitationsXML));
        List<XMLObjectPair> groupLimitationsXML = new ArrayList<XMLObjectPair>();
        limitationsXML.add(new XMLObjectPair("user_groups",groupLimitationsXML));
        for(LDAPObject group:assignment.getUserGroups())
        {
            List<XMLObjectPair> userGroupXML = new ArrayList<XMLObjectPair>();
            groupLimitationsXML.add(new XMLObjectPair("user_group",userGroupXML));
            userGroupXML.add(new XMLObjectPair("name",group.getName()));
        }

        // Exclusions
        List<XMLObjectPair> exclusionsXML = new ArrayList<XMLObjectPair>();
        scopeXML.add(new XMLObjectPair("exclusions",exclusionsXML));
        List<XMLObjectPair> userExclusionsXML = new ArrayList<XMLObjectPair>();
        exclusionsXML.add(new XMLObjectPair("jss_users",userExclusionsXML));
        // Exclusions store user ids, so each one is resolved through UserHelper to write the
        // username; the id itself is not written.
        for(Integer excludedUserId:assignment.getExcludedUserIDs())
        {
            int uid = excludedUserId.intValue();
            User u = UserHelper.getUserById(uid);
            List<XMLObjectPair> userXML = new ArrayList<XMLObjectPair>();
            userExclusionsXML.add(new XMLObjectPair("user",userXML));
            userXML.add(new XMLObjectPair("name",u.getUsername()));
        }

        List<XMLObjectPair> userGroupExclusionsXML = new ArrayList<XMLObjectPair>();
        exclusionsXML.add(new XMLObjectPair("user_groups",userGroupExclusionsXML));
        // LDAP group exclusions carry only a name, while the JSS user group exclusions below carry
        // both id and name; both use the element name user_group under different parents.
        for(LDAPObject group:assignment.getExcludedUserGroups())
        {
            List<XMLObjectPair> userGroupXML = new ArrayList<XMLObjectPair>();
            userGroupExclusionsXML.add(new XMLObjectPair("user_group",userGroupXML));
            userGroupXML.add(new XMLObjectPair("name",group.getName()));
        }

        List<XMLObjectPair> groupObjectExclusionsXML = new ArrayList<XMLObjectPair>();
        exclusionsXML.add(new XMLObjectPair("jss_user_groups",groupObjectExclusionsXML));
        for(UserGroup group:assignment.getExcludedUserObjectGroups())
        {
            List<XMLObjectPair> userObjectGroupsXML = new ArrayList<XMLObjectPair>();
            groupObjectExclusionsXML.add(new XMLObjectPair("user_group",userObjectGroupsXML));
            userObjectGroupsXML.add(new XMLObjectPair("id",group.getID()));
            userObjectGroupsXML.add(new XMLObjectPair("name",group.getName()));
        }

        return objectXML;
    }

    /**
     * Returns a summary list with only id, admin account id and name for each assignment. Both the
     * size and the entries are computed with the requesting user, through APIUtils.objectCount and
     * SiteIterable, rather than from the raw result count. Any exception is logged at debug level
     * and the list built so far is returned, so a failure mid-loop yields a partial list rather
     * than an error.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();
        try
        {
            List<VppAssignment> results =  VppAssignmentHelper.getAllVppAssignments();
            objectListXML.add(new XMLObjectPair("vpp_assignments", objectListXML));
            objectListXML.add(new XMLObjectPair("size",APIUtils.objectCount(results,user)));
            for(VppAssignment o:new SiteIterable<VppAssignment>(results,user))
            {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("vpp_assignment", objectXML));
                objectXML.add(new XMLObjectPair("id",o.getID()));
                objectXML.add(new XMLObjectPair("vpp_admin_account_id", o.getVppAdminAccountId()));
                objectXML.add(new XMLObjectPair("name",o.getName()));
            }
        }
        catch (Exception e)
        {
            jamfLog.debug("Exception in network segment mapXMLObjectsToList" + e);
        }

        return objectListXML;
    }


    /**
     * Only the root's children are handed on, so the root element's own name is not checked here.
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        List<XMLObjectPair> elements;

        NodeList nl = root.getChildNodes();

        elements = parse_vpp_assignment(nl);
        return elements;
    }

    /**
     * Maps each top-level element to a pair. general, ios_apps, mac_apps and ebooks go to their
     * own parsers, and scope goes to APIScopeSiteUtils. Any other element becomes "" when empty or
     * its trimmed text when it has one child, so <name> Foo </name> yields ("name", "Foo").
     * Unknown elements with two or more children are dropped silently.
     */
    protected List<XMLObjectPair> parse_vpp_assignment(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i=0; i<nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            // Whitespace between elements arrives as "#text" nodes; skipping them leaves only
            // element children to dispatch.
            if("#text".equals(nodeName))
            {
                continue;
            }
            else
            {
                if("general".equals(nodeName))
                    arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
                else if("ios_apps".equals(nodeName))
                    arguments.add(new XMLObjectPair(nodeName, parse_ios_apps(x)));
                else if("mac_apps".equals(nodeName))
                    arguments.add(new XMLObjectPair(nodeName, parse_mac_apps(x)));
                else if("ebooks".equals(nodeName))
                    arguments.add(new XMLObjectPair(nodeName, parse_ebooks(x)));
                else if("scope".equals(nodeName))
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
                else if(x.getLength() == 0)
                    arguments.add(new XMLObjectPair(nodeName, ""));
                else if(x.getLength() == 1)
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * The general section is flat, so every child is read with the leaf rule; a nested element
     * with more than one child is dropped.
     */
    protected List<XMLObjectPair> parse_general(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i=0; i<nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
            {
                continue;
            }
            else
            {
                if(x.getLength() == 0)
                    arguments.add(new XMLObjectPair(nodeName, ""));
                else if(x.getLength() == 1)
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Each ios_app becomes a pair whose value is the adam_id/name list from parse_license; other
     * children fall back to the leaf rule.
     */
    protected List<XMLObjectPair> parse_ios_apps(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i=0; i<nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
            {
                continue;
            }
            else
            {
                if("ios_app".equals(nodeName))
                    arguments.add(new XMLObjectPair(nodeName, parse_license(x)));
                else if(x.getLength() == 0)
                    arguments.add(new XMLObjectPair(nodeName, ""));
                else if(x.getLength() == 1)
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Shared by the iOS, Mac and ebook parsers. It reads leaf elements such as adam_id and name as
     * trimmed text, so <adam_id> 42 </adam_id> becomes ("adam_id", "42").
     */
    protected List<XMLObjectPair> parse_license(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i=0; i<nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
            {
                continue;
            }
            else
            {
                if(x.getLength() == 0)
                    arguments.add(new XMLObjectPair(nodeName, ""));
                else if(x.getLength() == 1)
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Same shape as parse_ios_apps, but it matches mac_app entries.
     */
    protected List<XMLObjectPair> parse_mac_apps(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i=0; i<nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
            {
                continue;
            }
            else
            {
                if("mac_app".equals(nodeName))
                    arguments.add(new XMLObjectPair(nodeName, parse_license(x)));
                else if(x.getLength() == 0)
                    arguments.add(new XMLObjectPair(nodeName, ""));
                else if(x.getLength() == 1)
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Same shape as parse_ios_apps, but it matches ebook entries.
     */
    protected List<XMLObjectPair> parse_ebooks(NodeList nl)
    {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for(int i=0; i<nl.getLength(); i++)
        {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if("#text".equals(nodeName))
            {
                continue;
            }
            else
            {
                if("ebook".equals(nodeName))
                    arguments.add(new XMLObjectPair(nodeName, parse_license(x)));
                else if(x.getLength() == 0)
                    arguments.add(new XMLObjectPair(nodeName, ""));
                else if(x.getLength() == 1)
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }
        return arguments;
    }

    /**
     * Starts with a status already marked successful on a fresh assignment. set_vpp_assignment
     * returns a blank string on success and a message otherwise; that message becomes the failure
     * reason, and the name check runs only when there is no message.
     */
    @Override
    protected CRUDStatus<VppAssignment> createObject(List<XMLObjectPair> elements)
    {
        VppAssignment assignment = new VppAssignment();
        CRUDStatus<VppAssignment> status = new CRUDStatus<VppAssignment>(true,assignment);

        String worked = assignment.set_vpp_assignment(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Runs the same flow as createObject but on crudObject.getCopy(), so the parsed values are
     * applied to the returned object and not directly to crudObject.
     */
    @Override
    protected CRUDStatus<VppAssignment> updateObject(VppAssignment crudObject, List<XMLObjectPair> elements)
    {
        VppAssignment assignment = crudObject.getCopy();
        CRUDStatus<VppAssignment> status = new CRUDStatus<VppAssignment>(true,assignment);

        String worked = assignment.set_vpp_assignment(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Name is the only required field. A null, empty or whitespace-only name marks the status
     * failed with "Name is required", and the same status object is returned either way.
     */
    private CRUDStatus<VppAssignment> checkRequiredFields(CRUDStatus<VppAssignment> status)
    {
        VppAssignment assignment = status.getCrudObject();

        if (StringUtils.isBlank(assignment.getName()))
        {
            status.setSuccessful(false);
            status.setMessage("Name is required");
            return status;
        }

        return status;
    }

}
