/*
 * Token update for a mobile user: the constructor passes true and the invitation on to
 * TokenUpdate, and process is overridden so none of the token update is applied here.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobileUserTokenUpdate extends TokenUpdate {

	public MobileUserTokenUpdate(byte[] mdmSignature,
			byte[] requestContent, AppleMDMCapable device, Plist plist,
			String invitation) {
		super(mdmSignature, requestContent, device, plist, true, invitation);
	}
	
	@Override
	public boolean process(HttpServletRequest request,
			HttpServletResponse response) {
		// no-op: always reports success
		return true;
	}
	
}
