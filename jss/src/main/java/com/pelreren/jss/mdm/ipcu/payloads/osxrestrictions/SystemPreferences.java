/*
 * Builds the System Preferences payload, which restricts a list of preference pane identifiers
 * either by allowing only them or by blocking them. The Node setters switch restrictions on, pick
 * the mode and add each element child's text. appendXML then writes the list under a key chosen by
 * that mode, and writes nothing of its own while restrictions are off. The integer value and
 * select options map the mode to 0 and 1 for the front end.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.frontend.InputField;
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

public class SystemPreferences extends Payload {
	public static final String PayloadType = "com.apple.systempreferences";
	private static final String ENABLED_PREFERENCE_PANES = "EnabledPreferencePanes";
	private static final String DISABLED_PREFERENCE_PANES = "DisabledPreferencePanes";
	private static final int ENABLE_SELECTED_ITEMS = 0;
	private static final int DISABLE_SELECTED_ITEMS = 1;

	/**
	 * Off by default; while false the pane list is kept but never written.
	 */
	private boolean enableSystemPreferenceRestrictions;
	/**
	 * True means the listed panes are the allowed ones (EnabledPreferencePanes); false means they
	 * are blocked (DisabledPreferencePanes).
	 */
	private boolean enableSelected;
	private List<String> preferencePanes;

	public SystemPreferences() {
		this("");
	}

	public SystemPreferences(String description) {
		super(PayloadType, "System Preferences", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		enableSystemPreferenceRestrictions = false;
		enableSelected = true;
		preferencePanes = new ArrayList<String>();
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);

		if (isEnableSystemPreferenceRestrictions()) {
			// need to send different key based on if they want to allow the
			// listed items or block the listed items
			XMLFormatUtility.appendValue(preferencePanes, getXmlKey(), doc, parent, false);
		}
	}

	private String getXmlKey() {
		return isEnableSelected() ? ENABLED_PREFERENCE_PANES : DISABLED_PREFERENCE_PANES;
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public List<String> getPreferencePanes() {
		return preferencePanes;
	}

	public void setPreferencePanes(List<String> preferencePanes) {
		this.preferencePanes = preferencePanes;
	}

	public void addPreferencePanes(String property) {
		// The list can be null after setPreferencePanes(List) is given null, so it is created here
		// when needed.
		if (preferencePanes == null) {
			preferencePanes = new ArrayList<String>();
		}

		preferencePanes.add(property);
	}

	public void removePreferencePanes(String property) {
		// Removes only the first equal entry; an entry that is not present leaves the list
		// unchanged.
		preferencePanes.remove(property);
	}

	public void setEnabledPreferencePanes(Node node) {
		// The mode is set before the panes are read. setPreferencePanes(Node) also switches
		// restrictions on, so the list is written on the next appendXML.
		setEnableSelected(true);
		setPreferencePanes(node);
	}

	public void setDisabledPreferencePanes(Node node) {
		setEnableSelected(false);
		setPreferencePanes(node);
	}

	/**
	 * Adds to any panes already held. For example, a node with children <string>a</string>, a
	 * whitespace text node and <string>b</string> adds "a" and "b" and skips the text node.
	 */
	private void setPreferencePanes(Node node) {
		setEnableSystemPreferenceRestrictions(true);
		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				addPreferencePanes(nl.item(i).getTextContent());
			}
		}
	}

	public void setEnableSystemPreferenceRestrictions(boolean enableSystemPreferences) {
		this.enableSystemPreferenceRestrictions = enableSystemPreferences;
	}

	public boolean isEnableSystemPreferenceRestrictions() {
		return enableSystemPreferenceRestrictions;
	}

	public boolean isEnableSelected() {
		return enableSelected;
	}

	public void setEnableSelected(boolean enableSelected) {
		this.enableSelected = enableSelected;
	}

	/**
	 * Used to determine if the selected panes should be allowed or blocked.
	 * Other value is integer for easy use in front end.
	 * 
	 * 0 is enable selected panes 1 is block selected panes
	 * 
	 * @return 0 for enable selected items and 1 for block
	 */
	public int getEnableSelectedValue() {
		return isEnableSelected() ? ENABLE_SELECTED_ITEMS : DISABLE_SELECTED_ITEMS;
	}

	public void setEnableSelectedValue(int value) {
		// Only 0 selects enable mode; 1 or any other number selects block mode.
		setEnableSelected(value == ENABLE_SELECTED_ITEMS);
	}

	public static InputField.SelectOptions getEnableOptions() {
		InputField.SelectOptions selectOptions = new InputField.SelectOptions();

		selectOptions.addOption(ENABLE_SELECTED_ITEMS, "enable selected items");
		selectOptions.addOption(DISABLE_SELECTED_ITEMS, "disable selected items");

		return selectOptions;
	}

}
