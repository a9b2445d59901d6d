/*
 * Represents a push-token record that pairs one mobile device shell with one user, and fills the
 * AppleMDMCapable contract for that pairing. The device and user are fixed at construction. The
 * database id comes either from a result-set column or from setId after the repository inserts a
 * row. The APN token and push magic are held only in memory and start as null until their setters
 * are called. The MDM certificate comes from the device shell, the UDID joins the device and user
 * UIDs, and many contract methods return fixed constants.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.pushnotification.CommandQueueInformation;
import com.pelreren.jss.pushnotification.PushNotification;
import com.pelreren.jss.pushnotification.notifications.AppleMDMCheckInNotification;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MobileUserPushToken implements AppleMDMCapable {


    private MobileDeviceShell mobileDeviceShell;
    private User user;

    private int id;
    private String apnToken = null;
    private String pushMagic = null;

    public MobileUserPushToken(
            MobileDeviceShell mobileDeviceShell,
            User user) {
        this.mobileDeviceShell = mobileDeviceShell;
        this.user = user;
    }

    /**
     * Builds the token from the current row of rs without advancing the cursor, so the caller must
     * already have positioned it on a row. Only the mobile_user_pushtoken_id column is read, and
     * apnToken and pushMagic stay null.
     */
    public MobileUserPushToken(
            ResultSet rs,
            MobileDeviceShell mobileDeviceShell,
            User user) throws SQLException {
        this(mobileDeviceShell, user);
        this.id = rs.getInt("mobile_user_pushtoken_id");
    }

    public MobileDeviceShell getMobileDeviceShell() {
        return mobileDeviceShell;
    }

    public User getUser() {
        return user;
    }

    public int getID() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Delegates to the device shell, so a null shell given at construction makes this throw
     * NullPointerException.
     */
    public X509Certificate getMDMCertificate() {
        return mobileDeviceShell.getMDMCertificate();
    }

    public void setMDMCertificate(X509Certificate MDMCertificate) {
    }

    /**
     * Reads the same apnToken field as getPushToken, which only setApnToken writes.
     */
    public String getAPNToken() {
        return getPushToken();
    }

    // Combines the device and user identifiers into one per-user UDID
    public String getUDID() {
        return mobileDeviceShell.getUID() + "_" + user.getUID();
    }

    public String getPushMagic() {
        return pushMagic;
    }

    public void setPushMagic(String pushMagic) {
        this.pushMagic = pushMagic;
    }

    public String getUdid() {
        return null;
    }

    public void setUdid(String udid) {
    }

    public int getMdmAccessRights() {
        return 0;
    }

    public void setMdmAccessRights(int mdmAccessRights) {
    }

    public boolean getUserRemovedMDMProfile() {
        return false;
    }

    public boolean isMDMCapable() {
        return true;
    }

    public boolean isSupervised() {
        return false;
    }

    public boolean isPersonal() {
        return false;
    }

    public MDMCapableType getMDMCapableType() {
        return null;
    }

    public int getObjectID() {
        return 0;
    }

    public boolean isRequiresTokenUpdate() {
        return false;
    }

    public void updateRequiresTokenUpdate(boolean requiresTokenUpdate) {
    }

    public int getEventLogDeviceId() {
        return 0;
    }

    public int getEventLogDeviceType() {
        return 0;
    }

    public String getEventLogDeviceName() {
        return null;
    }

    public String getEventLogDeviceSerial() {
        return null;
    }

    public String getEventLogUsername() {
        return null;
    }

    public String getPushToken() {
        return apnToken;
    }

    public void setApnToken(String APNToken) {
        this.apnToken = APNToken;
    }

    /**
     * Always reports IOS_USER, whatever the device shell is.
     */
    public DeviceType getManageableType() {
        return DeviceType.IOS_USER;
    }

    public PushNotificationKeystore getPushNotificationKeystore() {
        return null;
    }

    /**
     * Builds a fresh check-in notification around this token on every call; nothing is cached.
     */
    public PushNotification<?, ?> getCheckInNotification() {
        return new AppleMDMCheckInNotification(this);
    }

    public CommandQueueInformation getCommandQueueInformation() {
        return null;
    }

}
