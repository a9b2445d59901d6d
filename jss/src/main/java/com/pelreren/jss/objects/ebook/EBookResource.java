/*
 * Serves eBook records over the XML API. It finds one eBook from URI variables, turns one eBook or
 * the full list into nested XMLObjectPair trees, and parses incoming XML back into pairs for
 * create or update. On reads, getObject runs first, then mapObjectToXML, where the subset bitmask
 * picks which of the general, scope and self_service sections appear. On writes, mapXMLToObject
 * passes the XML to parse_ebook and its helpers, then createObject or updateObject hands the pairs
 * to EBook.set_ebook and checks the name, duplicate names and the sites of mobile-device targets.
 * The inherited crudObject, subset and user fields carry state between these calls.
 */
package com.pelreren.jss.objects.ebook;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.ITunesStoreUtils;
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

/**
 * Binds the EBook type to the generic APIResource handling, adding subset-driven rendering,
 * general-section type derivation and site validation of mobile-device targets.
 */
public class EBookResource extends APIResource<EBook> {
    /**
     * Section bits for the subset mask: General is 1, Scope is 2 and SelfService is 4. Being
     * distinct bits, they combine by OR; for example General plus SelfService gives 5, and
     * mapObjectToXML tests each section with a bitwise AND.
     */
    private static final int General = 1;
    private static final int Scope = 2;
    private static final int SelfService = 4;

    /**
     * Passes a blank EBook and an EBookHelper to the base class.
     */
    public EBookResource() {
        super(new EBook(), new EBookHelper());
    }

    /**
     * Finds the target eBook from the "name" or "id" URI variable, and name wins when both are
     * present. A non-blank name is URL-decoded as UTF-8 and trimmed before the lookup, so
     * "My%20Book%20" becomes "My Book". An id is used only when StringUtils.isNumeric accepts it,
     * so "12" is looked up but "-12" or "12a" are not. When neither qualifies the method returns
     * null.
     */
    @Override
    protected EBook getObject(Map<String, Object> uriVariables) {
        EBook o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        if (StringUtils.isNotBlank(name)) {
            try {
                // URLDecoder also turns "+" into a space. Java requires every platform to support
                // UTF-8, so the empty catch below is not reached in practice; if it were, name
                // would keep its raw, untrimmed value.
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException uee) {
            }
            o = EBookHelper.getEBookByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = EBookHelper.getEBookByID(id);
        }

        return o;
    }

