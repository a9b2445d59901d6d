/*
 * Models the desktop payload: whether the desktop is locked, false by default, and an override
 * picture path. appendXML writes the common payload entries and then both values. fromXML
 * delegates to the base class.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Desktop extends Payload {
	public static final String PayloadType = "com.apple.desktop";
	private boolean locked;
	private String override_picture_path;

	public Desktop() {
		super(PayloadType, "Desktop", "");
		setDefaults();
	}

	public Desktop(String description) {
		super(PayloadType, "Desktop", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		// Only locked gets a default; override_picture_path stays null until
		// setOverride_picture_path is called, and appendXML is then handed that null.
		locked = false;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(locked, "locked", doc, parent, true);
		XMLFormatUtility.appendValue(override_picture_path, "override-picture-path", doc, parent, true);
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getOverride_picture_path() {
		return override_picture_path;
	}

	public void setOverride_picture_path(String override_picture_path) {
		this.override_picture_path = override_picture_path;
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

}
