/*
 * Models an enrollment invitation for distribution servers on top of the shared Invitation fields:
 * code string, use count and expiration epoch. It sets empty privilege names, is not site aware
 * and has no name. Multiple use is held off by ignoring the setter and always reporting false.
 * Persistence goes through DistributionServerInvitationHelper, and createInvite builds, saves and
 * returns a new invitation that expires one day ahead.
 */
package com.pelreren.jss.objects.invitation.distributionserverinvitation;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

public class DistributionServerInvitation extends Invitation {
    public DistributionServerInvitation() {
        init();
        // Set after init so a new instance starts with multiple uses off. The overridden setter
        // and getter below also pin it to false.
        multipleUsesAllowed = false;
    }

    /**
     * Needs a row with distribution_server_invitation_id, invitation, use_count and
     * expiration_epoch columns, already positioned by the caller.
     */
    public DistributionServerInvitation(ResultSet rs) throws SQLException {
        this();
        setInvitationId(rs.getInt("distribution_server_invitation_id"));
        setInvitation(rs.getString("invitation"));
        setUseCount(rs.getInt("use_count"));
        setExpirationEpoch(rs.getLong("expiration_epoch"));
    }

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        siteAware = false;
        humanReadableName = "Distribution Server Enrollment Invitation";
        humanReadableNamePlural = "Distribution Server Enrollment Invitations";
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public boolean create(Account user) {
        return new DistributionServerInvitationHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new DistributionServerInvitationHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new DistributionServerInvitationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new DistributionServerInvitationHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_DISTRIBUTION_SERVER_INVITATION;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
        return description.toString();
    }

    @Override
    public void setMultipleUsesAllowed(boolean multipleUsesAllowed) {

    }

    @Override
    public boolean isMultipleUsesAllowed() {
        return false;
    }

    public static DistributionServerInvitation createInvite() {
        // One day converts to 86400 seconds, which the private overload passes to lifetimeToEpoch
        // to get the expiry.
        return createInvite(TimeUnit.DAYS.toSeconds(1));
    }

    private static DistributionServerInvitation createInvite(long inviteLifetime) {
        DistributionServerInvitation invite = new DistributionServerInvitation();
        // The code string, expiry and zero use count are all set before create, because create
        // writes them in the same step that assigns the ID.
        invite.setInvitation(Invitation.generateInvitationString());
        invite.setExpirationEpoch(Invitation.lifetimeToEpoch(inviteLifetime));
        invite.setUseCount(0);
        // Saves with a null account. The result of create is not checked, and the invitation is
        // returned either way.
        invite.create(null);
        return invite;
    }

}
