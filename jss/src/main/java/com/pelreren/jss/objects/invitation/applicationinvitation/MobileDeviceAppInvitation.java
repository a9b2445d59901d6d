/*
 * Links a single-use, one-day random token to one mobile device app ID and one mobile device ID,
 * kept in mobile_device_app_invitations. On top of the base expiry and use-count checks, isValid
 * also needs deviceIDMatch, which only setIncomingDeviceID sets. An instance from the
 * constructors, read or createInvite therefore reports invalid until that call. CRUD calls hand
 * this object to a fresh MobileDeviceAppInvitationHelper.
 */
package com.pelreren.jss.objects.invitation.applicationinvitation;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

public class MobileDeviceAppInvitation extends Invitation implements Cloneable {
    public MobileDeviceAppInvitation() {
        init();
        // The field is fixed to false here, and the overridden setter ignores changes, so
        // hasUsesLeft reports uses left only while the use count is 0.
        multipleUsesAllowed = false;
    }

    public MobileDeviceAppInvitation(ResultSet rs) throws SQLException {
        this();
        setInvitationId(rs.getInt("mobile_device_app_invitation_id"));
        setInvitation(rs.getString("invitation"));
        setUseCount(rs.getInt("use_count"));
        setExpirationEpoch(rs.getLong("expiration_epoch"));
        setMobileDeviceAppID(rs.getInt("mobile_device_app_id"));
        // The device ID loaded here is the value setIncomingDeviceID compares against, so it must
        // be set before that call.
        setMobileDeviceID(rs.getInt("mobile_device_id"));
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";

        siteAware = false;

        humanReadableName = "Mobile Device App Invitation";
        humanReadableNamePlural = "Mobile Device App Invitations";
    }

    @Override
    public boolean create(Account user) {
        return new MobileDeviceAppInvitationHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new MobileDeviceAppInvitationHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new MobileDeviceAppInvitationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new MobileDeviceAppInvitationHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MOBILE_DEVICE_APP_INVITATION;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", this.getID());
        return description.toString();
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
    }

    /**
     * Ignores the argument so the invite stays single use; isMultipleUsesAllowed below reports
     * false to match.
     */
    @Override
    public void setMultipleUsesAllowed(boolean multipleUsesAllowed) {
    }

    @Override
    public boolean isMultipleUsesAllowed() {
        return false;
    }

    /**
     * Variables and methods for mobile device app invites
     */
    private int mobileDeviceID = -1;      //ID of associated mobile device
    /**
     * Both IDs start at -1 until they are set from a row or by createInvite, and the helper's
     * update writes them to the table.
     */
    private int mobileDeviceAppID = -1;   //ID of associated mobile device application
    /**
     * Defaults to false, so isValid fails on any instance where setIncomingDeviceID has not found
     * a match.
     */
    private boolean deviceIDMatch = false; //used to verify matching incoming device ID matches associated device ID

    public void setIncomingDeviceID(int deviceID) {
        // Compares once against the current mobileDeviceID and stores the result; a later change
        // to the device ID does not refresh it. For example, a stored device 42 with incoming 42
        // gives true and incoming 7 gives false. On a fresh instance the stored value is -1, so an
        // incoming -1 would match.
        deviceIDMatch = (deviceID == getMobileDeviceID());
    }

    // Also requires the incoming device ID to match the associated device
    @Override
    public boolean isValid() {
        boolean expired = hasExpired();
        boolean hasUsesLeft = hasUsesLeft();
        // hasExpired compares the stored epoch with the current time, so a one-day invite checked
        // 86,401 seconds after creation fails here whatever the device.
        return !expired && hasUsesLeft && deviceIDMatch;
    }

    public int getMobileDeviceID() {
        return mobileDeviceID;
    }

    public void setMobileDeviceID(int mobileDeviceID) {
        this.mobileDeviceID = mobileDeviceID;
    }

    public int getMobileDeviceAppID() {
        return mobileDeviceAppID;
    }

    public void setMobileDeviceAppID(int mobileDeviceAppID) {
        this.mobileDeviceAppID = mobileDeviceAppID;
    }

    /**
     * The following provide helper functions for creating new invitations
     */

    public static MobileDeviceAppInvitation createInvite(int mobileDeviceAppID, int mobileDeviceID) {
        // Both IDs are stored as given, and nothing here checks that they refer to existing
        // records.
        return createInvite(TimeUnit.DAYS.toSeconds(1), mobileDeviceAppID, mobileDeviceID);
    }

    /**
     * Helper function for creating new invites
     *
     * @param inviteLifetime Length of time in seconds the invite will be valid
     * @return The generated invite
     */
    private static MobileDeviceAppInvitation createInvite(long inviteLifetime, int mobileDeviceAppID, int mobileDeviceID) {
        MobileDeviceAppInvitation invite = new MobileDeviceAppInvitation();

        // Generate random value for invitation
        invite.setInvitation(generateInvitationString());
        invite.setExpirationEpoch(lifetimeToEpoch(inviteLifetime));
        invite.setUseCount(0);
        invite.setMobileDeviceAppID(mobileDeviceAppID);
        invite.setMobileDeviceID(mobileDeviceID);
        // Persists with no account. deviceIDMatch stays false on the returned object, so it
        // reports invalid until setIncomingDeviceID is called.
        invite.create(null);
        return invite;
    }

}
