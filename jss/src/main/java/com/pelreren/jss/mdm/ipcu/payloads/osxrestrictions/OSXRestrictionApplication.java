package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * One app entry of a restriction whitelist; serializes to a plist dict and may nest sub apps one
 * level per subapps array.
 */
public class OSXRestrictionApplication extends DefaultData {

	private static final long serialVersionUID = 1L;

	// logging
	private static final Logger jamfLog = Logger.getLogger(OSXRestrictionApplication.class);

	// fields
	private byte[] appID;
	private boolean appStore;
	private String bundleID;
	private String displayName;
	private List<OSXRestrictionApplication> subApps = new ArrayList<OSXRestrictionApplication>();

	// constructors
	/**
	 * Create a new empty OSXRestriction
	 */
	public OSXRestrictionApplication() {
		appStore = false;
	}

	// methods
	/**
	 * Create data of a osx restrit app from a xml doc
	 * 
	 * @param parent
	 */
	public void fromXML(Node parent) {
		DefaultData appData = new DefaultData(parent);
		parseXML(appData);
	}

	/**
	 * Create data of a osx restrit app from a xml string
	 * 
	 * @param xml
	 */
	public void fromXML(String xml) {
		DefaultData appData = new DefaultData(xml);
		parseXML(appData);
	}

	/**
	 * Parses data of a osx restrit app from parsed default data
	 * 
	 * @param appData
	 */
	public void parseXML(DefaultData appData) {
		// Each key is copied only when present, so absent keys keep the current value; calling
		// this twice merges rather than resets.
		if (appData.get("appID") != null) {
			appID = (byte[]) appData.get("appID");
		}
		if (appData.get("appStore") != null) {
			appStore = (boolean) appData.get("appStore");
		}
		if (appData.get("bundleID") != null) {
			bundleID = (String) appData.get("bundleID");
		}
		if (appData.get("displayName") != null) {
			displayName = (String) appData.get("displayName");
		}
		Object subAppsValue = appData.get("subApps") != null ? appData.get("subApps") : appData.get("subapps");
		if (subAppsValue != null) {
			List<DefaultData> subAppList = (List<DefaultData>) subAppsValue;
			for (DefaultData subAppData : subAppList) {
				OSXRestrictionApplication subApp = new OSXRestrictionApplication();
				subApp.parseXML(subAppData);
				// Sub apps with a null or empty bundle ID are dropped, since bundle ID is the
				// identity used by equals and by the system app map.
				if (subApp.getBundleID() != null && !subApp.getBundleID().equals("")) {
					subApps.add(subApp);
				}
			}
		}
	}

	/**
	 * Append the data of a OSX restrict application to a xml doc
	 * 
	 * @param doc
	 * @param parent
	 */
	@Override
	public void appendXML(Document doc, Node parent) {
		Element dict = doc.createElement("dict");
		parent.appendChild(dict);

		// appID is written Base64 encoded; a null appID is not guarded here, so callers must set
		// it before serializing.
		XMLFormatUtility.appendValue(Base64.encode(appID), "appID", doc, dict, true);
		XMLFormatUtility.appendValue(appStore, "appStore", doc, dict, true);
		XMLFormatUtility.appendValue(bundleID, "bundleID", doc, dict, true);
		XMLFormatUtility.appendValue(displayName, "displayName", doc, dict, true);

		// The subapps key and array are emitted only when there is at least one sub app, so an
		// empty list produces no key at all.
		if (!subApps.isEmpty()) {
			Element key = doc.createElement("key");
			// Written as "subapps"; parseXML reads both "subApps" and "subapps" so round tripping
			// keeps sub apps.
			Text text = doc.createTextNode("subapps");
			key.appendChild(text);
			Element arrayElement = doc.createElement("array");
			dict.appendChild(key);
			dict.appendChild(arrayElement);

			for (OSXRestrictionApplication subApp : subApps) {
				subApp.appendXML(doc, arrayElement);
			}
		}
	}

