/*
 * Handles a device's reply to an invitation. The InvitationResult string read at construction is
 * matched against a fixed set of known outcomes. The two error outcomes turn the reply into an
 * Error status with a single MDMError before the inherited status update runs.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.CollectionUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class InvitationResult extends StatusUpdatePlist
{

	private static enum InvitationResultsStatus
	{
		/**
		 * Only Acknowledged has a null message, so it is the only known value for which isError is
		 * false.
		 */
		Acknowledged("Acknowledged", null),
		InvalidProgramID("InvalidProgramID", "Invalid Program"),
		InvalidInvitationURL("InvalidInvitationURL", "Invalid Invitation");

		private String key;
		private String errorMessage;

		private InvitationResultsStatus(String keyValue, String message)
		{
			key = keyValue;
			errorMessage = message;
		}

		public boolean isError()
		{
			return StringUtils.isNotBlank(errorMessage);
		}

		public String getErrorMessage()
		{
			return errorMessage;
		}

		public static InvitationResultsStatus fromValue(String s)
		{
			for (InvitationResultsStatus r : values())
			{
				if (r.key.equals(s))
				{
					return r;
				}
			}
			// Unknown values and null both end here, because key.equals(null) is false for every
			// constant.
			return null;
		}
	}

	private String invitationResult;

	public InvitationResult(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist)
	{
		super(mdmSignature, requestContent, device, plist);

		this.invitationResult = plist.getDict().getString("InvitationResult");
	}

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		InvitationResultsStatus result = InvitationResultsStatus.fromValue(invitationResult);
		// An unrecognised result leaves the parsed status and error chain as they are.
		if (result != null && result.isError())
		{
			setStatus(MDMStatus.Error);
			// The same message fills both the localized and English descriptions, with code -1
			// under a fixed error domain.
			MDMError error = new MDMError(result.getErrorMessage(), result.getErrorMessage(), "com.pelreren.vppinvitationerror", -1);
			setErrorChain(CollectionUtils.<MDMError>linkedListWithObjects(error));
		}

		return super.process(request, response);
	}

	@Override
	protected boolean shouldMarkInactive()
	{
		// A rejected invitation does not mark the device inactive.
		return false;
	}
}
