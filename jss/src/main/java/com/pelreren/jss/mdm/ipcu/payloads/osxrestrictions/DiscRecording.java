/*
 * Models disc burning access as one string in one of three states, on, off or authenticated, with
 * on as the default. The boolean accessors translate between that string and flags, and the string
 * setter accepts the written form. appendXML writes the string under BurnSupport.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DiscRecording extends Payload {
	public static final String PayloadType = "com.apple.DiscRecording";
	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String AUTHENTICATED = "authenticated";
	String BurnSupport;

	public DiscRecording() {
		super(PayloadType, "Media Access:  Disc Recording", "");
		setDefaults();
	}

	public DiscRecording(String description) {
		super(PayloadType, "Media Access:  Disc Recording", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		BurnSupport = ON;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(BurnSupport, "BurnSupport", doc, parent, false);
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

	public boolean isBurnSupport() {
		// True only for on; the authenticated state returns false here too.
		return ON.equals(BurnSupport);
	}

	public void setBurnSupport(boolean burnSupport) {
		// Passing true gives on even from authenticated, so that state is lost.
		this.BurnSupport = burnSupport ? ON : OFF;
	}

	public boolean isAuthenticated() {
		return AUTHENTICATED.equals(BurnSupport);
	}

	public void setAuthenticated(boolean authenticated) {
		// Only moves on to authenticated. Passing false does nothing, and from off or
		// authenticated the value stays as it is.
		if (isBurnSupport() && authenticated)
			this.BurnSupport = AUTHENTICATED;
	}

	public void setBurnSupport(String burnSupport) {
		// Any other input, including null, becomes on; for example, yes gives on.
		if (OFF.equals(burnSupport))
			BurnSupport = OFF;
		else if (AUTHENTICATED.equals(burnSupport))
			BurnSupport = AUTHENTICATED;
		else
			BurnSupport = ON;
	}
}
