/*
 * Stores one-time enrollment invitations as rows in jsam_invitations. Both constructors run init
 * and force single use. The row constructor then copies column values over those defaults. Each
 * create, read, update and delete call builds a new JsamInvitationHelper and hands the work to it.
 * createInvite sets up an invitation string, an expiry and a zero use count, then saves the invite
 * before returning it.
 */
package com.pelreren.jss.objects.invitation.jsaminvitation;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

public class JsamInvitation extends Invitation
{

    /**
     * Sets the fixed privileges and display names through init, then marks the invite as
     * single-use.
     */
    public JsamInvitation() {
        init();
        this.multipleUsesAllowed = false;
    }

    /**
     * Reads the row the cursor is already on, so the caller must call next() first. this() runs
     * first so the defaults are set before the four column values replace the fields they cover.
     */
    public JsamInvitation(ResultSet rs) throws SQLException
    {
        this();
        setInvitationId(rs.getInt("jsam_invitation_id"));
        setInvitation(rs.getString("invitation"));
        setUseCount(rs.getInt("use_count"));
        setExpirationEpoch(rs.getLong("expiration_epoch"));
    }

    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "";
        privilegeUpdate = "";
        privilegeDelete = "";
        siteAware = false;
        humanReadableName = "JSAM Enrollment Invitation";
        humanReadableNamePlural = "JSAM Enrollment Invitations";
    }

    public String getName()
    {
        return null;
    }

    public void setName(String name)
    {

    }

    public boolean create(Account user)
    {
        return new JsamInvitationHelper().create(this, user);
    }

    /**
     * Looks up a separate copy by this object's ID and does not change this instance, so a caller
     * must use the returned object.
     */
    public CRUDObject read(Account user)
    {
        return new JsamInvitationHelper().read(getID(), user);
    }

    public boolean update(Account user)
    {
        return new JsamInvitationHelper().update(this, user);
    }

    public boolean delete(Account user)
    {
        return new JsamInvitationHelper().delete(this, user);
    }

    public int getObjectID()
    {
        return ObjectConstants.TYPE_JSAM_INVITATION;
    }

    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("ID", getID());
        return description.toString();
    }

    public void setMultipleUsesAllowed(boolean multipleUsesAllowed)
    {

    }

    /**
     * Always false, and the setter above ignores its argument, so this type stays single-use
     * whatever callers pass.
     */
    public boolean isMultipleUsesAllowed()
    {
        return false;
    }

    public static JsamInvitation createInvite()
    {
        // A default lifetime of one day, which is 86400 seconds, given to the private overload.
        return createInvite(TimeUnit.DAYS.toSeconds(1));
    }

    private static JsamInvitation createInvite(long inviteLifetime)
    {
        JsamInvitation invite = new JsamInvitation();
        invite.setInvitation(generateInvitationString());
        invite.setExpirationEpoch(lifetimeToEpoch(inviteLifetime));
        invite.setUseCount(0);
        // Saves through the helper with no acting account, after every field has been set, because
        // the helper's create writes these values right after the insert.
        invite.create(null);
        return invite;
    }
}
