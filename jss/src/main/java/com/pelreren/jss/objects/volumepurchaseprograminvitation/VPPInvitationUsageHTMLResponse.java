/*
 * Drives the web pages for VPP invitation usages: a list of the usages of one invitation, and a
 * read-only view of a single usage with a Resend action. prepareListView builds row data for the
 * list page from the invite request parameter. prepareObjectView adds the Resend button when it is
 * allowed, and respondToCustomAction carries out the resend. Create, clone and edit are disabled,
 * and no changes are read from requests.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VPPInvitationUsageHTMLResponse extends HTMLResponse<VPPInvitationUsage>
{
	public static final String FIELD_SENT_TO = "FIELD_SENT_TO";
	public static final String FIELD_DATE_SENT = "FIELD_DATE_SENT";
	public static final String FIELD_LAST_ACTION = "FIELD_LAST_ACTION";
	public static final String FIELD_INVITATION = "FIELD_INVITATION";
    private static Logger jamfLog = Logger.getLogger(VPPInvitationUsageHTMLResponse.class);
	private VPPInvitationUsage usage = null;

	public VPPInvitationUsageHTMLResponse()
	{
		targetObject = new VPPInvitationUsage();
		respondToURI = "volumePurchaseProgramInvitationUsage.html";
		redirectParentURI = "volumePurchaseProgramInvitations.html";
		includePageCRUDForObject = "vpp/vppInvitationUsage.jsp";
		includePageListObjects = "vpp/vppInvitationUsages.jsp";
		parentTabURI = "users.html";
	}

	@Override
	protected void castObject()
	{
		usage = (VPPInvitationUsage) targetObject;
	}

	@Override
	protected int prepareListView()
	{
		listHeadings.add("Username");
		listHeadings.add("Email Address");
		listHeadings.add("Status");
		listHeadings.add("<span class='sortableDate'>Last Action</span>");
		listHeadings.add("VPP Account");

		//get the invitation that we are searching for users for,
		//if the ID is missing or not an int, redirect to list view for the VPP Invitations

		int inviteId = -1;

		try
		{
			// A missing or non-numeric invite parameter makes parseInt throw. That redirects to
			// the invitations page and returns REDIRECT_ALREADY_SENT even if the redirect itself
			// failed.
			inviteId = Integer.parseInt(request.getParameter("invite"));
		}
		catch(Exception e)
		{
			try
			{
				response.sendRedirect(new VPPInvitationHTMLResponse().getRespondToURI());
			}
			catch(IOException ex)
			{
				// redirect failure is ignored
			}
			return REDIRECT_ALREADY_SENT;
		}

		VPPInvitation invitation = VPPInvitationHelper.findInvitation(inviteId);
		List<VPPInvitationUsage> usages = VPPInvitationUsageHelper.getInvitationsForInvitation(invitation);
		List<List<String>> data = new ArrayList<List<String>>(usages.size());

		for(VPPInvitationUsage usage : usages)
		{
			// A usage is left out when the invitation has no VPP account or the user lookup
			// returns null, so the count in the title counts only the rows shown.
			if(invitation.getVppAdminAccount() == null || usage.getUser() == null)
			{
				//ignore
			}
			else
			{
				List<String> vals = new ArrayList<String>(4);
				data.add(vals);

				// Each row holds the id, username, email, status, formatted last action date, raw
				// epoch and VPP account name, in that order.
				vals.add("" + usage.getID());
				vals.add(usage.getNameForList());
				vals.add(usage.getUser().getEmail());
				vals.add(usage.getLastAction().getDisplayName());
				vals.add(DateUtils.getDisplayDateTime(DateUtils.getGCFromEpoch(usage.getLastActionDateEpoch()), request));
				vals.add("" + usage.getLastActionDateEpoch());
				vals.add(usage.getInvitation().getVppAdminAccount().getName());
			}
		}

		request.setAttribute("vppInvitationUsages", data);

		pageTitle = "VPP Invitation Usage (" + data.size() + ")";

		return INCLUDE_PAGE_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView()
	{
		if(operation == 'r')
		{
			// Resend is offered only on read, for a valid usage, to users with the update
			// privilege.
			if(usage.isValid() && user.isPrivileged(usage.getPrivilegeUpdate()))
			{
				request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Resend");
			}
		}

		request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION");

		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected int respondToCustomAction()
	{
		// The privilege is checked again here, not only when the button is shown; any other action
		// or user gets ACCESS_DENIED_OUT_OF_SCOPE.
		if(userAction.equals("Resend") && user.isPrivileged(usage.getPrivilegeUpdate()))
		{
			VPPInvitationUsageHelper.resend(usage);
			return INCLUDE_PAGE_CRUD_FOR_OBJECT;
		}

		return ACCESS_DENIED_OUT_OF_SCOPE;
	}

	@Override
	public boolean isCloneable()
	{
		return false;
	}

	@Override
	public boolean isCreateable()
	{
		return false;
	}

	@Override
	public boolean isEditable()
	{
		return false;
	}

	@Override
	protected boolean readObjectChangesFromRequest()
	{
		return false;
	}
}
