/*
 * Holds one volume purchase code record: the code text, an optional URL, the mobile device,
 * computer and user that used it, when it was redeemed, and whether the redemption is confirmed.
 * The ResultSet constructors fill these from one query row. They read device and computer IDs only
 * when the caller says those columns exist, so otherwise the IDs stay -1. The device and computer
 * shells are fetched from the stored IDs on the first getter call and cached, or can be set
 * directly.
 */
package com.pelreren.jss.objects.volumepurchasecode;

import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class VolumePurchaseCode implements Cloneable {

    // data from DB
    private int assetID = -1;
    private String code = "";
    private String url = "";
    private int usedByMobileDeviceID = -1;
    private int usedByComputerID = -1;
    private String usedByUser = "";
    private GregorianCalendar dateRedeemed =
            DateUtils.IGNORE_DATES_BEFORE;
    private boolean redeemed = false;
    private boolean redemptionConfirmed = false;

    // looked up lazily
    private MobileDeviceShell mobileDevice = null;
    private ComputerShell computer = null;

    public VolumePurchaseCode() {
    }

    /**
     * Passes includeUrl as false, so url keeps its empty default.
     */
    public VolumePurchaseCode(ResultSet rs, boolean supportsMobile, boolean supportsComputer) throws SQLException {
        this(rs, false, supportsMobile, supportsComputer);
    }

    public VolumePurchaseCode(ResultSet rs, boolean includeUrl, boolean supportsMobile, boolean supportsComputer) throws SQLException {
        code = rs.getString("code");
        // Only the value 1 counts as redeemed; 0, any other number, or SQL NULL (which getInt
        // reads as 0) gives false.
        redeemed = rs.getInt("redeemed") == 1 ? true : false;
        if (supportsMobile)
            usedByMobileDeviceID = rs.getInt("mobile_device_id");
        if (supportsComputer)
            usedByComputerID = rs.getInt("computer_id");
        usedByUser = rs.getString("username");
        dateRedeemed = DateUtils.getGCFromEpoch(rs.getLong("date_redeemed_epoch"));

        if (includeUrl)
            url = rs.getString("url");

        // The try covers only this column, so failures reading any earlier column still reach the
        // caller as SQLException.
        try {
            redemptionConfirmed = (rs.getInt("redemption_confirmed") == 1);
        } catch (Exception e) {
            // keep the default when the column can't be read
        }
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    public MobileDeviceShell getMobileDevice() {
        // IDs of 0 or below, such as the -1 default or a NULL column read as 0, skip the lookup
        // and return null. A null lookup result is not cached, so the next call tries again.
        if (mobileDevice == null && usedByMobileDeviceID > 0) {
            mobileDevice = MobileDeviceHelper.getDefaultInstance().getDeviceShell(usedByMobileDeviceID);
        }
        return mobileDevice;
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }

    public ComputerShell getComptuer() {
        // Follows the same rule as getMobileDevice: lookup happens only for a positive ID, and
        // only a non-null result is cached.
        if (computer == null && usedByComputerID > 0) {
            computer = ComputerHelper.lookupComputerOverview(usedByComputerID);
        }
        return computer;
    }

    public void setComputer(ComputerShell computer) {
        this.computer = computer;
    }

    public int getAssetID() {
        return assetID;
    }

    public void setAssetID(int assetID) {
        this.assetID = assetID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getUsedByMobileDeviceID() {
        return usedByMobileDeviceID;
    }

    public void setUsedByMobileDeviceID(int usedByDeviceID) {
        this.usedByMobileDeviceID = usedByDeviceID;
    }

    public int getUsedByComputerID() {
        return usedByComputerID;
    }

    public void setUsedByComputerID(int usedByComputerID) {
        this.usedByComputerID = usedByComputerID;
    }

    public String getUsedByUser() {
        return usedByUser;
    }

    public void setUsedByUser(String usedByUser) {
        this.usedByUser = usedByUser;
    }

    public GregorianCalendar getDateRedeemed() {
        return dateRedeemed;
    }

    public void setDateRedeemed(GregorianCalendar dateRedeemed) {
        this.dateRedeemed = dateRedeemed;
    }

    public boolean isRedemptionConfirmed() {
        return redemptionConfirmed;
    }

    public void setRedemptionConfirmed(boolean redemptionConfirmed) {
        this.redemptionConfirmed = redemptionConfirmed;
    }
}