    /**
     * Builds the response tree from the inherited crudObject. The mask is OR-ed into the inherited
     * subset field rather than assigned, so bits already set there also count. A blank subset sets
     * every bit of 0xfff, which covers all three sections. The sections are appended in a fixed
     * order: general, scope, self_service.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        EBook o = crudObject;
        String subsets = (String) uriVariables.get("subset");

        if (StringUtils.isBlank(subsets)) {
            subset |= 0xfff;
        } else {
            // Lower-casing makes the match case-insensitive, and matching is by substring. So
            // "General&Scope" sets bits 1 and 2 for a mask of 3, and any text containing "scope",
            // such as "scope_only", also selects Scope.
            subsets = subsets.toLowerCase();
            if (subsets.indexOf("general") != -1) {
                subset |= General;
            }
            if (subsets.indexOf("scope") != -1) {
                subset |= Scope;
            }
            // Both spellings select the self-service section, so "selfservice" and "self_service"
            // are equivalent in the subset string.
            if ((subsets.indexOf("selfservice") != -1) || (subsets.indexOf("self_service") != -1)) {
                subset |= SelfService;
            }
        }

        List<XMLObjectPair> eBookXML = new ArrayList<XMLObjectPair>();
        // The first pair carries the root tag "ebook" with the list itself as its value. Each
        // section pair is appended after it, and the order of appends fixes the order of children
        // in the list.
        eBookXML.add(new XMLObjectPair("ebook", eBookXML));

        if ((subset & General) != 0) {
            List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
            eBookXML.add(new XMLObjectPair("general", generalXML));
            generalXML.add(new XMLObjectPair("id", o.getID()));
            generalXML.add(new XMLObjectPair("name", o.getName()));
            generalXML.add(new XMLObjectPair("author", o.getAuthor()));
            generalXML.add(new XMLObjectPair("version", o.getVersion()));
            generalXML.add(new XMLObjectPair("free", o.isFree()));
            generalXML.add(new XMLObjectPair("url", o.getUrl()));
            // deployment_type is derived, not stored: an eBook installed automatically reports
            // PROMPT, any other reports SELFSERVICE.
            generalXML.add(new XMLObjectPair("deployment_type",
                    o.isInstalledAutomatically() ? SelfServiceObject.DeploymentOptions.PROMPT.toString() : SelfServiceObject.DeploymentOptions.SELFSERVICE.toString()));
            generalXML.add(new XMLObjectPair("file_type", o.getKind().toString()));
            generalXML.add(new XMLObjectPair("deploy_as_managed", o.isDeployAsManagedEbook()));

            List<XMLObjectPair> categoryXML = new ArrayList<XMLObjectPair>();
            generalXML.add(new XMLObjectPair("category", categoryXML));
            // A category ID that CategoryHelper cannot resolve still yields a category element,
            // with id -1 and name "Unknown", so both children are present either way.
            Category c = CategoryHelper.getCategoryByID(o.getCategoryID());
            if (c == null) {
                categoryXML.add(new XMLObjectPair("id", -1));
                categoryXML.add(new XMLObjectPair("name", "Unknown"));
            } else {
                categoryXML.add(new XMLObjectPair("id", c.getID()));
                categoryXML.add(new XMLObjectPair("name", c.getName()));
            }

            // The icon element is added even when the eBook has no icon, and is then empty. The
            // same icon appears again in the self_service section, where it also carries the image
            // data.
            List<XMLObjectPair> selfServiceIconXML = new ArrayList<XMLObjectPair>();
            generalXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));
            if (o.getIcon() != null) {
                selfServiceIconXML.add(new XMLObjectPair("id", o.getIcon().getID()));
                selfServiceIconXML.add(new XMLObjectPair("name", o.getIcon().getName()));
                selfServiceIconXML.add(new XMLObjectPair("uri", o.getIcon().getDownloadURL()));
            }

            generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
        }

        // Every target and exclusion container in the scope section is added unconditionally, each
        // empty when its collection is empty, so the shape of the section does not depend on the
        // data. Targets come first, then limitations, then exclusions.
        if ((subset & Scope) != 0) {
            List<XMLObjectPair> scopeXML = new ArrayList<XMLObjectPair>();
            eBookXML.add(new XMLObjectPair("scope", scopeXML));
            // The three all_* flags are written before, and independently of, the explicit target
            // lists that follow.
            scopeXML.add(new XMLObjectPair("all_computers", o.isAllComputers()));
            scopeXML.add(new XMLObjectPair("all_mobile_devices", o.isAllMobileDevices()));
            scopeXML.add(new XMLObjectPair("all_jss_users", o.isAllUsers()));

            List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("computers", computersXML));
            for (ComputerShell cs : o.getComputers()) {
                List<XMLObjectPair> computerXML = new ArrayList<XMLObjectPair>();
                computersXML.add(new XMLObjectPair("computer", computerXML));
                computerXML.add(new XMLObjectPair("id", cs.getID()));
                computerXML.add(new XMLObjectPair("name", cs.getName()));
                computerXML.add(new XMLObjectPair("udid", cs.getUDID()));
            }

            List<XMLObjectPair> computerGroupTargetsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("computer_groups", computerGroupTargetsXML));
            for (ComputerGroup cg : o.getComputerGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                computerGroupTargetsXML.add(new XMLObjectPair("computer_group", objectXML));
                objectXML.add(new XMLObjectPair("id", cg.getID()));
                objectXML.add(new XMLObjectPair("name", cg.getName()));
            }

            List<XMLObjectPair> mobileDevicesXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("mobile_devices", mobileDevicesXML));
            // Mobile device targets carry wifi_mac_address in addition to the id, name and udid
            // that computer targets carry.
            for (MobileDeviceShell mds : o.getMobileDevices()) {
                List<XMLObjectPair> mobileDeviceXML = new ArrayList<XMLObjectPair>();
                mobileDevicesXML.add(new XMLObjectPair("mobile_device", mobileDeviceXML));
                mobileDeviceXML.add(new XMLObjectPair("id", mds.getID()));
                mobileDeviceXML.add(new XMLObjectPair("name", mds.getName()));
                mobileDeviceXML.add(new XMLObjectPair("udid", mds.getUDID()));
                mobileDeviceXML.add(new XMLObjectPair("wifi_mac_address", mds.getWifiMacAddress()));
            }

            List<XMLObjectPair> mobileDeviceGroupTargetsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("mobile_device_groups", mobileDeviceGroupTargetsXML));
            for (MobileDeviceGroup mdg : o.getMobileDeviceGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                mobileDeviceGroupTargetsXML.add(new XMLObjectPair("mobile_device_group", objectXML));
                objectXML.add(new XMLObjectPair("id", mdg.getID()));
                objectXML.add(new XMLObjectPair("name", mdg.getName()));
            }

            List<XMLObjectPair> buildingTargetsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("buildings", buildingTargetsXML));
            for (Building b : o.getBuildings()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                buildingTargetsXML.add(new XMLObjectPair("building", objectXML));
                objectXML.add(new XMLObjectPair("id", b.getID()));
                objectXML.add(new XMLObjectPair("name", b.getName()));
            }

            List<XMLObjectPair> departmentTargetsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("departments", departmentTargetsXML));
            for (Department d : o.getDepartments()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                departmentTargetsXML.add(new XMLObjectPair("department", objectXML));
                objectXML.add(new XMLObjectPair("id", d.getID()));
                objectXML.add(new XMLObjectPair("name", d.getName()));
            }

            // jss_users and jss_user_groups hold User and UserGroup objects with numeric IDs. The
            // users and user_groups under limitations hold DeployableObject.Username names and
            // LDAPObject entries instead.
            List<XMLObjectPair> userTargetsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("jss_users", userTargetsXML));
            for (User username : o.getUsers()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                userTargetsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("id", username.getID()));
                objectXML.add(new XMLObjectPair("name", username.getUsername()));
            }

            List<XMLObjectPair> groupTargetsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("jss_user_groups", groupTargetsXML));
            for (UserGroup group : o.getUserObjectGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                groupTargetsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("id", group.getID()));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            List<XMLObjectPair> classTargetsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("classes", classTargetsXML));
            for (Classroom classroom : o.getClassrooms()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                classTargetsXML.add(new XMLObjectPair("class", objectXML));
                objectXML.add(new XMLObjectPair("id", classroom.getID()));
                objectXML.add(new XMLObjectPair("name", classroom.getName()));
            }

            List<XMLObjectPair> limitationsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("limitations", limitationsXML));
            // The network_segments container is attached to limitations before users and
            // user_groups, so it comes first among them even though it is filled last, by the loop
            // after the LDAP group loop.
            List<XMLObjectPair> networkSegmentLimitationsXML = new ArrayList<XMLObjectPair>();
            limitationsXML.add(new XMLObjectPair("network_segments", networkSegmentLimitationsXML));
            List<XMLObjectPair> userLimitationsXML = new ArrayList<XMLObjectPair>();
            limitationsXML.add(new XMLObjectPair("users", userLimitationsXML));
            // Username limitations carry only a name child, with no id, because each entry is
            // rendered from its username alone.
            for (DeployableObject.Username username : o.getUsernames()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                userLimitationsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("name", username.getUsername()));
            }

            List<XMLObjectPair> groupLimitationsXML = new ArrayList<XMLObjectPair>();
            limitationsXML.add(new XMLObjectPair("user_groups", groupLimitationsXML));
            // LDAP user group limitations carry id and name, unlike the name-only username entries
            // above.
            for (LDAPObject group : o.getUserGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                groupLimitationsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("id", group.getID()));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            for (NetworkSegment segment : o.getNetworkSegments()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                networkSegmentLimitationsXML.add(new XMLObjectPair("network_segment", objectXML));
                objectXML.add(new XMLObjectPair("id", segment.getID()));
                objectXML.add(new XMLObjectPair("uid", segment.getUID()));
                objectXML.add(new XMLObjectPair("name", segment.getName()));
            }

            List<XMLObjectPair> exclusionsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("exclusions", exclusionsXML));
            List<XMLObjectPair> computerExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("computers", computerExclusionsXML));
            // Exclusions mirror the targets. Excluded mobile devices are read as ManagementShell,
            // so they get id, name and udid but no wifi_mac_address, unlike the target list.
            for (ComputerShell cs : o.getExcludedComputers()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                computerExclusionsXML.add(new XMLObjectPair("computer", objectXML));
                objectXML.add(new XMLObjectPair("id", cs.getID()));
                objectXML.add(new XMLObjectPair("name", cs.getName()));
                objectXML.add(new XMLObjectPair("udid", cs.getUDID()));
            }

            List<XMLObjectPair> computerGroupExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("computer_groups", computerGroupExclusionsXML));
            for (ComputerGroup cg : o.getExcludedComputerGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                computerGroupExclusionsXML.add(new XMLObjectPair("computer_group", objectXML));
                objectXML.add(new XMLObjectPair("id", cg.getID()));
                objectXML.add(new XMLObjectPair("name", cg.getName()));
            }

            List<XMLObjectPair> mobileDeviceExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("mobile_devices", mobileDeviceExclusionsXML));
            for (ManagementShell shell : o.getExcludedMobileDevices()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                mobileDeviceExclusionsXML.add(new XMLObjectPair("mobile_device", objectXML));
                objectXML.add(new XMLObjectPair("id", shell.getID()));
                objectXML.add(new XMLObjectPair("name", shell.getName()));
                objectXML.add(new XMLObjectPair("udid", shell.getUDID()));
            }

            List<XMLObjectPair> mobileDeviceGroupExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("mobile_device_groups", mobileDeviceGroupExclusionsXML));
            for (MobileDeviceGroup cg : o.getExcludedMobileDeviceGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                mobileDeviceGroupExclusionsXML.add(new XMLObjectPair("mobile_device_group", objectXML));
                objectXML.add(new XMLObjectPair("id", cg.getID()));
                objectXML.add(new XMLObjectPair("name", cg.getName()));
            }

            List<XMLObjectPair> buildingExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("buildings", buildingExclusionsXML));
            for (Building b : o.getExcludedBuildings()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                buildingExclusionsXML.add(new XMLObjectPair("building", objectXML));
                objectXML.add(new XMLObjectPair("id", b.getID()));
                objectXML.add(new XMLObjectPair("name", b.getName()));
            }

            List<XMLObjectPair> departmentExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("departments", departmentExclusionsXML));
            for (Department d : o.getExcludedDepartments()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                departmentExclusionsXML.add(new XMLObjectPair("department", objectXML));
                objectXML.add(new XMLObjectPair("id", d.getID()));
                objectXML.add(new XMLObjectPair("name", d.getName()));
            }

            List<XMLObjectPair> jssUserExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("jss_users", jssUserExclusionsXML));
            // Excluded JSS users are held as bare IDs, so each one is looked up through
            // UserHelper.getUserById to fill in id and name; that is one lookup per excluded user.
            for (Integer userID : o.getExcludedUserIDs()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                jssUserExclusionsXML.add(new XMLObjectPair("user", objectXML));
                User user = UserHelper.getUserById(userID);
                objectXML.add(new XMLObjectPair("id", user.getID()));
                objectXML.add(new XMLObjectPair("name", user.getUsername()));
            }

            List<XMLObjectPair> jssGroupObjectExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("jss_user_groups", jssGroupObjectExclusionsXML));
            for (UserGroup group : o.getExcludedUserObjectGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                jssGroupObjectExclusionsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("id", group.getID()));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            List<XMLObjectPair> userObjectExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("users", userObjectExclusionsXML));
            for (DeployableObject.Username username : o.getExcludedUsernames()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                userObjectExclusionsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("name", username.getUsername()));
            }

            List<XMLObjectPair> groupObjectExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("user_groups", groupObjectExclusionsXML));
            for (LDAPObject group : o.getExcludedUserGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                groupObjectExclusionsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("id", group.getID()));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }

            List<XMLObjectPair> networkSegmentExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("network_segments", networkSegmentExclusionsXML));
            for (NetworkSegment n : o.getExcludedNetworkSegments()) {
                List<XMLObjectPair> networkSegmentXML = new ArrayList<XMLObjectPair>();
                networkSegmentExclusionsXML.add(new XMLObjectPair("network_segment", networkSegmentXML));
                networkSegmentXML.add(new XMLObjectPair("id", n.getID()));
                networkSegmentXML.add(new XMLObjectPair("uid", n.getUID()));
                networkSegmentXML.add(new XMLObjectPair("name", n.getName()));
            }
        }

        // The self-service section holds button text, description, the icon with its image,
        // featuring, and the categories the eBook is shown in. Notification fields follow only
        // under the condition checked at the end.
        if ((subset & SelfService) != 0) {
            List<XMLObjectPair> selfServiceXML = new ArrayList<XMLObjectPair>();
            eBookXML.add(new XMLObjectPair("self_service", selfServiceXML));

            selfServiceXML.add(new XMLObjectPair("install_button_text", o.getInstallButtonText()));
            selfServiceXML.add(new XMLObjectPair("self_service_description", o.getSelfServiceDescription()));
            selfServiceXML.add(new XMLObjectPair("force_users_to_view_description", o.isForceUsersToViewDescription()));

            List<XMLObjectPair> selfServiceIconXML = new ArrayList<XMLObjectPair>();
            selfServiceXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));
            Icon icon = o.getIcon();
            if (icon != null) {
                selfServiceIconXML.add(new XMLObjectPair("id", o.getIcon().getID()));
                selfServiceIconXML.add(new XMLObjectPair("name", o.getIcon().getName()));
                selfServiceIconXML.add(new XMLObjectPair("uri", o.getIcon().getDownloadURL()));


                // The raw bytes from getIconContents are Base64-encoded so they can travel as text
                // inside the data element; every 3 bytes of image become 4 characters.
                String iconData = new Base64Encoder().encode(o.getIconContents());
                selfServiceIconXML.add(new XMLObjectPair("data", iconData));
            }

            selfServiceXML.add(new XMLObjectPair("feature_on_main_page", o.isFeatureOnMainPage()));

            List<XMLObjectPair> categoriesXML = new ArrayList<XMLObjectPair>();
            selfServiceXML.add(new XMLObjectPair("self_service_categories", categoriesXML));
            // Walks every known category and keeps those whose ID is in getCategoryIDs. So output
            // order follows CategoryHelper.getCategories(), not the eBook's own list, and IDs that
            // match no known category are dropped.
            for (Category category : CategoryHelper.getCategories()) {
                if (o.getCategoryIDs().contains(category.getID())) {
                    List<XMLObjectPair> categoryXML = new ArrayList<XMLObjectPair>();
                    categoriesXML.add(new XMLObjectPair("category", categoryXML));
                    categoryXML.add(new XMLObjectPair("id", category.getID()));
                    categoryXML.add(new XMLObjectPair("name", category.getName()));

                    //we are already iterating over selected categories, so the answer is always true for "display_in"
                    categoryXML.add(new XMLObjectPair("display_in", true));
                    // feature_in is true only for categories also listed in
                    // getFeaturedCategoryIDs. For example, with category IDs {2, 5} and featured
                    // {5}, category 2 gets false and category 5 gets true.
                    categoryXML.add(new XMLObjectPair("feature_in", o.getFeaturedCategoryIDs().contains(category.getID())));
                }
            }

            // The three notification fields are written only when the configuration from
            // SelfServiceHelper reports notifications enabled. Otherwise the elements are left out
            // entirely, not written as false.
            if (SelfServiceHelper.getSelfService().isNotificationsEnabled()) {
                selfServiceXML.add(new XMLObjectPair("notification", o.getNotification().isEnabled()));
                selfServiceXML.add(new XMLObjectPair("notification_subject", o.getNotification().getSubject()));
                selfServiceXML.add(new XMLObjectPair("notification_message", o.getNotification().getMessage()));
            }
        }
        return eBookXML;
    }

    /**
     * Lists eBooks as id and name pairs under an "ebooks" root. Any exception is logged at debug
     * level and the list built so far is returned. That list may hold only the root pair, or the
     * root, size and some entries.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

        try {
            List<EBook> results = EBookHelper.getEBooks();
            // As in mapObjectToXML, the root pair holds the list itself as its value.
            objectListXML.add(new XMLObjectPair("ebooks", objectListXML));
            // size is added before the loop. It comes from APIUtils.objectCount over the same
            // results and user that SiteIterable walks below, not from counting the entries
            // appended there.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));

            for (EBook o : new SiteIterable<EBook>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("ebook", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
            }
        } catch (Exception e) {
            jamfLog.debug("Exception in ebooks mapXMLObjectsToList" + e, e);
        }
        return objectListXML;
    }

    /**
     * Passes the root element's children to parse_ebook and returns its pair list unchanged.
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        List<XMLObjectPair> elements = parse_ebook(root.getChildNodes());
        return elements;
    }

    /**
     * Turns the children of the ebook element into pairs. Text nodes, named "#text", are skipped,
     * and general, scope and self_service become nested pair lists through their own parsers. Any
     * other element with no children maps to an empty string, and one with a single child maps to
     * that child's trimmed text, so "<name> Atlas </name>" yields ("name", "Atlas"). An unknown
     * element with two or more children matches no branch and is dropped.
     */
    protected List<XMLObjectPair> parse_ebook(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            } else if ("general".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
            } else if ("scope".equals(nodeName)) {
                // Scope and self_service parsing are delegated to a new APIScopeSiteUtils instance
                // for each section.
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
            } else if ("self_service".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_self_service(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                // getTextContent on the single child returns all text within it. A lone text node
                // gives its trimmed string, and a lone nested element gives the concatenated text
                // of its descendants.
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }

        return arguments;
    }

