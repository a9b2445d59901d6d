/*
 * Models the App Store restrictions payload as three boolean flags, all false by default. Both
 * constructors call setDefaults after the superclass constructor. appendXML writes the common
 * payload entries followed by the three flags. fromXML hands the node to the base class with this
 * payload as the target.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AppStore extends Payload {
	public static final String PayloadType = "com.apple.appstore";
	/**
	 * Field names mirror the written keys with underscores in place of hyphens; for example, this
	 * field is written under restrict-store-softwareupdate-only.
	 */
	private boolean restrict_store_softwareupdate_only;
	private boolean restrict_store_disable_app_adoption;
	private boolean restrict_store_require_admin_to_install;

	public AppStore() {
		super(PayloadType, "App Store", "");
		setDefaults();
	}

	public AppStore(String description) {
		super(PayloadType, "App Store", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		// All three start false and stay so until a setter changes them.
		restrict_store_softwareupdate_only = false;
		restrict_store_disable_app_adoption = false;
		restrict_store_require_admin_to_install = false;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);
		// The three entries always follow the common entries in this fixed order, each under its
		// hyphenated key.
		XMLFormatUtility.appendValue(restrict_store_softwareupdate_only, "restrict-store-softwareupdate-only", doc,
				parent);
		XMLFormatUtility.appendValue(restrict_store_disable_app_adoption, "restrict-store-disable-app-adoption", doc,
				parent);
		XMLFormatUtility.appendValue(restrict_store_require_admin_to_install, "restrict-store-require-admin-to-install",
				doc, parent);
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public boolean isRestrict_store_softwareupdate_only() {
		return restrict_store_softwareupdate_only;
	}

	public void setRestrict_store_softwareupdate_only(boolean restrict_store_softwareupdate_only) {
		this.restrict_store_softwareupdate_only = restrict_store_softwareupdate_only;
	}

	public boolean isRestrict_store_disable_app_adoption() {
		return restrict_store_disable_app_adoption;
	}

	public void setRestrict_store_disable_app_adoption(boolean restrict_store_disable_app_adoption) {
		this.restrict_store_disable_app_adoption = restrict_store_disable_app_adoption;
	}

	public boolean isRestrict_store_require_admin_to_install() {
		return restrict_store_require_admin_to_install;
	}

	public void setRestrict_store_require_admin_to_install(boolean restrict_store_require_admin_to_install) {
		this.restrict_store_require_admin_to_install = restrict_store_require_admin_to_install;
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}
}
