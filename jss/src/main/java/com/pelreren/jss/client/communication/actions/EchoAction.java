/*
 * Echoes a test request back: the response copies the request's command type and its test echo
 * data. No signature is required, and the command is only allowed while this class's logger has
 * debug enabled.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.InvalidPermissionsException;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.testing.echo")
public class EchoAction extends ClientCommunicationAction  {
	private static final Logger jamfLog = Logger.getLogger(EchoAction.class);
	
	public List<ResponseContent> processContent() {
		ResponseContent resp = getResponseContent();
		
		resp.setCommandType(getRequestContent().getCommandType());
		
		ResponseCommandData respData = new ResponseCommandData();
		respData.setTestEcho(getRequestContent().getCommandData().getTestEcho());
		
		resp.setCommandData(respData);
		
		return CollectionUtils.arrayListWithObjects(resp);
	}

	public boolean isValidSignatureRequired() {
		return false;
	}
	
	public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
		//this command should only be executed in debug mode
		if ( !jamfLog.isDebugEnabled() ) {
			throw new InvalidPermissionsException();
		}
	}

}
