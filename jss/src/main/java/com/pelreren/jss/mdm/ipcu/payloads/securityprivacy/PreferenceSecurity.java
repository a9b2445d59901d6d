/*
 * Security preference payload with two flags, dontAllowPasswordResetUI and dontAllowLockMessageUI,
 * both false after setDefaults. appendXML writes both after the parent's common keys, and fromXML
 * leaves reading to the base class. canCoexist refuses to share a profile with itself or with any
 * other payload of the same type.
 */
package com.pelreren.jss.mdm.ipcu.payloads.securityprivacy;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PreferenceSecurity extends Payload {

	/** Constants */
	public static final String PayloadType = "com.apple.preference.security";

	/** Variables */
	private boolean dontAllowPasswordResetUI;

	private boolean dontAllowLockMessageUI;

	public PreferenceSecurity() {
		super(PayloadType, "PreferenceSecurity", "");
		setDefaults();
	}

	public PreferenceSecurity(String decription) {
		super(PayloadType, "PreferenceSecurity", decription);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		// Runs before the flags are set, so the explicit false values below are what a new payload
		// holds.
		PayloadTypes.initializeStrings(this);
		setDontAllowPasswordResetUI(false);
		setDontAllowLockMessageUI(false);
	}

	@Override
	public boolean canCoexist(Payload anotherPayload) {
		// if the uuid's match, it would be us - which would be ok to go together, but not allowed
		// and if another payload is a security payload - its also not allowed
		boolean uuidsMatch = getPayloadUUID().equals(anotherPayload.getPayloadUUID());
		boolean isAnotherSecurity = getPayloadType().equals(anotherPayload.getPayloadType());
		// For example, two PreferenceSecurity payloads with different UUIDs still give false
		// because their types match, while a payload of another type with a different UUID gives
		// true.
		return !uuidsMatch && !isAnotherSecurity;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration config) {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(dontAllowPasswordResetUI, "dontAllowPasswordResetUI", doc, parent, true);
		XMLFormatUtility.appendValue(dontAllowLockMessageUI, "dontAllowLockMessageUI", doc, parent, true);
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public boolean isDontAllowPasswordResetUI() {
		return dontAllowPasswordResetUI;
	}

	public void setDontAllowPasswordResetUI(boolean dontAllowPasswordResetUI) {
		this.dontAllowPasswordResetUI = dontAllowPasswordResetUI;
	}

	public boolean isDontAllowLockMessageUI() {
		return dontAllowLockMessageUI;
	}

	public void setDontAllowLockMessageUI(boolean dontAllowLockMessageUI) {
		this.dontAllowLockMessageUI = dontAllowLockMessageUI;
	}

}
