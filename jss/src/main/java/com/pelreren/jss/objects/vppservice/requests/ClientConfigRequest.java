/*
 * Holds a client context string and a token for a ClientConfig call, names that operation through
 * getService, and builds a ClientConfigResponse from the reply text via the base class.
 */
package com.pelreren.jss.objects.vppservice.requests;

import com.pelreren.jss.objects.vppservice.VppServiceConnection;
import com.pelreren.jss.objects.vppservice.VppServiceRequest;
import com.pelreren.jss.objects.vppservice.reponses.ClientConfigResponse;

public class ClientConfigRequest extends VppServiceRequest<ClientConfigResponse>
{
	private String clientContext = null;
	private String sToken = null;
	
	protected ClientConfigResponse createResponse(String responseContents)
	{
		// The result of the generic base method is returned unchanged, and the local variable adds
		// no processing of its own.
		ClientConfigResponse resp = super.createResponse(responseContents, ClientConfigResponse.class);
		return resp;
	}

	public VppServiceConnection.VppServices getService() {
		return VppServiceConnection.VppServices.ClientConfig;
	}

	public String getClientContext() {
		return clientContext;
	}

	public void setClientContext(String clientContext) {
		this.clientContext = clientContext;
	}

	public String getsToken() {
		return sToken;
	}

	public void setsToken(String sToken) {
		this.sToken = sToken;
	}
}
