/*
 * Exposes MacApp records through an XML API resource. Reads find one app by URL-decoded name or
 * numeric id and serialize it into nested XMLObjectPair lists, limited to the sections named in
 * the "subset" URI variable; a separate read lists every app with only its id and name. Writes go
 * the other way: parse_mac_app and its helpers turn a DOM element into nested name/value pairs,
 * which createObject or updateObject pass to set_mac_app before validating the result. Validation
 * checks required text fields and rejects mobile-device scope. It also applies site rules to
 * scoped and excluded computers and computer groups for the requesting user, and checks VPP
 * device-assignment settings. The subset bitmask, crudObject, user and jamfLog are inherited and
 * shared across these methods.
 */
package com.pelreren.jss.objects.macapp;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.utils.DateUtils;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This class is a wrapper resource for the MacApp object.  This class is responsible
 * for translating between the MacApp object and the xml representation, and for
 * validating a MacApp object before it is created or updated.
 */
public class MacAppResource extends APIResource<MacApp>
{
    /**
     * Section flags are distinct powers of two, so any mix of them fits in the inherited subset
     * bitmask and each one is tested on its own with a bitwise AND.
     */
    private static final int General = 1;
    private static final int Scope = 2;
    private static final int SelfService = 4;
    private static final int VPPCodes = 8;
    private static final int VPP = 16;

    /**
     * Hands the base resource a fresh MacApp and a MacAppHelper to work with.
     */
    public MacAppResource()
    {
        super(new MacApp(), new MacAppHelper());
    }

