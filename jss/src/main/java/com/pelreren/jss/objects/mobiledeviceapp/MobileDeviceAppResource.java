/*
 * Serves mobile device apps over the API as XML. getObject picks one app from the URI variables,
 * and mapObjectToXML renders the app held in crudObject as nested XMLObjectPair lists, limited by
 * the requested subsets. mapObjectsToXMLList renders a short summary of every app the requesting
 * user may see. Incoming XML goes from mapXMLToObject through the parse_ methods into name/value
 * pair trees. createObject and updateObject feed those trees to set_mobile_device_application,
 * then run checkRequiredFields, and only a passing object gets its primary category and icon
 * stored. crudObject, subset and user are inherited state that these methods read and write.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.SiteIterable;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfile;
import com.pelreren.jss.objects.provisioningprofiles.ProvisioningProfileHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.utils.Pair;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * API resource for a single mobile device app or the list of apps. The base class is given a blank
 * app and a helper, and this class supplies the lookup, rendering, parsing and validation steps.
 */
public class MobileDeviceAppResource extends APIResource<MobileDeviceApp> {

    /**
     * Bit flags for the sections mapObjectToXML may emit: 1, 2, 4 and 8. They are OR'd into the
     * inherited subset field, so more than one section can be requested at once.
     */
    private static final int GENERAL = 1 << 0;
    private static final int SCOPE = 1 << 1;
    private static final int SELFSERVICE = 1 << 2;
    private static final int VPP = 1 << 3;

    /**
     * Hands the superclass a fresh MobileDeviceApp and a new MobileDeviceAppHelper.
     */
    public MobileDeviceAppResource() {
        super(new MobileDeviceApp(), new MobileDeviceAppHelper());
    }

    /**
     * Resolves the target app from the URI variables, checking name first, then numeric id, then
     * bundle id, and uses only the first non-blank one. Returns null when nothing matches. A
     * returned app with a blank iTunes ID gets "-1" written into it before it is handed back.
     */
    @Override
    protected MobileDeviceApp getObject(Map<String, Object> uriVariables) {

        // o stays null unless one of the branches below finds a match, so callers see null for an
        // unknown app.
        MobileDeviceApp o = null;
        String name = (String) uriVariables.get("name");
        String id = (String) uriVariables.get("id");
        String bundleid = (String) uriVariables.get("bundleid");
        String version = (String) uriVariables.get("version");
        // The name arrives URL-encoded. "My%20App" decodes to "My App", and the result is trimmed
        // before lookup.
        if (StringUtils.isNotBlank(name)) {
            try {
                name = URLDecoder.decode(name, "UTF-8").trim();
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, the name keeps its raw, undecoded form and the lookup below
                // still runs with it.
                jamfLog.debug("UnsupportedEncodingException for app name: " + e);
            }
            o = MobileDeviceAppHelper.getMobileDeviceAppByName(name);
        } else if (StringUtils.isNotBlank(id) && StringUtils.isNumeric(id)) {
            o = MobileDeviceAppHelper.getMobileDeviceAppByID(id);
        } else if (StringUtils.isNotBlank(bundleid)) {
            // Several apps can share a bundle id, one for each version, so this lookup returns a
            // list rather than a single app.
            List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(bundleid);
            if (apps != null) {
                // A single match is taken whatever its version, so a version variable is ignored
                // in this case. An empty list leaves o null.
                if (apps.size() == 1) {
                    o = apps.get(0);
                } else if (apps.size() > 1) {
                    if (StringUtils.isNotBlank(version)) {
                        for (MobileDeviceApp app : apps) {
                            if (version.equals(app.getVersion())) {
                                o = app;
                                break;
                            }
                        }
                    } else {
                        // Several matches and no version to choose by make the request ambiguous,
                        // so the response status is set to conflict and null is returned.
                        setStatus(Status.CLIENT_ERROR_CONFLICT, "bundle id is not unique");
                    }
                }
            }
        }

        // The blank check runs only on a found object. Any app served from here therefore carries
        // "-1" rather than an empty iTunes ID.
        if (o != null && StringUtils.isBlank(o.getiTunesID())) {
            o.setiTunesID("-1");
        }
        return o;
    }

