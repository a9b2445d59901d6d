/*
 * Plist form of a BYO profile status reply: it wraps the plist in a data layer for the parent and
 * reads Status and State from the top-level dictionary.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestPlistLayer;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.PlistInterface;

public class BYOProfilePlistRequest extends BYOProfileRequest<MDMRequestPlistLayer> implements PlistInterface
{
	public BYOProfilePlistRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist)
	{
		super(mdmSignature, requestContent, device, new MDMRequestPlistLayer(plist));
		// Parsing runs only after the parent constructor, which has already looked up the
		// subcommand by command UUID.
		loadPlist(plist);
	}

	@Override
	public void loadPlist(Plist plist)
	{
		setStatus(MDMStatus.getTypeForValue(plist.getDict().getString("Status")));
		setState(plist.getDict().getString("State"));
	}

	@Override
	public Plist buildPlist()
	{
		return null;
	}
}