    @Override
    protected MacApp getObject(Map<String, Object> uriVariables)
    {
        // Returns null when neither a usable name nor a usable id is present in the URI variables.
        MacApp o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        // The name takes precedence: when both name and id are supplied, the id is ignored.
        if (StringUtils.isNotBlank(name))
        {
            try
            {
                // Path segments arrive percent-encoded, so "My%20App" becomes "My App" before the
                // lookup, and surrounding whitespace is trimmed.
                name = URLDecoder.decode(name, "UTF-8").trim();
            }
            catch (UnsupportedEncodingException e)
            {
                // UTF-8 is always supported; keep the raw name
            }
            // On a decoding failure the undecoded name is used as it stands.
            o = MacAppHelper.getMacAppByName(name);
        }
        else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id))
        {
            o = MacAppHelper.getMacAppByID(id);
        }

        return o;
    }


    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        // crudObject is the app already resolved for this request; every section below reads from
        // it.
        MacApp o = crudObject;
        String subsets = (String) uriVariables.get("subset");
        // With no subset requested, all bits up to 0x1000 are set, which covers all five section
        // flags (1 + 2 + 4 + 8 + 16 = 31), so the full record is produced.
        if(StringUtils.isBlank(subsets))
        {
            subset |= 0x1fff;
        }
        else
        {
            // Matching is case-insensitive and works by substring, so any separator can join
            // section names, for example "General&Scope".
            subsets = subsets.toLowerCase();
            if(subsets.indexOf("general") != -1)
            {
                subset |= General;
            }
            if(subsets.indexOf("scope") != -1)
            {
                subset |= Scope;
            }
            if(subsets.indexOf("selfservice") != -1 || subsets.indexOf("self_service") != -1)
            {
                subset |= SelfService;
            }
            if(subsets.indexOf("vppcodes") != -1 || subsets.indexOf("vpp_codes") != -1)
            {
                subset |= VPPCodes;
            }
            // "vppcodes" and "vpp_codes" also contain "vpp", so asking for VPP codes sets this
            // flag as well: "general&vpp_codes" yields 1 + 8 + 16 = 25, and both vpp sections are
            // emitted.
            if(subsets.indexOf("vpp") != -1)
            {
                subset |= VPP;
            }
        }
        // Sections are appended in a fixed order (general, scope, self_service, vpp_codes, vpp),
        // whatever order the subset string names them in.
        List<XMLObjectPair> macAppXML = new ArrayList<>();
        // The first entry carries the root element name "mac_application", paired with the same
        // list that the section pairs are appended to after it.
        macAppXML.add(new XMLObjectPair("mac_application", macAppXML));

        if((subset & General) != 0)
        {
            List<XMLObjectPair> generalXML = new ArrayList<>();
            macAppXML.add(new XMLObjectPair("general", generalXML));
            // The general block holds the identifying fields, the single category and the site.
            generalXML.add(new XMLObjectPair("id", o.getID()));
            generalXML.add(new XMLObjectPair("name", o.getName()));
            generalXML.add(new XMLObjectPair("version", o.getVersion()));
            generalXML.add(new XMLObjectPair("is_free", o.isFree()));
            generalXML.add(new XMLObjectPair("bundle_id", o.getBundleID()));
            generalXML.add(new XMLObjectPair("url", o.getiTunesStoreURL()));

            List<XMLObjectPair> categoryXML = new ArrayList<>();
            generalXML.add(new XMLObjectPair("category", categoryXML));
            {
                // The category is looked up by the app's category ID at render time. When no
                // category is found, a placeholder with id -1 and name "None" is written, so the
                // element is never empty.
                Category c = CategoryHelper.getCategoryByID(o.getCategoryID());
                if (c == null)
                {
                    categoryXML.add(new XMLObjectPair("id", -1));
                    categoryXML.add(new XMLObjectPair("name", "None"));
                }
                else
                {
                    categoryXML.add(new XMLObjectPair("id", c.getID()));
                    categoryXML.add(new XMLObjectPair("name", c.getName()));
                }
            }

            // Site output is built by the shared scope/site helper, so its shape matches other
            // resources that use the same helper.
            generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
        }

        // The scope section emits three groups in turn: targets, then limitations, then
        // exclusions. Each collection is written as a wrapper element that stays present, and
        // empty, when the app has no entries of that kind.
        if((subset & Scope) != 0)
        {
            List<XMLObjectPair> scopeXML = new ArrayList<>();
            macAppXML.add(new XMLObjectPair("scope", scopeXML));
            // These two booleans mark blanket targeting; the explicit target lists below are
            // written either way.
            scopeXML.add(new XMLObjectPair("all_computers", o.isAllComputers()));
            scopeXML.add(new XMLObjectPair("all_jss_users", o.isAllUsers()));

            List<XMLObjectPair> computersXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("computers", computersXML));
            // Computers are written with their UDID as well as id and name, unlike the other
            // target types, which carry only id and name.
            for (ComputerShell cs : o.getComputers())
            {
                List<XMLObjectPair> computerXML = new ArrayList<>();
                computersXML.add(new XMLObjectPair("computer", computerXML));
                computerXML.add(new XMLObjectPair("id", cs.getID()));
                computerXML.add(new XMLObjectPair("name", cs.getName()));
                computerXML.add(new XMLObjectPair("udid", cs.getUDID()));
            }

            List<XMLObjectPair> computerGroupTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("computer_groups", computerGroupTargetsXML));
            for (ComputerGroup cg : o.getComputerGroups())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                computerGroupTargetsXML.add(new XMLObjectPair("computer_group", objectXML));
                objectXML.add(new XMLObjectPair("id", cg.getID()));
                objectXML.add(new XMLObjectPair("name", cg.getName()));
            }

            List<XMLObjectPair> buildingTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("buildings", buildingTargetsXML));
            for (Building b : o.getBuildings())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                buildingTargetsXML.add(new XMLObjectPair("building", objectXML));
                objectXML.add(new XMLObjectPair("id", b.getID()));
                objectXML.add(new XMLObjectPair("name", b.getName()));
            }

            List<XMLObjectPair> departmentTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("departments", departmentTargetsXML));
            for (Department d : o.getDepartments())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                departmentTargetsXML.add(new XMLObjectPair("department", objectXML));
                objectXML.add(new XMLObjectPair("id", d.getID()));
                objectXML.add(new XMLObjectPair("name", d.getName()));
            }

            List<XMLObjectPair> userTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("jss_users", userTargetsXML));
            // JSS users are written under their username, taken from getUsername, as the name
            // element.
            for (User jssUser : o.getUsers())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                userTargetsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("id", jssUser.getID()));
                objectXML.add(new XMLObjectPair("name", jssUser.getUsername()));
            }

            List<XMLObjectPair> groupTargetsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("jss_user_groups", groupTargetsXML));
            for (UserGroup group : o.getUserObjectGroups())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                groupTargetsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("id", group.getID()));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            // Limitations narrow the targets by user, LDAP user group or network segment.
            List<XMLObjectPair> limitationsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("limitations", limitationsXML));

            List<XMLObjectPair> userLimitationsXML = new ArrayList<>();
            limitationsXML.add(new XMLObjectPair("users", userLimitationsXML));
            // Username limitations carry only a name, with no id element, because the entry holds
            // only a username string.
            for (DeployableObject.Username username : o.getUsernames())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                userLimitationsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("name", username.getUsername()));
            }

            List<XMLObjectPair> groupLimitationsXML = new ArrayList<>();
            limitationsXML.add(new XMLObjectPair("user_groups", groupLimitationsXML));
            // LDAP user groups appear here as "user_groups", separate from the JSS user groups
            // written under "jss_user_groups" above.
            for (LDAPObject group : o.getUserGroups())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                groupLimitationsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("id", group.getID()));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            List<XMLObjectPair> networkSegmentLimitationsXML = new ArrayList<>();
            limitationsXML.add(new XMLObjectPair("network_segments", networkSegmentLimitationsXML));
            for (NetworkSegment segment : o.getNetworkSegments())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                networkSegmentLimitationsXML.add(new XMLObjectPair("network_segment", objectXML));
                objectXML.add(new XMLObjectPair("id", segment.getID()));
                objectXML.add(new XMLObjectPair("name", segment.getName()));
            }

            // The exclusions mirror the target and limitation lists, using the same element names
            // under an "exclusions" wrapper.
            List<XMLObjectPair> exclusionsXML = new ArrayList<>();
            scopeXML.add(new XMLObjectPair("exclusions", exclusionsXML));

            List<XMLObjectPair> computerExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("computers", computerExclusionsXML));
            for (ComputerShell cs : o.getExcludedComputers())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                computerExclusionsXML.add(new XMLObjectPair("computer", objectXML));
                objectXML.add(new XMLObjectPair("id", cs.getID()));
                objectXML.add(new XMLObjectPair("name", cs.getName()));
                objectXML.add(new XMLObjectPair("udid", cs.getUDID()));
            }

            List<XMLObjectPair> computerGroupExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("computer_groups", computerGroupExclusionsXML));
            for (ComputerGroup cg : o.getExcludedComputerGroups())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                computerGroupExclusionsXML.add(new XMLObjectPair("computer_group", objectXML));
                objectXML.add(new XMLObjectPair("id", cg.getID()));
                objectXML.add(new XMLObjectPair("name", cg.getName()));
            }

            List<XMLObjectPair> buildingExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("buildings", buildingExclusionsXML));
            for (Building b : o.getExcludedBuildings())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                buildingExclusionsXML.add(new XMLObjectPair("building", objectXML));
                objectXML.add(new XMLObjectPair("id", b.getID()));
                objectXML.add(new XMLObjectPair("name", b.getName()));
            }

            List<XMLObjectPair> departmentExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("departments", departmentExclusionsXML));
            for (Department d : o.getExcludedDepartments())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                departmentExclusionsXML.add(new XMLObjectPair("department", objectXML));
                objectXML.add(new XMLObjectPair("id", d.getID()));
                objectXML.add(new XMLObjectPair("name", d.getName()));
            }

            List<XMLObjectPair> jssUserExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("jss_users", jssUserExclusionsXML));
            // Excluded JSS users are stored only as IDs, so each one is resolved through
            // UserHelper at render time to get its id and username.
            for (Integer userID : o.getExcludedUserIDs())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                jssUserExclusionsXML.add(new XMLObjectPair("user", objectXML));
                User user = UserHelper.getUserById(userID);
                objectXML.add(new XMLObjectPair("id", user.getID()));
                objectXML.add(new XMLObjectPair("name", user.getUsername()));
            }

            List<XMLObjectPair> jssGroupObjectExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("jss_user_groups", jssGroupObjectExclusionsXML));
            for (UserGroup group : o.getExcludedUserObjectGroups())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                jssGroupObjectExclusionsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("id", group.getID()));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            List<XMLObjectPair> userExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("users", userExclusionsXML));
            // Excluded usernames, like the username limitations, are written by name only.
            for (DeployableObject.Username u : o.getExcludedUsernames())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                userExclusionsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("name", u.getUsername()));
            }

            List<XMLObjectPair> userGroupExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("user_groups", userGroupExclusionsXML));
            for (LDAPObject group : o.getExcludedUserGroups())
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                userGroupExclusionsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("id", group.getID()));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            List<XMLObjectPair> networkSegmentExclusionsXML = new ArrayList<>();
            exclusionsXML.add(new XMLObjectPair("network_segments", networkSegmentExclusionsXML));
            for (NetworkSegment n : o.getExcludedNetworkSegments())
            {
                List<XMLObjectPair> networkSegmentXML = new ArrayList<>();
                networkSegmentExclusionsXML.add(new XMLObjectPair("network_segment", networkSegmentXML));
                networkSegmentXML.add(new XMLObjectPair("id", n.getID()));
                networkSegmentXML.add(new XMLObjectPair("name", n.getName()));
            }
        }

        // The self-service section holds button text, description, icon, featuring, categories
        // and, depending on a global setting, notification fields.
        if((subset & SelfService) != 0)
        {
            List<XMLObjectPair> selfServiceXML = new ArrayList<>();
            macAppXML.add(new XMLObjectPair("self_service", selfServiceXML));

            selfServiceXML.add(new XMLObjectPair("install_button_text", o.getInstallButtonText()));
            selfServiceXML.add(new XMLObjectPair("self_service_description", o.getSelfServiceDescription()));
            selfServiceXML.add(new XMLObjectPair("force_users_to_view_description", o.isForceUsersToViewDescription()));

            // The icon wrapper is always written; it stays empty when the app has no icon.
            List<XMLObjectPair> selfServiceIconXML = new ArrayList<>();
            selfServiceXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));
            Icon icon = o.getIcon();
            if (icon != null)
            {
                selfServiceIconXML.add(new XMLObjectPair("id", icon.getID()));
                selfServiceIconXML.add(new XMLObjectPair("uri", icon.getDownloadURL()));
                // The icon's raw bytes are Base64-encoded so that binary content can travel inside
                // the XML text.
                String iconData = new Base64Encoder().encode(o.getIconContents());
                selfServiceIconXML.add(new XMLObjectPair("data", iconData));
            }

            selfServiceXML.add(new XMLObjectPair("feature_on_main_page", o.isFeatureOnMainPage()));

            List<XMLObjectPair> categoriesXML = new ArrayList<>();
            selfServiceXML.add(new XMLObjectPair("self_service_categories", categoriesXML));
            // Walks every known category and keeps those whose ID is in the app's category ID set.
            // The output therefore follows the global category order, and IDs with no matching
            // category are left out.
            for (Category category : CategoryHelper.getCategories())
            {
                if (o.getCategoryIDs().contains(category.getID()))
                {
                    List<XMLObjectPair> categoryXML = new ArrayList<>();
                    categoriesXML.add(new XMLObjectPair("category", categoryXML));
                    categoryXML.add(new XMLObjectPair("id", category.getID()));
                    categoryXML.add(new XMLObjectPair("name", category.getName()));
                    // display_in is always true, because only categories the app is shown in reach
                    // this point; feature_in reflects whether the ID is also in the featured set.
                    categoryXML.add(new XMLObjectPair("display_in", true));
                    categoryXML.add(new XMLObjectPair("feature_in", o.getFeaturedCategoryIDs().contains(category.getID())));
                }
            }
            // Notification fields are added only while self-service notifications are switched on
            // globally; otherwise the three elements are absent, not empty.
            if (SelfServiceHelper.getSelfService().isNotificationsEnabled())
            {
                selfServiceXML.add(new XMLObjectPair("notification", o.getNotification().isEnabled()));
                selfServiceXML.add(new XMLObjectPair("notification_subject", o.getNotification().getSubject()));
                selfServiceXML.add(new XMLObjectPair("notification_message", o.getNotification().getMessage()));
            }
        }

        // Each volume purchase code is written with its redemption status, display-formatted
        // redemption date, redeeming user and device.
        if((subset & VPPCodes) != 0)
        {
                List<XMLObjectPair> vppCodesXML = new ArrayList<>();
                macAppXML.add(new XMLObjectPair("vpp_codes", vppCodesXML));
                for (VolumePurchaseCode code : o.getVppCodes())
                {
                    List<XMLObjectPair> vppCodeXML = new ArrayList<>();
                    vppCodesXML.add(new XMLObjectPair("vpp_code", vppCodeXML));
                    vppCodeXML.add(new XMLObjectPair("code", code.getCode()));
                    // The status is derived from a single flag: a redeemed code shows "Redeemed"
                    // and every other code shows "Available".
                    vppCodeXML.add(new XMLObjectPair("status", code.isRedeemed() ? "Redeemed" : "Available"));
                    vppCodeXML.add(new XMLObjectPair("date", DateUtils.getDisplayDateTime(code.getDateRedeemed())));
                    vppCodeXML.add(new XMLObjectPair("username", code.getUsedByUser()));
                    // The device is written as "id:name" only when the stored device ID is
                    // positive and the device still resolves; for example, ID 42 with list name
                    // "Lab iMac" gives "42:Lab iMac". Otherwise an empty string is written.
                    vppCodeXML.add(new XMLObjectPair("device", code.getUsedByMobileDeviceID() > 0 && code.getMobileDevice() != null
                            ? (code.getUsedByMobileDeviceID() + ":" + code.getMobileDevice().getNameForList())
                            : ""));
                }
        }

        // The vpp section carries the device-based licensing flag and the admin account ID that
        // checkRequiredFields validates together.
        if((subset & VPP) != 0)
        {
            List<XMLObjectPair> vppXml = new ArrayList<>();
            macAppXML.add(new XMLObjectPair("vpp", vppXml));
            vppXml.add(new XMLObjectPair("assign_vpp_device_based_licenses", o.isAssignVppDeviceBasedLicenses()));
            vppXml.add(new XMLObjectPair("vpp_admin_account_id", o.getVppAdminAccountId()));
        }
        // The caller turns this nested list into the response XML; each pair's value is either a
        // scalar or a further list of pairs.
        return macAppXML;
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        // The list is created before the try block, so a failure midway still returns whatever had
        // been added by then.
        List<XMLObjectPair> objectListXML = new ArrayList<>();

        try
        {
            List<MacApp> results = MacAppHelper.getMacApps();
            // As with the single-app view, the first entry names the root element and points at
            // this same list.
            objectListXML.add(new XMLObjectPair("mac_applications", objectListXML));
            // The size and the loop below both take the requesting user, so the count and the
            // listed entries come from the same user-aware helpers.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
            // Only id and name are written per app; the full record needs the single-object
            // endpoint.
            for (MacApp o : new SiteIterable<>(results, user))
            {
                List<XMLObjectPair> objectXML = new ArrayList<>();
                objectListXML.add(new XMLObjectPair("mac_application", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name",o.getName()));
            }
        }
        catch (Exception e)
        {
            // Any exception is logged at debug level only and does not reach the caller, which
            // receives the partial list.
            jamfLog.debug("Exception in macApp mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        // Parsing starts at the root's children, so the root element's own name is not checked
        // here.
        NodeList nodes = root.getChildNodes();
        // Returns name/value pairs whose values are strings for leaf elements and nested lists for
        // known sections.
        List<XMLObjectPair> elements = parse_mac_app(nodes);
        return elements;
    }

    /**
     * Converts the top-level children of the posted XML into pairs that getObjectDefinition later
     * consumes.
     */
    protected List<XMLObjectPair> parse_mac_app(NodeList nodes)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            // Children are read before the name check because leaf handling depends on how many
            // child nodes there are.
            NodeList children = n.getChildNodes();
            String nodeName = n.getNodeName();
            // Whitespace between elements appears as "#text" nodes and is skipped, so indented and
            // compact XML parse the same way.
            if ("#text".equals(nodeName))
                continue;
            // Known sections go to their own parsers, with scope and self_service delegated to the
            // shared APIScopeSiteUtils. Any other element becomes a leaf: no children gives an
            // empty string, and one child gives its trimmed text. An unrecognised element with
            // several children, such as vpp_codes with entries, produces no pair at all.
            if ("general".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_general(children)));
            else if ("scope".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(children)));
            else if ("self_service".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_self_service(children)));
            else if ("vpp".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_vpp(children)));
            else if (children.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if (children.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
        // The pairs keep document order, and repeated element names are kept as separate pairs.
        return arguments;
    }

    /**
     * Parses the general section; category and site are nested, and every other child is read as a
     * trimmed text leaf.
     */
    protected List<XMLObjectPair> parse_general(NodeList nodes)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            NodeList children = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName))
                continue;
            if ("category".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_general_category(children)));
            else if ("site".equals(nodeName))
                arguments.add(new XMLObjectPair(nodeName, parse_site(children)));
            else if (children.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if (children.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
        return arguments;
    }

    /**
     * Flat parser for the category block, usually id and name; nested children beyond a single
     * text node are dropped.
     */
    protected List<XMLObjectPair> parse_general_category(NodeList nodes)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            NodeList children = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName))
                continue;
            if (children.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if (children.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
        return arguments;
    }

    /**
     * Same flat leaf parsing as the category block, applied to the site element's children.
     */
    protected List<XMLObjectPair> parse_site(NodeList nodes)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            NodeList children = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName))
                continue;
            if (children.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if (children.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
        return arguments;
    }

    /**
     * Flat parser for the vpp block; values stay strings here and are interpreted later by
     * set_mac_app.
     */
    protected List<XMLObjectPair> parse_vpp(NodeList nodes)
    {
        List<XMLObjectPair> arguments = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            NodeList children = n.getChildNodes();
            String nodeName = n.getNodeName();
            if ("#text".equals(nodeName))
                continue;
            if (children.getLength() == 0)
                arguments.add(new XMLObjectPair(nodeName, ""));
            else if (children.getLength() == 1)
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
        }
        return arguments;
    }

    @Override
    protected CRUDStatus<MacApp> createObject(List<XMLObjectPair> elements)
    {
        // A brand-new MacApp receives the parsed values, so fields absent from the request keep
        // MacApp's defaults.
        MacApp o = new MacApp();
        // The status starts out successful and wraps the new object; each later check can only
        // turn it into a failure.
        CRUDStatus<MacApp> status = new CRUDStatus<>(true, o);
        // set_mac_app applies the parsed definition and returns a message; a blank result means
        // the values were applied without error.
        String worked = o.set_mac_app(getObjectDefinition(elements));
        if(StringUtils.isBlank(worked))
        {
            // The required-field and scope checks run first and may already mark the status as
            // failed.
            status = checkRequiredFields(status);
            // Any existing app with the same name fails creation. This check runs even after a
            // required-field failure, and its "Duplicate name" message then replaces the earlier
            // one.
            MacApp check = MacAppHelper.getMacAppByName(o.getName());
            if(check != null)
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
            // The primary category is copied from the general category after validation, on both
            // the success and the failure path.
            o.setPrimaryCategoryID(o.getCategoryID());
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    @Override
    protected CRUDStatus<MacApp> updateObject(MacApp crudObject, List<XMLObjectPair> elements)
    {
        // Changes are applied to the object returned by getCopy, not to crudObject directly, and
        // that copy is what the status carries.
        MacApp o = crudObject.getCopy();
        CRUDStatus<MacApp> status = new CRUDStatus<>(true, o);
        String worked = o.set_mac_app(getObjectDefinition(elements));
        if(StringUtils.isBlank(worked))
        {
            status = checkRequiredFields(status);
            // The same name lookup as on create, but a match is allowed when it is this app
            // itself. Renaming app 7 to the name of app 9 fails, while saving app 7 under its own
            // name passes.
            MacApp check = MacAppHelper.getMacAppByName(o.getName());
            if(check != null && check.getID() != o.getID())
            {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }

            // As on create, the primary category follows the general category whatever the
            // validation outcome.
            o.setPrimaryCategoryID(o.getCategoryID());
        }
        else
        {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Returns the same status object it was given, marked failed with a message at the first rule
     * that breaks, or left unchanged when every rule passes.
     */
    private CRUDStatus<MacApp> checkRequiredFields(CRUDStatus<MacApp> status)
    {
        MacApp o = status.getCrudObject();
        // The text fields are checked in a fixed order (name, version, bundle ID, store URL,
        // install button text), and only the first blank one is reported.
        if(StringUtils.isBlank(o.getName()))
        {
            status.setSuccessful(false);
            status.setMessage("MacApp name is required");
        }
        else if(StringUtils.isBlank(o.getVersion()))
        {
            status.setSuccessful(false);
            status.setMessage("MacApp version is required");
        }
        else if(StringUtils.isBlank(o.getBundleID()))
        {
            status.setSuccessful(false);
            status.setMessage("MacApp bundle ID is required");
        }
        else if(StringUtils.isBlank(o.getiTunesStoreURL()))
        {
            status.setSuccessful(false);
            status.setMessage("MacApp iTunes Store URL is required");
        }
        else if(StringUtils.isBlank(o.getInstallButtonText()))
        {
            status.setSuccessful(false);
            status.setMessage("MacApp install button text is required");
        }

        else if(!o.getMobileDevices().isEmpty())
        {
            // Mobile device targets, exclusions and groups are all rejected; any non-empty mobile
            // list fails validation before the computer checks run.
            status.setSuccessful(false);
            status.setMessage("Mobile devices cannot be assigned to an OS X profile");
        }
        else if(!o.getExcludedMobileDevices().isEmpty())
        {
            status.setSuccessful(false);
            status.setMessage("Mobile devices cannot be excluded from an OS X profile");
        }
        else if(!o.getMobileDeviceGroups().isEmpty())
        {
            status.setSuccessful(false);
            status.setMessage("Mobile device groups cannot be assigned to an OS X profile");
        }
        else if(!o.getExcludedMobileDeviceGroups().isEmpty())
        {
            status.setSuccessful(false);
            status.setMessage("Mobile device groups cannot be excluded from an OS X profile");
        }
        else if(o.getComputerIDs() != null)
        {
            // Every target computer must match the app's site rules. If the app has an assigned
            // site, the computer must share that site and the user must have full access or be
            // working in that site. If the app has no site, the computer must have none and the
            // user must have full access. For example, app site 3, computer site 3, and a
            // non-full-access user currently in site 5 fails as "not site-enabled for this user".
            for (Integer id : o.getComputerIDs())
            {
                // Each ID is resolved to a computer and its site before the comparison; the error
                // messages quote the computer's id and name.
                ComputerShell cs = ComputerHelper.getComputerByID(id);
                Site csSite = SiteHelper.getSiteForObject(cs);
                if (o.getSite().isAssigned())
                {
                    if (csSite.isAssigned() && csSite.getID() == o.getSite().getID())
                    {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == csSite.getID())
                        {
                            // A matching computer moves on to the next ID; the first computer that
                            // fails returns at once with its message.
                            continue;
                        }
                        else
                        {
                            status.setSuccessful(false);
                            status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
                            return status;
                        }
                    }
                    else
                    {
                        status.setSuccessful(false);
                        status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this site");
                        return status;
                    }
                }
                else if (csSite.isAssigned() )
                {
                    status.setSuccessful(false);
                    status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is enabled for a site.");
                    return status;
                }
                else if (user.getAccessLevel() != Account.FULL_ACCESS)
                {
                    status.setSuccessful(false);
                    status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
                    return status;
                }
            }
        }
        else
        {
            // When the computer ID collection is null, validation ends here with the status as it
            // stands, so the computer group, exclusion and VPP checks below are not reached.
            return status;
        }

        // Reached after a text-field or mobile-device rule failed, because those branches skip the
        // computer loop; the remaining checks are skipped as well.
        if(!status.isSuccessful())
        {
            return status;
        }

        // Target computer groups follow the same three-way site rule as computers, with
        // "ComputerGroup" in the messages.
        if(o.getComputerGroupIDs() != null)
        {
            for (Integer id : o.getComputerGroupIDs())
            {
                ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);
                Site cgSite = SiteHelper.getSiteForObject(cg);
                if (o.getSite().isAssigned())
                {
                    if (cgSite.isAssigned() && cgSite.getID() == o.getSite().getID())
                    {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == cgSite.getID())
                        {
                            continue;
                        }
                        else
                        {
                            status.setSuccessful(false);
                            status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this user");
                            return status;
                        }
                    }
                    else
                    {
                        status.setSuccessful(false);
                        status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this site");
                        return status;
                    }
                }
                else if (cgSite.isAssigned() )
                {
                    status.setSuccessful(false);
                    status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is enabled for a site.");
                    return status;
                }
                else if (user.getAccessLevel() != Account.FULL_ACCESS)
                {
                    status.setSuccessful(false);
                    status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this user");
                    return status;
                }
            }
        }
        // Excluded computers are held to the same site rule as targeted ones, so a user cannot
        // exclude a computer they could not target.
        if(o.getExcludedComputerIDs() != null)
        {
            for (Integer id : o.getExcludedComputerIDs())
            {
                ComputerShell cs = ComputerHelper.getComputerByID(id);
                Site csSite = SiteHelper.getSiteForObject(cs);
                if (o.getSite().isAssigned())
                {
                    if (csSite.isAssigned() && csSite.getID() == o.getSite().getID())
                    {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == csSite.getID())
                        {
                            continue;
                        }
                        else
                        {
                            status.setSuccessful(false);
                            status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
                            return status;
                        }
                    }
                    else
                    {
                        status.setSuccessful(false);
                        status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this site");
                        return status;
                    }
                }
                else if (csSite.isAssigned() )
                {
                    status.setSuccessful(false);
                    status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is enabled for a site.");
                    return status;
                }
                else if (user.getAccessLevel() != Account.FULL_ACCESS)
                {
                    status.setSuccessful(false);
                    status.setMessage("Computer (ID:" + cs.getID() + ", Name:" + cs.getName() + ") is not site-enabled for this user");
                    return status;
                }
            }
        }
        // Excluded computer groups get the same site check, and the VPP checks that follow sit
        // inside this block, so they run only when this ID collection is non-null.
        if(o.getExcludedComputerGroupIDs() != null)
        {
            for (Integer id : o.getExcludedComputerGroupIDs())
            {
                ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(id);
                Site cgSite = SiteHelper.getSiteForObject(cg);
                if (o.getSite().isAssigned() )
                {
                    if (cgSite.isAssigned() && cgSite.getID() == o.getSite().getID())
                    {
                        if (user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == cgSite.getID())
                        {
                            continue;
                        }
                        else
                        {
                            status.setSuccessful(false);
                            status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this user");
                            return status;
                        }
                    }
                    else
                    {
                        status.setSuccessful(false);
                        status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this site");
                        return status;
                    }
                }
                else if (cgSite.isAssigned() )
                {
                    status.setSuccessful(false);
                    status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is enabled for a site.");
                    return status;
                }
                else if (user.getAccessLevel() != Account.FULL_ACCESS)
                {
                    status.setSuccessful(false);
                    status.setMessage("ComputerGroup (ID:" + cg.getID() + ", Name:" + cg.getName() + ") is not site-enabled for this user");
                    return status;
                }
            }
            // Device-based VPP licensing is validated only when it is switched on for this app.
            if (o.isAssignVppDeviceBasedLicenses()) {
                final ITunesStoreObjectHTMLResponse.DeviceAssignmentAvailability availability = ITunesStoreObjectHTMLResponse
                    .isDeviceBasedAssignmentAvailable(o);
                // Any availability result other than Available fails with a generic message,
                // whatever the specific reason returned.
                if (availability != ITunesStoreObjectHTMLResponse.DeviceAssignmentAvailability.Available) {
                    status.setSuccessful(false);
                    status.setMessage("App is not available for device assignment");
                } else {
                    // The admin account comes from the ID posted in the vpp section; a license is
                    // looked up only when an account is found and its ID is positive.
                    VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccount(o.getVppAdminAccountId());
                    VPPProgramLicense license = null;
                    if (account != null && account.getID() > 0) {
                        // The license must match both the app's Adam ID and the chosen admin
                        // account.
                        license = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(o.getAdamId(),
                            account.getID());
                    }
                    // A missing account or a missing license produces the same "Invalid VPP
                    // Account id" message.
                    if (license == null) {
                        status.setSuccessful(false);
                        status.setMessage("Invalid VPP Account id");
                    }
                }
            }
        }
        // The status returned here is successful only when no rule above marked it as failed.
        return status;
    }
}
