/*
 * Models application restrictions: a family-controls flag, a whitelist of applications, and lists
 * of allowed and blocked paths. setDefaults starts the flag false and all three lists empty, so
 * the add and remove methods work right after construction. appendXML writes the common payload
 * entries and then those four values in order. The Node-taking setters append entries parsed from
 * a node's children to the existing lists. The List-taking setters replace a list outright.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationRestrictions extends Payload {
	public static final String PayloadType = "com.apple.applicationaccess.new";
	private boolean familyControlsEnabled;
	private List<OSXRestrictionApplication> whiteList;
	private List<String> pathWhiteList;
	private List<String> pathBlackList;

	public ApplicationRestrictions() {
		super(PayloadType, "Application Restrictions", "");
		setDefaults();
	}

	public ApplicationRestrictions(String description) {
		super(PayloadType, "Application Restrictions", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		familyControlsEnabled = false;
		// Fresh lists are made on each call, so calling setDefaults again drops any earlier
		// entries.
		whiteList = new ArrayList<OSXRestrictionApplication>();
		pathWhiteList = new ArrayList<String>();
		pathBlackList = new ArrayList<String>();
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(familyControlsEnabled, "familyControlsEnabled", doc, parent, false);
		XMLFormatUtility.appendValue(whiteList, "whiteList", doc, parent, true);
		XMLFormatUtility.appendValue(pathWhiteList, "pathWhiteList", doc, parent, true);
		XMLFormatUtility.appendValue(pathBlackList, "pathBlackList", doc, parent, true);
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public boolean isFamilyControlsEnabled() {
		return familyControlsEnabled;
	}

	public void setFamilyControlsEnabled(boolean familyControlsEnabled) {
		this.familyControlsEnabled = familyControlsEnabled;
	}

	public List<OSXRestrictionApplication> getWhiteList() {
		return whiteList;
	}

	public void setWhiteList(Node n) {
		// Walks every child node, not just elements, parsing each into an
		// OSXRestrictionApplication. A child whose parsed bundle ID is null or empty is dropped,
		// so only entries with a bundle ID reach the list. Entries already in the list are kept.
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			OSXRestrictionApplication app = new OSXRestrictionApplication();
			app.fromXML(nl.item(i));
			if (app.getBundleID() != null && !(app.getBundleID().equals("")))
				whiteList.add(app);
		}
	}

	public List<String> getPathWhiteList() {
		return pathWhiteList;
	}

	public void setPathWhiteList(List<String> pathWhiteList) {
		// Stores the given list itself, so later changes through either reference show in the
		// other. The add and remove methods then act on the caller's list.
		this.pathWhiteList = pathWhiteList;
	}

	public void addPathWhiteList(String property) {
		pathWhiteList.add(property);
	}

	public void removePathWhiteList(String property) {
		// Removes only the first entry equal to the argument; a value not in the list leaves it
		// unchanged.
		pathWhiteList.remove(property);
	}

	public void setPathWhiteList(Node n) {
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			// Only element children count, so text nodes between entries are skipped. Each
			// element's text content is appended, duplicates included.
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				addPathWhiteList(nl.item(i).getTextContent());
			}
		}
	}

	public List<String> getPathBlackList() {
		return pathBlackList;
	}

	public void setPathBlackList(List<String> pathBlackList) {
		this.pathBlackList = pathBlackList;
	}

	public void addPathBlackList(String property) {
		pathBlackList.add(property);
	}

	public void removePathBlackList(String property) {
		pathBlackList.remove(property);
	}

	public void setPathBlackList(Node n) {
		NodeList nl = n.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				addPathBlackList(nl.item(i).getTextContent());
			}
		}
	}

	public void addWhiteListApplication(OSXRestrictionApplication app) {
		whiteList.add(app);
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

}
