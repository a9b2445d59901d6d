/*
 * Holds four Game Center permission flags for one com.apple.gamed payload and writes them into a
 * payload dictionary. Both constructors run setDefaults, so every flag starts false until a setter
 * or fromXML changes it. appendXML first writes the shared parent entries through appendXMLParent
 * and then the four flags, in a fixed order, as boxed Boolean values.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GameCenter extends Payload {

	public static final String PayloadType = "com.apple.gamed";

	private boolean GKFeatureGameCenterAllowed;



	private boolean GKFeatureAccountModificationAllowed;


	private boolean GKFeatureAddingGameCenterFriendsAllowed;


	private boolean GKFeatureMultiplayerGamingAllowed;



	public GameCenter() {
		super(PayloadType, "Game Center", "");
		setDefaults();
	}

	public GameCenter(String description) {
		super(PayloadType, "Game Center", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		// With all four flags false, a newly built payload that is never changed writes every Game
		// Center feature as disallowed.
		GKFeatureGameCenterAllowed = false;
		GKFeatureAccountModificationAllowed = false;
		GKFeatureAddingGameCenterFriendsAllowed = false;
		GKFeatureMultiplayerGamingAllowed = false;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		// The parent entries go first. No flag is skipped, so the output always has all four keys,
		// whether a flag is true or false.
		super.appendXMLParent(doc, parent);
		// Boolean.valueOf boxes each primitive for the appendValue overload that takes four
		// arguments; no flag here carries the trailing boolean argument that the Finder settings
		// pass.
		XMLFormatUtility.appendValue(Boolean.valueOf(GKFeatureGameCenterAllowed), "GKFeatureGameCenterAllowed", doc, parent);
		XMLFormatUtility.appendValue(Boolean.valueOf(GKFeatureAccountModificationAllowed), "GKFeatureAccountModificationAllowed", doc, parent);
		XMLFormatUtility.appendValue(Boolean.valueOf(GKFeatureAddingGameCenterFriendsAllowed), "GKFeatureAddingGameCenterFriendsAllowed", doc, parent);
		XMLFormatUtility.appendValue(Boolean.valueOf(GKFeatureMultiplayerGamingAllowed), "GKFeatureMultiplayerGamingAllowed", doc, parent);
	}

	@Override
	public void fromXML(Node payloadContentDictionary) {
		// Reading is handed to the shared Payload.fromXML, with this instance as the object to
		// fill.
		super.fromXML(payloadContentDictionary, this);
	}


	/* Getters & Setters */


	public boolean isGKFeatureGameCenterAllowed() {
		return GKFeatureGameCenterAllowed;
	}

	public void setGKFeatureGameCenterAllowed(boolean gKFeatureGameCenterAllowed) {
		// Setters only assign the field; they record no metadata and do not touch the other flags.
		GKFeatureGameCenterAllowed = gKFeatureGameCenterAllowed;
	}

	public boolean isGKFeatureAccountModificationAllowed() {
		return GKFeatureAccountModificationAllowed;
	}

	public void setGKFeatureAccountModificationAllowed(boolean gKFeatureAccountModificationAllowed) {
		GKFeatureAccountModificationAllowed = gKFeatureAccountModificationAllowed;
	}

	public boolean isGKFeatureAddingGameCenterFriendsAllowed() {
		return GKFeatureAddingGameCenterFriendsAllowed;
	}

	public void setGKFeatureAddingGameCenterFriendsAllowed(boolean gKFeatureAddingGameCenterFriendsAllowed) {
		GKFeatureAddingGameCenterFriendsAllowed = gKFeatureAddingGameCenterFriendsAllowed;
	}

	public boolean isGKFeatureMultiplayerGamingAllowed() {
		return GKFeatureMultiplayerGamingAllowed;
	}

	public void setGKFeatureMultiplayerGamingAllowed(boolean gKFeatureMultiplayerGamingAllowed) {
		GKFeatureMultiplayerGamingAllowed = gKFeatureMultiplayerGamingAllowed;
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

}
