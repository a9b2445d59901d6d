/*
 * Builds the user preferences payload, which carries one boolean setting,
 * DisableUsingiCloudPassword; it defaults to false and is written after the common payload fields.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UserPreferences extends Payload {
	public static final String PayloadType = "com.apple.preferences.users";

	/**
	 * Written on every appendXML call, whether true or false, since no condition guards it.
	 */
	private boolean disableUsingiCloudPassword;

	public UserPreferences() {
		super(PayloadType, "User Preferences", "");
		setDefaults();
	}

	@Override
	public void setDefaults() {
		// Sets the shared payload strings and clears the flag, so a new payload writes false until
		// the setter is called.
		PayloadTypes.initializeStrings(this);
		disableUsingiCloudPassword = false;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
			throws ConfigurationProfileException {
		// The common payload fields are written first, then the single key is added to the same
		// parent.
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(disableUsingiCloudPassword, "DisableUsingiCloudPassword", doc, parent, false);
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public boolean isDisableUsingiCloudPassword() {
		return disableUsingiCloudPassword;
	}

	public void setDisableUsingiCloudPassword(boolean disableUsingiCloudPassword) {
		this.disableUsingiCloudPassword = disableUsingiCloudPassword;
	}

}
