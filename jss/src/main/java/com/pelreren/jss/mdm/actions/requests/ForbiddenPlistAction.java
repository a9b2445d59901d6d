/*
 * Accepts a request and does nothing with it. loadPlist ignores the payload and process does no
 * work and reports success, so the caller treats the request as handled.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestPlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForbiddenPlistAction extends MDMRequestPlistAction
{
	public ForbiddenPlistAction(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist)
	{
		super(mdmSignature, requestContent, device, true, plist);
	}

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		return true;
	}

	@Override
	public void loadPlist(Plist plist)
	{

	}
}
