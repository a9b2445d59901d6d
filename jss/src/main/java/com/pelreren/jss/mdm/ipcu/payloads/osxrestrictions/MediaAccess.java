/*
 * Models a com.apple.systemuiserver payload as two named DefaultData maps: logout-eject, and
 * mount-controls, whose eight media keys each hold a list of strings. setDefaults, called by both
 * constructors, fills mount-controls with one empty ArrayList per key and creates an empty
 * logout-eject. The per-media getters cast a map entry to List<String>, the add methods append to
 * that list, and the Node setters walk a node's element children and add the text of each one.
 * appendXML writes the parent entries, then logout-eject, then mount-controls.
 */
package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaAccess extends Payload {

	public static final String PayloadType = "com.apple.systemuiserver";

	private DefaultData logout_eject;

	private DefaultData mount_controls;

	public MediaAccess() {
		super(PayloadType, "Media Access", "");
		setDefaults();
	}

	public MediaAccess(String description) {
		super(PayloadType, "Media Access", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);

		// Each key gets its own list. The getters cast whatever get returns for these keys and the
		// add methods call add on it, so all eight entries must exist before any add call.
		mount_controls = new DefaultData();
		mount_controls.setName("mount-controls");
		mount_controls.put("blankcd", new ArrayList<String>());
		mount_controls.put("blankdvd", new ArrayList<String>());
		mount_controls.put("cd", new ArrayList<String>());
		mount_controls.put("disk-image", new ArrayList<String>());
		mount_controls.put("dvd", new ArrayList<String>());
		mount_controls.put("dvdram", new ArrayList<String>());
		mount_controls.put("harddisk-external", new ArrayList<String>());
		mount_controls.put("harddisk-internal", new ArrayList<String>());

		// This runs last, so logout-eject starts with no all-media entry and isLogout_eject
		// returns false until one is put.
		resetLogout_eject();
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);

		// The Node setters replace both maps with new DefaultData objects and set no name on them,
		// so naming each map just before writing keeps it under its expected key.
		logout_eject.setName("logout-eject");
		logout_eject.appendXML(doc, parent);

		mount_controls.setName("mount-controls");
		mount_controls.appendXML(doc, parent);
	}

	@Override
	public void fromXML(Node payloadContentDictionary) {
		super.fromXML(payloadContentDictionary, this);
	}


	/* Getters & Setters */

	public DefaultData getLogout_eject() {
		return logout_eject;
	}

	/**
	 * Only the presence of the key counts. After setLogout_eject with any string, including an
	 * empty one, this returns true.
	 */
	public boolean isLogout_eject() {
		return logout_eject.containsKey("all-media");
	}

	public void resetLogout_eject() {
		this.logout_eject = new DefaultData();
		logout_eject.setName("logout-eject");
	}

	public void setLogout_eject(Node logout_eject) {
		// Replaces the whole map, so any all-media entry put earlier is lost.
		this.logout_eject = new DefaultData(logout_eject);
	}

	public void setLogout_eject(String logout_eject) {
		// Writes into the current map. Called after the Node setter, it adds to or overwrites an
		// entry in the map built from that node.
		this.logout_eject.put("all-media", logout_eject);
	}

	public DefaultData getMount_controls() {
		return mount_controls;
	}

	public void setMount_controls(Node mount_controls) {
		// Replaces the whole map. The per-media getters then read the new map, so the eight keys
		// from setDefaults exist only if the node supplies them.
		this.mount_controls = new DefaultData(mount_controls);
	}


	public List<String> getBlankcd() {
		// The unchecked cast assumes the entry is a List<String>; the list comes back live, so
		// changes to it change the payload.
		return (List<String>) mount_controls.get("blankcd");
	}

	public void addBlankcd(String blankcd) {
		getBlankcd().add(blankcd);
	}

	/**
	 * Appends rather than replaces. For a node whose children are the elements a and b, calling
	 * this twice gives [a, b, a, b]. Whitespace text between elements is skipped because only
	 * ELEMENT_NODE children are read.
	 */
	public void setBlankcd(Node blankcd) {
		NodeList nodeList = blankcd.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				addBlankcd(nodeList.item(i).getTextContent());
			}
		}
	}

	public List<String> getBlankdvd() {
		return (List<String>) mount_controls.get("blankdvd");
	}

	public void addBlankdvd(String blankdvd) {
		getBlankdvd().add(blankdvd);
	}

	/**
	 * Follows the same pattern as setBlankcd: element children are appended to the existing
	 * blankdvd list and nothing is cleared first.
	 */
	public void setBlankdvd(Node blankdvd) {
		NodeList nodeList = blankdvd.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				addBlankdvd(nodeList.item(i).getTextContent());
			}
		}
	}

	public List<String> getCd() {
		return (List<String>) mount_controls.get("cd");
	}

	public void addCd(String cd) {
		getCd().add(cd);
	}

	/**
	 * Each element's getTextContent includes the text of its descendants, so nested markup is
	 * flattened into one string entry.
	 */
	public void setCd(Node cd) {
		NodeList nodeList = cd.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				addCd(nodeList.item(i).getTextContent());
			}
		}
	}

	public List<String> getDisk_image() {
		return (List<String>) mount_controls.get("disk-image");
	}

	public void addDisk_image(String disk_image) {
		getDisk_image().add(disk_image);
	}

	public void setDisk_image(Node disk_image) {
		NodeList nodeList = disk_image.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				addDisk_image(nodeList.item(i).getTextContent());
			}
		}
	}

	public List<String> getDvd() {
		return (List<String>) mount_controls.get("dvd");
	}

	public void addDvd(String dvd) {
		getDvd().add(dvd);
	}

	public void setDvd(Node dvd) {
		NodeList nodeList = dvd.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				addDvd(nodeList.item(i).getTextContent());
			}
		}
	}

	public List<String> getDvdram() {
		return (List<String>) mount_controls.get("dvdram");
	}

	public void addDvdram(String dvdram) {
		getDvdram().add(dvdram);
	}

	public void setDvdram(Node dvdram) {
		NodeList nodeList = dvdram.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				addDvdram(nodeList.item(i).getTextContent());
			}
		}
	}

	public List<String> getHarddisk_external() {
		return (List<String>) mount_controls.get("harddisk-external");
	}

	public void addHarddisk_external(String harddisk_external) {
		getHarddisk_external().add(harddisk_external);
	}

	public void setHarddisk_external(Node harddisk_external) {
		NodeList nodeList = harddisk_external.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				addHarddisk_external(nodeList.item(i).getTextContent());
			}
		}
	}

	public List<String> getHarddisk_internal() {
		return (List<String>) mount_controls.get("harddisk-internal");
	}

	public void addHarddisk_internal(String harddisk_internal) {
		getHarddisk_internal().add(harddisk_internal);
	}

	/**
	 * Like the other Node setters, a node with no element children leaves harddisk-internal
	 * unchanged rather than emptying it.
	 */
	public void setHarddisk_internal(Node harddisk_internal) {
		NodeList nodeList = harddisk_internal.getChildNodes();
		for (int i = 0 ; i < nodeList.getLength() ; i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				addHarddisk_internal(nodeList.item(i).getTextContent());
			}
		}
	}

	@Override
	public boolean isAllowMultiplePayloads() {
		return false;
	}
}
