/*
 * Builds a read-only display view of one VPP license within an assignment. The constructor copies
 * the license fields, records whether the assignment includes the license's adamID, and prepares
 * up to three links. The two catalog links depend on mapping the license's product type to an
 * object class. The link to assigned users is always built.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.store.StoreSearchEntity;
import com.pelreren.jss.utils.CrudObjectLinkGenerator;

import org.apache.http.message.BasicNameValuePair;

public class VppAssignmentLicenseDisplayBean {
    private boolean checked = false;
    private boolean iconExists = false;
    private String iconUrl = "";
    private String name = "";
    private long adamID = -1L;
    private boolean hasEntryInJssCatalog = false;
    private String urlToFilteredCatalog = "";
    private String urlToCreateInCatalog = "";
    /**
     * The -1 defaults are always overwritten in the constructor.
     */
    private int licenseCount = -1;
    private String urlToUsersAssignedThisContent;
    private int usedLicenseCount = -1;
    
    public VppAssignmentLicenseDisplayBean(VPPProgramLicense license, VppAssignment assignment, boolean existsInJssCatalog) {
        this.checked = assignment.isAssignedAdamId(license.getAdamID());
        this.iconExists = license.isIconExists();
        // iconUrl stays an empty string when there is no icon, so the view should check iconExists
        // before using it.
        if (license.isIconExists()) {
            this.iconUrl = "icon?id=" + license.getIconId();
        }
        this.name = license.getName();
        this.adamID = license.getAdamID();
        this.licenseCount=license.getLicenseCount();
        this.usedLicenseCount=license.getUsedLicenseCount();
        this.hasEntryInJssCatalog = existsInJssCatalog;

        // Find the object type matching the license's product type (its crud buddy)
        // so we can link to its catalog and add screen.
        StoreSearchEntity sse = StoreSearchEntity.getByStoreKind(license.getProductType());
        // An unknown product type gives a null entity and so no class. Both catalog URLs then keep
        // their empty defaults.
        Class<? extends CRUDObject> clazz = sse == null ? null : sse.getCrudBuddy();

        if (clazz != null) {
            BasicNameValuePair adamIdFilter = new BasicNameValuePair("adamID", String.valueOf(license.getAdamID()));
            this.urlToFilteredCatalog = CrudObjectLinkGenerator.getPathForCrudObject(clazz, adamIdFilter);

            // navigate to the create page with the selected adam ID.
            VPPAdminAccount account = VPPAdminAccountHelper.getVppAdminAccount(assignment.getVppAdminAccountId());
            // If the assignment's admin account cannot be found, only the filtered-catalog link is
            // set and urlToCreateInCatalog stays empty.
            if (account != null) {
                this.urlToCreateInCatalog = CrudObjectLinkGenerator.getPathForCrudObject(clazz,
                        new BasicNameValuePair("o", "c"),
                        new BasicNameValuePair("id", "-1"),
                        new BasicNameValuePair("adamID", String.valueOf(license.getAdamID())),
                        new BasicNameValuePair("country", account.getItunesStoreRegion()),
                        new BasicNameValuePair("vppAdminId", String.valueOf(account.getID())));
            }
        }
        
        BasicNameValuePair nav = new BasicNameValuePair("nav", "u");
        BasicNameValuePair contentIdFilter = new BasicNameValuePair("contentId", String.valueOf(license.getID()));
        // Filters on the license's own ID, not its adamID, and is built whatever the product type.
        this.urlToUsersAssignedThisContent = CrudObjectLinkGenerator.getPathForCrudObject(VppContent.class,contentIdFilter,nav);

    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isIconExists() {
        return iconExists;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public long getAdamID() {
        return adamID;
    }

    public boolean isHasEntryInJssCatalog() {
        return hasEntryInJssCatalog;
    }

    public String getUrlToUsersAssignedThisContent() {
        return urlToUsersAssignedThisContent;
    }

    public int getLicenseCount() {
        return licenseCount;
    }

    public int getUsedLicenseCount() {
        return usedLicenseCount;
    }

    public String getUrlToFilteredCatalog() {
        return urlToFilteredCatalog;
    }

    public String getUrlToCreateInCatalog() {
        return urlToCreateInCatalog;
    }
}
