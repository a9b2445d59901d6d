/*
 * Base for typed service requests: getContents serializes the request's own fields with Gson, and
 * subclasses name the service and parse replies.
 */
package com.pelreren.jss.objects.vppservice;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

// Calls made to the VPP webservices
// will all follow this structure
public abstract class VppServiceRequest<T extends VppServiceResponse>
{
	protected String getContents()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	abstract protected T createResponse(String responseContents);

	protected T createResponse(String responseContents, Class<T> type)
	{
		try
		{
			return new Gson().fromJson(responseContents, type);
		}
		catch (JsonSyntaxException e)
		{
			// The message includes the raw response text, but the original cause is not attached.
			throw new JsonSyntaxException("Error parsing API response, JSON returned: " + responseContents);
		}
	}

	abstract public VppServiceConnection.VppServices getService();
}
