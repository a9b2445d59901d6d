/*
 * Models the firewall payload of a configuration profile: three switches plus a list of per-app
 * allow or block entries keyed by bundle ID. readObjectChangesFromRequest fills the switches from
 * form fields and empties the app list when it cannot apply. The three ajax methods change that
 * list one entry at a time and answer with the current list as XML. appendXML writes the switches
 * and the list under the parent node, and fromXML leaves reading to the base class. The list is
 * state shared by the form path, the ajax path and serialisation.
 */
package com.pelreren.jss.mdm.ipcu.payloads.securityprivacy;

import com.google.common.collect.Sets;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.app.searchableapps.SearchableApp;
import com.pelreren.jss.objects.app.searchableapps.SearchableAppHelper;
import com.pelreren.jss.utils.Triple;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Firewall extends Payload {

	/** Constants */
	public static final String PayloadType = "com.apple.security.firewall";

	public static final String SUB_TAB_SECURITY_PRIVACY_FIREWALL = "Firewall";

	public static final String FIELD_CONFIGURE_FIREWALL = "FIELD_CONFIGURE_FIREWALL";

	public static final String FIELD_FIREWALL_ENABLE_FIREWALL = "FIELD_FIREWALL_ENABLE_FIREWALL";

	public static final String FIELD_FIREWALL_BLOCK_TYPE = "FIELD_FIREWALL_BLOCK_TYPE";

	public static final String FIELD_FIREWALL_BLOCK_ALL_INCOMING = "FIELD_FIREWALL_BLOCK_ALL_INCOMING";

	public static final String FIELD_FIREWALL_CONTROL_APPS = "FIELD_FIREWALL_CONTROL_APPS";

	public static final String FIELD_FIREWALL_CONNECTION_WHITELISTED_APPS_LABEL = "FIELD_FIREWALL_CONNECTION_WHITELISTED_APPS_LABEL";

	public static final String FIELD_FIREWALL_ENABLE_STEALTH_MODE = "FIELD_FIREWALL_ENABLE_STEALTH_MODE";

	public static final String AJAX_FIREWALL_APP_USAGE_EDIT_APPS = "AJAX_FIREWALL_APP_USAGE_EDIT_APPS";

	public static final String AJAX_FIREWALL_APP_USAGE_DELETE_APPS = "AJAX_FIREWALL_APP_USAGE_DELETE_APPS";

	public static final String AJAX_FIREWALL_APP_USAGE_READ_APPS = "AJAX_FIREWALL_APP_USAGE_READ_APPS";

	public static final String TAB_APPLICATIONS_PANE = "TabApplicationsPane";

	public static final String AppUsageAppId = "AppUsageApp";

	public static final String AppUsageAppName = "appName";

	/**
	 * Action names served by the ajax handlers (edit, delete and read of the app list);
	 * getAjaxActions hands back this same set.
	 */
	protected static final Set<String> AJAX_ACTIONS = Sets.newHashSet(AJAX_FIREWALL_APP_USAGE_EDIT_APPS, AJAX_FIREWALL_APP_USAGE_DELETE_APPS, AJAX_FIREWALL_APP_USAGE_READ_APPS);


	/** Variables */
	private boolean enableFirewall;
	private boolean blockAllIncoming;
	private boolean enableStealthMode;
	/**
	 * Per-app entries; equality is by bundle ID alone, so contains and remove on this list ignore
	 * the allow flag.
	 */
	private List<FirewallAppSettings> applications;

	public Firewall() {
		super(PayloadType, "Firewall", "");
		setDefaults();
	}

	public Firewall(String description) {
		super(PayloadType, "Firewall", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		// Only the list needs a default; the three booleans start false as plain Java fields.
		applications = new ArrayList<>();
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration config) throws ConfigurationProfileException {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(enableFirewall, "EnableFirewall", doc, parent);
		XMLFormatUtility.appendValue(blockAllIncoming, "BlockAllIncoming", doc, parent);
		XMLFormatUtility.appendValue(enableStealthMode, "EnableStealthMode", doc, parent);
		XMLFormatUtility.appendValue(applications, "Applications", doc, parent);
	}

	@Override
	public void fromXML(Node node) {
		super.fromXML(node, this);
	}

	public boolean isEnableFirewall() {
		return enableFirewall;
	}

	public void setEnableFirewall(boolean enableFirewall) {
		this.enableFirewall = enableFirewall;
	}

	public boolean isBlockAllIncoming() {
		return blockAllIncoming;
	}

	public void setBlockAllIncoming(boolean blockAllIncoming) {
		this.blockAllIncoming = blockAllIncoming;
	}

	public List<FirewallAppSettings> getApplications() {
			return applications;
	}

	public void clearApplications() {
		applications.clear();
	}

	public FirewallAppSettings getApplication(String bundleID) {
		for (FirewallAppSettings p : getApplications()) {
			// bundleID must not be null because equals is called on it; the first matching entry
			// wins, and null means no entry has that ID.
			if (bundleID.equals(p.getBundleID())) {
				return p;
			}
		}
		return null;
	}

	public void setApplications(List<FirewallAppSettings> applications) {
		// Copies the given list, so later changes to the caller's list do not reach this payload.
		this.applications = new ArrayList<>(applications);
	}

	public void setApplications(Node parent) {
		NodeList list = parent.getChildNodes();
		int index = 0;
		// Appends to the current list rather than replacing it; each child node becomes one entry,
		// and the loop stops when item returns null past the last child.
		for (Node node = list.item(index); node != null; node = list.item(index)) {
			applications.add(new FirewallAppSettings(node));
			index++;
		}
	}

	public boolean isEnableStealthMode() {
		return enableStealthMode;
	}

	public void setEnableStealthMode(boolean enableStealthMode) {
		this.enableStealthMode = enableStealthMode;
	}

	public List<String> getFirewallSettingsBundleIds() {
		List<String> bundleIds = new ArrayList<>();
		for (FirewallAppSettings app : getApplications()) {
			String bundleId = app.getBundleID();
			// Entries without a bundle ID are left out, so they are never looked up when the reply
			// is written.
			if (bundleId != null) {
				bundleIds.add(bundleId);
			}
		}
		return bundleIds;
	}

	public void removeAppUsageAppIDs(String appUsageAppId) {
		// The false flag does not matter, because equality uses only the bundle ID; a null ID
		// leaves the list unchanged.
		FirewallAppSettings appSetting = new FirewallAppSettings(appUsageAppId, false);
		if ((appUsageAppId != null) && getApplications().contains(appSetting)) {
			getApplications().remove(appSetting);
		}
	}

	public void addAppUsageAppIDs(String appUsageAppId, boolean allowApp) {
		FirewallAppSettings appSetting = new FirewallAppSettings(appUsageAppId, allowApp);
		// Adding an ID that is already listed does nothing, so the existing allow flag is kept; to
		// change a flag, the entry must be removed first.
		if ((appUsageAppId != null) && !getApplications().contains(appSetting)) {
			getApplications().add(appSetting);
		}
	}

	public void ajaxEditAppUsageApps(Document xmldoc, Element root, HttpServletRequest request) {
		// Removing oldKey before the add matters even when the ID is unchanged: addAppUsageAppIDs
		// skips an ID already listed, so without the removal an edit could not change the allow
		// flag.
		String oldKey = request.getParameter("oldKey");

		// Delete the old key-value to allow replacement just in case the key changed
		removeAppUsageAppIDs(oldKey);

		String appUsageAppID = request.getParameter(AppUsageAppId);
		String appName = request.getParameter(AppUsageAppName);

		// A missing oldKey marks a new row, whose choice comes from the add form's allowApp field;
		// an edit reads editAllowApp instead.
		String allowApp = oldKey == null ? request.getParameter("allowApp") : request.getParameter("editAllowApp");

		// When only a name is typed, it becomes the bundle ID and the stored name is blank; for
		// example, appName "MyTool" with no ID gives ID "MyTool" and name "".
		if (StringUtils.isBlank(appUsageAppID) && StringUtils.isNotBlank(appName)) {
			appUsageAppID = appName;
			appName = "";
		}

		// Only add table data if it exists
		if (StringUtils.isNotBlank(appUsageAppID)) {
			// Only the exact value "Allow" allows the app; blank, null or any other text such as
			// "allow" blocks it.
			addAppUsageAppIDs(appUsageAppID, StringUtils.isNotBlank(allowApp) && ("Allow".equals(allowApp)));
			SearchableApp newApp = new SearchableApp();
			newApp.setAppName(appName);
			newApp.setBundleID(appUsageAppID);
			// Stores the name under the bundle ID so that writeAppUsageAppIDs can look it up when
			// it builds the reply.
			new SearchableAppHelper().createOrUpdate(newApp);
		}

		// The reply is written even when nothing was added, so the client always receives the
		// current list.
		writeAppUsageAppIDs(xmldoc, root);
	}

	public void ajaxDeleteAppUsageApps(Document xmldoc, Element root, HttpServletRequest request) {
		String appUsageAppID = request.getParameter(AppUsageAppId);
		// A null or unknown ID leaves the list unchanged before the reply is written.
		removeAppUsageAppIDs(appUsageAppID);
		writeAppUsageAppIDs(xmldoc, root);
	}

	public void ajaxReadAppUsageApps(Document xmldoc, Element root) {
		writeAppUsageAppIDs(xmldoc, root);
	}

	private void writeAppUsageAppIDs(Document xmldoc, Element root) {
		SearchableAppHelper appHelper = new SearchableAppHelper();
		// Rows come from the helper's records for the listed bundle IDs, not from the list
		// directly; each record adds three flat sibling elements under root: the name, the bundle
		// ID, and Allow or Block taken from the matching list entry.
		List<SearchableApp> searchableApps = appHelper.getSearchableAppsForBundleIDs(getFirewallSettingsBundleIds());
		for (SearchableApp searchableApp : searchableApps) {
			XMLUtils.addElementToDocument(xmldoc, root, AppUsageAppName, searchableApp.getAppName());
			XMLUtils.addElementToDocument(xmldoc, root, AppUsageAppId, searchableApp.getBundleID());
			FirewallAppSettings setting = getApplication(searchableApp.getBundleID());
			XMLUtils.addElementToDocument(xmldoc, root, "allowApp", setting.getAllowed() ? "Allow" : "Block");
		}
	}

	public static Set<String> getAjaxActions() {
		return AJAX_ACTIONS;
	}

	public static Triple<String, String, String> getPayloadOption() {
		// Triple of the sub-tab label, the payload type and the form field that turns this payload
		// on.
		return new Triple<String, String, String>(SUB_TAB_SECURITY_PRIVACY_FIREWALL, PayloadType, FIELD_CONFIGURE_FIREWALL);
	}

	@Override
	public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> changedCerts) {
		// Checkbox fields carry the payload's index as a suffix (index 2 reads
		// FIELD_FIREWALL_ENABLE_FIREWALL_2), while the block-type choice is read without one.
		setEnableFirewall(StringUtils.isNotBlank(request.getParameter(FIELD_FIREWALL_ENABLE_FIREWALL + "_" + getIndex())));
		setBlockAllIncoming(FIELD_FIREWALL_BLOCK_ALL_INCOMING.equals(request.getParameter(FIELD_FIREWALL_BLOCK_TYPE)));
		// Blocking all incoming traffic forces stealth mode on, whatever its checkbox says.
		if (isBlockAllIncoming()) {
			setEnableStealthMode(true);
		} else {
			setEnableStealthMode(StringUtils.isNotBlank(request.getParameter(FIELD_FIREWALL_ENABLE_STEALTH_MODE + "_" + getIndex())));
		}
		// The app list only applies when the firewall is on and not blocking everything; otherwise
		// it is emptied, using the switch values just read.
		if (!isEnableFirewall() || isBlockAllIncoming()) {
			clearApplications();
		}
	}

}
