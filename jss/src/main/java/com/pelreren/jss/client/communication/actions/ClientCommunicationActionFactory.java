/*
 * Turns each content entry of an incoming message into a ready-to-run action, one per entry and in
 * the same order. The handler class comes from the entry's command type through the annotation
 * scanner, with UnknownCommandAction as the fallback when nothing is mapped. Each action then
 * receives the device, request, user and connection details shared by the whole message.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.Content;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.jss.client.communication.ReadOnlyHttpSession;
import com.pelreren.jss.client.communication.mapping.ActionAnnotationScanner;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.user.Account;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ClientCommunicationActionFactory
{
	//==============================================================
	//                         Static Fields
	//==============================================================
	
	private static final Logger jamfLog = Logger.getLogger(ClientCommunicationActionFactory.class);
	
	//==============================================================
	//                      Base Methods
	//==============================================================
	
	public static List<ClientCommunicationAction> createAction(JAMFMessage message, ManagementShell device, Account user, String invitation, String remoteIP, boolean credentialsProvided, String userAgentHeader, ReadOnlyHttpSession session)
	{
		List<ClientCommunicationAction> contents = new ArrayList<ClientCommunicationAction>();
		
		for (Content content : message.getContent())
		{
			ClientCommunicationAction action = getActionForCommand(content
					.getCommandType());

			// Unmapped command types still yield an action, so the result list always has exactly
			// one element per content entry.
			if (action == null)
			{
				action = new UnknownCommandAction();
			}

			try
			{
				action.setDevice(device);
				// The cast is the step here that can throw ClassCastException. If it does,
				// setDevice has already run, the remaining setters are skipped and the half-filled
				// action is replaced.
				action.setRequestContent((RequestContent) content);
				action.setDeviceInformation(message.getDevice());
				action.setUser(user);
				action.setInvitationString(invitation);
				action.setRemoteIP(remoteIP);
				action.setCredentialsProvided(credentialsProvided);
				action.setUserAgentHeader(userAgentHeader);
				action.setSession(session);
			}
			catch (ClassCastException e)
			{
				jamfLog.debug("Message content could not be cast to RequestContent", e);
				// The replacement reports the error command type and an UnknownException status,
				// so a content entry that is not a RequestContent still gets a reply.
				action = new ClientCommunicationExceptionContent(e);
			}
			
			contents.add(action);
		}
		
		return contents;
	}
	
	//==============================================================
	//                      Convenience Methods
	//==============================================================
	
	private static ClientCommunicationAction getActionForCommand(CommandType commandType)
	{	
		// Looks up the handler by the command type's string value; the caller handles a null
		// result.
		return ActionAnnotationScanner.createAction(commandType.value());
	}
	
}
