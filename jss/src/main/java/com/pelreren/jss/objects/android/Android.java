/*
 * Models an Android device on top of the general mobile device type, adding Android hardware, OS
 * and disk fields that start as empty strings or zero. Values come either from a database row
 * through the inherited ResultSet constructor or from a parsed XML update: set_mobile_device
 * passes the nested android element to set_android, then falls back to the parent handler. Fixed
 * answers for device type, MDM capability, inventory and management sections make callers that
 * switch on those values treat it as Android. The OS name comes from the API level through the
 * lazily loaded shared map in AndroidHelper.
 */
package com.pelreren.jss.objects.android;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.ManagementSection;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.inventory.InventoryItemSection;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceTypes;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.pushnotification.endpoints.PushProxyCheckInCapableEndpoint;
import com.pelreren.jss.utils.ObjectUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Android extends MobileDevice implements MDMEnrollable, PushProxyCheckInCapableEndpoint {

    /**
     * init applies this value, and getMdmAccessRights in this class returns it rather than any
     * value later set on the instance.
     */
    public static final int MDMAccessRights = 3648;
    /**
     * getInventoryItemSections returns this list itself, so every Android device shares one
     * instance and a change made through any caller shows for all of them.
     */
    private static final List<InventoryItemSection> INVENTORY_SECTIONS = new ArrayList<InventoryItemSection>();
    private static List<ManagementSection> MANAGEMENT_SECTIONS = null;

    static {
        // The order of these adds is the order callers receive the sections in.
        INVENTORY_SECTIONS.add(InventoryItemSection.GENERAL);
        INVENTORY_SECTIONS.add(InventoryItemSection.HARDWARE);
        INVENTORY_SECTIONS.add(InventoryItemSection.USER);
        INVENTORY_SECTIONS.add(InventoryItemSection.SECURITY);
        MANAGEMENT_SECTIONS = new ArrayList<ManagementSection>();
        MANAGEMENT_SECTIONS.add(ManagementSection.COMMANDS);
    }

    /**
     * These start as empty strings, but fillDeviceDetails may replace them with null when the
     * matching column is SQL NULL, since ResultSet.getString returns null there.
     */
    private String deviceCodename = "";
    private String product = "";
    private String model = "";
    private String manufacturer = "";
    private String osCodename = "";
    private String buildNumber = "";
    private String incrementalVersion = "";
    /**
     * Defaults to 0 until set, and serves as the key for the OS name lookup in
     * getOperatingSystemName.
     */
    private int sdkVerison;
    private String basebandVersion = "";
    private int internalDiskAvailableMB;
    private int internalDiskSizeMB;
    /**
     * A negative percentage makes the matching display getter return an empty string instead of a
     * percent value.
     */
    private int internalDiskPercentFull;
    private int externalDiskAvailableMB;
    private int externalDiskSizeMB;
    private int externalDiskPercentFull;

    /**
     * Used by AndroidHelper.createNewObject and inflate to get an empty device that fields are
     * then copied into.
     */
    public Android() {

    }

    /**
     * This constructor sets no Android fields itself; AndroidHelper.fillDeviceDetails fills them
     * from the android_device_details row.
     */
    public Android(ResultSet rs) throws SQLException {
        super(rs);
    }

    protected void init() {
        // The parent init runs first, so the Android access rights set next win over anything it
        // assigned.
        super.init();
        setMdmAccessRights(MDMAccessRights);
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_ANDROID_DEVICE;
    }

    public int getMdmAccessRights() {
        return MDMAccessRights;
    }

    public String getDeviceCodename() {
        return deviceCodename;
    }

    public void setDeviceCodename(String deviceCodename) {
        this.deviceCodename = deviceCodename;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        // Falls back in order: own model, then current model, then the parent's model; isBlank
        // treats null, empty and whitespace alike, so a model of "  " with current model "Pixel"
        // returns "Pixel".
        if (!StringUtils.isBlank(model))
            return model;
        if (!StringUtils.isBlank(getCurrentModel()))
            return getCurrentModel();
        return super.getModel();
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Returns the raw field with none of getModel's fallbacks; updateDeviceDetails saves this
     * value, so a fallback model is never stored as the Android model.
     */
    public String getAndroidModel() {
        return model;
    }

    public void setAndroidModel(String model) {
        this.model = model;
    }

    /**
     * Get the Android version name for the device's API level.
     *
     * @return The version name, or "Unknown" if the API level is not known.
     */
    public String getOperatingSystemName() {
        // The first call anywhere triggers AndroidHelper to parse the versions XML; if that load
        // failed the map is empty and every level yields "Unknown".
        return ObjectUtils.ifNull(AndroidHelper.getAndroidVersionsByApiLevel().get(getSdkVerison()), "Unknown");
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getOsCodename() {
        return osCodename;
    }

    public void setOsCodename(String osCodename) {
        this.osCodename = osCodename;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public String getIncrementalVersion() {
        return incrementalVersion;
    }

    public void setIncrementalVersion(String incrementalVersion) {
        this.incrementalVersion = incrementalVersion;
    }

    public int getSdkVerison() {
        return sdkVerison;
    }

    public void setSdkVerison(int sdkVerison) {
        this.sdkVerison = sdkVerison;
    }

    public String getBasebandVersion() {
        return basebandVersion;
    }

    public void setBasebandVersion(String basebandVersion) {
        this.basebandVersion = basebandVersion;
    }

    public int getInternalDiskAvailableMB() {
        return internalDiskAvailableMB;
    }

    public void setInternalDiskAvailableMB(int internalDiskAvailableMB) {
        this.internalDiskAvailableMB = internalDiskAvailableMB;
    }

    public int getInternalDiskSizeMB() {
        return internalDiskSizeMB;
    }

    public void setInternalDiskSizeMB(int internalDiskSizeMB) {
        this.internalDiskSizeMB = internalDiskSizeMB;
    }

    public int getInternalDiskPercentFull() {
        return internalDiskPercentFull;
    }

    public String getInternalDiskPercentFullDisplay() {
        // Example: 42 gives "42%", 0 gives "0%", and -1 gives an empty string.
        if (internalDiskPercentFull < 0) {
            return "";
        }
        return "" + internalDiskPercentFull + "%";
    }

    public void setInternalDiskPercentFull(int internalDiskPercentFull) {
        this.internalDiskPercentFull = internalDiskPercentFull;
    }

    public int getExternalDiskAvailableMB() {
        return externalDiskAvailableMB;
    }

    public void setExternalDiskAvailableMB(int externalDiskAvailableMB) {
        this.externalDiskAvailableMB = externalDiskAvailableMB;
    }

    public int getExternalDiskSizeMB() {
        return externalDiskSizeMB;
    }

    public void setExternalDiskSizeMB(int externalDiskSizeMB) {
        this.externalDiskSizeMB = externalDiskSizeMB;
    }

    public int getExternalDiskPercentFull() {
        return externalDiskPercentFull;
    }

    public String getExternalDiskPercentFullDisplay() {
        // Same rule as the internal display: negative gives an empty string, otherwise the number
        // followed by a percent sign.
        if (externalDiskPercentFull < 0) {
            return "";
        }
        return "" + externalDiskPercentFull + "%";
    }

    public void setExternalDiskPercentFull(int externalDiskPercentFull) {
        this.externalDiskPercentFull = externalDiskPercentFull;
    }

    /**
     * Always "Android"; the setter below ignores its argument, so the value inflate copies from a
     * shell has no effect here.
     */
    public String getModelIdentifier() {
        return "Android";
    }

    public void setModelIdentifier(String modelIdentifier) {
        // do nothing
    }

    public MobileDeviceTypes getMobileDeviceType() {
        return MobileDeviceTypes.Android;
    }

    public String getEnrollmentObjectDescription(boolean html) {
        return null;
    }

    public List<InventoryItemSection> getInventoryItemSections() {
        return INVENTORY_SECTIONS;
    }

    /**
     * The account is not consulted; every user gets the same shared list, currently holding only
     * commands.
     */
    public List<ManagementSection> getManagementSections(Account user) {
        return MANAGEMENT_SECTIONS;
    }

    public MDMCapableType getMDMCapableType() {
        return MDMCapableType.Android;
    }

    public boolean isMDMCapable() {
        return true;
    }

    /**
     * Handles only the field named android here; the unchecked cast fails with ClassCastException
     * if its value isn't a list of pairs, and that is caught and turned into the returned message.
     */
    public String set_mobile_device(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("android".equals(fieldName)) {
                    worked = set_android((List<XMLObjectPair>) fieldValue);
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                // Any error message here stops the parent handler below from running for the whole
                // field list.
                worked = "Problem with mobile_device: " + e;
            }
        }
        // The parent handler runs only when no error was recorded, and it receives the full list,
        // not just the fields this method skipped.
        if (StringUtils.isEmpty(worked)) {
            worked = super.set_mobile_device(fields);
        }
        return worked;
    }

    public String set_android(List<XMLObjectPair> fields) {
        // Returns an empty string on success; any failure sets the message and is not cleared by
        // later fields that succeed.
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                // Numeric fields go through Integer.valueOf, so "abc" throws
                // NumberFormatException, which is logged and recorded while the loop carries on
                // with the remaining fields; unknown names are ignored.
                if ("api_level".equals(fieldName))
                    setSdkVerison(Integer.valueOf((String) fieldValue));
                else if ("manufacturer".equals(fieldName))
                    setManufacturer((String) fieldValue);
                else if ("model".equals(fieldName))
                    setAndroidModel((String) fieldValue);
                else if ("internal_capacity_mb".equals(fieldName))
                    setInternalDiskSizeMB(Integer.valueOf((String) fieldValue));
                else if ("internal_available_mb".equals(fieldName))
                    setInternalDiskAvailableMB(Integer.valueOf((String) fieldValue));
                else if ("internal_percentage_used".equals(fieldName))
                    setInternalDiskPercentFull(Integer.valueOf((String) fieldValue));
                else if ("external_capacity_mb".equals(fieldName))
                    setExternalDiskSizeMB(Integer.valueOf((String) fieldValue));
                else if ("external_available_mb".equals(fieldName))
                    setExternalDiskAvailableMB(Integer.valueOf((String) fieldValue));
                else if ("external_percentage_used".equals(fieldName))
                    setExternalDiskPercentFull(Integer.valueOf((String) fieldValue));
            } catch (Exception e) {
                jamfLog.error(e, e);
                worked = "Problem with android";
            }
        }
        return worked;
    }
}
