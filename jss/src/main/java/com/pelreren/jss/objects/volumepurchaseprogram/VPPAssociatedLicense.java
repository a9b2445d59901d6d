/*
 * Holds one license row and its persistence hooks. The ResultSet constructor first calls the
 * no-arg constructor, so init sets the display names before any column is read. It then copies
 * named columns into the fields, converts the status code and the revoke flag, and matches two
 * string columns against constants. create, update and delete each pass this object to a new
 * VPPLicenseHelper, while read passes only the id. getName fills its cached name from the same
 * helper on first use.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VPPAssociatedLicense extends CRUDObject implements VPPLicense {

    private static final String APPLICATION = "Application";
    private static final String PUBLICATION = "Publication";
    private static final String STDQ = "STDQ";
    private static final String PLUS = "PLUS";

    public enum LicenseStatus {
        Available(0),
        Associated(1),
        None(-1);

        /**
         * Built once when the enum class loads, keyed by each constant's code. Example:
         * fromValue(1) returns Associated and fromValue(-1) returns None, while an unmapped code
         * such as 2 returns null rather than None.
         */
        private static final Map<Integer, LicenseStatus> lookup = getLookupMap();

        private static Map<Integer, LicenseStatus> getLookupMap() {
            Map<Integer, LicenseStatus> tempLookup = new HashMap<Integer, LicenseStatus>();
            for (LicenseStatus enumVal : EnumSet.allOf(LicenseStatus.class)) {
                tempLookup.put(enumVal.getValue(), enumVal);
            }
            return tempLookup;
        }

        private Integer value;

        private LicenseStatus(Integer code) {
            this.value = code;
        }

        /**
         * Both methods return live views of the HashMap, so their iteration order is the map's and
         * not necessarily the order in which the constants are declared.
         */
        public static Set<Integer> getValues() {
            return lookup.keySet();
        }

        public static Collection<LicenseStatus> getTypes() {
            return lookup.values();
        }

        public Integer getValue() {
            return this.value;
        }

        public static LicenseStatus fromValue(Integer value) {
            return lookup.get(value);
        }
    }

    /**
     * Until a row or a setter supplies real values, -1, empty strings and None mark fields that
     * have not been loaded.
     */
    private int id = -1;
    private long vppUserAccountID = -1;
    private long adamID = -1;
    private long appleLicenseID = -1;
    private int productTypeID = -1;
    private String priceParameter = "";
    private LicenseStatus status = LicenseStatus.None;
    private String productTypeName = "";
    private boolean revokable = false;
    private int vppAdminAccountID = -1;
    private String name;
    private long updateEpoch;
    private String serialNumber = "";

    public VPPAssociatedLicense() {
        this.init();
    }

    public VPPAssociatedLicense(ResultSet rs) throws SQLException {
        // Must come first so that init sets the privilege strings and display names before the
        // columns overwrite the defaults.
        this();

        this.id = rs.getInt("vpp_license_id");
        // The column is read with getInt and widened into the long field, unlike adam_id and
        // apple_license_id, which are read with getLong.
        this.vppUserAccountID = rs.getInt("vpp_user_account_id");
        this.adamID = rs.getLong("adam_id");
        this.appleLicenseID = rs.getLong("apple_license_id");
        this.productTypeID = rs.getInt("product_type_id");
        this.priceParameter = rs.getString("pricing_param");
        // A value equal to STDQ or PLUS is replaced by the matching class constant; any other
        // string, null included, is kept exactly as read.
        if (STDQ.equals(priceParameter)) {
            this.priceParameter = STDQ;
        } else if (PLUS.equals(priceParameter)) {
            this.priceParameter = PLUS;
        }
        // getInt returns 0 for SQL NULL, which maps to Available. A code with no matching constant
        // leaves status null rather than None.
        this.status = LicenseStatus.fromValue(rs.getInt("license_status"));
        this.productTypeName = rs.getString("product_type_name");
        // Same treatment as the price parameter: only exact matches of Application or Publication
        // are swapped for the constants.
        if (APPLICATION.equals(productTypeName)) {
            this.productTypeName = APPLICATION;
        } else if (PUBLICATION.equals(productTypeName)) {
            this.productTypeName = PUBLICATION;
        }
        // Only 1 counts as revokable, so 0, SQL NULL (read as 0) and any other number all give
        // false.
        this.revokable = rs.getInt("can_revoke") == 1;
        this.vppAdminAccountID = rs.getInt("vpp_admin_account_id");
        this.updateEpoch = rs.getLong("update_epoch");
        this.serialNumber = rs.getString("serial_number");
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        humanReadableName = "VPP License";
        humanReadableNamePlural = "VPP Licenses";
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        // The name is resolved through the helper only while the field is null or empty, and the
        // result is cached. A helper result that is empty is looked up again on the next call.
        if (StringUtils.isEmpty(name)) {
            name = VPPLicenseHelper.getName(this);
        }
        return name;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {

    }

    @Override
    public boolean create(Account user) {
        // Each of the four operations builds its own helper. create, update and delete hand over
        // this whole object.
        return new VPPLicenseHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        // Only the id is used, and the helper's result is returned as is; this instance itself is
        // not refreshed.
        return new VPPLicenseHelper().read(id, user);
    }

    @Override
    public boolean update(Account user) {
        return new VPPLicenseHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new VPPLicenseHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        // Type code that identifies this class as a VPP associated license, for code that handles
        // CRUDObject instances generically.
        return ObjectConstants.TYPE_VPP_ASSOCIATED_LICENSE;
    }

    public long getVppUserAccountID() {
        return vppUserAccountID;
    }

    public void setVppUserAccountID(long vppUserAccountID) {
        this.vppUserAccountID = vppUserAccountID;
    }

    @Override
    public long getAdamID() {
        return adamID;
    }

    public void setAdamID(long adamID) {
        this.adamID = adamID;
    }

    public long getAppleLicenseID() {
        return appleLicenseID;
    }

    public void setAppleLicenseID(long appleLicenseID) {
        this.appleLicenseID = appleLicenseID;
    }

    public int getProductTypeID() {
        return productTypeID;
    }

    public void setProductTypeID(int productTypeID) {
        this.productTypeID = productTypeID;
    }

    public String getPriceParameter() {
        return priceParameter;
    }

    public void setPriceParameter(String priceParameter) {
        this.priceParameter = priceParameter;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    public void setStatus(LicenseStatus status) {
        this.status = status;
    }

    public String getProductTypeName() {
        return productTypeName;
    }

    public void setProductTypeName(String productTypeName) {
        this.productTypeName = productTypeName;
    }

    public boolean isRevokable() {
        return revokable;
    }

    public void setRevokable(boolean revokable) {
        this.revokable = revokable;
    }

    @Override
    public int getAdminAccountID() {
        return vppAdminAccountID;
    }

    public void setAdminAccountID(int vppAdminAccountID) {
        this.vppAdminAccountID = vppAdminAccountID;
    }

    public long getUpdateEpoch() {
        return updateEpoch;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        // The description contains only the id and the status name. A null status would fail at
        // toString.
        description.addAttribute("ID", id);
        description.addAttribute("Status", status.toString(), false);
        return description.toString();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
