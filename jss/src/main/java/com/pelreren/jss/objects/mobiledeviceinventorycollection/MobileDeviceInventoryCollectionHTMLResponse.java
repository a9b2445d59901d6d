/*
 * Serves the inventory collection settings page. The constructor sets the page URI, redirect
 * targets, included JSP and a fresh target object. castObject keeps a typed reference to that
 * object. List requests redirect to the read view, the object view includes the JSP, and submitted
 * form fields are copied onto the object.
 */
package com.pelreren.jss.objects.mobiledeviceinventorycollection;

import com.pelreren.jss.frontend.HTMLResponse;

import javax.servlet.http.HttpServletResponse;

public class MobileDeviceInventoryCollectionHTMLResponse extends HTMLResponse<MobileDeviceInventoryCollection> {

	public static final String FIELD_COLLECTION_FREQUENCY = "FIELD_COLLECTION_FREQUENCY";
	public static final String FIELD_COLLECTION_UNMANAGED_APPS = "FIELD_COLLECTION_UNMANAGED_APPS";
	public static final String FIELD_UPDATE_LDAP_INFO = "FIELD_UPDATE_LDAP_INFO";
	public static final String FIELD_MONITOR_BEACONS = "FIELD_MONITOR_BEACONS";
	MobileDeviceInventoryCollection preferences;

	public MobileDeviceInventoryCollectionHTMLResponse() {
		respondToURI = "mobileDeviceInventoryCollection.html";
		redirectParentURI = "view/settings/mobileDevice";
		includePageCRUDForObject = "mobileDeviceInventoryCollection.jsp";
		targetObject = new MobileDeviceInventoryCollection();
		parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject() {
		preferences = (MobileDeviceInventoryCollection) targetObject;
	}

	@Override
	protected int prepareListView() {
		redirectRequestToRead();
		// There is only one record, so a list request is redirected to its read view.
		return HttpServletResponse.SC_TEMPORARY_REDIRECT;
	}

	@Override
	protected int prepareObjectView() {
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		// The frequency is stored as submitted: null if the field is absent, and not checked
		// against the three options.
		preferences.setFrequency(request.getParameter(FIELD_COLLECTION_FREQUENCY));
		// A checkbox parameter is sent only when checked, so its presence means true. The
		// redemption-codes flag is not read from the request and keeps its current value.
		preferences.setCollectUnmanagedApps(request.getParameter(FIELD_COLLECTION_UNMANAGED_APPS) != null);
		preferences.setUpdateLDAPInfoOnMobileDeviceInventorySubmissions(request.getParameter(FIELD_UPDATE_LDAP_INFO) != null);
		preferences.setMonitorBeacons(request.getParameter(FIELD_MONITOR_BEACONS) != null);
		return true;
	}
}
