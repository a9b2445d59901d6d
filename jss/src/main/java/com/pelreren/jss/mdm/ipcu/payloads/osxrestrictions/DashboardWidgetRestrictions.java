/*
 * Models Dashboard widget restrictions as an enabled flag plus a list of allowed widget IDs.
 * appendXML writes the flag and then builds the WhiteList array by hand, one dictionary per known
 * widget whose ID is in the list. fromXML reads the IDs back out of those dictionaries. The known
 * widgets come from ConfigurationUtils.getOSXWidgetOptions, which supplies each display name and
 * ID.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.utils.ConfigurationUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DashboardWidgetRestrictions extends Payload {

	public static final String PayloadType = "com.apple.dashboard";
	private List<String> whiteListId;
	private boolean whiteListEnabled;

	public DashboardWidgetRestrictions() {
		super(PayloadType, "Dashboard Widget Restrictions", "");
		setDefaults();
	}

	public DashboardWidgetRestrictions(String description) {
		super(PayloadType, "Dashboard Widget Restrictions", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		whiteListId = new ArrayList<String>();
		whiteListEnabled = false;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(whiteListEnabled, "whiteListEnabled", doc, parent, false);
		/*
		 * <key>WhiteList</key> <array> <dict> <key>ID</key> ... <key>Type</key>
		 * <string>bundleID</string> <key>mcx_DisplayName</key> ... </dict>
		 * </array>
		 */

		Element key = doc.createElement("key");
		// The key is appended before its array so the two sit next to each other as a key and
		// value pair.
		Text text = doc.createTextNode("WhiteList");
		key.appendChild(text);
		parent.appendChild(key);
		Element outerArray = doc.createElement("array");
		parent.appendChild(outerArray);
		// Each option holds the display name at index 0 and the ID at index 1. Output follows the
		// option list's order, not whiteListId's, and an ID absent from the options is not
		// written. With whiteListId [b, a, z] and options [[A, a], [B, b]], the dictionary for a
		// comes first and z is left out.
		for (String[] s : ConfigurationUtils.getOSXWidgetOptions()) {
			if (whiteListId.contains(s[1])) {
				Element dict = doc.createElement("dict");
				XMLFormatUtility.appendValue(s[1], "ID", doc, dict, true);
				XMLFormatUtility.appendValue("bundleID", "Type", doc, dict, true);
				XMLFormatUtility.appendValue(s[0], "mcx_DisplayName", doc, dict, true);
				outerArray.appendChild(dict);
			}
		}
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
		// Parses the node a second time as generic data to reach WhiteList, cast to a list of
		// dictionaries. Each dictionary's ID is appended to whiteListId, which setDefaults left
		// empty.
		DefaultData data = new DefaultData(parent);
		@SuppressWarnings("unchecked")
		List<DefaultData> items = (List<DefaultData>) data.get("WhiteList");
		for (DefaultData d : items) {
			addWhiteList((String) d.get("ID"));
		}
	}

	public void addWhiteList(String property) {
		whiteListId.add(property);
	}

	public void setWhiteList(Node n) {
		// Does nothing; the whitelist is read in fromXML
	}

	public boolean isWhiteListEnabled() {
		return whiteListEnabled;
	}

	public void setWhiteListEnabled(boolean whiteListEnabled) {
		this.whiteListEnabled = whiteListEnabled;
	}

	public List<String> getWhiteListId() {
		return whiteListId;
	}

	public void setWhiteListId(List<String> whiteListId) {
		this.whiteListId = whiteListId;
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

}
