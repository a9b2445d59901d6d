/*
 * Holds the per-request state that one client command handler works on, along with the response it
 * builds. A new instance starts with a response already marked StatusOK and stamped with the
 * current time. A factory then fills in the request, device, user, session and connection details
 * through the setters. Subclasses decide whether a valid signature is required, check their
 * preconditions in verifyContent and produce their replies in processContent, usually by filling
 * the response this class pre-created.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.DeviceInformation;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.client.communication.ReadOnlyHttpSession;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.invitation.Invitation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.security.JAMFCommunicationSignature;

import java.util.List;

public abstract class ClientCommunicationAction
{
	
	//==============================================================
	//                       Instance Fields
	//==============================================================
	
	private ResponseContent responseContent;
	/**
	 * Set only through setRequestContent, which also links the pre-built response to it.
	 */
	private RequestContent requestContent;
	private DeviceInformation deviceInformation;
	private ManagementShell device;
	private String invitationString;
	private String userAgentHeader;
	private Invitation invitation;
	private ReadOnlyHttpSession session;
	/**
	 * Whether credentials came with the request, as passed in by the factory; this class only
	 * stores the flag.
	 */
	private boolean credentialsProvided;
	
	private Account user;
	private String remoteIP;
	/**
	 * Starts at 200 and changes only through setHttpStatusCode.
	 */
	private int httpStatusCode = 200;
	
	//==============================================================
	//                       Construction
	//==============================================================
	
	public ClientCommunicationAction()
	{
		super();
		// The response is created here and the field is never reassigned, so getResponseContent
		// never returns null and setRequestContent can write into it straight away.
		responseContent = new ResponseContent();
		Status s = new Status();
		s.setCode(StatusCode.StatusOK);
		s.setTimestamp(System.currentTimeMillis());
		responseContent.setStatus(s);
	}
	
	//==============================================================
	//                    Abstract Methods
	//==============================================================
	
	public abstract List<ResponseContent> processContent() throws JSSCommunicationException;
	public abstract boolean isValidSignatureRequired();
	
	//==============================================================
	//                      Base Methods
	//==============================================================
	
	public RequestContent getRequestContent()
	{
		return requestContent;
	}
	
	/**
	 * Copies the request's UUID and command type into the pre-built response so the reply matches
	 * its request. content must not be null, because its UUID is read immediately.
	 */
	public void setRequestContent(RequestContent content)
	{
		this.requestContent = content;
		this.responseContent.setUuid(content.getUuid());
		this.responseContent.setCommandType(content.getCommandType());
	}
	
	public ResponseContent getResponseContent()
	{
		return responseContent;
	}
	
	/**
	 * The request-handling subclasses throw a JSSCommunicationException here when the device or
	 * request data they need is missing, so their processContent can read that data without null
	 * checks.
	 */
	public abstract void verifyContent(boolean isSignatureValid) throws JSSCommunicationException;
	
	public DeviceInformation getDeviceInformation()
	{
		return deviceInformation;
	}
	
	public void setDeviceInformation(DeviceInformation deviceInformation)
	{
		this.deviceInformation = deviceInformation;
	}
	
	public ManagementShell getDevice()
	{
		return device;
	}
	
	public void setDevice(ManagementShell device)
	{
		this.device = device;
	}
	
	public Invitation getInvitation()
	{
		return invitation;
	}

	public void setInvitation(Invitation invitation)
	{
		this.invitation = invitation;
	}

	public String getInvitationString()
	{
		return invitationString;
	}

	public void setInvitationString(String invitation)
	{
		this.invitationString = invitation;
	}

	public ReadOnlyHttpSession getSession()
	{
		return this.session;
	}

	public void setSession(ReadOnlyHttpSession session)
	{
		this.session = session;
	}

	public Account getUser()
	{
		return user;
	}

	public void setUser(Account user)
	{
		this.user = user;
	}

	public String getRemoteIP()
	{
		return remoteIP;
	}
	
	public String getUserAgentHeader()
	{
		return this.userAgentHeader;
	}
	
	public void setUserAgentHeader(String userAgentHeader)
	{
		this.userAgentHeader = userAgentHeader;
	}
	
	public void setRemoteIP(String remoteIP)
	{
		this.remoteIP = remoteIP;
	}
	
	public int getHttpStatusCode()
	{
		return this.httpStatusCode;
	}
	
	public void setHttpStatusCode(int httpStatusCode)
	{
		this.httpStatusCode = httpStatusCode;
	}
	
	/**
	 * Returns null, meaning no event type, unless a subclass overrides it;
	 * getAfterEventNotification behaves the same way.
	 */
	public EventType getBeforeEventNotification()
	{
		return null;
	}
	
	public EventType getAfterEventNotification()
	{
		return null;
	}
	
	public boolean isCredentialsProvided()
	{
		return this.credentialsProvided;
	}

	public void setCredentialsProvided(boolean credentialsProvided)
	{
		this.credentialsProvided = credentialsProvided;
	}

	//==============================================================
	//                      Convenience Methods
	//==============================================================
	
	// No-op by default
	public void doSigStuff(byte[] messageBytes, JAMFCommunicationSignature incoming)
	{
	}
	
}
