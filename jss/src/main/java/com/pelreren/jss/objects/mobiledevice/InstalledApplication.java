/*
 * Holds one application reported on a mobile device: name, versions, purchase details, sizes,
 * management flags, install error details and status. Identity rests on the identifier alone, so
 * equals and hashCode treat two records with the same identifier as one app in sets and maps.
 * getObjectDescription and getErrorDescription render fields through ObjectDescriptionWriter,
 * passing the html flag through. The two static selectors expose the ID and the identifier to
 * generic code.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.MethodSelector;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.SizeUtils;

import java.util.Date;
import java.util.GregorianCalendar;

public class InstalledApplication {
    /**
     * Starts at -1 until setId is called; errorCode below also starts at -1.
     */
    private int id = -1;
    private String applicationName = "";
    private String applicationVersion = "";
    private String applicationShortVersion = "";
    private String applicationPrice = "";
    private String purchasedByAppleId = "";
    private String purchasedByUsername = "";
    private GregorianCalendar purchaseDate = new GregorianCalendar();
    private String purchasePrice = "";
    private String applicationIconUrl = "";
    /**
     * Sizes are kept as strings and converted only for display, by SizeUtils.bytesToDisplaySize.
     */
    private String bundleSizeBytes = "";
    private String dynamicSizeBytes = "";
    private String identifier = "";
    private int errorCode = -1;
    private String errorDomain = "";
    private String errorLocalizedDescription = "";
    private String errorEnglishDescription = "";
    /**
     * Bit flags read by getObjectDescription: 1 is shown as deleting the app when the profile is
     * removed, and 4 as preventing data backup.
     */
    private int managementFlags = 0;


    /**
     * Starts as "Unmanaged"; setStatus never replaces it with an empty string.
     */
    private String status = "Unmanaged";
    /**
     * Both stay null until setDeployed or setLastUpdate converts an epoch value through DateUtils.
     */
    private GregorianCalendar deployed;
    private GregorianCalendar lastUpdate;
    private boolean isValidated = false;

    public InstalledApplication() {
    };

    @Override
    public boolean equals(Object o) {
        if(o == this)
            return true;
        else if( !(o instanceof InstalledApplication) )
            return false;
        
        InstalledApplication other = (InstalledApplication)o;
        // Compares only identifier, ignoring ID, version and all other fields, so two records with
        // the same identifier but different versions are equal. A null identifier equals only
        // another null one, and the instanceof check rejects a null argument.
        return other.identifier == null? identifier == null : other.identifier.equals(identifier);
    }

    public int getId() {
        return id;
    }

    /**
     * Matches equals by using only identifier: the result is 31 + identifier.hashCode(), or 31
     * when identifier is null.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
        return result;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public String getApplicationPrice() {
        return applicationPrice;
    }

    public void setApplicationPrice(String applicationPrice) {
        this.applicationPrice = applicationPrice;
    }

    public String getPurchasedByAppleId() {
        return purchasedByAppleId;
    }

    public void setPurchasedByAppleId(String purchasedByAppleId) {
        this.purchasedByAppleId = purchasedByAppleId;
    }

    public String getPurchasedByUsername() {
        return purchasedByUsername;
    }

    public void setPurchasedByUsername(String purchasedByUsername) {
        this.purchasedByUsername = purchasedByUsername;
    }

    public GregorianCalendar getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(GregorianCalendar purchaseDate) {
        this.purchaseDate = purchaseDate;
    }

    /**
     * Stores a new calendar set to the given instant instead of changing the existing one, so a
     * calendar returned earlier by getPurchaseDate keeps its value.
     */
    public void setPurchaseDate(Date date) {
        purchaseDate = new GregorianCalendar();
        purchaseDate.setTime(date);
    }

    public String getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(String purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public String getApplicationIconUrl() {
        return applicationIconUrl;
    }

    public void setApplicationIconUrl(String applicationIconUrl) {
        this.applicationIconUrl = applicationIconUrl;
    }

    public String getApplicationShortVersion() {
        return applicationShortVersion;
    }

    public void setApplicationShortVersion(String applicationShortVersion) {
        this.applicationShortVersion = applicationShortVersion;
    }

    public String getBundleSizeBytes() {
        return bundleSizeBytes;
    }

    public void setBundleSizeBytes(String bundleSize) {
        this.bundleSizeBytes = bundleSize;
    }

    public String getDynamicSizeBytes() {
        return dynamicSizeBytes;
    }

    public void setDynamicSizeBytes(String dynamicSize) {
        this.dynamicSizeBytes = dynamicSize;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public int getManagementFlags() {
        return managementFlags;
    }

    public void setManagementFlags(int managementFlags) {
        this.managementFlags = managementFlags;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        // An empty string leaves the current status in place; a null argument throws
        // NullPointerException from the equals call.
        if ( !( status.equals("") ) )
            this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDomain() {
        return errorDomain;
    }

    public void setErrorDomain(String errorDomain) {
        this.errorDomain = errorDomain;
    }

    public String getErrorLocalizedDescription() {
        return errorLocalizedDescription;
    }

    public void setErrorLocalizedDescription(String errorLocalizedDescription) {
        this.errorLocalizedDescription = errorLocalizedDescription;
    }

    public String getErrorEnglishDescription() {
        return errorEnglishDescription;
    }

    public void setErrorEnglishDescription(String errorEnglishDescription) {
        this.errorEnglishDescription = errorEnglishDescription;
    }

    /**
     * Writes the error code, the domain, the US English message and the localized message, in that
     * order.
     */
    public String getErrorDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Error Code", errorCode);
        description.addAttribute("Error Domain", errorDomain, false);
        description.addAttribute("Error (US English)", errorEnglishDescription, false);
        description.addAttribute("Error (Localized)", errorLocalizedDescription, false);
        return description.toString();
    }

    public GregorianCalendar getDeployed() {
        return deployed;
    }

    public void setDeployed(long deployed) {
        this.deployed = DateUtils.getGCFromEpoch(deployed);
    }

    public GregorianCalendar getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = DateUtils.getGCFromEpoch(lastUpdate);
    }

    public boolean isValidated() {
        return isValidated;
    }

    public void setValidated(boolean validated) {
        this.isValidated = validated;
    }

    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("App Name", applicationName, false);
        description.addAttribute("Identifier", identifier, false);
        description.addAttribute("Version", applicationVersion, false);
        description.addAttribute("Short Version", applicationShortVersion, false);

        // Only 0, 1, 4 and 5 are mapped; 5 is 1 plus 4, so both rows show Yes. Any other value,
        // for example 2, adds neither row.
        if (managementFlags == 0) {
            description.addAttribute("Delete app when MDM Profile is removed", "No", false);
            description.addAttribute("Prevent backup of data", "No", false);
        } else if (managementFlags == 1) {
            description.addAttribute("Delete app when MDM Profile is removed", "Yes", false);
            description.addAttribute("Prevent backup of data", "No", false);
        } else if (managementFlags == 4) {
            description.addAttribute("Delete app when MDM Profile is removed", "No", false);
            description.addAttribute("Prevent backup of data", "Yes", false);
        } else if (managementFlags == 5) {
            description.addAttribute("Delete app when MDM Profile is removed", "Yes", false);
            description.addAttribute("Prevent backup of data", "Yes", false);
        }
        // Bundle size is read through the getter and dynamic size directly from the field; both
        // give the stored byte string.
        description.addAttribute("Bundle Size", SizeUtils.bytesToDisplaySize(this.getBundleSizeBytes()), false);
        description.addAttribute("Dynamic Size", SizeUtils.bytesToDisplaySize(this.dynamicSizeBytes), false);
        return description.toString();
    }

    /**
     * Selector whose performMethod returns an app's ID boxed as an Integer.
     */
    public static final MethodSelector<InstalledApplication, Integer> ID_SELECTOR = new MethodSelector<InstalledApplication, Integer>() {
        @Override
        public Integer performMethod(InstalledApplication o) {
            return o.getId();
        }
    };

    /**
     * Selector whose performMethod returns an app's identifier, the same value that equals
     * compares.
     */
    public static final MethodSelector<InstalledApplication, String> BUNDLE_SELECTOR = new MethodSelector<InstalledApplication, String>() {
        @Override
        public String performMethod(InstalledApplication o) {
            return o.getIdentifier();
        }
    };

}
