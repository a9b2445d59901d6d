package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;

/**
 * Reply of the clientConfig service: the client context the service token is claimed with.
 */
public class ClientConfigResponse extends VppServiceResponse
{
	/**
	 * Stays null when the reply carries no client context.
	 */
	private String clientContext = null;

	public String getClientContext()
	{
		return clientContext;
	}
}
