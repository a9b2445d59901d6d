/*
 * Holds one licence record with its counts, pricing, icon and product details, filled either from
 * a database ResultSet row or through setters on an empty instance. Its create, read, update and
 * delete methods do no work and return false or null, so loading happens only through the row
 * constructor or setters. getAssetIdentifier pairs the numeric adamID, as text, with the pricing
 * parameter. equals and hashCode cover every field together with the superclass state.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.user.Account;

import java.sql.ResultSet;
import java.sql.SQLException;

public class VPPProgramLicense extends CRUDObject implements VPPLicense {
    /**
     * isUnknown compares the name against this same text, ignoring case.
     */
    public static final String NO_NAME = "No Name";
    private int id;
    /**
     * -1 and the zero defaults below stay in place until the row constructor or a setter replaces
     * them.
     */
    private long adamID = -1;
    private int vppAdminAccountID = -1;
    private int licenseCount = 0;
    private int usedLicenseCount = 0;
    private String name = "";
    private String productType = "";
    private int iconId = 0;
    private float cost = 0.0f;
    private String currency = "";
    private int reportedLicenseCount;
    private boolean deviceAssignable;
    /**
     * Null on a no-arg instance until setPricingParam is called. It feeds getAssetIdentifier, and
     * equals compares it with ==, that is, by identity.
     */
    private VPPProgramLicenseHelper.VppPricingParam pricingParam;

    /**
     * Reads each column by name. A missing column makes the driver throw SQLException, which
     * propagates to the caller.
     */
    public VPPProgramLicense(ResultSet rs) throws SQLException {
        setID(rs.getInt("id"));
        this.adamID = rs.getLong("adam_id");
        this.vppAdminAccountID = rs.getInt("vpp_admin_account_id");
        this.licenseCount = rs.getInt("license_count");
        this.usedLicenseCount = rs.getInt("used_license_count");
        this.name = rs.getString("name");
        this.productType = rs.getString("product_type");
        setIconId(rs.getInt("icon_id"));
        this.cost = rs.getFloat("cost");
        this.currency = rs.getString("currency");
        this.reportedLicenseCount = rs.getInt("reported_license_count");
        // The flag is stored as an int, and only an exact 1 counts as true, so 0, 2 or -1 all give
        // false.
        this.deviceAssignable = rs.getInt("device_assignable") == 1;
        // Turning the stored text into a pricing value is left to the helper's fromValue.
        this.pricingParam = VPPProgramLicenseHelper.VppPricingParam.fromValue(rs.getString("pricing_param"));
    }

    public VPPProgramLicense() {
        init();
    }


    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "VPP Program License";
        humanReadableNamePlural = "VPP Program Licenses";

    }

    public long getAdamID() {
        return this.adamID;
    }

    public int getAdminAccountID() {
        return vppAdminAccountID;
    }

    public void setAdminAccountID(int id) {
        this.vppAdminAccountID = id;
    }

    public int getLicenseCount() {
        return licenseCount;
    }

    public int getUsedLicenseCount() {
        return usedLicenseCount;
    }

    /**
     * Gives the total minus the used count, for example 10 and 3 give 7. Nothing clamps the
     * result, so 5 and 8 give -3.
     */
    public int getUnusedLicenseCount() {
        return getLicenseCount() - getUsedLicenseCount();
    }

    public int getReportedLicenseCount() {
        return reportedLicenseCount;
    }

    /*CRUDObject methods*/
    public int getID() {
        return id;
    }

    public String getName() {
        return this.name;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns false without touching storage. read, update and delete below likewise do nothing
     * and return null or false.
     */
    public boolean create(Account user) {
        return false;
    }

    public CRUDObject read(Account user) {
        return null;
    }

    public boolean update(Account user) {
        return false;
    }

    public boolean delete(Account user) {
        return false;
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_VPP_PROGRAM_LICENSE;
    }

    /**
     * Always null, so callers get no description text for a licence.
     */
    public String getObjectDescription(boolean html) {
        return null;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * The iconId > 0 test short-circuits, so the default 0 or a negative id never reaches
     * IconHelper.
     */
    public boolean isIconExists() {
        return iconId > 0 && IconHelper.getIconByID(iconId) != null;
    }

    public float getCost() {
        return cost;
    }

    public void setCost(float cost) {
        this.cost = cost;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setReportedLicenseCount(int reportedLicenseCount) {
        this.reportedLicenseCount = reportedLicenseCount;
    }

    public void setLicenseCount(int licenseCount) {
        this.licenseCount = licenseCount;
    }

    public void setUsedLicenseCount(int usedLicenseCount) {
        this.usedLicenseCount = usedLicenseCount;
    }

    public void setAdamID(long adamID) {
        this.adamID = adamID;
    }

    /**
     * True for an empty name or for "No Name" in any case, such as "no name". A null name gives
     * false, because both equals calls return false for null.
     */
    public boolean isUnknown() {
        return "".equals(name) || "No Name".equalsIgnoreCase(name);
    }

    public boolean isDeviceAssignable() {
        return deviceAssignable;
    }

    public void setDeviceAssignable(boolean deviceAssignable) {
        this.deviceAssignable = deviceAssignable;
    }

    public void setPricingParam(VPPProgramLicenseHelper.VppPricingParam pricingParam) {
        this.pricingParam = pricingParam;
    }

    public VPPProgramLicenseHelper.VppPricingParam getPricingParam() {
        return pricingParam;
    }

    /**
     * A new identifier is built on each call. adamID 12345 becomes "12345", and the default -1
     * becomes "-1".
     */
    public VPPProgramLicenseHelper.VppAssetIdentifier getAssetIdentifier() {
        return new VPPProgramLicenseHelper.VppAssetIdentifier(String.valueOf(getAdamID()),getPricingParam());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass's own equality must also hold before any field is compared.
        if (!super.equals(o)) return false;

        VPPProgramLicense license = (VPPProgramLicense) o;

        if (id != license.id) return false;
        if (adamID != license.adamID) return false;
        if (vppAdminAccountID != license.vppAdminAccountID) return false;
        if (licenseCount != license.licenseCount) return false;
        if (usedLicenseCount != license.usedLicenseCount) return false;
        if (iconId != license.iconId) return false;
        // Float.compare treats two NaN costs as equal, which a plain != would not.
        if (Float.compare(license.cost, cost) != 0) return false;
        if (reportedLicenseCount != license.reportedLicenseCount) return false;
        if (deviceAssignable != license.deviceAssignable) return false;
        if (name != null ? !name.equals(license.name) : license.name != null) return false;
        if (productType != null ? !productType.equals(license.productType) : license.productType != null)
            return false;
        if (currency != null ? !currency.equals(license.currency) : license.currency != null) return false;
        return pricingParam == license.pricingParam;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + id;
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves. For -1 the XOR gives
        // 0xFFFFFFFF00000000, which casts to 0.
        result = 31 * result + (int) (adamID ^ (adamID >>> 32));
        result = 31 * result + vppAdminAccountID;
        result = 31 * result + licenseCount;
        result = 31 * result + usedLicenseCount;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (productType != null ? productType.hashCode() : 0);
        result = 31 * result + iconId;
        // A zero cost adds 0. Any other cost adds its raw float bits.
        result = 31 * result + (cost != +0.0f ? Float.floatToIntBits(cost) : 0);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + reportedLicenseCount;
        result = 31 * result + (deviceAssignable ? 1 : 0);
        result = 31 * result + (pricingParam != null ? pricingParam.hashCode() : 0);
        return result;
    }
}
