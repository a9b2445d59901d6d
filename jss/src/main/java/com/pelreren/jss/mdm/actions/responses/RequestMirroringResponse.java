/*
 * Builds a RequestMirroring MDM command that carries the destination device ID and, when one is
 * given, a password; both are fixed at construction.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

import org.apache.commons.lang3.StringUtils;

public class RequestMirroringResponse extends MDMResponsePlistAction {

	String destinationDeviceId;
	String password;
	
	public RequestMirroringResponse(String commandUUID, AppleMDMCapable device, String destinationDeviceId, String password) {		
		super(commandUUID, device);		
		this.destinationDeviceId = destinationDeviceId;
		this.password = password;
	}


	@Override
	public MDMCommand getRequestType() {
		return MDMCommand.RequestMirroring;
	}

	
	@Override
	public Plist buildPlist() {
		Plist plist = createPlistTemplate();
		plist.getDict().getDict("Command").setString("DestinationDeviceID", destinationDeviceId);
		
		// StringUtils.isEmpty is true for both null and "", so in either case the Password key is
		// left out rather than sent empty.
		if (!StringUtils.isEmpty(password)) {
			plist.getDict().getDict("Command").setString("Password", password);
		}
		
		return plist;
	}

}
