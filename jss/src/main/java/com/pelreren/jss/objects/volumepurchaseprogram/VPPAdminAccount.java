/*
 * Holds one volume purchase account record and the logic around its service token. A record is
 * built from a database row, with the stored token decrypted, or from API field pairs and token
 * file uploads. It is persisted through VPPAdminAccountHelper. Whenever the token is set, it is
 * base64-decoded and parsed as JSON into a private holder, and the expiration date and
 * organisation name are read from that holder. Summaries total the account's licences by store
 * kind, and site dependencies re-scope and recalculate VPP assignments and invitations when sites
 * are added or removed.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.google.gson.Gson;
import com.pelreren.communication.beans.SummaryVppAdminAccount;
import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.SiteDependencies;
import com.pelreren.jss.objects.site.SiteDependency;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitation;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Site-aware CRUD object whose privilege names and display names are set by init(), which both
 * constructors call before filling any field.
 */
public class VPPAdminAccount extends CRUDObject implements Cloneable {
    private static final Logger jamfLog = Logger.getLogger(VPPAdminAccount.class);

    /**
     * Fixed four-character string spliced into generated client-context UUIDs; it replaces exactly
     * four characters, so it must stay four long to keep the 36-character UUID layout.
     */
    private static final String JSS_IDENTIFIER = "4a53";

    /**
     * -1 marks an account with no stored id yet; read() passes this value straight to the helper.
     */
    private int id = -1;
    private String name = "";
    private String email = "";
    /**
     * Raw token text; serviceTokenObject is derived from it, and only setServiceToken and the row
     * constructor keep the two in step, so assigning this field directly would leave expiry and
     * org name stale.
     */
    private String serviceToken = "";
    private String licensesSinceLastModificationToken = "";
    private String usersSinceLastModificationToken = "";
    private String licensesLastBatchToken = "";
    private long lastFullLicenseUpdateEpoch = 0;
    private String clientContext = "";
    private String localClientContext = "";
    private String itunesStoreRegion = "";
    private VPPAdminAccountPurchasing purchasingInfo = new VPPAdminAccountPurchasing();
    /**
     * Null when the token could not be parsed; getExpirationDate and getOrgName then return -1 and
     * "" instead.
     */
    private ServiceTokenObject serviceTokenObject = null;
    private boolean populateCatalogFromVppContent = true;
    private boolean notifyDisassociation = true;
    private boolean autoRegisterManagedUsersToVPP = false;
    private boolean tokenRevoked = false;

    public VPPAdminAccount() {
        init();
    }

    public VPPAdminAccount(ResultSet rs) throws SQLException {
        init();
        this.id = rs.getInt("vpp_admin_account_id");
        this.name = rs.getString("name");
        this.email = rs.getString("email");
        String encryptedToken = rs.getString("service_token");
        // If decryption yields null or empty, the stored column value is kept as the token, so the
        // parse below runs on whichever value was kept.
        this.serviceToken = PasswordService.decrypt(encryptedToken);
        if (serviceToken == null || serviceToken.isEmpty()) {
            // fall back to the stored value when it can't be decrypted
            this.serviceToken = encryptedToken;
        }
        this.licensesSinceLastModificationToken = rs.getString("licenses_since_modified_token");
        this.usersSinceLastModificationToken = rs.getString("users_since_modified_token");
        this.clientContext = rs.getString("client_context");
        this.localClientContext = rs.getString("local_client_context");
        this.itunesStoreRegion = rs.getString("itunes_store_region");
        // Must come after serviceToken is assigned, because parseServiceToken reads that field
        // rather than taking an argument.
        this.serviceTokenObject = parseServiceToken();
        this.licensesLastBatchToken = rs.getString("licenses_last_batch_token");
        this.lastFullLicenseUpdateEpoch = rs.getLong("last_full_license_update_epoch");
        // These flags are stored as integers and only exactly 1 counts as true; 0, any other
        // number, or SQL NULL (which getInt returns as 0) gives false.
        this.populateCatalogFromVppContent = rs.getInt("populate_catalog_from_vpp_content") == 1;
        this.notifyDisassociation = rs.getInt("notify_disassociation") == 1;
        this.autoRegisterManagedUsersToVPP = rs.getInt("auto_register_managed_users") == 1;
        this.tokenRevoked = rs.getInt("token_revoked") == 1;
    }

