/*
 * Shared base for enrollment actions: verifyContent decides whether a request may enroll a device
 * by combining the user's privileges with an optional invitation. Subclasses supply the create and
 * update permission names and the invitation lookup, and they override processContent. Requests
 * need no valid signature by default.
 */
package com.pelreren.jss.client.communication.actions.enrollment;

import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.InvalidPermissionsException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.invitation.Invitation;

import java.util.List;

public abstract class EnrollmentAction extends ClientCommunicationAction
{
	/**
	 * @see com.pelreren.jss.client.communication.actions.ClientCommunicationAction#processContent()
	 */
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		// Returns null; both enrollment actions in this package override it.
		return null;
	}

	public boolean isValidSignatureRequired()
	{
		return false;
	}

	/**
	 * @see com.pelreren.jss.client.communication.actions.ClientCommunicationAction#verifyContent(boolean)
	 */
	public void verifyContent(boolean isSigantureValid) throws JSSCommunicationException
	{
		// A missing request or missing command data fails before any permission check.
		if (getRequestContent() == null || getRequestContent().getCommandData() == null)
			throw new InvalidContentException("The command data could not be read");

		boolean hasValidInvitation = false;
		boolean hasUpdateCredentials = false;
		boolean hasCreateCredentials = false;

		// check for user credentials and invitations
		if (getUser() != null)
		{
			hasUpdateCredentials = getUser().isPrivileged(updatePermission());
			hasCreateCredentials = getUser().isPrivileged(createPermission());
		}

		// A found invitation is stored via setInvitation even when it is not valid; subclasses
		// read it back later with getInvitation.
		if (getInvitationString() != null)
		{
			Invitation invite = lookupInvitation(getInvitationString());
			if (invite != null)
			{
				setInvitation(invite);

				hasValidInvitation = getInvitation().isValid();
			}
		}

		// check to see if the valid invitation or credentials exist based upon
		// object

		if (getDevice() == null || getDevice().getID() == -1)
		{
			// New device (none matched, or ID -1): create permission or a valid invitation is
			// required. The message depends on whether a user was given.
			if (!hasCreateCredentials && !hasValidInvitation)
			{
				if (getUser() == null)
					throw new InvalidPermissionsException("A valid invitation was not specified. Unable to enroll a device without the proper credentials");
				else
					throw new InvalidPermissionsException("The user \"" + getUser().getName() + "\" does not have permission to create this device. Unable to enroll a device without the proper credentials");
			}
		}
		else if ((getDevice().getDeviceCertificate() != null) && !hasUpdateCredentials && !hasValidInvitation)
		{
			// Reached only for a stored device that already has a certificate when both update
			// permission and a valid invitation are missing. A stored device without a certificate
			// passes with no credentials at all.
			if (getUser() == null)
				throw new InvalidPermissionsException("A valid invitation was not specified. Unable to re-enroll a device without the proper credentials");
			else
				throw new InvalidPermissionsException("The user \"" + getUser().getName() + "\" does not have permission to modify this device. Unable to re-enroll a device without the proper credentials");
		}
	}

	/**
	 * Returns the invitation matching the string, or null; a null result leaves hasValidInvitation
	 * false.
	 */
	public abstract Invitation lookupInvitation(String invitation);

	public abstract String updatePermission();

	public abstract String createPermission();
}
