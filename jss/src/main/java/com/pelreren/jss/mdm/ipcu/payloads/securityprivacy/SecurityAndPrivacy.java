/*
 * Diagnostics-submission payload holding a single AutoSubmit flag, which is true after
 * setDefaults. appendXML writes it after the parent's common keys, and fromXML leaves reading it
 * back to the base class.
 */
package com.pelreren.jss.mdm.ipcu.payloads.securityprivacy;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SecurityAndPrivacy extends Payload {

	/** Constants */
	public static final String PayloadType = "com.apple.SubmitDiagInfo";

	/** Variables */
	private boolean AutoSubmit;

	public SecurityAndPrivacy() {
		super(PayloadType, "Security And Privacy", "");
		setDefaults();
	}

	public SecurityAndPrivacy(String description) {
		super(PayloadType, "Security And Privacy", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		// Unlike the other flags in this package, AutoSubmit defaults to true, so a new payload
		// has submission turned on until it is cleared.
		setAutoSubmit(true);
	}

	/**
	 * Only one Security And Privacy payload can exist in any Configuration.
	 */
	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration config) {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(AutoSubmit, "AutoSubmit", doc, parent);
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public boolean isAutoSubmit() {
		return AutoSubmit;
	}

	public void setAutoSubmit(boolean autoSubmit) {
		AutoSubmit = autoSubmit;
	}

}
