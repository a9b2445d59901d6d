package com.pelreren.jss.objects.streamlinedenrollment.service.comm;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;

/**
 * An HTTP DELETE that carries a request body, as the service's profile/devices removal expects.
 */
public class DeleteMethodWithBody extends EntityEnclosingMethod
{
	public DeleteMethodWithBody()
	{
		super();
	}

	@Override
	public String getName()
	{
		// Only the name differs from a POST. The body set on it is sent as usual.
		return "DELETE";
	}
}
