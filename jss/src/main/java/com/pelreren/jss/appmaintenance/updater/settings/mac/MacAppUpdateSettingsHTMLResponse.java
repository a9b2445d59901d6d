package com.pelreren.jss.appmaintenance.updater.settings.mac;

import com.google.common.collect.Lists;
import com.pelreren.jss.appmaintenance.updater.MacAppProxy;
import com.pelreren.jss.appmaintenance.updater.app.AppUpdaterFactory;
import com.pelreren.jss.appmaintenance.updater.app.mac.MacAppUpdater;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.macapp.MacApp;
import com.pelreren.jss.objects.macapp.MacAppHelper;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Settings page for Mac app updates; it has no list view and offers one AJAX action that pushes
 * updates for every Mac app.
 */
public class MacAppUpdateSettingsHTMLResponse extends HTMLResponse<MacAppUpdateSettings> {

	public static final String FIELD_AUTOUPDATE_APPS = "FIELD_AUTOUPDATE_MAC_APPS";
	public static final String FIELD_KEEP_ALL_APPS_DESC_ICON_UP_TO_DATE = "FIELD_KEEP_ALL_MAC_APPS_DESC_ICON_UP_TO_DATE";
	public static final String FIELD_ITUNES_SYNC_TIME = "FIELD_MAC_ITUNES_SYNC_TIME";
	public static final String TAB_MAC_SYNC_AND_UPDATE_TIMES = "TAB_MAC_SYNC_AND_UPDATE_TIMES";
	public static final String TAB_MAC_SYNC_AND_UPDATE_GLOBAL_OVERRIDES = "TAB_MAC_SYNC_AND_UPDATE_GLOBAL_OVERRIDES";

	public static final String AJAX_ACTION_UPDATE_ALL_APPS = "AJAX_ACTION_UPDATE_ALL_APPS";

	public static final String FIELD_MAC_DEFAULT_REGION = "FIELD_MAC_DEFAULT_REGION";

	MacAppUpdateSettings preferences;

	public MacAppUpdateSettingsHTMLResponse() {
		respondToURI = "macAppUpdateSettings.html";
		redirectParentURI = "view/settings/computer";
		includePageCRUDForObject = "macAppUpdateSettings.jsp";
		targetObject = new MacAppUpdateSettings();
		parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject() {
		preferences = (MacAppUpdateSettings) targetObject;
	}

	/**
	 * The small view for this object
	 * 
	 * There is no list of these settings, so the request is redirected to the object view.
	 * 
	 * @return int
	 */
	@Override
	protected int prepareListView() {

		// In this case, just show the object view. We lack any kind of listing.
		redirectRequestToRead();

		// This value goes back to the base class after the request has been redirected to the read
		// view.
		return REDIRECT_ALREADY_SENT;
	}

	/**
	 * The overall current state of this object
	 * 
	 * @return int
	 */
	@Override
	protected int prepareObjectView() {
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	/**
	 * Read the proposed changes from the request object
	 * 
	 * @return boolean
	 */
	@Override
	protected boolean readObjectChangesFromRequest() {

		// Set boolean values
		preferences.setKeepAllAppsDescIconUpToDate(request.getParameter(FIELD_KEEP_ALL_APPS_DESC_ICON_UP_TO_DATE) != null);

		// The hour field is 12-hour; % 12 turns 12 into 0, so 12 am is 0 and 12 pm is 12. A
		// missing or non-numeric field throws NumberFormatException.
		int hour = Integer.parseInt(request.getParameter(FIELD_ITUNES_SYNC_TIME + "_hour")) % 12;
		int minute = Integer.parseInt(request.getParameter(FIELD_ITUNES_SYNC_TIME + "_minute"));
		String AM_PM = request.getParameter(FIELD_ITUNES_SYNC_TIME + "_ampm");

		// Only an exact "pm" adds 12; any other value, or none, counts as am.
		if ("pm".equals(AM_PM)) {
			hour += 12;
		}

		// Stored as seconds past midnight, for example 2:30 pm gives 14 * 3600 + 30 * 60 = 52200.
		preferences.setITunesSyncTime(hour * 3600 + minute * 60);

		// Set default mac app store region
		preferences.setITunesDefaultRegion(request.getParameter(FIELD_MAC_DEFAULT_REGION));

		return true;
	}

	/**
	 * Sends updates for all Mac apps when asked to; any other action is rejected.
	 * 
	 * @param xmldoc
	 * @param root
	 * @return 0 on success, 400 for an unknown action
	 */
	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		// ajaxAction must not be null here, or equals throws.
		if (ajaxAction.equals(AJAX_ACTION_UPDATE_ALL_APPS)) {
			List<MacApp> apps = MacAppHelper.getMacApps();
			List<MacAppProxy> appProxies = Lists.newLinkedList();

			for (MacApp app : apps) {
				appProxies.add(new MacAppProxy(app));
			}
			
			// The cast relies on the factory returning a MacAppUpdater for MacApp.class; any other
			// type throws ClassCastException.
			MacAppUpdater updater = (MacAppUpdater) AppUpdaterFactory.buildAppUpdaterFor(MacApp.class);
			updater.sendUpdates(appProxies);
			return 0;
		}

		return BAD_REQUEST;
	}
}