    /**
     * Sets inherited CRUDObject fields only; the privilege strings are what the base class checks
     * for create, read, update and delete.
     */
    protected void init() {
        siteAware = true;
        privilegeCreate = "Create VPP Administrator Accounts";
        privilegeRead = "Read VPP Administrator Accounts";
        privilegeUpdate = "Update VPP Administrator Accounts";
        privilegeDelete = "Delete VPP Administrator Accounts";
        humanReadableName = "VPP Account";
        humanReadableNamePlural = "VPP Accounts";
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Each CRUD call builds a fresh VPPAdminAccountHelper and passes this object and the acting
     * account to it.
     */
    public boolean create(Account user) {
        return new VPPAdminAccountHelper().create(this, user);
    }

    public CRUDObject read(Account user) {
        // Loads by id into a new object returned to the caller; this instance is left unchanged.
        return new VPPAdminAccountHelper().read(id, user);
    }

    public boolean update(Account user) {
        return new VPPAdminAccountHelper().update(this, user);
    }

    public boolean delete(Account user) {
        return new VPPAdminAccountHelper().delete(this, user);
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_VPP_ADMIN_ACCOUNT;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
        // Re-parses on every set so expiry and org name follow the new token at once.
        this.serviceTokenObject = parseServiceToken();
    }

    public String getLicensesSinceLastModificationToken() {
        return licensesSinceLastModificationToken;
    }

    public void setLicensesSinceLastModificationToken(String licensesSinceLastModificationToken) {
        this.licensesSinceLastModificationToken = licensesSinceLastModificationToken;
    }

    public String getUsersSinceLastModificationToken() {
        return usersSinceLastModificationToken;
    }

    public void setUsersSinceLastModificationToken(String usersSinceLastModificationToken) {
        this.usersSinceLastModificationToken = usersSinceLastModificationToken;
    }

    public String getClientContext() {
        return clientContext;
    }

    public void setClientContext(String clientContext) {
        this.clientContext = clientContext;
    }

    @Override
    public String getObjectDescription(boolean html) {
        // The summary is rebuilt on every call, so the description reflects the licence rows as
        // they are now.
        SummaryVppAdminAccount summary = buildSummaryObject();
        return getObjectDescripiton(summary, html);
    }

    /**
     * Static so callers that already hold a summary can render it without loading an account.
     */
    public static String getObjectDescripiton(SummaryVppAdminAccount summary, boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", summary.getId());
        description.addAttribute("Name", summary.getName(), false);
        description.addAttribute("Expiration Date", summary.getExpirationDate(), false);
        description.addAttribute("Site", summary.getSite(), true);
        description.addAttribute("Total number of Mobile Device apps", summary.getTotalMobileDeviceLicenses());
        description.addAttribute("Number of Mobile Device apps in use", summary.getUsedMobileDeviceLicenses());
        description.addAttribute("Total number of Mac apps", summary.getTotalOsxLicenses());
        description.addAttribute("Number of Mac apps in use", summary.getUsedOsxLicenses());
        description.addAttribute("Total number of eBooks", summary.getTotalEbookLicenses());
        description.addAttribute("Number of eBooks in use", summary.getUsedEbookLicenses());
        return description.toString();
    }

    public SummaryVppAdminAccount buildSummaryObject() {
        SummaryVppAdminAccount summary = new SummaryVppAdminAccount();
        summary.setId(this.id);
        summary.setName(this.name);
        summary.setExpirationDate(this.getExpirationDateDisplay());
        summary.setSite(this.getSite().getName());

        int mobileDeviceAppLicenses = 0;
        int mobileDeviceAppLicensesUsed = 0;
        int macAppLicenses = 0;
        int macAppLicensesUsed = 0;
        int ebookLicenses = 0;
        int ebookLicensesUsed = 0;
        // Totals every licence row of this account by store kind. For example, an iPadApp row of
        // 10 with 4 used plus an iPhoneApp row of 5 with 1 used gives 15 mobile licences with 5 in
        // use.
        List<VPPProgramLicense> licenses = VPPProgramLicenseHelper.getAllLicenses(getID());
        for (VPPProgramLicense vpl : licenses) {
            // Store kinds other than the four checked below add nothing to any total.
            StoreSearchEntity et = StoreSearchEntity.getByStoreKind(vpl.getProductType());

            if (et == StoreSearchEntity.EBook) {
                ebookLicenses += vpl.getLicenseCount();
                ebookLicensesUsed += vpl.getUsedLicenseCount();
            }
            // iPad and iPhone apps share one mobile-device total.
            if (et == StoreSearchEntity.iPadApp || et == StoreSearchEntity.iPhoneApp) {
                mobileDeviceAppLicenses += vpl.getLicenseCount();
                mobileDeviceAppLicensesUsed += vpl.getUsedLicenseCount();
            }
            if (et == StoreSearchEntity.MacApp) {
                macAppLicenses += vpl.getLicenseCount();
                macAppLicensesUsed += vpl.getUsedLicenseCount();
            }
        }
        summary.setTotalMobileDeviceLicenses(mobileDeviceAppLicenses);
        summary.setUsedMobileDeviceLicenses(mobileDeviceAppLicensesUsed);
        summary.setTotalOsxLicenses(macAppLicenses);
        summary.setUsedOsxLicenses(macAppLicensesUsed);
        summary.setTotalEbookLicenses(ebookLicenses);
        summary.setUsedEbookLicenses(ebookLicensesUsed);
        return summary;
    }

    public String getItunesStoreRegion() {
        return itunesStoreRegion;
    }

    public void setItunesStoreRegion(String itunesStoreRegion) {
        this.itunesStoreRegion = itunesStoreRegion;
    }

    public VPPAdminAccountPurchasing getPurchasingInfo() {
        return purchasingInfo;
    }

    public void setPurchasingInfo(VPPAdminAccountPurchasing purchasingInfo) {
        this.purchasingInfo = purchasingInfo;
    }

    /**
     * Value from the parsed token's ISO 8601 date, used by callers as epoch milliseconds; -1 when
     * no token was parsed, which isExpired then compares against the current time.
     */
    public long getExpirationDate() {
        if (serviceTokenObject != null) {
            return serviceTokenObject.getExpDate();
        }
        return -1;
    }

    public String getExpirationDateDisplay() {
        return DateUtils.getDisplayDate(new Date(getExpirationDate()), null);
    }

    public String getOrgName() {
        if (serviceTokenObject != null) {
            return serviceTokenObject.orgName;
        }
        return "";
    }

    /**
     * Gson fills these fields by name from the token's JSON, so they need no setters; the field
     * names must match the JSON keys.
     */
    @SuppressWarnings("unused")
    private static class ServiceTokenObject {
        private String token;
        private String expDate;
        private String orgName;

        public long getExpDate() {
            long result = DateUtils.parseIso8601Date(expDate, true);
            return result;
        }
    }

    /**
     * Base64-decodes the token, then reads the text as JSON. Any exception from either step, such
     * as text that is not base64 or not the expected JSON, is logged and gives null.
     */
    private ServiceTokenObject parseServiceToken() {
        try {
            return new Gson().fromJson(
                    new String(
                            EncodingUtils.base64Decode(serviceToken),
                            EncodingUtils.DEFAULT_CHARSET
                    ), ServiceTokenObject.class
            );
        } catch (Exception e) {
            jamfLog.error("Error parsing service token", e);
        }
        return null;
    }

    /**
     * Accepts only the VPP_ADMIN_ACCOUNT_FILE_UPLOAD identifier; any other identifier sets an
     * error on the upload stats and changes nothing.
     */
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        if (fileIdentifier.equals("VPP_ADMIN_ACCOUNT_FILE_UPLOAD")) {
            // The whole file content is taken as the token. Setting it re-parses first, so the org
            // name and expiry sent back below come from the new file.
            setServiceToken(fileItem.getString());
            // A newly supplied token clears any earlier revoked state.
            setTokenRevoked(false);
            try {
                JSONObject jsObj = new JSONObject();
                jsObj.append("token", getServiceToken());
                jsObj.append("org", getOrgName());
                jsObj.append("expire", getExpirationDateDisplay());
                // Tells the page to call updateTokenInfo with the JSON built above once the upload
                // finishes.
                fileUploadInformation.setRunJavaScriptWhenDone("updateTokenInfo");
                fileUploadInformation.setJavascriptParameter(jsObj.toString());
            } catch (JSONException e) {
                jamfLog.warn("Invalid sToken file could not be parsed", e);
                fileUploadInformation.setErrorMessage("Invalid sToken file");
            }
        } else {
            fileUploadInformation.setErrorMessage("Invalid File Upload");
        }
    }

