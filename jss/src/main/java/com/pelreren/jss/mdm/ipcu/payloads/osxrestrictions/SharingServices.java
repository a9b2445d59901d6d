/*
 * Builds the share-services restriction payload, holding an allowed list and a denied list of
 * service identifiers plus a flag that chooses between them. The Node-taking setters fill one list
 * from element children and set the flag, and appendXML writes only the list the flag picks. So
 * whichever of those setters runs last decides the output.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharingServices extends Payload {
	public static final String PayloadType = "com.apple.ShareKitHelper";

	private ArrayList<String> SHKAllowedShareServices;
	private ArrayList<String> SHKDeniedShareServices;
	/**
	 * When true, appendXML emits the denied list, and when false, the allowed list. Both lists are
	 * kept either way.
	 */
	private boolean automaticallyEnableNewShareServices;

	public SharingServices() {
		super(PayloadType, "Restrictions", "");
		setDefaults();
	}

	public SharingServices(String description) {
		super(PayloadType, "Restrictions", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		automaticallyEnableNewShareServices = false;
		SHKAllowedShareServices = new ArrayList<String>();
		SHKDeniedShareServices = new ArrayList<String>();
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);

		// Only one key is written. For example, with the flag true, denied ["x"] and allowed
		// ["y"], the output holds SHKDeniedShareServices with "x" and no allowed key.
		if (automaticallyEnableNewShareServices) {
			XMLFormatUtility.appendValue(SHKDeniedShareServices, "SHKDeniedShareServices", doc, parent);
		} else {
			XMLFormatUtility.appendValue(SHKAllowedShareServices, "SHKAllowedShareServices", doc, parent);
		}

	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public ArrayList<String> getSHKAllowedShareServices() {
		return SHKAllowedShareServices;
	}

	public void addSHKAllowedShareServices(String uuid) {
		// Stores a copy of the given string; a null argument throws NullPointerException from the
		// String constructor.
		SHKAllowedShareServices.add(new String(uuid));
	}

	/**
	 * Appends to the current list rather than replacing it, so calling this twice collects the
	 * entries from both nodes.
	 */
	public void setSHKAllowedShareServices(Node node) {
		NodeList nl = node.getChildNodes();
		int i = 0;
		// Walks until item returns null, adding each element child node as an entry.
		for (Node childNode = nl.item(i); childNode != null; childNode = nl.item(i)) {
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
				addSHKAllowedShareServices(childNode.getTextContent());
			i++;
		}
		setAutomaticallyEnableNewShareServices(false);
	}

	public void setSHKAllowedShareServices(ArrayList<String> sHKAllowedShareServices) {
		SHKAllowedShareServices = sHKAllowedShareServices;
	}

	public ArrayList<String> getSHKDeniedShareServices() {
		return SHKDeniedShareServices;
	}

	public void addSHKDeniedShareServices(String uuid) {
		SHKDeniedShareServices.add(new String(uuid));
	}

	public void setSHKDeniedShareServices(Node node) {
		NodeList nl = node.getChildNodes();
		int i = 0;
		for (Node childNode = nl.item(i); childNode != null; childNode = nl.item(i)) {
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
				addSHKDeniedShareServices(childNode.getTextContent());
			i++;
		}
		// Marks denied mode, so appendXML will write this list instead of the allowed one.
		setAutomaticallyEnableNewShareServices(true);
	}

	public void setSHKDeniedShareServices(ArrayList<String> sHKDeniedShareServices) {
		SHKDeniedShareServices = sHKDeniedShareServices;
	}

	public boolean isAutomaticallyEnableNewShareServices() {
		return automaticallyEnableNewShareServices;
	}

	public void setAutomaticallyEnableNewShareServices(boolean automaticallyEnableNewShareServices) {
		this.automaticallyEnableNewShareServices = automaticallyEnableNewShareServices;
	}

}
