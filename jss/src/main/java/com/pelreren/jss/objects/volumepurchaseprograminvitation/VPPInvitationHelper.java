/*
 * Stores VPP invitations in the vpp_invitations table and delivers them to in-scope users,
 * recording each attempt as a VPPInvitationUsage. create inserts a blank row to get an auto ID and
 * then fills it through update. A successful update saves the fields and queues the invitation for
 * sending. Every public sendInvitations overload ends in a lazily started queue that a scheduled
 * task drains every two seconds. Each drained InvitationSender shares one scope cache across its
 * invitations and calls the synchronized doSendInvitations, which picks target users, registers
 * missing VPP user accounts, decides whether to send, and passes delivery to sendInvite by email,
 * MDM or self service.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.VersionUtils;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;
import com.pelreren.jss.objects.system.smtpserver.SendMail;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccountHelper;
import com.pelreren.jss.objects.vppservice.RegisterUserException;
import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PushNotificationUtility;
import com.pelreren.jss.utils.SecurityUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import org.apache.commons.collections.ListUtils;
import org.apache.log4j.Logger;

@DependsOn(LDAPServerHelper.class)
public class VPPInvitationHelper extends CRUDHelper<VPPInvitation>
{
	/**
	 * Shared by instance methods, static methods and the background queue task.
	 */
	private static Logger jamfLog = Logger.getLogger(VPPInvitationHelper.class);


	////////////////////
	//CONSTRUCTOR WITH PROTOTYPE OBJECT
	////////////////////
	public VPPInvitationHelper()
	{
		super(new VPPInvitation());
	}

	//////////
	//BEGIN CRUDHELPER SUPERCLASS METHODS
	//////////
	@Override
	protected boolean create(VPPInvitation object)
	{
		PreparedStatement ps = null;
		try
		{
			// The empty column and value lists make a row that holds only column defaults and the
			// generated invite_id; update writes the real fields into it afterwards.
			final String STATEMENT_INSERT = "INSERT INTO vpp_invitations () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			object.setID(DataSource.executeInsertAndReturnAutoID(ps));
			// If the fields cannot be written, the new row is deleted so that no blank invitation
			// is left behind. A successful update also queues a send, so creating an invitation
			// starts delivery.
			if(!update(object))
			{
				delete(object);
				return false;
			}
		} catch(Exception e)
		{
			jamfLog.error(e, e);
			return false;
		} finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}

	@Override
	protected VPPInvitation read(int id)
	{
		VPPInvitation result = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			final String STATEMENT_SELECT_BY_ID = "SELECT * FROM vpp_invitations WHERE invite_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT_BY_ID);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			// invite_id selects at most one row. If no row matches, result stays null and null is
			// returned.
			while(rs.next())
			{
				result = new VPPInvitation(
					rs);
			}
		} catch(Exception e)
		{
			jamfLog.error(e, e);
			// On error, result is whatever had been built before the exception, which is usually
			// null.
			return result;
		} finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return result;
	}

	public static VPPInvitation findInvitation(int id)
	{
		// A throwaway helper is built because read is an instance method.
		return new VPPInvitationHelper().read(id);
	}

	public List<VPPInvitation> getInvitationsForTarget(CRUDObject crudObject)
	{
		List<VPPInvitation> invitations = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// DISTINCT makes an invitation read once even when several deployment rows point it at
			// the same target. target_type is bound to the object's type ID and target_id to its
			// record ID.
			String sql = "SELECT DISTINCT invite_id FROM vpp_invitation_deployment WHERE target_type=? AND target_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, crudObject.getObjectID());
			ps.setInt(2, crudObject.getID());
			rs = DataSource.executeQuery(ps);

			while(rs.next()) {
				// Each ID is loaded through read, so this runs one extra query per invitation, and
				// a failed read adds null to the list.
				invitations.add(read(rs.getInt("invite_id")));
			}

		}
		catch(Exception t)
		{
			// Errors are only logged, and the caller gets whatever was collected before the
			// failure.
			jamfLog.error("", t);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		return invitations;
	}

	@Override
	protected boolean update(VPPInvitation invite)
	{
		PreparedStatement ps = null;
		try
		{
			// Auto-registration is stored as on only when both the invitation and its admin
			// account allow it. For example, an invitation set to true under an account set to
			// false is saved as 0.
			boolean autoRegister = invite.isAutoRegisterManagedUsersToVPP() && invite.getVppAdminAccount().isAutoRegisterManagedUsersToVPP();

			String sql = "UPDATE vpp_invitations "
					+ " SET name = ?, vpp_admin_account_id = ?, message = ?, method = ?, "
					+ " subject = ?, send_from = ?, send_from_display = ?, require_login = ?, "
					+ " auto_register_managed_users = ? "
					+ " WHERE invite_id=?";
			ps = DataSource.prepareStatementForExecute(sql);

			ps.setString(1, invite.getName());
			ps.setInt(2, invite.getVppAdminAccountID());
			ps.setString(3, invite.getMessage());
			ps.setInt(4, invite.getMethod().getId());
			ps.setString(5, invite.getSubject());
			ps.setString(6, invite.getSendFrom());
			ps.setString(7, invite.getSendFromDisplay());
			// Boolean flags are stored as 1 or 0.
			ps.setInt(8, invite.isLoginRequired() ? 1 : 0);
			ps.setInt(9, autoRegister ? 1 : 0);
			ps.setInt(10, invite.getInviteID());

			DataSource.execute(ps);
		} catch(Exception e)
		{
			jamfLog.error("Exception:", e);
			return false;
		} finally
		{
			DataSource.closeStatement(ps);
		}

		// This runs only after a successful save. It queues the invitation for all in-scope users,
		// because the user limit is null, with resend false, so users who were already invited are
		// not sent it again unless the MDM retry rule applies.
		sendInvitations(invite, null, false);

		return true;
	}

	@Override
	protected boolean delete(VPPInvitation object)
	{
		PreparedStatement ps = null;
		try
		{
			// The invitation row goes first. If that fails, false is returned and its usage rows
			// are left unchanged.
			final String STATEMENT_DELETE = "DELETE FROM vpp_invitations WHERE invite_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, object.getID());
			DataSource.execute(ps);
		} catch(Exception e)
		{
			jamfLog.error(e, e);
			return false;
		} finally
		{
			DataSource.closeStatement(ps);
		}

		try
		{
			// Usage rows for the deleted invitation are removed in a second statement. If this
			// fails, the invitation row is already gone but false is returned.
			final String STATEMENT_DELETE = "DELETE FROM vpp_invitation_usage WHERE invitation_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, object.getID());
			DataSource.execute(ps);
		} catch(Exception e)
		{
			jamfLog.error(e, e);
			return false;
		} finally
		{
			DataSource.closeStatement(ps);
		}
		return true;
	}

	public static boolean deleteByAccount(VPPAdminAccount vppAdminAccount)
	{
		boolean output = false;
		PreparedStatement ps = null;
		try
		{
			// The usage and deployment deletes find their rows through a subquery on
			// vpp_invitations. They must therefore run before the invitation rows are deleted, or
			// the subquery would match nothing.
			final String STATEMENT_DELETE = "" +
					"DELETE FROM vpp_invitation_usage " +
					"WHERE vpp_invitation_usage.invitation_id IN " +
					" (SELECT invite_id " +
					"FROM vpp_invitations " +
					"WHERE vpp_invitations.vpp_admin_account_id = ?)";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, vppAdminAccount.getID());
			DataSource.execute(ps);
		} catch(Exception e)
		{
			jamfLog.error(e, e);
			// An early failure returns false before the invitations themselves are touched.
			return false;
		} finally
		{
			DataSource.closeStatement(ps);
		}

		try
		{
			final String STATEMENT_DELETE = "" +
					"DELETE FROM vpp_invitation_deployment " +
					"WHERE vpp_invitation_deployment.invite_id IN " +
					" (SELECT invite_id " +
					"FROM vpp_invitations " +
					"WHERE vpp_invitations.vpp_admin_account_id = ?)";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, vppAdminAccount.getID());
			DataSource.execute(ps);
		} catch(Exception e)
		{
			jamfLog.error(e, e);
			return false;
		} finally
		{
			DataSource.closeStatement(ps);
		}

		try
		{
			final String SQL_STRING = "DELETE FROM vpp_invitations WHERE vpp_admin_account_id=?";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, vppAdminAccount.getID());
			DataSource.execute(ps);
			// Only the final delete sets the result, so true means all three statements ran.
			output = true;
		}
		catch(Exception t)
		{
			jamfLog.error("Error deleting from VPP admin accounts", t);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		return output;
	}

	public static List<VPPInvitation> getAllInvitations()
	{
		List<VPPInvitation> invitations = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			String sql = "SELECT * FROM vpp_invitations";
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			while(rs.next())
			{
				invitations.add(new VPPInvitation(rs));
			}
		} catch(Exception e)
		{
			jamfLog.error(e, e);
		} finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		// Scope is attached to the whole list in one call after reading. On a query error, the
		// partial list is still scoped and returned.
		DeployableObject.lookupScope(invitations);
		return invitations;
	}

	public static void sendInvitations(User user, boolean resend)
	{
		List<VPPInvitation> invitationsInScope = null;
		// Each admin account is checked separately, because a user can be associated under one
		// account but not under another.
		for(VPPAdminAccount vppAccount : VPPAdminAccountHelper.getVPPAccounts())
		{
			VPPUserAccount vppUser = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(user.getID(), vppAccount.getID());
			//Do not bother checking invitations if the user is claimed.
			if(vppUser != null && vppUser.getStatus() == VPPUserAccount.VPPAccountStatus.Associated)
			{
				continue;
			}


			try
			{
				// Scope across all invitations is computed once and only when at least one account
				// needs it. It is then reused for the remaining accounts.
				if(invitationsInScope == null)
				{
					invitationsInScope = DeployableObject.getInScope(new DeployableTarget().setUser(user), VPPInvitationHelper.getAllInvitations());
				}

				for(VPPInvitation invite : invitationsInScope)
				{
					// Only invitations belonging to this account are sent, and each is limited to
					// this single user, which takes the single-user fast path in
					// doSendInvitations.
					if(invite.getVppAdminAccountID() == vppAccount.getID())
					{
						sendInvitations(invite, CollectionUtils.<User>arrayListWithObjects(user), resend);
					}
				}
			}
			catch(NamingException e)
			{
				jamfLog.error("Error calculating scope for user " + user.getID(), e);
				// A scope failure does not depend on the account, so all remaining accounts are
				// abandoned.
				break;
			}
		}
	}

	public static void sendInvitations(VPPInvitation invitation, List<User> limitUsers, boolean resend)
	{
		VPPInvitationHelper.sendInvitations(CollectionUtils.<VPPInvitation>arrayListWithObjects(invitation), limitUsers, resend);
	}

	public static void sendInvitations(List<VPPInvitation> invitations, List<User> limitUsers, boolean resend)
	{
		// Nothing is sent on the caller's thread. The request is queued, and the unbounded
		// LinkedBlockingQueue does not refuse offers.
		SendInvitationQueue.queueSender(new InvitationSender(invitations, limitUsers, resend));
	}

	public static int getInvitationQueueSize()
	{
		// Reports 0 until the first send has been queued and the queue created.
		return SendInvitationQueue.getQueueSize();
	}


	///////////////////////
	//PRIVATE CLASSES
	///////////////////////

	private static class SendInvitationQueue extends PriorityRunnable
	{
		/**
		 * Both fields stay null until the first queueSender call creates them in init.
		 */
		private static LinkedBlockingQueue<InvitationSender> queue = null;
		private static SendInvitationQueue instance = null;

		private static void init()
		{
			VPPInvitationHelper.SendInvitationQueue.queue = new LinkedBlockingQueue<>();
			VPPInvitationHelper.SendInvitationQueue.instance = new VPPInvitationHelper.SendInvitationQueue();
			// Runs with no initial delay and then every two seconds on the shared ThreadPool.
			ThreadPool.submitSchedule(VPPInvitationHelper.SendInvitationQueue.instance, 0, 2, TimeUnit.SECONDS);
		}

		public static int getQueueSize()
		{
			return VPPInvitationHelper.SendInvitationQueue.queue == null ? 0 : VPPInvitationHelper.SendInvitationQueue.queue.size();
		}

		public static boolean queueSender(InvitationSender sender)
		{
			if(VPPInvitationHelper.SendInvitationQueue.queue == null)
			{
				VPPInvitationHelper.SendInvitationQueue.init();
			}
			return VPPInvitationHelper.SendInvitationQueue.queue.offer(sender);
		}

		@Override public void run()
		{
			try
			{
				InvitationSender sender = null;
				// Drains until poll returns null, so senders queued during a drain are also
				// handled in the same run.
				while((sender = VPPInvitationHelper.SendInvitationQueue.queue.poll()) != null)
				{
					sender.run();
				}
			}
			catch(Exception e)
			{
				// An exception from one sender ends this drain. The unpolled senders stay queued
				// for the next scheduled run.
				jamfLog.error("Error sending queued vpp invitations", e);
			}
		}
	}

	private static class InvitationSender
	{
		/**
		 * The caller's lists are stored as given.
		 */
		private final List<VPPInvitation> invitations;
		private final List<User> limitUsers;
		private final boolean resend;

		public InvitationSender(List<VPPInvitation> invitations, List<User> limitUsers, boolean resend)
		{
			this.invitations = invitations;
			this.limitUsers = limitUsers;
			this.resend = resend;
		}

		public void run()
		{
			// One cache per batch lets user scope computed for one invitation be reused by the
			// other invitations in the same batch.
			DeployableObject.UserScopeCalculationCache cache = new DeployableObject.UserScopeCalculationCache();
			for(VPPInvitation invitation : invitations)
			{
				doSendInvitations(invitation, limitUsers, resend, cache);
			}
		}
	}

	public static void resetUserInvitation(User user)
	{
		VPPInvitationUsageHelper.clearFailedInvites(user);
	}

	/**
	 * Static synchronized, so only one invitation is processed at a time across the queue and any
	 * direct callers, and usage records are not written concurrently.
	 */
	private static synchronized void doSendInvitations(VPPInvitation invitation, List<User> limitUsers, boolean resend, DeployableObject.UserScopeCalculationCache cache)
	{
		VPPAdminAccount adminAccount = invitation.getVppAdminAccount();
		// Expired or revoked admin accounts get no sends and no usage records.
		if(adminAccount.isExpired() || adminAccount.isTokenRevoked())
		{
			return;
		}

		VppServiceHelper helper = new VppServiceHelper(adminAccount);
		SecureRandom secureRandom = SecurityUtils.getSecureRandom();

		List<User> targetUsers = new ArrayList<>();
		try
		{
			// For a single user, only this invitation's scope for that user is checked instead of
			// computing every target, and the cache is not used.
			if(limitUsers != null && limitUsers.size() == 1)
			{
				//Speedup for sending a single user.
				User user = limitUsers.get(0);
				List<VPPInvitation> invitesInScope = DeployableObject.getInScope(new DeployableTarget().setUser(user), Collections.singleton(invitation));
				if(invitesInScope != null && !invitesInScope.isEmpty())
				{
					targetUsers = new ArrayList<>(1);
					targetUsers.add(user);
				}
			}
			else
			{
				// A null or empty limit means every user in scope is targeted.
				targetUsers = invitation.calculateTargetUsers(cache);
				if(limitUsers != null && limitUsers.size() > 0)
				{
					// Keeps in-scope users that are also in the limit, matching by equals. For
					// example, targets [A, B, C] with limit [B, D] give [B].
					targetUsers = ListUtils.intersection(targetUsers, limitUsers);
				}
			}
		}
		catch(NamingException e)
		{
			VPPInvitationHelper.jamfLog.error("Could not calculate scope for " + invitation.getName(), e);
			helper.shutdown();
			return;
		}

		for(User u : targetUsers)
		{
			jamfLog.debug("Send invitation for " + u);
			VPPInvitationUsage currentUsage = VPPInvitationUsageHelper.getInvitationForUser(u, adminAccount);

			// A usage that records a failed registration makes this and later runs skip the user.
			if(currentUsage != null &&
			   (currentUsage.getLastAction() == VPPInvitationLastAction.UserDoesNotMatchOrg ||
				currentUsage.getLastAction() == VPPInvitationLastAction.UserNotAvailable))
			{
				//Skip users whose registration failed before
				continue;
			}
			// The stored account is tried first, and the live lookup is used only when none is
			// found.
			VPPUserAccount account = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountID(u.getID(), adminAccount.getID());
			if(account == null)
			{
				account = VPPUserAccountHelper.getVPPUserAccountForUserIdAndVPPAdminAccountIDLive(u.getID(), adminAccount.getID());
			}
			// Previously invited is true when a usage record exists. An account with no usage
			// record is reset to false below. Example: usage null and account present gives false,
			// while usage present gives true.
			boolean previouslyInvited = currentUsage != null || account != null;

			//An account without a usage record is treated as not invited yet
			boolean usersUsageDeleted = account != null && currentUsage == null;
			if(usersUsageDeleted)
			{
				previouslyInvited = false;
			}

			VPPInvitationUsage usage = new VPPInvitationUsage();
			// A 128-bit random number written in decimal becomes the token that the email link
			// carries.
			usage.setInvitationUid(new BigInteger(128, secureRandom).toString());
			usage.setUserId(u.getID());
			usage.setSentEpoch(new GregorianCalendar().getTimeInMillis());

			// Auto-registration also needs the user to have a roster user.
			boolean shouldAutoRegister = invitation.isAutoRegisterManagedUsersToVPP() && u.getRosterUser() != null;
			if(account == null)
			{
				//Register user
				try
				{
					if(shouldAutoRegister)
					{
						account = helper.registerManagedUser(u);
					}
					else
					{
						account = helper.registerNewUser(u);
					}
				}
				catch(RegisterUserException e)
				{
					// A failed registration leaves account null, so no invite is sent. The usage
					// is still saved with this failure action, which makes later runs skip the
					// user.
					if(e.getErrorNumber() == VppServiceConnection.ErrorCodes.UserNotInOrg.getCode())
					{
						usage.setLastAction(VPPInvitationLastAction.UserDoesNotMatchOrg);
					}
					else
					{
						usage.setLastAction(VPPInvitationLastAction.UserNotAvailable);
					}
					jamfLog.warn("Failed to register user "+u+" to VPP invitation "+invitation, e);
				}
				// A freshly registered user always counts as new, so the resend checks below are
				// bypassed.
				previouslyInvited = false;
			}

			//Check if we should send an invite
			boolean shouldSendInvite = !shouldAutoRegister && account != null;
			if(account != null)
			{
				// Retired accounts are handled like new ones and always get a new invite.
				if(previouslyInvited && account.getStatus() != VPPUserAccount.VPPAccountStatus.Retired)
				{
					boolean retryMDM = false;
					// Without resend, a previously invited user is skipped unless the last attempt
					// found no MDM devices and a usable device or user push token exists now.
					if(!resend)
					{
						if(currentUsage != null && currentUsage.getLastAction() == VPPInvitationLastAction.MDMNoDevices)
						{
							//if there is now an mdm capable device, DO NOT skip resend
							final List<MobileDevice> mobileDevices = MobileDeviceHelper.getDefaultInstance().getManagedDevices(UserHelper.getObjectsForUser(u, ObjectConstants.TYPE_MOBILE_DEVICE));
							for(Iterator<MobileDevice> it = mobileDevices.iterator(); it.hasNext(); ) {
								final MobileDevice md = it.next();
								// Devices failing the VersionUtils comparison against 7.0.4 are
								// dropped, matching the filter sendInvite applies before sending
								// MDM commands.
								if(!VersionUtils.isVersionGreaterThanOrEqual("7.0.4", md.getOperatingSystemVersion())) {
									it.remove();
								}
							}

							final List<ComputerShell> computers = ComputerHelper.getComputers(UserHelper.getObjectsForUser(u, ObjectConstants.TYPE_COMPUTER));
							final List<UserPushToken> tokens = getUserPushTokens(u, computers);

							if(!mobileDevices.isEmpty() || !tokens.isEmpty())
							{
								retryMDM = true;
							}
						}
						if(!retryMDM)
						{
							jamfLog.debug("Not resending invitation to " + account);
							continue;
						}
						jamfLog.debug("Resending MDM invitation for new MDM device");
					}

					// An associated user gets a usage recorded as AlreadyAssociated and invalid,
					// and no invitation.
					if(account.getStatus() == VPPUserAccount.VPPAccountStatus.Associated)
					{
						jamfLog.debug("User already associated marking invitation Associated" + currentUsage);
						usage.setLastAction(VPPInvitationLastAction.AlreadyAssociated);
						usage.setValid(false);
						shouldSendInvite = false;
					}
					else
					{
						jamfLog.debug("Invalidating existing invitation " + currentUsage);
						if(currentUsage != null)
						{
							currentUsage.setLastAction(VPPInvitationLastAction.NewInvitationSent);
						}
						// This overrides the auto-registration rule above, so an unassociated user
						// who was invited before is always sent a new invitation.
						shouldSendInvite = true;
					}
					// The old usage is stamped, marked invalid and saved, so only the new usage
					// remains valid.
					if(currentUsage != null)
					{
						currentUsage.setLastActionDateEpoch(System.currentTimeMillis());
						currentUsage.setValid(false);
						currentUsage.update(null);
					}
				}
				usage.setVppUserAccountId(account.getID());
			}

			usage.setInvitation(invitation);
			// The usage's site comes from the admin account, not from the invitation.
			usage.setSiteForEdit(invitation.getVppAdminAccount().getSite().getID());
			usage.setLastActionDateEpoch(System.currentTimeMillis());

			if(shouldSendInvite)
			{
				// sendInvite sets the last action before create saves the usage, so the stored
				// record shows the delivery outcome.
				sendInvite(usage, u);
			}
			// A usage is created for every user who reaches this point, including failed
			// registrations and already associated users.
			usage.create(null);
		}
		// The service helper is shut down on this normal path and on the scope-failure path above.
		helper.shutdown();
	}

	private static void sendInvite(VPPInvitationUsage usage, User user)
	{
		switch(usage.getInvitation().getMethod())
		{
			case EMAIL:
				SendMail sender = new SendMail();
				sender.setSubject(usage.getInvitation().getSubject());
				sender.setSendFromName(usage.getInvitation().getSendFromDisplay());
				sender.setSendFromEmail(usage.getInvitation().getSendFrom());
				sender.setHtmlEmail(false);
				// Every %@ in the message becomes the base URL followed by this usage's token.
				String messageBody = usage.getInvitation().getMessage().replace("%@", getBaseURL() + usage.getInvitationUid());
				sender.setBody(messageBody);
				sender.addRecipient(user.getEmail());

				// The send result decides whether EmailSent or EmailFailed is recorded.
				if(sender.send())
				{
					jamfLog.debug("Sent invitation to " + user.getEmail());
					usage.setLastAction(VPPInvitationLastAction.EmailSent);
				}
				else
				{
					usage.setLastAction(VPPInvitationLastAction.EmailFailed);
					jamfLog.warn("Failed to send invitation to " + user.getEmail());
				}
				break;
			case MDM:
				// Recorded up front. It is replaced by MDMNoDevices only when no eligible device
				// or push token exists.
				usage.setLastAction(VPPInvitationLastAction.MDMSent);

				// keep only mdm compatible devices
				final List<MobileDevice> mobileDevices = MobileDeviceHelper.getDefaultInstance().getManagedDevices(UserHelper.getObjectsForUser(user, ObjectConstants.TYPE_MOBILE_DEVICE));
				for(Iterator<MobileDevice> it = mobileDevices.iterator(); it.hasNext(); ) {
					final MobileDevice md = it.next();
					if(!VersionUtils.isVersionGreaterThanOrEqual("7.0.4", md.getOperatingSystemVersion())) {
						it.remove();
					}
				}

				final List<ComputerShell> computers = ComputerHelper.getComputers(UserHelper.getObjectsForUser(user, ObjectConstants.TYPE_COMPUTER));
				final List<UserPushToken> tokens = getUserPushTokens(user, computers);

				if(mobileDevices.isEmpty() && tokens.isEmpty())
				{
					usage.setLastAction(VPPInvitationLastAction.MDMNoDevices);
					break;
				}

				// One command is queued to the filtered mobile devices and another to the user
				// push tokens. Both carry the VPP user account ID as their profile ID.
				MobileDeviceManagementCommand inviteCommand = new MobileDeviceManagementCommand(MDMCapableType.Computer);
				inviteCommand.setCommand(MDMCommand.InviteToProgram);
				inviteCommand.setProfileID(usage.getVppUserAccountId());
				MDMHelper.addToQueue(inviteCommand, mobileDevices, -1);
				inviteCommand = new MobileDeviceManagementCommand(MDMCapableType.User);
				inviteCommand.setCommand(MDMCommand.InviteToProgram);
				inviteCommand.setProfileID(usage.getVppUserAccountId());
				MDMHelper.addToQueue(inviteCommand, tokens, -1);
				
				try
				{
					Collection<AppleMDMCapable> toPushTo = new LinkedList<>();
					toPushTo.addAll(mobileDevices);
					toPushTo.addAll(tokens);
					// Push notifications prompt the targets to check in and pick up the queued
					// commands. A failure here is only logged, and the usage keeps MDMSent.
					PushNotificationUtility.sendCheckInNotifications(toPushTo, true);
				}
				catch(Exception e)
				{
					jamfLog.error("Exception deploying profile: ", e);
				}
				break;
			case SELF_SERVICE:
				// Self service only records that the invitation was created; no message is sent
				// here.
				usage.setLastAction(VPPInvitationLastAction.InvitationCreated);
				break;
		}
	}

	private static List<UserPushToken> getUserPushTokens(User user, List<ComputerShell> computers)
	{
		final List<UserPushToken> tokens = new ArrayList<>();
		for(ComputerShell computer : computers) {
			// Computers failing the VersionUtils comparison against 10.9.0 are skipped, with no
			// token lookup.
			if(!VersionUtils.isVersionGreaterThanOrEqual("10.9.0", computer.getOperatingSystemVersion())) {
				continue;
			}

			final UserPushToken token = UserPushToken.lookupUserTokensForDeviceAndUsername(computer, user.getUsername());
			// Only tokens with a positive ID are kept.
			if(token.getID() > 0) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	private static String getBaseURL()
	{
		String baseURL = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();
		// A slash is added only if missing, so the path follows exactly one slash whether or not
		// the server URL ends with one.
		if(!baseURL.endsWith("/"))
		{
			baseURL = baseURL + "/";
		}
		baseURL = baseURL + "vpp?invitation=";
		return baseURL;
	}

	//////////
	//END CRUDHELPER SUPERCLASS METHODS
	//////////


	//////////
	//BEGIN FREQUENCY METRIC METHODS
	//////////
	@Override public List<FreqWrapper> getFrequencyDistributionMetric() {
		// Counts invitations per invite_type for the frequency metric.
		return buildFrequencyDistributionList(
				"SELECT COUNT(*) AS cnt,invite_type AS metricType FROM vpp_invitations GROUP BY invite_type");
	}
	//////////
	//END FREQUENCY METRIC METHODS
	//////////

	public static List<VPPInvitation> getVppInvitationsByAdminId(int adminId) {
		List<VPPInvitation> vppInvitations = new ArrayList<>();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			// Results are ordered by name, and scope is attached to the whole list after reading.
			String sql = "SELECT * FROM vpp_invitations WHERE vpp_admin_account_id = ? ORDER BY name";
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setInt(1, adminId);
			rs = DataSource.executeQuery(ps);
			while(rs.next())
			{
				vppInvitations.add(new VPPInvitation(rs));
			}
		} catch(Exception e)
		{
			jamfLog.error("", e);
		} finally
		{
			DataSource.closeResultSet(ps, rs);
		}

		DeployableObject.lookupScope(vppInvitations);
		return vppInvitations;
	}

	@Override public List<VPPInvitation> getDependsOn(CRUDObject dependency) {
		List<VPPInvitation> invitations = new ArrayList<>();
		// Only a Site produces dependents; any other dependency gives an empty list.
		if(dependency instanceof Site)
		{
			Site site = (Site)dependency;
			for(Integer invitationID : site.getIDsForType(ObjectConstants.TYPE_VPP_INVITATION))
			{
				// Each invitation ID the site holds is loaded separately through read.
				invitations.add(read(invitationID));
			}
		}
		return invitations;
	}

	public static boolean disableAutoInviteByAdminAccount(VPPAdminAccount vppAdminAccount)
	{
		// Turns off auto-registration on every invitation under the account, and returns whatever
		// runQuery reports.
		return DataSource.runQuery("UPDATE vpp_invitations SET auto_register_managed_users = 0 WHERE vpp_admin_account_id = ?", jamfLog, vppAdminAccount.getID());
	}
}