	/**
	 * Create a human viewable output string
	 * 
	 * @return
	 */
	public String toString() {
		String output = "";

		// Prints the array reference, not its contents or Base64 form.
		output += "App ID: " + appID + "\n";
		output += "App Store: " + appStore + "\n";
		output += "Bundle ID: " + bundleID + "\n";
		output += "Display Name: " + displayName + "\n";

		for (OSXRestrictionApplication subApp : subApps) {
			output += "----------\n";
			output += "Sub Apps:\n\n";
			output += subApp.toString();
			output += "\n----------";
		}

		output += "\n";

		return output;
	}

	// get, set, add, remove methods

	/**
	 * @return the appID
	 */
	public byte[] getAppID() {
		return appID;
	}

	/**
	 * @param appID
	 *            the appID to set
	 */
	public void setAppID(byte[] appID) {
		this.appID = appID;
	}

	/**
	 * @return the appStore
	 */
	public boolean isAppStore() {
		return appStore;
	}

	/**
	 * @param appStore
	 *            the appStore to set
	 */
	public void setAppStore(boolean appStore) {
		this.appStore = appStore;
	}

	/**
	 * @return the bundleID
	 */
	public String getBundleID() {
		return bundleID;
	}

	/**
	 * @param bundleID
	 *            the bundleID to set
	 */
	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName
	 *            the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return the sub apps
	 */
	public List<OSXRestrictionApplication> getSubApps() {
		return subApps;
	}

	/**
	 * @param subApps
	 *            the sub apps to set
	 */
	public void setSubApps(List<OSXRestrictionApplication> subApps) {
		this.subApps = subApps;
	}

	/**
	 * @param subApp
	 *            the sub app to add
	 */
	public void addSubApp(OSXRestrictionApplication subApp) {
		subApps.add(subApp);
	}

	/**
	 * Get all system whitelist apps
	 * 
	 * @return Map<String, OSXRestrictionApplication> of all system whitelist
	 *         apps
	 */
	public static Map<String, OSXRestrictionApplication> getAllSystemApps() {
		String filePath = ServerUtils.getPathOfFile("WEB-INF/xml/ConfigurationProfileSystemApps.xml");
		return getAllSystemApps(filePath);
	}

	/**
	 * Get all system whitelist apps
	 * 
	 * @return Map<String, OSXRestrictionApplication> of all system whitelist
	 *         apps
	 */
	public static Map<String, OSXRestrictionApplication> getAllSystemApps(String filePath) {
		// Returns an empty map when the file cannot be read; a close failure is only logged and
		// parsing still proceeds.
		Map<String, OSXRestrictionApplication> appMap = new HashMap<String, OSXRestrictionApplication>();

		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new FileReader(filePath));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, so text split across lines is concatenated
				// directly.
				sb.append(line);
			}
		} catch (Exception e) {
			return appMap;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				jamfLog.error("Error importing restriction list");
				jamfLog.debug("Restriction list import", e);
			}
		}

		// now process the contents of the file
		String contents = sb.toString();
		DefaultData fileData = new DefaultData(contents);

		// Assumes the file has a whitelist entry; if it is missing the loop below throws a
		// NullPointerException.
		List<DefaultData> applications = (List<DefaultData>) fileData.get("whitelist");

		for (DefaultData applicationsData : applications) {
			OSXRestrictionApplication app = new OSXRestrictionApplication();
			app.parseXML(applicationsData);
			if (app.getBundleID() != null && !app.getBundleID().equals("")) {
				// Keyed by bundle ID; a later entry with the same ID replaces an earlier one.
				appMap.put(app.getBundleID(), app);
			}
		}

		return appMap;
	}

	/**
	 * Hash combines the inherited hash with bundle ID only, matching equals, so other fields do
	 * not affect identity beyond what the parent compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((bundleID == null) ? 0 : bundleID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		OSXRestrictionApplication other = (OSXRestrictionApplication) obj;
		if (bundleID == null) {
			if (other.bundleID != null)
				return false;
		} else if (!bundleID.equals(other.bundleID))
			return false;
		return true;
	}

}
