/*
 * Represents a single-use, time-limited random token kept in the account_invitations table.
 * createInvite fills in a token, an expiry one day ahead and a zero use count, then persists it.
 * Each CRUD call hands this object to a fresh AccountInvitationHelper, and the ResultSet
 * constructor rebuilds an instance from a row. No account reference is held here; the row carries
 * only token, use count and expiry.
 */
package com.pelreren.jss.objects.invitation.accountinvitation;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

public class AccountInvitation extends Invitation {
    /**
     * Setting multipleUsesAllowed to false keeps every instance single use, including those loaded
     * from rows, so hasUsesLeft is true only while the use count is 0.
     */
    public AccountInvitation() {
        init();
        multipleUsesAllowed = false;
    }

    // Create invitation object from resultset
    public AccountInvitation(ResultSet rs) throws SQLException {
        // multipleUsesAllowed has no column, so this() supplies its false value before the row's
        // token, use count and expiry are copied in.
        this();
        setInvitationId(rs.getInt("account_invitation_id"));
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

        humanReadableName = "Account Password Reset Token";
        humanReadableNamePlural = "Account Password Reset Tokens";
    }

    @Override
    public boolean create(Account user) {
        return new AccountInvitationHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new AccountInvitationHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new AccountInvitationHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new AccountInvitationHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_ACCOUNT_INVITATION;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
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
     * The following provide helper functions for creating new invitations
     */

    public static AccountInvitation createInvite() {
        // TimeUnit.DAYS.toSeconds(1) is 86,400 seconds, which lifetimeToEpoch turns into the
        // current time plus 86,400,000 ms.
        return createInvite(TimeUnit.DAYS.toSeconds(1));
    }

    /**
     * Helper function for creating new invites
     *
     * @param inviteLifetime Length of time in seconds the invite will be valid
     * @return The generated invite
     */
    private static AccountInvitation createInvite(long inviteLifetime) {
        AccountInvitation invite = new AccountInvitation();

        // Generate random value for invitation
        invite.setInvitation(generateInvitationString());
        invite.setExpirationEpoch(lifetimeToEpoch(inviteLifetime));
        invite.setUseCount(0);
        // create is called with no account, and the returned invite carries whatever ID the helper
        // assigned during the insert.
        invite.create(null);
        return invite;
    }
}
