/*
 * Models a named, site-aware deployable object that ties one VPP admin account to lists of iOS
 * app, Mac app and ebook adam ids, scoped to users, user groups and LDAP user groups. Persistence
 * goes through a new VppAssignmentHelper on each call. Scope is narrowed to users who hold a VPP
 * user account under the chosen admin account, and the site follows that admin account. The set_*
 * methods fill the object from parsed API XML pairs, returning an empty string on success or a
 * message at the first failure; license lookups use the admin account id set at that moment, so
 * general must come before the app sections in the input.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.SiteDelegate;
import com.pelreren.jss.objects.site.SiteDependencies;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VppAssignment extends DeployableObject implements Cloneable {

    private static final Logger jamfLog = Logger.getLogger(VPPAdminAccount.class);

    /**
     * -1 marks an unsaved object; VppAssignmentHTMLResponse checks it to tell a new assignment
     * from an existing one.
     */
    private int id = -1;
    private String name = "";
    /**
     * -1 means no admin account is chosen yet; prepareObjectView then picks a default, and
     * set_general checks it before doing a lookup by account name.
     */
    private int vppAdminAccountId = -1;
    private List<Long> mobileDeviceAppAdamIds = new ArrayList<Long>();
    private List<Long> osxAppAdamIds = new ArrayList<Long>();
    private List<Long> ebookAdamIds = new ArrayList<Long>();
    /**
     * Shared by all instances: set in the static block and replaced by refreshTargets, each time
     * with the same unmodifiable list of users, user groups and LDAP user groups.
     */
    private static List<ScopeTargets> targets;

    public VppAssignment() {
        init();
    }

    /**
     * Reads only id, name and admin account id from the current row; the three adam id lists stay
     * empty.
     */
    public VppAssignment(ResultSet rs) throws SQLException {
        this();
        id = rs.getInt("vpp_assignment_id");
        name = rs.getString("name");
        vppAdminAccountId = rs.getInt("vpp_admin_account_id");
    }

    /**
     * Sets the privilege names checked for each CRUD action and marks the object site-aware, a
     * flag that getSiteDelegate passes on.
     */
    @Override
    protected void init() {
        this.privilegeCreate = "Create VPP Assignment";
        this.privilegeRead = "Read VPP Assignment";
        this.privilegeUpdate = "Update VPP Assignment";
        this.privilegeDelete = "Delete VPP Assignment";
        this.humanReadableName = "VPP Assignment";
        this.humanReadableNamePlural = "VPP Assignments";
        this.siteAware = true;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean create(Account user) {
        return (new VppAssignmentHelper().create(this, user));
    }

    @Override
    public CRUDObject read(Account user) {
        return (new VppAssignmentHelper().read(id, user));
    }

    @Override
    public boolean update(Account user) {
        return (new VppAssignmentHelper().update(this, user));
    }

    @Override
    public boolean delete(Account user) {
        return (new VppAssignmentHelper().delete(this, user));
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_VPP_ASSIGNMENT;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("ID", id);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("VPP Admin Account ID", vppAdminAccountId);
        return (desc.toString());
    }

    @Override
    public String getDeploymentTable() {
        return "vpp_assignment_deployment";
    }

    /**
     * @return the vppAdminAccountId
     */
    public int getVppAdminAccountId() {
        return vppAdminAccountId;
    }

    /**
     * @param vppAdminAccountId the vppAdminAccountId to set
     */
    public void setVppAdminAccountId(int vppAdminAccountId) {
        this.vppAdminAccountId = vppAdminAccountId;
    }

    /**
     * @return the mobileDeviceAppAdamIds
     */
    public List<Long> getMobileDeviceAppAdamIds() {
        return mobileDeviceAppAdamIds;
    }

    /**
     * @param mobileDeviceAppIds the mobileDeviceAppAdamIds to set
     */
    public void setMobileDeviceAppAdamIds(List<Long> mobileDeviceAppIds) {
        this.mobileDeviceAppAdamIds = mobileDeviceAppIds;
    }

    /**
     * @return the osxAppAdamIds
     */
    public List<Long> getOsxAppAdamIds() {
        return osxAppAdamIds;
    }

    /**
     * @param osxAppAdamIds the osxAppAdamIds to set
     */
    public void setOsxAppAdamIds(List<Long> osxAppAdamIds) {
        this.osxAppAdamIds = osxAppAdamIds;
    }

    /**
     * @return the ebookAdamIds
     */
    public List<Long> getEbookAdamIds() {
        return ebookAdamIds;
    }

    /**
     * @param ebookAdamIds the ebookAdamIds to set
     */
    public void setEbookAdamIds(List<Long> ebookAdamIds) {
        this.ebookAdamIds = ebookAdamIds;
    }

    /**
     * Checks all three lists, ebooks included, unlike getAllAppAdamIds.
     */
    public boolean isAssignedAdamId(long adamId) {
        return getMobileDeviceAppAdamIds().contains(adamId)
                || getOsxAppAdamIds().contains(adamId)
                || getEbookAdamIds().contains(adamId);
    }

    /**
     * @return All app adam ids from this assignment - mobile device, and osx
     */
    public List<Long> getAllAppAdamIds() {
        // Ebook ids are left out; the result is a new LinkedList with mobile ids first and then
        // Mac ids, duplicates kept.
        List<Long> results = new LinkedList<Long>();
        results.addAll(mobileDeviceAppAdamIds);
        results.addAll(osxAppAdamIds);
        return results;
    }

    @Override
    protected boolean isInScope(User user) {
        // A user is in scope only if a VPP user account exists for that user id under this
        // assignment's admin account.
        return VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), getVppAdminAccountId()) != null;
    }

    /**
     * VPP assignments should only be applied to those users that have a VPP
     * user account in the specified VPP admin account
     */
    @Override
    protected List<User> applyClassSpecificLimitations(List<User> users) {
        // Applies the isInScope test to each user and keeps the input order; this makes one helper
        // lookup per user.
        List<User> result = new LinkedList<User>();
        for (User u : users) {
            if (VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(u.getID(), getVppAdminAccountId()) != null) {
                result.add(u);
            }
        }
        return result;
    }

    @Override
    public SiteDelegate getSiteDelegate() {
        // The site is delegated to the VPP admin account referenced by vppAdminAccountId rather
        // than taken from the assignment itself.
        return new SiteDelegate(this.vppAdminAccountId, ObjectConstants.TYPE_VPP_ADMIN_ACCOUNT, siteAware);
    }

    @Override
    public SiteDependencies getSiteDependencies() {
        SiteDependencies sd = new SiteDependencies();
        // Captured so the anonymous dependency filters the targets of this instance.
        final VppAssignment vppAssignment = this;

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRefresh, new SiteDependency() {
            @Override
            public void processDependency(User user, Sites sites) {
                // Filtering runs only when a non-empty site set is given; with null or an empty
                // set the targets are left as they are.
                if (sites != null && sites.size() > 0) {
                    vppAssignment.filterTargetsBySite(sites);
                }
            }
        });

        return sd;
    }

    static {
        refreshTargetsStatic();
    }

    @Override
    public List<ScopeTargets> getTargets() {
        return targets;
    }

    @Override
    public void refreshTargets() {
        refreshTargetsStatic();
    }

    /**
     * Builds a fresh list and wraps it as unmodifiable before assigning it, so callers of
     * getTargets get a list they cannot change.
     */
    private static void refreshTargetsStatic() {
        List<ScopeTargets> tmpList = new ArrayList<ScopeTargets>();
        tmpList.add(ScopeTargets.Users);
        tmpList.add(ScopeTargets.UserGroups);
        tmpList.add(ScopeTargets.LDAPUserGroups);
        targets = Collections.unmodifiableList(tmpList);
    }

    /**
     * Used by set_vpp_assignment to apply the scope section of the API input.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();

    @Override
    public VppAssignment getCopy() {
        // Returns null after logging if clone throws CloneNotSupportedException, so callers must
        // handle a null copy.
        VppAssignment o = null;
        try {
            o = (VppAssignment) this.clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("VppAssignment CloneNotSupportedException " + cnse);
        }
        return o;
    }

    /**
     * Passes each top-level section to its setter in input order and skips unknown names. The
     * first non-blank message ends the loop. An exception inside a section, such as a value that
     * is not a list, becomes the generic vpp_assignment message. For example, general followed by
     * ios_apps sets the admin account before the apps are looked up against it.
     */
    public String set_vpp_assignment(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("general".equals(fieldName)) {
                    worked = set_general((List<XMLObjectPair>) fieldValue);
                } else if ("ios_apps".equals(fieldName)) {
                    worked = set_ios_apps((List<XMLObjectPair>) fieldValue);
                } else if ("mac_apps".equals(fieldName)) {
                    worked = set_mac_apps((List<XMLObjectPair>) fieldValue);
                } else if ("ebooks".equals(fieldName)) {
                    worked = set_ebooks((List<XMLObjectPair>) fieldValue);
                } else if ("scope".equals(fieldName)) {
                    worked = dsu.set_scope(this, (List<XMLObjectPair>) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with vpp_assignment";
            }
        }
        return worked;
    }

    /**
     * The id field is skipped. For vpp_admin_account_id, any exception from parsing or lookup
     * gives the admin account message, including a null account reaching getID.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("id".equals(fieldName)) {
                continue;
            } else if ("name".equals(fieldName)) {
                setName((String) fieldValue);
            } else if ("vpp_admin_account_id".equals(fieldName)) {
                try {
                    VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccount(Integer.parseInt((String) fieldValue));
                    setVppAdminAccountId(account.getID());
                } catch (Exception e) {
                    worked = "Problem with VPP admin account";
                }
            } else if ("vpp_admin_account_name".equals(fieldName)) {
                // The lookup by name runs only when an admin account id is already set; otherwise
                // the field is skipped and no message is produced.
                if (this.vppAdminAccountId == -1) {
                    continue;
                }
                VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccountByName((String) fieldValue);

                if (account != null) {
                    setVppAdminAccountId(account.getID());
                } else {
                    worked = "Problem with VPP admin account name";
                }
            }

            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        return worked;
    }

    public String set_ios_apps(List<XMLObjectPair> fields) {
        String worked = "";
        // The list is cleared first, so an ios_apps section replaces the previous selection; after
        // an error it keeps the entries added before the failure.
        mobileDeviceAppAdamIds.clear();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("ios_app".equals(fieldName)) {
                    worked = set_license(mobileDeviceAppAdamIds, (List<XMLObjectPair>) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with ios_apps";
            }
        }
        return worked;
    }

    /**
     * Resolves one license entry to an adam id and appends it to licenseIds. An adam_id is looked
     * up under this admin account and ends the loop at once; a name is matched case-insensitively
     * against the cached licenses. For example, [name=Foo, adam_id=42] takes Foo's id and then
     * replaces it with the id of the license found for 42, while [adam_id=42, name=Foo] never
     * reads the name. If neither field resolves, nothing is added and an empty string is returned.
     */
    public String set_license(List<Long> licenseIds, List<XMLObjectPair> fields) {
        String worked = "";
        long adamId = -1;
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            if ("adam_id".equals(fieldName)) {
                try {
                    // A null license makes getAdamID throw NullPointerException. It is not caught
                    // here, so it reaches the calling section's catch and produces that section's
                    // generic message.
                    VPPProgramLicense license = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(Long.parseLong((String) fieldValue), this.getVppAdminAccountId());
                    adamId = license.getAdamID();
                    break;
                } catch (NumberFormatException nfe) {
                    worked = "Problem with ios app adam id";
                }
            } else if ("name".equals(fieldName)) {
                VPPProgramLicense license = getProgramLicenseByName((String) fieldValue);

                if (license != null) {
                    adamId = license.getAdamID();
                } else {
                    worked = "Problem with ios app name";
                }
            }

            if (StringUtils.isNotBlank(worked)) {
                break;
            }
        }
        // -1 also means not found, so an entry with no usable field adds nothing.
        if (adamId != -1) {
            licenseIds.add(adamId);
        }
        return worked;
    }

    public String set_mac_apps(List<XMLObjectPair> fields) {
        String worked = "";
        // Cleared first, so a mac_apps section replaces the previous Mac app list.
        osxAppAdamIds.clear();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("mac_app".equals(fieldName)) {
                    worked = set_license(osxAppAdamIds, (List<XMLObjectPair>) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with mac_apps";
            }
        }
        return worked;
    }

    public String set_ebooks(List<XMLObjectPair> fields) {
        String worked = "";
        // Cleared first, so an ebooks section replaces the previous ebook list.
        ebookAdamIds.clear();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("ebook".equals(fieldName)) {
                    worked = set_license(ebookAdamIds, (List<XMLObjectPair>) fieldValue);
                }

                if (StringUtils.isNotBlank(worked)) {
                    break;
                }

            } catch (Exception e) {
                worked = "Problem with ebooks";
            }
        }

        return worked;
    }

    // cache..
    List<VPPProgramLicense> licenses = null;

    /**
     * Loads every license for the current admin account on first use and reuses that list for
     * later calls on this object. The list is not reloaded if the admin account id changes later.
     * Returns the first case-insensitive name match, or null.
     */
    private VPPProgramLicense getProgramLicenseByName(String name) {

        if (licenses == null) {
            licenses = VPPProgramLicenseHelper.getAllLicenses(getVppAdminAccountId());
        }

        for (VPPProgramLicense license : licenses) {
            if (license.getName().equalsIgnoreCase(name)) {
                return license;
            }
        }
        return null;
    }
}
