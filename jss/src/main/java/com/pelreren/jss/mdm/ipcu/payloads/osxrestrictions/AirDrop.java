/*
 * Models the AirDrop payload, which carries a single DisableAirDrop flag that defaults to false.
 * appendXML writes the common payload entries and then that flag. Reading passes the node to the
 * base class's fromXML with this payload as the target.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AirDrop extends Payload {

	public static final String PayloadType = "com.apple.NetworkBrowser";
	private boolean DisableAirDrop;

	public AirDrop() {
		super(PayloadType, "AirDrop", "");
		setDefaults();
	}

	public AirDrop(String description) {
		super(PayloadType, "AirDrop", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		// Runs from each constructor after the superclass constructor, before the field default
		// below is set.
		PayloadTypes.initializeStrings(this);
		DisableAirDrop = false;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(DisableAirDrop, "DisableAirDrop", doc, parent);
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public boolean isDisableAirDrop() {
		return DisableAirDrop;
	}

	public void setDisableAirDrop(boolean disableAirDrop) {
		this.DisableAirDrop = disableAirDrop;
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}
}
