/*
 * Wraps a failure into a ready-made error reply that behaves like any other action. Each public
 * constructor builds a status from the exception and stores it in this class's own response
 * object. When an original handler is given, the reply copies that handler's request UUID and
 * command type; otherwise it uses the error command type and a fixed UUID. processContent simply
 * returns that response, no signature is required, and verifyContent accepts everything.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.Content;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.Status;
import com.pelreren.communication.beans.StatusCode;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.JSSException;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

public class ClientCommunicationExceptionContent extends
		ClientCommunicationAction
{

	/**
	 * processContent and getContent return this object, not the response created by the base class
	 * constructor.
	 */
	private ResponseContent responseContent = new ResponseContent();
	
	//==============================================================
	//                       Construction
	//==============================================================
	
	private ClientCommunicationExceptionContent()
	{
		super();
		this.responseContent.setUuid("00000000-0000-0000-0000-000000000000");
	}
	
	/**
	 * The handler's request content must already be set, because its command type and UUID are
	 * read here.
	 */
	private ClientCommunicationExceptionContent(
			ClientCommunicationAction contentHandler)
	{
		this();
		responseContent.setCommandType(contentHandler.getRequestContent()
				.getCommandType());
		this.responseContent.setUuid(contentHandler.getRequestContent().getUuid());
	}

	public ClientCommunicationExceptionContent(ClientCommunicationAction contentHandler, Throwable t)
	{
		this(contentHandler);
		this.responseContent.setStatus(wrapThrowable(t));
	}
	
	public ClientCommunicationExceptionContent(
			ClientCommunicationAction contentHandler, JSSException e)
	{
		this(contentHandler);
		// Reuses the exception's own status object and restamps it with the current time. Its
		// message and title are cleared, so only the code and the other fields it carries reach
		// the reply.
		Status s = e.getStatus();
		s.setTimestamp(System.currentTimeMillis());
		s.setMessage(null);
		s.setTitle(null);
		responseContent.setStatus(s);
	}
	
	public ClientCommunicationExceptionContent(Throwable t)
	{
		this();
		this.responseContent.setCommandType(CommandType.COM_PELREREN_ERROR);
		this.responseContent.setStatus(wrapThrowable(t));
	}
	
	public ClientCommunicationExceptionContent(JAMFCommunicationException t)
	{
		this();
		this.responseContent.setCommandType(CommandType.COM_PELREREN_ERROR);
		Status s = new Status();
		s.setTimestamp(System.currentTimeMillis());
		s.setCode(StatusCode.InvalidMessageError);
		// The cause's message is preferred, so a wrapped failure reports the underlying reason.
		// Without a cause, the exception's own message is used.
		if (t.getCause() != null)
			s.setExtendedMessage(t.getCause().getLocalizedMessage());
		else
			s.setExtendedMessage(t.getLocalizedMessage());
		this.responseContent.setStatus(s);		
	}

	public ClientCommunicationExceptionContent(JSSException e)
	{
		this();
		this.responseContent.setCommandType(CommandType.COM_PELREREN_ERROR);
		Status s = e.getStatus();
		s.setTimestamp(System.currentTimeMillis());
		s.setMessage(null);
		s.setTitle(null);
		responseContent.setStatus(s);
	}
	
	//==============================================================
	//                      Base Methods
	//==============================================================
	
	public Content getContent()
	{
		return this.responseContent;
	}
	
	/**
	 * The status carries only the UnknownException code and the current time; no detail from the
	 * throwable is copied into it.
	 */
	private Status wrapThrowable(Throwable t)
	{
		Status s = new Status();
		s.setTimestamp(System.currentTimeMillis());
		s.setCode(StatusCode.UnknownException);

		return s;
	}

	//==============================================================
	//                      Convenience Methods
	//==============================================================
	
	@Override
	public List<ResponseContent> processContent() throws JSSCommunicationException
	{
		return CollectionUtils.arrayListWithObjects(responseContent);
	}

	@Override
	public boolean isValidSignatureRequired()
	{
		return false;
	}
	
	@Override
	public void verifyContent(boolean isSignatureValid)
			throws JSSCommunicationException
	{
	}
	
}