    /**
     * Handles the "site" field in set_vpp_admin_account.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();

    @Override
    public VPPAdminAccount getCopy() {
        return (VPPAdminAccount) super.getCopy();
    }

    /**
     * Applies API fields in the given order and returns "" on success or an error message. Unknown
     * field names are ignored. The loop stops at the first field that leaves a message, and fields
     * applied before it stay applied.
     */
    public String set_vpp_admin_account(List<XMLObjectPair> fields) {

        String worked = "";

        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("id".equals(fieldName)) {
                    //the id cannot be set
                } else if ("name".equals(fieldName)) {
                    this.setName((String) fieldValue);
                } else if ("contact".equals(fieldName)) {
                    this.getPurchasingInfo().setContact((String) fieldValue);
                } else if ("service_token".equals(fieldName)) {
                    // As with a file upload, a new token resets the revoked flag.
                    this.setServiceToken((String) fieldValue);
                    this.setTokenRevoked(false);
                } else if ("account_name".equals(fieldName)) {
                    //ignore setting the account_name
                } else if ("expiration_date".equals(fieldName)) {
                    //silently ignore setting expiration_date
                } else if ("country".equals(fieldName)) {
                    this.setItunesStoreRegion((String) fieldValue);
                } else if ("apple_id".equals(fieldName)) {
                    this.getPurchasingInfo().setOrgAppleID((String) fieldValue);
                } else if ("site".equals(fieldName)) {
                    // The site helper's returned text becomes the result, so a non-blank reply
                    // stops the loop.
                    worked = dsu.set_site(this, (List) fieldValue);
                } else if ("populate_catalog_from_vpp_content".equals(fieldName)) {
                    // Only "true" in any letter case enables the flag; "yes", "1" or "" all give
                    // false.
                    this.setPopulateCatalogFromVppContent("true".equalsIgnoreCase((String) fieldValue));
                } else if ("notify_disassociation".equals(fieldName)) {
                    this.setNotifyDisassociation("true".equalsIgnoreCase((String) fieldValue));
                } else if ("auto_register_managed_users".equals(fieldName)) {
                    // Disabling is always allowed, while enabling needs the site check. For
                    // example, "TRUE" with a site that cannot auto-register sets the message and
                    // leaves the flag as it was.
                    if ("false".equalsIgnoreCase((String) fieldValue) ||
                            VPPAdminAccountHelper.isAbleToAutoRegisterUsers(this.getSite())) {
                        this.setAutoRegisterManagedUsersToVPP("true".equalsIgnoreCase((String) fieldValue));
                    } else {
                        worked = "Problem setting auto_register_managed_users, unable to set to true";
                    }
                }
                if (StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked = "Problem with vppaccount";
            }
        }
        return worked;
    }

    /**
     * Returns handlers run when this account's sites change; each one is keyed by its trigger.
     */
    public SiteDependencies getSiteDependencies() {
        SiteDependencies sd = new SiteDependencies();

        // Captured as a final local so the anonymous handlers below can reach this account's id.
        final VPPAdminAccount vppAdminAccount = this;

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteAdded, new SiteDependency() {
            public void processDependency(User user, Sites sitesAdded) {
                // A null or empty site list does nothing.
                if (sitesAdded != null && sitesAdded.size() > 0) {
                    for (VppAssignment va : VppAssignmentHelper.getVppAssignmentsByAdminId(vppAdminAccount.getID())) {
                        // Assignments scoped to all users keep their scope; the others are
                        // narrowed to the added sites and re-entered. Every assignment is
                        // recalculated either way.
                        if (!va.isScopedToAllUsers()) {
                            va.filterTargetsBySite(sitesAdded);
                            va.enterScope();
                        }
                        VppAssignmentHelper.recalculateForAssignment(va);
                    }

                    // Invitations are re-scoped the same way but not recalculated.
                    for (VPPInvitation vi : VPPInvitationHelper.getVppInvitationsByAdminId(vppAdminAccount.getID())) {
                        if (!vi.isScopedToAllUsers()) {
                            vi.filterTargetsBySite(sitesAdded);
                            vi.enterScope();
                        }
                    }

                    // One refresh after all assignments and invitations have been processed.
                    VppAssignmentHelper vah = new VppAssignmentHelper();
                    vah.refresh();
                }
            }
        });

        sd.addDependency(SiteDependency.SiteDependencyTrigger.SiteRemoved, new SiteDependency() {
            public void processDependency(User user, Sites sitesRemoved) {
                if (sitesRemoved != null && sitesRemoved.size() > 0) {
                    for (VppAssignment va : VppAssignmentHelper.getVppAssignmentsByAdminId(vppAdminAccount.getID())) {
                        // On removal, only assignments scoped to all users are recalculated; the
                        // others are left untouched.
                        if (va.isScopedToAllUsers()) {
                            VppAssignmentHelper.recalculateForAssignment(va);
                        }
                    }
                }
            }
        });

        return sd;
    }

    public String getLicensesLastBatchToken() {
        return licensesLastBatchToken;
    }

    public void setLicensesLastBatchToken(String licensesLastBatchToken) {
        this.licensesLastBatchToken = licensesLastBatchToken;
    }

    public long getLastFullLicenseUpdateEpoch() {
        return lastFullLicenseUpdateEpoch;
    }

    public void setLastFullLicenseUpdateEpoch(long lastFullLicenseUpdateEpoch) {
        this.lastFullLicenseUpdateEpoch = lastFullLicenseUpdateEpoch;
    }

    public long getDaysUntilTokenExpires() {
        // Difference between the token's expiry and today, in whole days, as DateUtils computes
        // it.
        return DateUtils.getTimeDifferenceFromToday(getExpirationDate(), TimeUnit.DAYS);
    }

    public boolean isExpired() {
        // The expiry counts as passed when it is at or before DateUtils.now().
        return getExpirationDate() <= DateUtils.now();
    }

    public boolean clientContextMatches() {
        boolean result = true;
        // True only when the stored and local contexts are equal strings; this compares the
        // values, not the objects.
        result = this.localClientContext.equals(this.clientContext);
        return result;
    }

    /**
     * Builds a JSON object with guid and hostname keys, the names Gson takes from ClientContext's
     * fields.
     */
    public static String createClientContext() {
        int maxHostnameLength = 191;
        // UUID stamped with the JSS identifier
        String uuid = getClientContextUuid();
        // Despite the variable name, this holds the server's full HTTPS URL, not a bare host name.
        String hostname = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
        // Long URLs are cut to 191 characters; a 200-character URL keeps its first 191 characters.
        if (hostname.length() > maxHostnameLength) {
            hostname = hostname.substring(0, maxHostnameLength);
        }

        ClientContext cc = new ClientContext();
        cc.setGuid(uuid);
        cc.setHostname(hostname);

        String json = new Gson().toJson(cc);
        return json;
    }

    private static String getClientContextUuid() {
        String uuid = UUID.randomUUID().toString();
        // Replaces characters 9 to 12 of a random UUID with JSS_IDENTIFIER. For example,
        // "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567-" + JSS_IDENTIFIER +
        // "-12d3-a456-426614174000", which is still 36 characters.
        String result = uuid.substring(0, 9) + JSS_IDENTIFIER + uuid.substring(13);
        return result;
    }

    /**
     * Serialized only by Gson in createClientContext; renaming a field would change the JSON key
     * it writes.
     */
    private static class ClientContext {
        private String guid;
        private String hostname;

        public String getGuid() {
            return guid;
        }

        public void setGuid(String guid) {
            this.guid = guid;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }
    }

    public String getLocalClientContext() {
        return localClientContext;
    }

    public void setLocalClientContext(String localClientContext) {
        this.localClientContext = localClientContext;
    }

    public boolean isPopulateCatalogFromVppContent() {
        return populateCatalogFromVppContent;
    }

    public void setPopulateCatalogFromVppContent(boolean populateCatalogFromVppContent) {
        this.populateCatalogFromVppContent = populateCatalogFromVppContent;
    }

    public boolean isNotifyDisassociation() {
        return notifyDisassociation;
    }

    public void setNotifyDisassociation(boolean notifyDisassociation) {
        this.notifyDisassociation = notifyDisassociation;
    }

    public boolean isTokenRevoked() {
        return tokenRevoked;
    }

    public void setTokenRevoked(boolean tokenRevoked) {
        this.tokenRevoked = tokenRevoked;
    }

    public boolean isAutoRegisterManagedUsersToVPP() {
        return autoRegisterManagedUsersToVPP;
    }

    public void setAutoRegisterManagedUsersToVPP(boolean autoRegisterManagedUsersToVPP) {
        this.autoRegisterManagedUsersToVPP = autoRegisterManagedUsersToVPP;
    }
}