    /**
     * Builds the XML tree for crudObject. The first pair names the root element, and each enabled
     * subset adds one child section in the fixed order general, scope, self service, vpp.
     */
    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables) {
        MobileDeviceApp o = crudObject;
        // subset is a free-form string that is searched for section keywords below. It is not
        // parsed as a list.
        String subsets = (String) uriVariables.get("subset");
        if (StringUtils.isBlank(subsets)) {
            // With no subset requested, every low flag bit is set, so all four sections are
            // emitted. The field is OR'd rather than assigned, so any bits already set remain set.
            subset |= 0xfff;
        } else {
            // Matching is case-insensitive and by substring. For example, "General&VPP" lowercases
            // to "general&vpp" and sets 1|8 = 9, giving only the general and vpp sections. A
            // string with no known keyword sets no bit and yields only the root pair.
            subsets = subsets.toLowerCase();
            if (subsets.indexOf("general") != -1) {
                subset |= GENERAL;
            }
            if (subsets.indexOf("scope") != -1) {
                subset |= SCOPE;
            }
            // Both the spellings "selfservice" and "self_service" turn on the self service
            // section.
            if (subsets.indexOf("selfservice") != -1 || subsets.indexOf("self_service") != -1) {
                subset |= SELFSERVICE;
            }
            if (subsets.indexOf("vpp") != -1) {
                subset |= VPP;
            }
        }

        // The root pair holds the list that contains it as its value. mapObjectsToXMLList uses the
        // same shape.
        List<XMLObjectPair> mdAppXML = new ArrayList<XMLObjectPair>();
        mdAppXML.add(new XMLObjectPair("mobile_device_application", mdAppXML));
        // The general section holds identity, category, ipa, icon, provisioning profile,
        // deployment flags, hosting URL and site.
        if ((subset & GENERAL) != 0) {
            List<XMLObjectPair> generalXML = new ArrayList<XMLObjectPair>();
            mdAppXML.add(new XMLObjectPair("general", generalXML));
            generalXML.add(new XMLObjectPair("id", o.getID()));
            generalXML.add(new XMLObjectPair("name", o.getName()));
            // display_name repeats the app name, because the object has no separate display name
            // getter here.
            generalXML.add(new XMLObjectPair("display_name", o.getName()));
            generalXML.add(new XMLObjectPair("description", o.getDescription()));
            generalXML.add(new XMLObjectPair("bundle_id", o.getBundleID()));
            generalXML.add(new XMLObjectPair("version", o.getVersion()));
            // internal_app is true only when the hosting location equals
            // MobileDeviceApp.HOSTED_IN_JSS.
            generalXML.add(new XMLObjectPair("internal_app", (o.getHostingLocation() == MobileDeviceApp.HOSTED_IN_JSS)));

            List<XMLObjectPair> categoryXML = new ArrayList<XMLObjectPair>();
            generalXML.add(new XMLObjectPair("category", categoryXML));
            Category c = CategoryHelper.getCategoryByID(o.getCategoryID());
            // An unknown or missing category still produces a category element, with id -1 and
            // name "Unknown", so the element never comes out empty.
            if (c == null) {
                categoryXML.add(new XMLObjectPair("id", -1));
                categoryXML.add(new XMLObjectPair("name", "Unknown"));
            } else {
                categoryXML.add(new XMLObjectPair("id", c.getID()));
                categoryXML.add(new XMLObjectPair("name", c.getName()));
            }

            // ipa
            List<XMLObjectPair> ipaXML = new ArrayList<XMLObjectPair>();
            generalXML.add(new XMLObjectPair("ipa", ipaXML));
            ipaXML.add(new XMLObjectPair("name", o.getIpaName()));
            // The ipa uri is always written as empty text. The file itself goes out inline as
            // base64 data.
            ipaXML.add(new XMLObjectPair("uri", ""));
            String ipaData = "";
            // With no ipa contents, data stays empty text rather than the element being left out.
            if (o.getIpaContents() != null) {
                ipaData = new Base64Encoder().encode(o.getIpaContents());
            }
            ipaXML.add(new XMLObjectPair("data", ipaData));

            // icon
            List<XMLObjectPair> selfServiceIconXML = new ArrayList<XMLObjectPair>();
            generalXML.add(new XMLObjectPair("icon", selfServiceIconXML));
            // An icon ID of -1 means the app has no icon. The icon element is still emitted, but
            // it is empty.
            if (o.getIconID() != -1) {
                selfServiceIconXML.add(new XMLObjectPair("id", o.getIconID()));
                selfServiceIconXML.add(new XMLObjectPair("name", o.getIconName()));
                selfServiceIconXML.add(new XMLObjectPair("uri", o.getIconURL()));
                // Unlike ipa, icon data is omitted entirely when there are no contents, rather
                // than written as empty text.
                if (o.getIconContents() != null) {
                    String iconData = new Base64Encoder().encode(o.getIconContents());
                    selfServiceIconXML.add(new XMLObjectPair("data", iconData));
                }
            }


            List<XMLObjectPair> provisioningProfileXML = new ArrayList<XMLObjectPair>();
            generalXML.add(new XMLObjectPair("provisioning_profile", provisioningProfileXML));
            // The profile is looked up only for a positive ID. A zero or negative ID, or a lookup
            // that finds nothing, leaves an empty provisioning_profile element.
            if (o.getProvisioningProfileID() > 0) {
                ProvisioningProfile pp = ProvisioningProfileHelper.getProvisioningProfileByID(o.getProvisioningProfileID());
                if (pp != null) {
                    provisioningProfileXML.add(new XMLObjectPair("id", pp.getID()));
                    provisioningProfileXML.add(new XMLObjectPair("display_name", pp.getName()));
                    provisioningProfileXML.add(new XMLObjectPair("uuid", pp.getUUID()));
                }
            }

            // url and itunes_store_url carry the same value. The url element also carries a
            // DEPRECATED attribute pair, so that readers move to itunes_store_url.
            generalXML.add(new XMLObjectPair("url", o.getiTunesStoreURL(),new Pair<XMLObjectPair.XMLAttribute, String>(XMLObjectPair.XMLAttribute.DEPRECATED, "9.4")));
            generalXML.add(new XMLObjectPair("itunes_store_url", o.getiTunesStoreURL()));

            // Apps deployed through self service report SELFSERVICE, and all others report PROMPT.
            generalXML.add(new XMLObjectPair("deployment_type", (o.isDeployedViaSelfService() ? SelfServiceObject.DeploymentOptions.SELFSERVICE.toString() : SelfServiceObject.DeploymentOptions.PROMPT.toString())));
            // deploy_automatically is always the inverse of the self service flag, so it cannot be
            // set apart from deployment_type in this output.
            generalXML.add(new XMLObjectPair("deploy_automatically", (!o.isDeployedViaSelfService())));
            generalXML.add(new XMLObjectPair("deploy_as_managed_app", (o.isDeployAsManagedApp())));
            generalXML.add(new XMLObjectPair("remove_app_when_mdm_profile_is_removed", (o.isRemoveAppWhenMDMProfileIsRemoved())));
            generalXML.add(new XMLObjectPair("prevent_backup_of_app_data", (o.isPreventBackupOfAppData())));
            generalXML.add(new XMLObjectPair("keep_description_and_icon_up_to_date", (o.keepDescriptionAndIconUpToDate())));
            generalXML.add(new XMLObjectPair("free", (o.isFree())));
            generalXML.add(new XMLObjectPair("take_over_management", (o.doTakeOverManagement())));

            String url = o.getExternalURL();
            if (StringUtils.isBlank(url)) {
                url = o.getiTunesStoreURL();
            }
            // host_externally is false only when both URLs are blank, and then external_url is
            // also blank.
            generalXML.add(new XMLObjectPair("host_externally", StringUtils.isNotBlank(url)));
            generalXML.add(new XMLObjectPair("external_url", url));
            // The site element comes from APIScopeSiteUtils, so its shape matches the one other
            // resources use.
            generalXML.add(new XMLObjectPair("site", APIScopeSiteUtils.getSiteXML(o.getSite())));
        }

        // The scope section lists targets, limitations and exclusions. Each list element is always
        // present and is empty when the app has no entries of that kind.
        if ((subset & SCOPE) != 0) {
            List<XMLObjectPair> scopeXML = new ArrayList<XMLObjectPair>();
            mdAppXML.add(new XMLObjectPair("scope", scopeXML));
            scopeXML.add(new XMLObjectPair("all_mobile_devices", o.isAllMobileDevices()));
            // These two booleans come straight from the app object. The target lists below are
            // emitted whatever their values.
            scopeXML.add(new XMLObjectPair("all_jss_users", o.isAllUsers()));

            List<XMLObjectPair> mobileDevicesXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("mobile_devices", mobileDevicesXML));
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

            // limit_to_users holds the LDAP user groups as plain text names. The limitations
            // section below holds the same groups as nested name elements.
            List<XMLObjectPair> limitToUsersXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("limit_to_users", limitToUsersXML));
            List<XMLObjectPair> oldGroupLimitationsXML = new ArrayList<XMLObjectPair>();
            limitToUsersXML.add(new XMLObjectPair("user_groups", oldGroupLimitationsXML));
            for (LDAPObject group : o.getUserGroups()) {
                oldGroupLimitationsXML.add(new XMLObjectPair("user_group", group.getName()));
            }
            List<XMLObjectPair> networklimitationsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add((new XMLObjectPair("network_limitations", networklimitationsXML)));
            // any_ip_address is true exactly when the app has no network segments. An empty
            // segment list therefore means no network limit.
            networklimitationsXML.add(new XMLObjectPair("any_ip_address", o.getNetworkSegments().isEmpty()));
            List<XMLObjectPair> oldNetworkSegmentLimitationsXML = new ArrayList<XMLObjectPair>();
            networklimitationsXML.add(new XMLObjectPair("network_segments", oldNetworkSegmentLimitationsXML));
            for (NetworkSegment segment : o.getNetworkSegments()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                oldNetworkSegmentLimitationsXML.add(new XMLObjectPair("network_segment", objectXML));
                objectXML.add(new XMLObjectPair("id", segment.getID()));
                objectXML.add(new XMLObjectPair("name", segment.getName()));
            }

            // limitations carries user names, LDAP user groups and network segments. The segments
            // appear here with their uid, which the network_limitations copy above leaves out.
            List<XMLObjectPair> limitationsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add((new XMLObjectPair("limitations", limitationsXML)));
            List<XMLObjectPair> userLimitationsXML = new ArrayList<XMLObjectPair>();
            limitationsXML.add(new XMLObjectPair("users", userLimitationsXML));
            for (DeployableObject.Username username : o.getUsernames()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                userLimitationsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("name", username.getUsername()));
            }
            List<XMLObjectPair> groupLimitationsXML = new ArrayList<XMLObjectPair>();
            limitationsXML.add(new XMLObjectPair("user_groups", groupLimitationsXML));
            // This loop walks the same getUserGroups list used for limit_to_users. Both places
            // therefore always list the same groups.
            for (LDAPObject group : o.getUserGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                groupLimitationsXML.add(new XMLObjectPair("user_group", objectXML));
                objectXML.add(new XMLObjectPair("name", group.getName()));
            }
            List<XMLObjectPair> networkSegmentLimitationsXML = new ArrayList<XMLObjectPair>();
            limitationsXML.add(new XMLObjectPair("network_segments", networkSegmentLimitationsXML));
            // Each segment is emitted a second time, with id, uid and name, so a reader of either
            // format sees the full set.
            for (NetworkSegment segment : o.getNetworkSegments()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                networkSegmentLimitationsXML.add(new XMLObjectPair("network_segment", objectXML));
                objectXML.add(new XMLObjectPair("id", segment.getID()));
                objectXML.add(new XMLObjectPair("uid", segment.getUID()));
                objectXML.add(new XMLObjectPair("name", segment.getName()));
            }

            List<XMLObjectPair> exclusionsXML = new ArrayList<XMLObjectPair>();
            scopeXML.add(new XMLObjectPair("exclusions", exclusionsXML));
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
            // Excluded users are stored as IDs only, so each one is looked up through UserHelper
            // to fill in its name.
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
            List<XMLObjectPair> userExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("users", userExclusionsXML));
            for (DeployableObject.Username u : o.getExcludedUsernames()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                userExclusionsXML.add(new XMLObjectPair("user", objectXML));
                objectXML.add(new XMLObjectPair("name", u.getUsername()));
            }
            List<XMLObjectPair> userGroupExclusionsXML = new ArrayList<XMLObjectPair>();
            exclusionsXML.add(new XMLObjectPair("user_groups", userGroupExclusionsXML));
            for (LDAPObject group : o.getExcludedUserGroups()) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                userGroupExclusionsXML.add(new XMLObjectPair("user_group", objectXML));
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

        // The self service section repeats the description and icon in its own shape, and adds
        // categories and, when the feature is on, notification fields.
        if ((subset & SELFSERVICE) != 0) {
            List<XMLObjectPair> selfServiceXML = new ArrayList<XMLObjectPair>();
            mdAppXML.add(new XMLObjectPair("self_service", selfServiceXML));

            // self_service_description is the same text as the general description.
            selfServiceXML.add(new XMLObjectPair("self_service_description", o.getDescription()));

            List<XMLObjectPair> selfServiceIconXML = new ArrayList<XMLObjectPair>();
            selfServiceXML.add(new XMLObjectPair("self_service_icon", selfServiceIconXML));

            // The field is named filename here, where the general section calls the same value
            // name.
            if (o.getIconID() != -1) {
                selfServiceIconXML.add(new XMLObjectPair("id", o.getIconID()));
                selfServiceIconXML.add(new XMLObjectPair("filename", o.getIconName()));
                selfServiceIconXML.add(new XMLObjectPair("uri", o.getIconURL()));
                // Missing contents encode to empty text.
                // Data is added only when the encoded text is not blank.
                String data = o.getIconContents() == null ? "" : new Base64Encoder().encode(o.getIconContents());
                if (StringUtils.isNotBlank(data)) {
                    selfServiceIconXML.add(new XMLObjectPair("data", data));
                }
            }
            // feature_on_main_page is copied as stored on the app, whatever the value of the
            // deployment type.
            selfServiceXML.add(new XMLObjectPair("feature_on_main_page", o.isFeatureOnMainPage()));

            List<XMLObjectPair> categoriesXML = new ArrayList<XMLObjectPair>();
            selfServiceXML.add(new XMLObjectPair("self_service_categories", categoriesXML));

            // The loop walks every known category and keeps those whose ID is in the app's
            // category set. Output order therefore follows CategoryHelper, and any app category ID
            // matching no known category is dropped.
            for (Category category : CategoryHelper.getCategories()) {
                if (o.getCategoryIDs().contains(category.getID())) {
                    List<XMLObjectPair> categoryXML = new ArrayList<XMLObjectPair>();
                    categoriesXML.add(new XMLObjectPair("category", categoryXML));
                    categoryXML.add(new XMLObjectPair("id", category.getID()));
                    categoryXML.add(new XMLObjectPair("name", category.getName()));
                    // display_in is always true, because only categories the app belongs to reach
                    // this line.
                    categoryXML.add(new XMLObjectPair("display_in", true));
                }
            }

            // The notification fields depend on the global self service setting. When
            // notifications are off, none of the three elements is emitted, even if the app has
            // notification data.
            if (SelfServiceHelper.getSelfService().isNotificationsEnabled()) {
                selfServiceXML.add(new XMLObjectPair("notification", o.getNotification().isEnabled()));
                selfServiceXML.add(new XMLObjectPair("notification_subject", o.getNotification().getSubject()));
                selfServiceXML.add(new XMLObjectPair("notification_message", o.getNotification().getMessage()));
            }
        }

        // The vpp section reports the device-based license flag and the admin account ID exactly
        // as stored.
        if ((subset & VPP) != 0) {
            List<XMLObjectPair> vppXml = new ArrayList<XMLObjectPair>();
            mdAppXML.add(new XMLObjectPair("vpp", vppXml));

            vppXml.add(new XMLObjectPair("assign_vpp_device_based_licenses", o.isAssignVppDeviceBasedLicenses()));
            vppXml.add(new XMLObjectPair("vpp_admin_account_id", o.getVppAdminAccountId()));
        }

        return mdAppXML;
    }

    /**
     * Lists all apps in summary form. Both the size count and the iterated entries are computed
     * against the requesting user.
     */
    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables) {
        List<XMLObjectPair> objectListXML = new ArrayList<XMLObjectPair>();

        try {
            List<MobileDeviceApp> results = MobileDeviceAppHelper.getMobileDeviceApps();
            // The root pair is added inside the try, so an exception from getMobileDeviceApps
            // leaves the list empty.
            objectListXML.add(new XMLObjectPair("mobile_device_applications", objectListXML));
            // size comes from APIUtils.objectCount with the same user passed to SiteIterable
            // below, so the count and the number of entries are computed on the same basis.
            objectListXML.add(new XMLObjectPair("size", APIUtils.objectCount(results, user)));
            // SiteIterable is given the full results and the user, and only the apps it yields are
            // written out.
            for (MobileDeviceApp o : new SiteIterable<MobileDeviceApp>(results, user)) {
                List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
                objectListXML.add(new XMLObjectPair("mobile_device_application", objectXML));
                objectXML.add(new XMLObjectPair("id", o.getID()));
                objectXML.add(new XMLObjectPair("name", o.getName()));
                objectXML.add(new XMLObjectPair("display_name", o.getName()));
                objectXML.add(new XMLObjectPair("bundle_id", o.getBundleID()));
                objectXML.add(new XMLObjectPair("version", o.getVersion()));
                objectXML.add(new XMLObjectPair("internal_app", (o.getHostingLocation() == MobileDeviceApp.HOSTED_IN_JSS)));
            }
        } catch (Exception e) {
            // A failure is logged at debug level and whatever was built up to that point is
            // returned, so the caller can receive a partial list.
            jamfLog.debug("Exception in mobile device apps mapXMLObjectsToList" + e, e);
        }

        return objectListXML;
    }

    /**
     * Parsing starts at the children of the root element, so the root's own name is not checked
     * here.
     */
    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root) {
        return parse_mobile_device_application(root.getChildNodes());
    }

    /**
     * Turns the top-level children into name/value pairs. Known sections are delegated to their
     * own parsers, and other elements are treated as leaves.
     */
    protected List<XMLObjectPair> parse_mobile_device_application(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            // #text nodes, such as the whitespace between elements, are skipped so that only
            // elements produce pairs.
            if (!("#text").equals(nodeName)) {
                // The general and vpp sections use parsers in this class, while scope and
                // self_service use the shared APIScopeSiteUtils parsers.
                if ("general".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_general(x)));
                } else if ("scope".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_scope(x)));
                } else if ("self_service".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, new APIScopeSiteUtils().parse_self_service(x)));
                } else if ("vpp".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_vpp(x)));
                } else if (x.getLength() == 0) {
                    arguments.add(new XMLObjectPair(nodeName, ""));

                } else if (x.getLength() == 1) {
                    // A leaf with exactly one child node yields that child's trimmed text. An
                    // unknown element with two or more child nodes matches no branch and produces
                    // no pair.
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Parses the general section. ipa, icon, deployment, category, free and site get dedicated
     * handling, and every other child follows the leaf rule of zero or one child node.
     */
    protected List<XMLObjectPair> parse_general(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!("#text").equals(nodeName)) {
                if ("ipa".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_ipa(x)));
                } else if ("icon".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_icon(x)));
                }  else if ("deployment".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_deployment(x)));
                } else if ("category".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_general_category(x)));
                } else if ("free".equals(nodeName)) {
                    arguments.add(new XMLObjectPair(nodeName, parse_free(n)));
                } else if ("site".equals(nodeName)) {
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
     * Reads the vpp section as flat leaf pairs, such as assign_vpp_device_based_licenses and
     * vpp_admin_account_id, keeping their text unconverted.
     */
    protected List<XMLObjectPair> parse_vpp(NodeList nl){
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i=0; i<nl.getLength(); i++){
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!("#text").equals(nodeName)) {
                if (x.getLength() == 0){
                    arguments.add(new XMLObjectPair(nodeName, ""));

                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Reads the ipa block as flat leaf pairs. Base64 data stays as text here and is passed along
     * unchanged.
     */
    protected List<XMLObjectPair> parse_ipa(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!("#text").equals(nodeName)) {
                if (x.getLength() == 0){
                    arguments.add(new XMLObjectPair(nodeName, ""));

                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Reads the icon block as flat leaf pairs. Nested elements inside the icon block are skipped
     * whenever they have more than one child node.
     */
    protected List<XMLObjectPair> parse_icon(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!("#text").equals(nodeName)) {
                if (x.getLength() == 0){
                    arguments.add(new XMLObjectPair(nodeName, ""));

                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Converts the free element's text into a string value. Any number is kept as written, "true"
     * becomes "0", "false" becomes "1", and any other text becomes "0".
     */
    protected String parse_free(Node n) {
        // "0" is the default, so unrecognised text such as "yes" or an empty element yields "0".
        String freeValue = "0";
        String textContent = n.getTextContent().trim();
        try {
            // Integer text is kept as it is. For example, "1" yields "1".
            Integer.parseInt(textContent);
            freeValue = textContent;
        } catch (NumberFormatException integerNFE) {
            // Text that is not an integer but parses as a double is also kept as it is. For
            // example, "1.5" yields "1.5".
            try {
                Double.parseDouble(textContent);
                freeValue = textContent;
            } catch (NumberFormatException doubleNFE) {
                // Only the exact lowercase words are mapped, so "True" or "FALSE" falls through
                // and stays "0".
                if ("true".equals(textContent)) {
                    freeValue = "0";
                } else if ("false".equals(textContent)) {
                    freeValue = "1";
                }
            } catch (NullPointerException e) {
                freeValue = "0";
            }
        }
        return freeValue;
    }

    /**
     * Reads the general category block as flat leaf pairs, normally an id and a name.
     */
    protected List<XMLObjectPair> parse_general_category(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!("#text").equals(nodeName)) {
                if (x.getLength() == 0){
                    arguments.add(new XMLObjectPair(nodeName, ""));

                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Reads the deployment block as flat leaf pairs. Each value is kept as trimmed text, and
     * turning that text into settings is left to set_mobile_device_application.
     */
    protected List<XMLObjectPair> parse_deployment(NodeList nl) {
        List<XMLObjectPair> arguments = new ArrayList<XMLObjectPair>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            NodeList x = n.getChildNodes();
            String nodeName = n.getNodeName();
            if (!("#text").equals(nodeName)) {
                if (x.getLength() == 0){
                    arguments.add(new XMLObjectPair(nodeName, ""));

                } else if (x.getLength() == 1) {
                    arguments.add(new XMLObjectPair(nodeName, n.getFirstChild().getTextContent().trim()));
                }
            }
        }
        return arguments;
    }

    /**
     * Builds a new app from the parsed pairs. An error string from set_mobile_device_application,
     * or a failed required-field check, marks the status unsuccessful, and in either case no icon
     * is stored.
     */
    @Override
    protected CRUDStatus<MobileDeviceApp> createObject(List<XMLObjectPair> elements) {
        MobileDeviceApp o = new MobileDeviceApp();

        // The status starts as successful and holds the new object. The steps below only ever mark
        // it failed and set a message.
        CRUDStatus<MobileDeviceApp> status = new CRUDStatus<MobileDeviceApp>(true, o);

        // set_mobile_device_application returns a blank string on success. Any other text is an
        // error message, which is passed through to the status.
        String worked = o.set_mobile_device_application(getObjectDefinition(elements));

        // Required-field and scope checks run only when the definition applied without error, so
        // the status carries at most one message.
        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            if (status.isSuccessful()) {
                // The primary category is set from the general category ID only after validation
                // passes.
                o.setPrimaryCategoryID(o.getCategoryID());

                Icon icon = o.getIcon();

                // IconHelper.replaceIcon runs only for a validated object, and the ID it returns
                // overwrites the app's icon ID. A rejected request therefore never reaches the
                // icon call.
                if (icon != null) {
                    int iconId = IconHelper.replaceIcon(icon.getID(), icon.getName(), icon.getContents());
                    o.setIconID(iconId);
                }
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Applies the parsed pairs to an existing app. The flow is the same as createObject, including
     * the validation and the icon step.
     */
    @Override
    protected CRUDStatus<MobileDeviceApp> updateObject(MobileDeviceApp crudObject, List<XMLObjectPair> elements) {
        // Changes are applied to the object returned by getCopy, not to crudObject, and only that
        // object travels in the returned status.
        MobileDeviceApp o = crudObject.getCopy();
        CRUDStatus<MobileDeviceApp> status = new CRUDStatus<MobileDeviceApp>(true, o);
        String worked = o.set_mobile_device_application(getObjectDefinition(elements));

        if (StringUtils.isBlank(worked)) {
            status = checkRequiredFields(status);
            if (status.isSuccessful()) {
                o.setPrimaryCategoryID(o.getCategoryID());

                Icon icon = o.getIcon();
                if (icon != null) {
                    int iconId = IconHelper.replaceIcon(icon.getID(), icon.getName(), icon.getContents());
                    o.setIconID(iconId);
                }
            }
        } else {
            status.setSuccessful(false);
            status.setMessage(worked);
        }
        return status;
    }

    /**
     * Validates a parsed app in a fixed order and stops at the first failure, except for the final
     * VPP step. The order is required fields, bundle id and version uniqueness, no computer
     * targets, site rules for device and group targets and exclusions, then VPP license
     * availability.
     */
    private CRUDStatus<MobileDeviceApp> checkRequiredFields(CRUDStatus<MobileDeviceApp> status) {
        MobileDeviceApp o = status.getCrudObject();

        // Name, version and bundle ID must each be non-blank. Each check returns at once, so a
        // request missing all three reports only the name.
        if (StringUtils.isBlank(o.getName())) {
            status.setSuccessful(false);
            status.setMessage("MobileDeviceApp name is required");
            return status;
        }
        if (StringUtils.isBlank(o.getVersion())) {
            status.setSuccessful(false);
            status.setMessage("App version is required");
            return status;
        }
        if (StringUtils.isBlank(o.getBundleID())) {
            status.setSuccessful(false);
            status.setMessage("App bundle ID is required");
            return status;
        }

        // Bundle ID and version together must be unique. For example, if app 7 has bundle "com.x"
        // at "1.0", updating app 7 with those values passes, while any app with another ID and the
        // same pair fails.
        List<MobileDeviceApp> apps = MobileDeviceAppHelper.getMobileDeviceAppsByBundleID(o.getBundleID());
        for (MobileDeviceApp app : apps) {
            // Comparing the IDs lets an update match its own stored record without being rejected.
            if (o.getBundleID().equals(app.getBundleID())
                    && o.getVersion().equals(app.getVersion())
                    && o.getID() != app.getID()) {
                status.setSuccessful(false);
                status.setMessage("Bundle identifier and version combination must be unique");
                return status;
            }
        }

        // Mobile device apps reject any computer or computer group, whether as a target or as an
        // exclusion. These four checks run in that order.
        if (!o.getComputers().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Computers cannot be assigned to an iOS profile");
            return status;
        }
        if (!o.getExcludedComputers().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Computers cannot be excluded from an iOS profile");
            return status;
        }
        if (!o.getComputerGroups().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Computer groups cannot be assigned to an iOS profile");
            return status;
        }
        if (!o.getExcludedComputerGroups().isEmpty()) {
            status.setSuccessful(false);
            status.setMessage("Computer groups cannot be excluded from an iOS profile");
            return status;
        }

        // The same site rules apply to each targeted device, targeted group, excluded device and
        // excluded group. An empty list runs no check at all, so the user's access level is only
        // tested when there is at least one entry.
        if (o.getMobileDeviceIDs() != null) {
            for (Integer id : o.getMobileDeviceIDs()) {
                MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
                Site mdsSite = SiteHelper.getSiteForObject(mds);

                // For an app in a site, each device must be in that same site. For example, an app
                // in site 3 rejects a device in site 4 or a device with no site.
                if (o.getSite().isAssigned()) {
                    if (!mdsSite.isAssigned() || mdsSite.getID() != o.getSite().getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this site");
                        return status;
                    }

                    // A user without full access must also be working in the device's site. For
                    // example, a site 3 user passes for a site 3 device, and a site 5 user fails.
                    if (user.getAccessLevel() != Account.FULL_ACCESS
                            && user.getCurrentSiteID() != mdsSite.getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
                        return status;
                    }

                } else {
                    // For an app with no site, any device assigned to a site is rejected.
                    if (mdsSite.isAssigned()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is enabled for a site.");
                        return status;
                    }

                    // Only full-access users may scope unsited devices to an app with no site. Any
                    // other access level fails here.
                    if (user.getAccessLevel() != Account.FULL_ACCESS) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }
            }
        }
        // Targeted groups follow the same site rules as devices, using the group's own site.
        if (o.getMobileDeviceGroupIDs() != null) {
            for (Integer id : o.getMobileDeviceGroupIDs()) {
                MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
                Site mdgSite = SiteHelper.getSiteForObject(mdg);

                if (o.getSite().isAssigned()) {
                    if (!mdgSite.isAssigned() || mdgSite.getID() != o.getSite().getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");
                        return status;
                    }

                    if (user.getAccessLevel() != Account.FULL_ACCESS
                            && user.getCurrentSiteID() != mdgSite.getID()) {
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

                    if (user.getAccessLevel() != Account.FULL_ACCESS) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }            }
        }
        // Excluded devices must satisfy the same site rules as targeted devices.
        if (o.getExcludedMobileDeviceIDs() != null) {
            for (Integer id : o.getExcludedMobileDeviceIDs()) {
                MobileDeviceShell mds = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
                Site mdsSite = SiteHelper.getSiteForObject(mds);

                if (o.getSite().isAssigned()) {
                    if (!mdsSite.isAssigned() || mdsSite.getID() != o.getSite().getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this site");
                        return status;
                    }

                    if (user.getAccessLevel() != Account.FULL_ACCESS
                            && user.getCurrentSiteID() != mdsSite.getID()) {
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

                    if (user.getAccessLevel() != Account.FULL_ACCESS) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDevice (ID:" + mds.getID() + ", Name:" + mds.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }            }
        }
        // Excluded groups must satisfy the same site rules as targeted groups.
        if (o.getExcludedMobileDeviceGroupIDs() != null) {
            for (Integer id : o.getExcludedMobileDeviceGroupIDs()) {
                MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(id);
                Site mdgSite = SiteHelper.getSiteForObject(mdg);

                if (o.getSite().isAssigned()) {
                    if (!mdgSite.isAssigned() || mdgSite.getID() != o.getSite().getID()) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this site");
                        return status;
                    }

                    if (user.getAccessLevel() != Account.FULL_ACCESS
                            && user.getCurrentSiteID() != mdgSite.getID()) {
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

                    if (user.getAccessLevel() != Account.FULL_ACCESS) {
                        status.setSuccessful(false);
                        status.setMessage("MobileDeviceGroup (ID:" + mdg.getID() + ", Name:" + mdg.getName() + ") is not site-enabled for this user");
                        return status;
                    }
                }            }
        }

        // VPP checks run only when device-based licenses are requested. Unlike the earlier checks
        // they do not return early, but this is the last step, so status is returned right after.
        if (o.isAssignVppDeviceBasedLicenses()) {
            ITunesStoreObjectHTMLResponse.DeviceAssignmentAvailability availability = ITunesStoreObjectHTMLResponse.isDeviceBasedAssignmentAvailable(o);
            // Any availability other than Available rejects the request, and the admin account is
            // then not looked up.
            if (availability != ITunesStoreObjectHTMLResponse.DeviceAssignmentAvailability.Available) {
                status.setSuccessful(false);
                status.setMessage("App is not available for device assignment");
            } else {
                VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccount(o.getVppAdminAccountId());
                VPPProgramLicense license = null;
                // The license is looked up only for an admin account that exists and has a
                // positive ID. Otherwise license stays null and the request fails below.
                if (account != null && account.getID() > 0) {
                    license = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(o.getAdamId(), account.getID());
                }

                // A null license covers both a missing account and an account holding no license
                // for the app's adam ID, and both report the same message.
                if (license == null) {
                    status.setSuccessful(false);
                    status.setMessage("Invalid VPP Account id");
                }
            }
        }

        // When every check passes, the status returned is still the successful one created by the
        // caller.
        return status;
    }

}
