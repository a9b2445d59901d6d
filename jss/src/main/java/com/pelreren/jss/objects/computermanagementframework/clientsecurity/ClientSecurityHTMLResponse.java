/*
 * Serves the computerSecurity.html page for the single security settings object. There is no list
 * view: list requests are redirected to the read view, and the object view includes
 * computerSecurity.jsp. When a form is submitted, readObjectChangesFromRequest copies the request
 * parameters onto the ClientSecurity that castObject has stored in jssClientSecurity. The static
 * options method builds the package validation dropdown.
 */
package com.pelreren.jss.objects.computermanagementframework.clientsecurity;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.utils.ObjectUtils;

import org.apache.log4j.Logger;

public class ClientSecurityHTMLResponse extends HTMLResponse<ClientSecurity>
{
	private static Logger jamfLog = Logger.getLogger(ClientSecurityHTMLResponse.class);

	/**
	 * These are the request parameter names read in readObjectChangesFromRequest.
	 */
	public static final String FIELD_ENABLE_CERTIFICATE_COMMUNICATION = "enableCertificateCommunication";
	public static final String FIELD_ENABLE_PUSH_NOTIFICATIONS = "enablePushNotifications";
	public static final String FIELD_CERTIFICATE_VALID = "certificateValid";
	public static final String FIELD_PACKAGE_VALIDATION_LEVEL = "packageValidationLevel";
	public static final String FIELD_MAX_CLOCK_SKEW = "maxClockSkew";

	public static final String AJAX_ACTION_REPLACE_CERT = "AJAX_ACTION_REPLACE_CERT";

	ClientSecurity jssClientSecurity;

	public ClientSecurityHTMLResponse()
	{
		super();

		respondToURI = "computerSecurity.html";

		//There is no list of objects; the parent link leads to the computer settings.
		redirectParentURI = "view/settings/computer";
		includePageListObjects = "";

		//Include page CRUD for object is the page that we will include to modify all the object details.
		includePageCRUDForObject = "computerSecurity.jsp";

		//Empty object, replaced once the settings are read.
		targetObject = new ClientSecurity();

		parentTabURI = "view/settings/all";
	}

	protected void castObject()
	{
		// readObjectChangesFromRequest uses this field, so the cast has to happen before it runs.
		jssClientSecurity = (ClientSecurity)targetObject;
	}

	protected int prepareListView()
	{
		//There is no list view, so redirect to view the object.
		redirectRequestToRead();

		return REDIRECT_ALREADY_SENT;
	}

	protected int prepareObjectView()
	{
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	protected boolean readObjectChangesFromRequest()
	{
		jamfLog.debug("Updating computer enrollment object from request...");
		boolean ok = true;

		// A checkbox is treated as ticked when its parameter is present at all, whatever its
		// value, and as unticked when it is absent.
		jssClientSecurity.setEnableCertificateCommunication(request.getParameter(FIELD_ENABLE_CERTIFICATE_COMMUNICATION) != null);
		// Push notifications are only taken from the form while certificate communication is on;
		// otherwise they are forced off.
		if(jssClientSecurity.isEnableCertificateCommunication()) {
			jssClientSecurity.setEnablePushNotifications(request.getParameter(FIELD_ENABLE_PUSH_NOTIFICATIONS) != null);
		} else {
			jssClientSecurity.setEnablePushNotifications(false);
		}
		jssClientSecurity.setCertificateValid(request.getParameter(FIELD_CERTIFICATE_VALID) != null);
		// Integer.parseInt throws NumberFormatException when the parameter is missing or not a
		// number. A number that is not a known level, such as 7, falls back to DEFAULT.
		Integer packageValidationLevel = Integer.parseInt(request.getParameter(FIELD_PACKAGE_VALIDATION_LEVEL));
		jssClientSecurity.setPackageValidationLevel(ObjectUtils.ifNull(
			ClientSecurity.PackageValidationLevel.fromValue(packageValidationLevel),
			ClientSecurity.PackageValidationLevel.DEFAULT));
		// The value is stored exactly as submitted, with no range check; -1 means no maximum.
		jssClientSecurity.setMaxClockSkew(Integer.parseInt(request.getParameter(FIELD_MAX_CLOCK_SKEW)));

		// This returns true on every path; a parse failure throws instead of returning false.
		return ok;
	}

	/**
	 * The option values are the stored integers, so the submitted choice parses back through
	 * fromValue.
	 */
	public static InputField.SelectOptions getPackageValidationLevelOptions()  {
		InputField.SelectOptions options = new InputField.SelectOptions();
		for (ClientSecurity.PackageValidationLevel level : ClientSecurity.PackageValidationLevel.values()) {
			options.addOption(level.getValue(), level.getLabel());
		}
		return options;
	}
}
