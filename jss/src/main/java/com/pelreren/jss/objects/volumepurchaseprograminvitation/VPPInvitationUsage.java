/*
 * Represents one user's use of a VPP invitation as read from a database row. It keeps foreign keys
 * as ints and resolves the invitation, user and VPP user account through helper lookups on demand.
 * CRUD calls go to a fresh VPPInvitationUsageHelper each time. Site and privileges come from
 * VPPInvitation, so site filtering of usages follows their invitation's site.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VPPInvitationUsage extends CRUDObject
{
	private static Logger jamfLog = Logger.getLogger(VPPInvitationUsage.class);
	private int id;
	private int invitationId;
	private VPPInvitation invitation;
	private String invitationUid;
	private int userId;
	private long sentEpoch;
	private VPPInvitationLastAction lastAction = VPPInvitationLastAction.None;
	private long lastActionDateEpoch;
	private int vppUserAccountId;
	private boolean valid = true;

	public VPPInvitationUsage()
	{
		super();
		init();

		// A new usage defaults its last action time to now; the ResultSet constructor then
		// overwrites it with the stored value.
		setLastActionDateEpoch(System.currentTimeMillis());
	}

	public VPPInvitationUsage(ResultSet rs) throws SQLException
	{
		// this() runs init and sets the default timestamp before the columns are copied in.
		this();

		setID(rs.getInt("id"));
		setInvitationId(rs.getInt("invitation_id"));
		setInvitationUid(rs.getString("invitation_uid"));
		setUserId(rs.getInt("user_id"));
		setLastAction(VPPInvitationLastAction.getTypeForValue(rs.getInt("last_action_enum")));
		setLastActionDateEpoch(rs.getLong("last_action_epoch"));
		setSentEpoch(rs.getLong("sent_epoch"));
		setVppUserAccountId(rs.getInt("vpp_user_account_id"));
		// The valid column is an int, and only 1 counts as true.
		setValid(rs.getInt("valid") == 1);
	}

	@Override
	protected void init()
	{
		// Usages are site-aware and take their privilege set from VPPInvitation, so access checks
		// match those of invitations.
		siteAware = true;
		setInheritPrivilegesFromObject(new VPPInvitation());
		humanReadableName = "VPP Invitation Usage";
		humanReadableNamePlural = "VPP Invitation Usage";
	}

	@Override
	public int getID()
	{
		return id;
	}

	@Override
	public void setID(int id)
	{
		this.id = id;
	}

	public String getInvitationUid()
	{
		return invitationUid;
	}

	public void setInvitationUid(String invitationUid)
	{
		this.invitationUid = invitationUid;
	}

	public int getInvitationId()
	{
		return invitationId;
	}

	public void setInvitationId(int invitationId)
	{
		this.invitationId = invitationId;
	}

	public VPPInvitation getInvitation()
	{
		// Loads lazily and caches the result. An id of 0 or below, or a lookup that returns null,
		// leaves the field null, and a later call tries again.
		if(invitation == null && getInvitationId() > 0)
		{
			invitation = VPPInvitationHelper.findInvitation(getInvitationId());
		}

		return invitation;
	}

	public void setInvitation(VPPInvitation invitation)
	{
		this.invitation = invitation;
		// Keeps invitationId in step with the object that was set.
		setInvitationId(invitation.getID());
	}

	public int getUserId()
	{
		return userId;
	}

	public User getUser()
	{
		// The user is looked up on every call and is not cached; getName and both output paths
		// call this method.
		return UserHelper.getUserById(getUserId());
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public int getVppUserAccountId()
	{
		return vppUserAccountId;
	}

	public void setVppUserAccountId(int vppUserAccountId)
	{
		this.vppUserAccountId = vppUserAccountId;
	}

	public VPPUserAccount getVppUserAccount()
	{
		return VPPUserAccountHelper.getVPPUserAccountByID(getVppUserAccountId());
	}

	public long getSentEpoch()
	{
		return sentEpoch;
	}

	public void setSentEpoch(long sentEpoch)
	{
		this.sentEpoch = sentEpoch;
	}

	public VPPInvitationLastAction getLastAction()
	{
		return lastAction;
	}

	public void setLastAction(VPPInvitationLastAction lastAction)
	{
		this.lastAction = lastAction;
	}

	public long getLastActionDateEpoch()
	{
		return lastActionDateEpoch;
	}

	public void setLastActionDateEpoch(long lastActionDateEpoch)
	{
		this.lastActionDateEpoch = lastActionDateEpoch;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	@Override
	public String getName()
	{
		// Returns the username, or "" when the user lookup returns null.
		User u = getUser();
		if(u != null)
		{
			return u.getUsername();
		}

		return "";
	}

	/**
	 * Same as getName, so a usage whose user is missing lists with an empty name.
	 */
	@Override
	public String getNameForList()
	{
		return getName();
	}

	@Override
	public void setName(String name)
	{
	}

	@Override
	public boolean create(Account user)
	{
		return new VPPInvitationUsageHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user)
	{
		return new VPPInvitationUsageHelper().read(getID(), user);
	}

	@Override
	public boolean update(Account user)
	{
		return new VPPInvitationUsageHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user)
	{
		return new VPPInvitationUsageHelper().delete(this, user);
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_VPP_INVITATION_USAGE;
	}

	@Override
	public String getObjectDescription(boolean html)
	{
		return null;
	}

	/**
	 * Returns the invitations reached through usage rows for the given VPP user account id, one
	 * per matching usage, so an invitation used twice appears twice. On any error it logs the
	 * error and returns the list built so far; the statement is closed in every case.
	 */
	public static List<VPPInvitation> getInvitationsForVPPUserID(int id)
	{
		List<VPPInvitation> invitations = new ArrayList<>();
		PreparedStatement ps = null;
		try
		{
			final String SQL_STRING = "SELECT vpp_invitations.* FROM vpp_invitations INNER JOIN vpp_invitation_usage ON vpp_invitation_usage.invitation_id = vpp_invitations.invite_id WHERE vpp_invitation_usage.vpp_user_account_id = ?";
			ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
			ps.setInt(1, id);
			ResultSet rs = DataSource.executeQuery(ps);
			while(rs.next())
			{
				VPPInvitation invitation = new VPPInvitation(rs);
				invitations.add(invitation);
			}
		}
		catch(Exception t)
		{
			jamfLog.error("Unable to look up invitations for VPP user", t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		return invitations;
	}

	@Override
	public Site getSite()
	{
		// Delegates to the invitation, so getInvitation must return non-null here.
		return getInvitation().getSite();
	}
}