    /**
     * Parses the general section with the same leaf rules as parse_ebook, delegating site,
     * category and self_service_icon to their own parsers. While walking, it also records whether
     * a type element was present and keeps the trimmed text of the url element, so a missing type
     * can be filled in after the loop.
     */
    protected List<XMLObjectPair> parse_general(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        boolean typeProvided = false;
        String url = null;

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            } else if ("site".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_site(x)));
            } else if ("category".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, parse_category(x)));
            } else if ("self_service_icon".equals(nodeName)) {
                arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_self_service_icon(x)));
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }

            // When no 'type' is given, it is derived from the url below
            if ("type".equals(nodeName)) {
                typeProvided = true;
            } else if ("url".equals(nodeName) && n.getFirstChild() != null) {
                // The url is captured only when the element has a first child, so an empty <url/>
                // leaves url null. When several url elements appear, the last one wins.
                url = n.getFirstChild().getTextContent().trim();
            }
        }

        // A supplied type stays as sent, since the generic leaf branches already added it; an
        // empty <type/> also counts as provided and stays an empty string. Without one, a url that
        // ITunesStoreUtils.checkUrlIsAppleDomain accepts makes the type IBOOKSTORE, and any other
        // makes it IN_HOUSE.
        if(!typeProvided) {
            if(ITunesStoreUtils.checkUrlIsAppleDomain(url)) {
                arguments.add(new XMLObjectPair("type", EBook.Type.IBOOKSTORE.toString()));
            } else {
                arguments.add(new XMLObjectPair("type", EBook.Type.IN_HOUSE.toString()));
            }
        }

        return arguments;
    }

    /**
     * Builds a new eBook from the parsed pairs. set_ebook returns a message: blank means the
     * values were applied, and anything else fails the status with that text. After a successful
     * apply, checkRequiredFields runs, then getEBookByName must find no existing eBook with the
     * name, and finally the primary category is set from the general category ID.
     */
    @Override
    protected CRUDStatus<EBook> createObject(List<XMLObjectPair> elements) {
        EBook o = new EBook();
        CRUDStatus<EBook> status = new CRUDStatus<EBook>(true, o);
        String worked = o.set_ebook(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // required fields
            status = checkRequiredFields(status);
            // duplicate name
            EBook check = EBookHelper.getEBookByName(o.getName());
            // The duplicate test runs whatever checkRequiredFields decided, so when both fail,
            // "Duplicate name" replaces the earlier message.
            if (check != null) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
            // This runs even when the status has already failed, so each successfully parsed
            // object gets its primary category from getCategoryID.
            o.setPrimaryCategoryID(o.getCategoryID());
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Same flow as createObject, applied to the object returned by crudObject.getCopy(); the
     * returned status carries that object.
     */
    @Override
    protected CRUDStatus<EBook> updateObject(EBook crudObject, List<XMLObjectPair> elements) {
        EBook o = crudObject.getCopy();
        CRUDStatus<EBook> status = new CRUDStatus<EBook>(true, o);
        String worked = o.set_ebook(getObjectDefinition(elements));
        if (StringUtils.isBlank(worked)) {
            // required fields
            status = checkRequiredFields(status);
            // duplicate name
            EBook check = EBookHelper.getEBookByName(o.getName());
            // A name match counts as a duplicate only when it belongs to a different eBook.
            // Resaving eBook 7 under its own name passes, while taking the name of eBook 9 fails
            // with "Duplicate name".
            if (check != null && check.getID() != o.getID()) {
                status.setSuccessful(false);
                status.setMessage("Duplicate name");
            }
            o.setPrimaryCategoryID(o.getCategoryID());
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Validates the object held by the status and returns the same status, stopping at the first
     * failure with its message. A blank name fails first. Then each targeted and excluded mobile
     * device and mobile device group is checked against the eBook's site. When the eBook has a
     * site, each item must be in that same site, and the user must have full access or a current
     * site equal to it. When the eBook has no site, no item may have one, and the user must have
     * full access. A null ID list skips its loop.
     */
    private CRUDStatus<EBook> checkRequiredFields(CRUDStatus<EBook> status) {
        EBook o = status.getCrudObject();

        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("EBook name is required");
            return status;
        }
        if (o.getMobileDeviceIDs() != null) {
            // Example: an eBook in site 3 targeting a device in site 5 fails with "not
            // site-enabled for this site". A device in site 3 passes for a full-access user or one
            // whose current site is 3, and fails with "not site-enabled for this user" for a user
            // without full access whose current site is 4.
            for (Integer id : o.getMobileDeviceIDs()) {
            	MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id.intValue());
                Site mdsSite = SiteHelper.getSiteForObject(mds);

                if (o.getSite().isAssigned()) {
                    if (!mdsSite.isAssigned() || mdsSite.getID() != o.getSite().getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this site");
                        return status;
                    }

                    // The site match is checked before the user's access, so a device in the wrong
                    // site reports the site message even for a full-access user.
                    if (!(user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mdsSite.getID())) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                } else {
                    // With no site on the eBook, items in any site are refused, and even unsited
                    // items need an account with full access.
                    if (mdsSite.isAssigned()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is enabled for a site.");
                        return status;
                    }

                    if (!(user.getAccessLevel() == Account.FULL_ACCESS)) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }
            }
        }
        if (o.getMobileDeviceGroupIDs() != null) {
            // Applies the same rules to mobile device groups, found through
            // MobileDeviceGroupHelper and reported by group ID and name.
            for (Integer id : o.getMobileDeviceGroupIDs()) {
                MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id.intValue());
                Site mdgSite = SiteHelper.getSiteForObject(mdg);

                if (o.getSite().isAssigned()) {
                    if (!mdgSite.isAssigned() || mdgSite.getID() != o.getSite().getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");
                        return status;
                    }

                    if (!(user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mdgSite.getID())) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                } else {
                    if (mdgSite.isAssigned()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is enabled for a site.");
                        return status;
                    }

                    if (!(user.getAccessLevel() == Account.FULL_ACCESS)) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }
            }
        }

        // Exclusions are held to the same site rules as targets, so a device outside the eBook's
        // site can no more be excluded than targeted.
        if (o.getExcludedMobileDeviceIDs() != null) {
            for (Integer id : o.getExcludedMobileDeviceIDs()) {
                MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id.intValue());
                Site mdsSite = SiteHelper.getSiteForObject(mds);

                if (o.getSite().isAssigned()) {
                    if (!mdsSite.isAssigned() || mdsSite.getID() != o.getSite().getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this site");
                        return status;
                    }

                    if (!(user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mdsSite.getID())) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                } else {
                    if (mdsSite.isAssigned()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is enabled for a site.");
                        return status;
                    }

                    if (!(user.getAccessLevel() == Account.FULL_ACCESS)) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }
            }
        }
        // Excluded groups follow the group rules above. Reaching the final return means every
        // check passed and the status is unchanged from what the caller passed in.
        if (o.getExcludedMobileDeviceGroupIDs() != null) {
            for (Integer id : o.getExcludedMobileDeviceGroupIDs()) {
                MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id.intValue());
                Site mdgSite = SiteHelper.getSiteForObject(mdg);

                if (o.getSite().isAssigned()) {
                    if (!mdgSite.isAssigned() || mdgSite.getID() != o.getSite().getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");
                        return status;
                    }

                    if (!(user.getAccessLevel() == Account.FULL_ACCESS || user.getCurrentSiteID() == mdgSite.getID())) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                } else {
                    if (mdgSite.isAssigned()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is enabled for a site.");
                        return status;
                    }

                    if (!(user.getAccessLevel() == Account.FULL_ACCESS)) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Reads the children of a category element as flat leaf pairs with the rules of parse_ebook:
     * "#text" nodes are skipped, empty elements become "", and single-child elements become their
     * trimmed text.
     */
    protected List<XMLObjectPair> parse_category(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();

            if ("#text".equals(nodeName)) {
                continue;
            } else if (x.getLength() == 0) {
                arguments.add(new XMLObjectPair(nodeName, ""));
            } else if (x.getLength() == 1) {
                arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
            }
        }

        return arguments;
    }
}
