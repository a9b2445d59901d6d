/*
 * Serves the web page for a single personal-device profile: the list view, the edit view, add and
 * remove actions on its payloads, AJAX edits to the Wi-Fi, VPN and app lists, and reading a
 * submitted form back into the profile. castObject copies the generic targetObject into the typed
 * profile field, and every other method works on that field. On save, readObjectChangesFromRequest
 * runs a fixed chain of section readers. Each reader rebuilds its section's payload list from the
 * request, and when any value differs it replaces the section's Configuration with a new one whose
 * id is set to -1. prepareObjectView then publishes per-payload-type error counts, plus
 * generalTabErrorCount, as request attributes. generalTabErrorCount is shared state: it is reset
 * at the start of each save, raised by readGeneralChanges and read by prepareObjectView.
 */
package com.pelreren.jss.objects.byoprofile;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.CalDav;
import com.pelreren.jss.mdm.ipcu.payloads.CardDav;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.Email;
import com.pelreren.jss.mdm.ipcu.payloads.ExchangeActiveSync;
import com.pelreren.jss.mdm.ipcu.payloads.Passcode;
import com.pelreren.jss.mdm.ipcu.payloads.SubscriptionCalendars;
import com.pelreren.jss.mdm.ipcu.payloads.VPN;
import com.pelreren.jss.mdm.ipcu.payloads.WiFi;
import com.pelreren.jss.mdm.ipcu.payloads.wifi.EAPClient;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.Triple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The generic parameter ties the base class's targetObject handling to BYOProfile; castObject
 * narrows it into the profile field below.
 */
public class BYOProfileHTMLResponse extends HTMLResponse<BYOProfile> {
	
	private static final Logger jamfLog = Logger.getLogger(BYOProfileHTMLResponse.class);
	
	
	/**
	 * FIELD_* and TAB_* values serve as request parameter names and identifiers, while SIDE_TAB_*
	 * values are human-readable labels. respondToCustomAction accepts either a FIELD_CONFIGURE_*
	 * value or the matching SIDE_TAB_* label as the same user action.
	 */
	public static final String TAB_OPTIONS = "TAB_OPTIONS";
	public static final String SIDE_TAB_ENCRYPTION = "SIDE_TAB_ENCRYPTION";
	public static final String SIDE_TAB_APPS = "Apps (iOS only)";
	public static final String FIELD_MDM_PROFILE_NAME = "FIELD_MDM_PROFILE_NAME";
	public static final String FIELD_MDM_PROFILE_DESCRIPTION = "FIELD_MDM_PROFILE_DESCRIPTION";
	public static final String SIDE_TAB_GENERAL = "General";
	public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
	public static final String FIELD_ENABLED = "FIELD_ENABLED";
	public static final String FIELD_DESCRIPTION = "FIELD_DESCRIPTION";
	public static final String FIELD_SITE = "FIELD_SITE";
	public static final String SIDE_TAB_PASSCODE = "Passcode";
	public static final String FIELD_CONFIGURE_PASSCODE = "FIELD_CONFIGURE_PASSCODE";
	public static final String SIDE_TAB_WIFI = "Wi-Fi";
	public static final String FIELD_CONFIGURE_WIFI = "FIELD_CONFIGURE_WIFI";
	public static final String SIDE_TAB_VPN = "VPN";
	public static final String FIELD_CONFIGURE_VPN = "FIELD_CONFIGURE_VPN";
	public static final String SIDE_TAB_SECURITY = "Security (Android only)";
	
	public static final String FIELD_ENABLE_ENCRYPTION = "FIELD_ENABLE_ENCRYPTION";

	public static final String FIELD_ENCRYPTION_HEADER = "FIELD_ENCRYPTION_HEADER";

	public static final String SIDE_TAB_EXCHANGE_ACTIVE_SYNC = "Exchange ActiveSync (iOS only)";
	public static final String FIELD_CONFIGURE_EXCHANGE_ACTIVE_SYNC = "FIELD_CONFIGURE_EXCHANGE_ACTIVE_SYNC";
	public static final String SIDE_TAB_CERTIFICATE = "Certificate";
	public static final String FIELD_CONFIGURE_CERTIFICATE = "FIELD_CONFIGURE_CERTIFICATE";

	public static final String TAB_MESSAGING = "TAB_MESSAGING";
	public static final String FIELD_MESSAGING_LABEL = "FIELD_MESSAGING_LABEL";
	public static final String FIELD_LANGUAGE = "FIELD_LANGUAGE";
	public static final String FIELD_SITE_LOCALIZATION = "FIELD_SITE_LOCALIZATION";
	public static final String FIELD_IOS_USER_MESSAGE = "FIELD_IOS_USER_MESSAGE";
	public static final String FIELD_ANDROID_USER_MESSAGE = "FIELD_ANDROID_USER_MESSAGE";
	public static final String SIDE_TAB_MAIL = "Mail (iOS only)";
	public static final String FIELD_CONFIGURE_MAIL = "FIELD_CONFIGURE_MAIL";
	public static final String SIDE_TAB_CALENDAR = "Calendar (iOS only)";
	public static final String FIELD_CONFIGURE_CALENDAR = "FIELD_CONFIGURE_CALENDAR";
	public static final String SIDE_TAB_CONTACTS = "Contacts (iOS only)";
	public static final String FIELD_CONFIGURE_CONTACTS = "FIELD_CONFIGURE_CONTACTS";
	public static final String SIDE_TAB_SUBSCRIBED_CALENDARS = "Subscribed Calendars (iOS only)";
	public static final String FIELD_CONFIGURE_SUBSCRIBED_CALENDARS = "FIELD_CONFIGURE_SUBSCRIBED_CALENDARS";
	
	/**
	 * These three names are compared against ajaxAction; most other AJAX actions in
	 * respondToAJAXRequest are matched by literal strings instead.
	 */
	public static final String AJAX_ACTION_ADD_APP = "AJAX_ACTION_ADD_APP";
	public static final String AJAX_ACTION_REMOVE_APP = "AJAX_ACTION_REMOVE_APP";
	public static final String AJAX_ACTION_CLONE_APP = "AJAX_ACTION_CLONE_APP";

	/**
	 * Unlike the other action constants, this value is display text, and respondToCustomAction
	 * compares the user action against it verbatim.
	 */
	public static final String CLONE_APP = "Clone App and Make Managed";
	public static final String ACTION_ADD_LANGUAGE = "ACTION_ADD_LANGUAGE";
	public static final String ACTION_DELETE_LANGUAGE = "ACTION_DELETE_LANGUAGE";
	
	
	/**
	 * Typed view of targetObject, assigned only in castObject. Every method here reads this field,
	 * so castObject must have run after targetObject was last assigned; a direct assignment to
	 * targetObject, as in prepareListView, does not update it.
	 */
	BYOProfile profile;
	
	/**
	 * The list page and the single-object page share one JSP and one URI. targetObject starts as a
	 * fresh profile, so an object exists before any stored profile is loaded.
	 */
	public BYOProfileHTMLResponse() {
		respondToURI = "personalDeviceProfiles.html";
		redirectParentURI = "personalDeviceProfiles.html";
		includePageListObjects = "byoprofile.jsp";
		includePageCRUDForObject = "byoprofile.jsp";

		targetObject = new BYOProfile(true);

		parentTabURI = "mobileDevices.html";
	}

	@Override
	protected void castObject() {
		profile = (BYOProfile) targetObject;
	}

	@Override
	protected int prepareListView() {
		// A site id of -1 is the case with no current site; only a real site id can trigger the
		// redirect below.
		int userSite = user.getCurrentSiteID();
		
		BYOProfileHelper byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();
		
		// A site-scoped user never sees the list when the site already has a profile. The stored
		// profile becomes the target and the request is redirected to its read view with 307.
		// Example: site 5 with a profile gives a redirect; site 5 without one falls through to the
		// full list.
		if (userSite != -1) {
			BYOProfile profile = byoProfileHelper.getBYOProfileBySiteID(userSite);
			if (profile != null) {
				targetObject = profile;
				redirectRequestToRead();
				return HttpServletResponse.SC_TEMPORARY_REDIRECT;
			}
		}
		
		// A single "Name" column; the rows are every profile the helper returns, not filtered by
		// site.
		listHeadings.add("Name");
		listObjects.addAll(byoProfileHelper.getBYOProfiles());
				
		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView() {
		
		// The JSP builds its add-payload menu from these triples; see getPayloadOptions.
		request.setAttribute("payloadOptions", getPayloadOptions());
		// Names a JavaScript hook for the page to run on save, set only while encryption is off.
		if (!profile.isEncryptionEnabled()) {
			request.setAttribute("ACTION_JAVASCRIPT_ON_SAVE", "confirmEncryption");
		}

		
		// Keyed by payload type string, valued by the summed error count of every payload of that
		// type. Example: two Wi-Fi payloads with 1 and 2 errors give 3 under the Wi-Fi type.
		Map<String, Integer> errors = new HashMap<String, Integer>();
		for (Payload payload : getPayloads()) {
			String payloadType = payload.getPayloadType();

			// Credentials payloads can carry any of three type strings; folding them onto
			// PayloadType puts all certificate errors under the one key the certificate tab reads.
			if (
					Credentials.PayloadType.equals(payloadType) ||
					Credentials.PayloadAlternateType.equals(payloadType) ||
					Credentials.PayloadRootType.equals(payloadType)
					) {
				payloadType = Credentials.PayloadType;
			}

			int errorCount = 0;
			
			if (errors.containsKey(payloadType)) {
				errorCount = errors.get(payloadType);
			}
			
			errorCount += payload.getErrorCount();	
			errors.put(payloadType, errorCount);
		}
		
		// Each payload type becomes its own request attribute. A type that has payloads but no
		// errors still gets the value 0, and a type with no payloads gets no attribute.
		for (String type : errors.keySet()) {
			request.setAttribute(type, errors.get(type));
		}
				
		// Holds the count from the most recent readGeneralChanges; it stays 0 when the page is
		// rendered without a save.
		request.setAttribute("errorsGeneral", generalTabErrorCount);
		
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}
	
	@Override
	public boolean isCreateable() {
		boolean createable = super.isCreateable();
		if (createable) {
			int siteId = this.user.getCurrentSiteID();

			BYOProfileHelper byoProfileHelper = SpringBridge.beans().getBYOProfileHelper();

			if (siteId == -1) {
				createable = !byoProfileHelper.getAvailableSites().isEmpty();
			} else {
				createable = (byoProfileHelper.getBYOProfileBySiteID(siteId) == null) ;
			}
		}
		return createable;
	}
	
	@Override
	public boolean isCloneable() {
		boolean cloneable = super.isCloneable();
		if (cloneable) {
			int siteId = this.user.getCurrentSiteID();

			if (siteId == -1) {
				cloneable = !SpringBridge.beans().getBYOProfileHelper().getAvailableSites().isEmpty();
			} else {

				// only create profiles for no site
				cloneable = false;
			}
		}
		return cloneable;
	}
	
	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		if (ajaxAction.equals(AJAX_ACTION_ADD_APP)) {
			// ids is a comma-separated list of app ids and pane is the numeric value of an
			// ApplicationType. Example: ids "3,7" with pane "1" adds 3 and 7 to the edit set of
			// ApplicationType.getForValue(1). A missing or non-numeric parameter throws out of
			// this method.
			String ids = request.getParameter("ids");
			String pane = request.getParameter("pane");
			for (String id : ids.split(",")) {
				profile.getAppsForEdit(BYOProfile.ApplicationType.getForValue(Integer.parseInt(pane))).add(Integer.parseInt(id));
			}
		} else if (ajaxAction.equals(AJAX_ACTION_REMOVE_APP)) {
			// Mirrors the add branch with the same parameters; the edit set is only turned into
			// application lists later, by parseApps on save.
			String ids = request.getParameter("ids");
			String pane = request.getParameter("pane");
			for (String id : ids.split(",")) {
				profile.getAppsForEdit(BYOProfile.ApplicationType.getForValue(Integer.parseInt(pane))).remove(Integer.parseInt(id));
			}
		} else if (ajaxAction.equals("AJAX_EDIT_TRUSTED_CERTIFICATE_CHOICE")) {
			// The trusted-certificate choice lives on the stored WiFi object, which is why
			// readWifi copies the EAP trusted server names across when it builds a new payload.
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxEditTrustedCertificateChoice(xmldoc, root, request);

			renewWifi();
		} else if (ajaxAction.equals("AJAX_DELETE_TRUSTED_CERTIFICATE_CHOICE")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxDeleteTrustedCertificateChoice(xmldoc, root, request);
			
			renewWifi();
		} else if (ajaxAction.equals("AJAX_VPN_EDIT_ON_DEMAND_DOMAIN")) {
			// The on-demand domain, custom data, Safari domain and IKE name server edits all
			// change the stored VPN in place. readVpn carries the lists it names across to the new
			// payload it builds.
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxEditOnDemaidDomain(xmldoc, root, request);
			
			renewVpn();
		} else if (ajaxAction.equals("AJAX_VPN_DELETE_ON_DEMAND_DOMAIN")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxDeleteOnDemaidDomain(xmldoc, root, request);

			renewVpn();
		} else if (ajaxAction.equals("AJAX_VPN_READ_ON_DEMAND_DOMAIN")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxReadOnDemaidDomain(xmldoc, root);
		} else if (ajaxAction.equals("AJAX_VPN_EDIT_CUSTOM_KEY_PAIR")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxEditCustomData(xmldoc, root, request);

			renewVpn();
		} else if (ajaxAction.equals("AJAX_VPN_DELETE_CUSTOM_KEY_PAIR")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxDeleteCustomData(xmldoc, root, request);

			renewVpn();
		} else if (ajaxAction.equals("AJAX_VPN_READ_CUSTOM_DATA")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxReadCustomData(xmldoc, root);
		} else if (ajaxAction.equals("AJAX_PERAPP_VPN_EDIT_SAFARI_DOMAINS")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxEditPerAppSafariDomains(xmldoc, root, request);

			renewVpn();
		} else if (ajaxAction.equals("AJAX_PERAPP_VPN_DELETE_SAFARI_DOMAINS")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxDeletePerAppSafariDomains(xmldoc, root, request);

			renewVpn();
		} else if (ajaxAction.equals("AJAX_PERAPP_VPN_READ_SAFARI_DOMAINS")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxReadPerAppSafariDomains(xmldoc, root);
		} else if (ajaxAction.equals("AJAX_VPN_IKE_EDIT_NAME_SERVER")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxEditIkeNameServer(xmldoc, root, request);

			renewVpn();
		} else if (ajaxAction.equals("AJAX_VPN_IKE_DELETE_NAME_SERVER")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxDeleteIkeNameServer(xmldoc, root, request);

			renewVpn();
		} else if (ajaxAction.equals("AJAX_VPN_IKE_READ_NAME_SERVER")) {
			VPN vpn = getVpnAtRequestedIndex();
			vpn.ajaxReadIkeNameServer(xmldoc, root);
		} else if (ajaxAction.equals("AJAX_WIFI_EDIT_OIS")) {
			// The OIs, realm names and MCC/MNC lists edited here are the same lists readWifi
			// copies from the stored payload before it reads the form.
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxEditOis(xmldoc, root, request);
			
			renewWifi();
		} else if (ajaxAction.equals("AJAX_WIFI_DELETE_OIS")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxDeleteOis(xmldoc, root, request);

			renewWifi();
		} else if (ajaxAction.equals("AJAX_WIFI_READ_OIS")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxReadOis(xmldoc, root);
		} else if (ajaxAction.equals("AJAX_WIFI_EDIT_REALM_NAMES")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxEditRealmNames(xmldoc, root, request);
			
			renewWifi();
		} else if (ajaxAction.equals("AJAX_WIFI_DELETE_REALM_NAMES")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxDeleteRealmNames(xmldoc, root, request);

			renewWifi();
		} else if (ajaxAction.equals("AJAX_WIFI_READ_REALM_NAMES")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxReadRealmNames(xmldoc, root);
		} else if (ajaxAction.equals("AJAX_WIFI_EDIT_MCC_MNCS")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxEditMccMncs(xmldoc, root, request);
			
			renewWifi();
		} else if (ajaxAction.equals("AJAX_WIFI_DELETE_MCC_MNCS")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxDeleteMccMncs(xmldoc, root, request);

			renewWifi();
		} else if (ajaxAction.equals("AJAX_WIFI_READ_MCC_MNCS")) {
			WiFi wifi = getWifiAtRequestedIndex();
			wifi.ajaxReadMccMncs(xmldoc, root);
		} else {
			return NOT_IMPLEMENTED;
		}
		return 0;
	}
	
	/**
	 * payloadIndex is a position in the section's payload list, not a stored id. A non-numeric
	 * value or an out-of-range index throws. The cast relies on the Wi-Fi configuration holding
	 * only WiFi payloads.
	 */
	private WiFi getWifiAtRequestedIndex() {
		int index = Integer.parseInt(request.getParameter("payloadIndex"));
		WiFi wifi = (WiFi) profile.getWifiConfiguration().getPayloadContent().get(index);
		return wifi;
	}

	/**
	 * Same contract as getWifiAtRequestedIndex, applied to the VPN configuration.
	 */
	private VPN getVpnAtRequestedIndex() {
		int index = Integer.parseInt(request.getParameter("payloadIndex"));
		VPN vpn = (VPN) profile.getVpnConfiguration().getPayloadContent().get(index);
		return vpn;
	}

	/**
	 * Builds a new Configuration from the current one and hands it the same payload list. It then
	 * swaps the new one in and sets the id to -1, which is the same marking the read* methods
	 * apply when a section has changed.
	 */
	private void renewWifi() {
		Configuration config = new Configuration(DeviceType.IOS, profile, profile.getWifiConfiguration());
		config.setPayloadContent(profile.getWifiConfiguration().getPayloadContent());
		profile.setWifiConfiguration(config);
		profile.setWifiConfigurationId(-1);
	}

	/**
	 * VPN counterpart of renewWifi, with the same list handover and id reset.
	 */
	private void renewVpn() {
		Configuration config = new Configuration(DeviceType.IOS, profile, profile.getVpnConfiguration());
		config.setPayloadContent(profile.getVpnConfiguration().getPayloadContent());
		profile.setVpnConfiguration(config);
		profile.setVpnConfigurationId(-1);
	}

	@Override
	protected int respondToCustomAction() {
		if (userAction.equals("RemovePayload")) {
			try {
				// removeIndex is the position in the section named by removeType. An unknown type
				// removes nothing. Any exception here, whether a bad number, a missing section or
				// a bad index, is caught and ignored, so the page still renders.
				int index = Integer.parseInt(request.getParameter("removeIndex"));
				String type = request.getParameter("removeType");

				if (type.equals("com.apple.mobiledevice.passwordpolicy")) {
					profile.getPasscodeConfiguration().getPayloadContent().remove(index);
				} else if (type.equals("com.apple.wifi.managed")) {
					profile.getWifiConfiguration().getPayloadContent().remove(index);
				} else if (type.equals("com.apple.vpn.managed")) {
					profile.getVpnConfiguration().getPayloadContent().remove(index);
				} else if (type.equals("com.apple.eas.account")) {
					profile.getExchangeConfiguration().getPayloadContent().remove(index);
				} else if (type.equals(Credentials.PayloadType) ||
						type.equals(Credentials.PayloadAlternateType) ||
						type.equals(Credentials.PayloadRootType)){
					profile.getCertificateConfiguration().getPayloadContent().remove(index);
				} else if (type.equals("com.apple.mail.managed")) {
					profile.getEmailConfiguration().getPayloadContent().remove(index);
				} else if (type.equals("com.apple.carddav.account")) {
					profile.getContactsConfiguration().getPayloadContent().remove(index);
				} else if (type.equals("com.apple.caldav.account")) {
					profile.getCalendarConfiguration().getPayloadContent().remove(index);
				} else if (type.equals("com.apple.subscribedcalendar.account")) {
					profile.getSubscribedCalendarsConfiguration().getPayloadContent().remove(index);
				}
			} catch (Exception e) {
			}
		} else if (userAction.equals(FIELD_CONFIGURE_PASSCODE) || userAction.equals(SIDE_TAB_PASSCODE)) {
			// Each add branch follows one pattern. It creates an iOS-typed payload, creates the
			// section's Configuration first if the section has none yet, and then appends the
			// payload. The addPayload failure is only logged, so the page still renders.
			Passcode passcode = new Passcode();
			passcode.setDeviceType(DeviceType.IOS);
			if (!profile.isPasscodeConfigured()) {
				profile.setPasscodeConfiguration(new Configuration(DeviceType.IOS, profile, passcode));
			}
			try {
				profile.getPasscodeConfiguration().addPayload(passcode);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding passcode payload", e);
			}
		} else if (userAction.equals(FIELD_CONFIGURE_WIFI) || userAction.equals(SIDE_TAB_WIFI)) {
			WiFi wifi = new WiFi();
			wifi.setDeviceType(DeviceType.IOS);
			// Set to false here and forced to false again in readWifi, for both the stored and the
			// new payload, so the flag never shows up as a change.
			wifi.setInstitutional(false);
			if (!profile.isWifiConfigured()) {
				profile.setWifiConfiguration(new Configuration(DeviceType.IOS, profile, wifi));
			}
			try {
				profile.getWifiConfiguration().addPayload(wifi);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding wifi payload", e);
			}
		} else if (userAction.equals(FIELD_CONFIGURE_VPN) || userAction.equals(SIDE_TAB_VPN)) {
			VPN vpn = new VPN();
			vpn.setDeviceType(DeviceType.IOS);
			if (!profile.isVpnConfigured()) {
				profile.setVpnConfiguration(new Configuration(DeviceType.IOS, profile, vpn));
			}
			try {
				profile.getVpnConfiguration().addPayload(vpn);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding vpn payload", e);
			}
		} else if (userAction.equals(FIELD_CONFIGURE_EXCHANGE_ACTIVE_SYNC) || userAction.equals(SIDE_TAB_EXCHANGE_ACTIVE_SYNC)) {
			ExchangeActiveSync exchange = new ExchangeActiveSync();
			exchange.setDeviceType(DeviceType.IOS);
			if (!profile.isExchangeConfigured()) {
				profile.setExchangeConfiguration(new Configuration(DeviceType.IOS, profile, exchange));
			}
			try {
				profile.getExchangeConfiguration().addPayload(exchange);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding exchange payload", e);
			}
		} else if (userAction.equals(FIELD_CONFIGURE_MAIL) || userAction.equals(SIDE_TAB_MAIL)) {
			Email email = new Email();
			email.setDeviceType(DeviceType.IOS);
			if (!profile.isEmailConfigured()) {
				profile.setEmailConfiguration(new Configuration(DeviceType.IOS, profile, email));
			}
			try {
				profile.getEmailConfiguration().addPayload(email);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding email payload", e);
			}
		} else if (userAction.equals(FIELD_CONFIGURE_CONTACTS) || userAction.equals(SIDE_TAB_CONTACTS)) {
			CardDav card = new CardDav();
			card.setDeviceType(DeviceType.IOS);
			if (!profile.isContactsConfigured()) {
				profile.setContactsConfiguration(new Configuration(DeviceType.IOS, profile, card));
			}
			try {
				profile.getContactsConfiguration().addPayload(card);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding CardDav payload", e);
			}
		} else if (userAction.equals(FIELD_CONFIGURE_CALENDAR) || userAction.equals(SIDE_TAB_CALENDAR)) {
			CalDav cal = new CalDav();
			cal.setDeviceType(DeviceType.IOS);
			if (!profile.isCalendarConfigured()) {
				profile.setCalendarConfiguration(new Configuration(DeviceType.IOS, profile, cal));
			}
			try {
				profile.getCalendarConfiguration().addPayload(cal);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding calendar payload", e);
			}
		} else if (userAction.equals(FIELD_CONFIGURE_SUBSCRIBED_CALENDARS) || userAction.equals(SIDE_TAB_SUBSCRIBED_CALENDARS)) {
			SubscriptionCalendars sc = new SubscriptionCalendars();
			sc.setDeviceType(DeviceType.IOS);
			if (!profile.isSubscribedCalendarsConfigured()) {
				profile.setSubscribedCalendarsConfiguration(new Configuration(DeviceType.IOS, profile, sc));
			}
			try {
				profile.getSubscribedCalendarsConfiguration().addPayload(sc);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding subscribed calendar payload", e);
			}
		} else if (userAction.equals(FIELD_CONFIGURE_CERTIFICATE) || userAction.equals(SIDE_TAB_CERTIFICATE)) {
			Credentials credentials = new Credentials();
			credentials.setDeviceType(DeviceType.IOS);
			if (!profile.isCertificateConfigured()) {
				profile.setCertificateConfiguration(new Configuration(DeviceType.IOS, profile, credentials));
			}
			try {
				profile.getCertificateConfiguration().addPayload(credentials);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("error adding certificate payload", e);
			}
		} else if (userAction.equals(CLONE_APP)) {
			// When the id cannot be parsed it stays -1 and the decision is left to byoClone. A
			// false result returns 401 straight away.
			int cloneAppID = -1;
			try {
				cloneAppID = Integer.parseInt(request.getParameter("clone-app-id"));
			} catch (NumberFormatException e) {
				jamfLog.warn("Unable to parse id of application to clone", e);
			}
			if (!MobileDeviceAppHelper.byoClone(cloneAppID, user, profile.getSite())) {
				return HttpServletResponse.SC_UNAUTHORIZED;
			}
		} else if (userAction.equals(ACTION_ADD_LANGUAGE)) {
			// A new language's fields carry the bare "_" suffix, while existing languages use "_"
			// plus their code, as parseLanguages reads them. Example: FIELD_LANGUAGE_ = "de"
			// stores an entry under "de", and later saves read FIELD_IOS_USER_MESSAGE_de.
			String identifier = "_";
			BYOProfileMessaging messaging = new BYOProfileMessaging();
			messaging.setLanguageCode(request.getParameter(FIELD_LANGUAGE + identifier));
			messaging.setSiteName(request.getParameter(FIELD_SITE_LOCALIZATION + identifier));
			messaging.setIosUserMessage(request.getParameter(FIELD_IOS_USER_MESSAGE + identifier));
			messaging.setAndroidUserMessage(request.getParameter(FIELD_ANDROID_USER_MESSAGE + identifier));
			// The map is keyed by language code, so adding a code that already exists replaces
			// that entry.
			profile.getMessaging().put(messaging.getLanguageCode(), messaging);
		} else if (userAction.equals(ACTION_DELETE_LANGUAGE)) {
			// Removing a code that is not in the map changes nothing.
			String lang = request.getParameter("language");
			jamfLog.debug("Deleting language: " + lang);
			profile.getMessaging().remove(lang);
		}
		prepareObjectView();
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}
	
	
	@Override
	protected boolean readObjectChangesFromRequest() {
		generalTabErrorCount = 0;
		
		boolean ok = true;

		ok &= readGeneralChanges();
		ok &= readPasscode();
		ok &= readWifi();
		ok &= readVpn();
		ok &= readExchange();
		ok &= readEmail();
		ok &= readContacts();
		ok &= readCalendar();
		ok &= readCertificates();
		ok &= parseApps();
		ok &= parseLanguages();
		ok &= readSubscribedCalendars();

		// The encryption checkbox counts as on whenever the parameter is present, whatever its
		// value.
		profile.setEncryptionEnabled(request.getParameter(FIELD_ENABLE_ENCRYPTION) != null);


		return ok;
	}

	/**
	 * Errors for the General side tab, counted by readGeneralChanges and published as
	 * errorsGeneral.
	 */
	private int generalTabErrorCount = 0;

	/**
	 * Refreshes every existing language from its own suffixed fields; a missing parameter sets the
	 * value to null. Language codes themselves are not changed here. It always returns true.
	 */
	private boolean parseLanguages() {
		for (BYOProfileMessaging messaging : profile.getMessaging().values()) {
			String identifier = "_" + messaging.getLanguageCode();
			messaging.setSiteName(request.getParameter(FIELD_SITE_LOCALIZATION + identifier));
			messaging.setIosUserMessage(request.getParameter(FIELD_IOS_USER_MESSAGE + identifier));
			messaging.setAndroidUserMessage(request.getParameter(FIELD_ANDROID_USER_MESSAGE + identifier));
		}
		return true;
	}

	/**
	 * Rebuilds the per-type application lists from the id sets that the AJAX add and remove
	 * actions edited. Only apps returned by getAppsForBYOProfile can be included, so any other id
	 * in an edit set is dropped. Example: edit set {4, 9} with only app 4 among the candidates
	 * leaves just app 4. The edit sets are reset afterwards.
	 */
	private boolean parseApps() {
		profile.clearApplications();
		for (MobileDeviceApp app : MobileDeviceAppHelper.getAppsForBYOProfile(profile, false)) {
			for (BYOProfile.ApplicationType appType : BYOProfile.ApplicationType.values()) {
				if (profile.getAppsForEdit(appType).contains(app.getID())) {
					profile.getApplications(appType).add(app);
				}
			}
		}
		profile.resetAppsForEdit();
		return true;
	}

	private boolean readGeneralChanges() {
		boolean ok = true;
		
		// A checkbox again: enabled exactly when the parameter is present.
		profile.setEnabled(request.getParameter(FIELD_ENABLED) != null);
		profile.setDescription(request.getParameter(FIELD_DESCRIPTION));
		
		String siteId = request.getParameter(FIELD_SITE);
		// A non-numeric site value throws here. This early return skips the site and name reads
		// and reports one General error.
		if (siteId != null && Integer.parseInt(siteId) == BYOProfileHelper.NO_SITES_AVAILABLE) {
			// -2 means there were no sites to choose from
			jamfLog.error("no sites available for byo profile create. shouldn't be here under normal use");
			addErrorToRequest(FIELD_SITE, "", TAB_OPTIONS, SIDE_TAB_GENERAL, null, null);
			generalTabErrorCount++;
			return false;
		}
		// Only a full-access user on a site-aware server can change the site. For anyone else the
		// profile keeps its current site.
		if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
			jamfLog.debug("Setting SiteID to :" + request.getParameter(BYOProfileHTMLResponse.FIELD_SITE));
			profile.setSiteForEdit(request.getParameter(BYOProfileHTMLResponse.FIELD_SITE));
			jamfLog.debug("SiteID:" + profile.getSite().getID());
		}
		
		profile.setName(request.getParameter(FIELD_DISPLAY_NAME));
		
		// An empty name is an error that still lets the method finish. It raises
		// generalTabErrorCount, which prepareObjectView shows as errorsGeneral.
		if (profile.getName().equals("")) {
			ok = false;
			generalTabErrorCount++;
			addErrorToRequest(FIELD_DISPLAY_NAME, "", TAB_OPTIONS, SIDE_TAB_GENERAL, null, null);
		}
		
		return ok;
	}
	
	private boolean readPasscode() {
		// A section that was never configured has nothing to read and counts as valid; the other
		// section readers open the same way.
		if (!profile.isPasscodeConfigured()) {
			return true;
		}
		
		boolean errorFound = false;
		// The request is read with no owner and no certificate list, so every passcode payload
		// reads the same unsuffixed fields.
		for (Payload payload : profile.getPasscodeConfiguration()) {
			Passcode oldPasscode = (Passcode) payload;
			Passcode passcode = new Passcode();
			
			passcode.readObjectChangesFromRequest(request, null, null);
			if (passcode.getErrorCount() > 0) {
				errorFound = true;
			}
			
			// Compares the nine passcode settings; when all match, the stored payload is kept
			// untouched.
			if (
					(oldPasscode.isAllowSimple() == passcode.isAllowSimple()) &&
							(oldPasscode.isRequireAlphanumeric() == passcode.isRequireAlphanumeric()) &&
							(oldPasscode.getMinLength() == passcode.getMinLength()) &&
							(oldPasscode.getMinComplexChars() == passcode.getMinComplexChars()) &&
							(oldPasscode.getMaxPINAgeInDays() == passcode.getMaxPINAgeInDays()) &&
							(oldPasscode.getMaxInactivity() == passcode.getMaxInactivity()) &&
							(oldPasscode.getPinHistory() == passcode.getPinHistory()) &&
							(oldPasscode.getMaxGracePeriod() == passcode.getMaxGracePeriod()) &&
							(oldPasscode.getMaxFailedAttempts() == passcode.getMaxFailedAttempts())
					) {
				continue;
			}
			
			// On any difference the section is replaced by a fresh Configuration holding only the
			// new passcode, with the id reset to -1. Failing to add it aborts the whole read with
			// false.
			Configuration config = new Configuration(DeviceType.IOS, profile, passcode);
			try {
				config.addPayload(passcode);
				profile.setPasscodeConfiguration(config);
				profile.setPasscodeConfigurationId(-1);
			} catch (ConfigurationProfileException e) {
				jamfLog.error("couldnt add passcode config", e);
				return false;
			}
			
		}	
		return !errorFound;
	}

	/**
	 * The pattern shared with the calendar, contacts, subscribed-calendar, Wi-Fi, VPN and Exchange
	 * readers. For each stored payload it builds a new one seeded with stored values, reads the
	 * request into it and compares the two field by field. Unchanged payloads keep the stored
	 * object, while changed ones mark the section changed and use the new object.
	 */
	private boolean readEmail() {
		if (!profile.isEmailConfigured()) {
			return true;
		}
		
		boolean changed = false;
		boolean errorFound = false;

		List<Payload> payloads = new ArrayList<Payload>();
		for (Payload payload : profile.getEmailConfiguration()) {
			Email oldMail = (Email) payload;
			Email mail = new Email();
			// The passwords are copied before the request is read, so the new object starts with
			// the stored passwords. The password comparisons below then differ only if the read
			// replaces them.
			mail.setIncomingPassword(oldMail.getIncomingPassword());
			mail.setOutgoingPassword(oldMail.getOutgoingPassword());
			mail.readObjectChangesFromRequest(request, this, null);
			if (mail.getErrorCount() > 0) {
				errorFound = true;
			}
			
			if (
					(equals(mail.getEmailAccountDescription(), oldMail.getEmailAccountDescription())) &&
							(equals(mail.getEmailAccountType(), oldMail.getEmailAccountType())) &&
							(equals(mail.getIncomingMailServerIMAPPathPrefix(), oldMail.getIncomingMailServerIMAPPathPrefix())) &&
							(equals(mail.getEmailAccountName(), oldMail.getEmailAccountName())) &&
							(equals(mail.getEmailAddress(), oldMail.getEmailAddress())) &&
							(equals(mail.getSMIMESigningCertificateUUID(), oldMail.getSMIMESigningCertificateUUID())) &&
							(equals(mail.getSMIMEEncryptionCertificateUUID(), oldMail.getSMIMEEncryptionCertificateUUID())) &&
							(equals(mail.getIncomingMailServerHostName(), oldMail.getIncomingMailServerHostName())) &&
							(equals(mail.getIncomingMailServerPortNumber(), oldMail.getIncomingMailServerPortNumber())) &&
							(equals(mail.getIncomingMailServerAuthentication(), oldMail.getIncomingMailServerAuthentication())) &&
							(equals(mail.getIncomingMailServerUsername(), oldMail.getIncomingMailServerUsername())) &&
							(equals(mail.getIncomingPassword(), oldMail.getIncomingPassword())) &&
							(equals(mail.getOutgoingMailServerHostName(), oldMail.getOutgoingMailServerHostName())) &&
							(equals(mail.getOutgoingMailServerPortNumber(), oldMail.getOutgoingMailServerPortNumber())) &&
							(equals(mail.getOutgoingMailServerAuthentication(), oldMail.getOutgoingMailServerAuthentication())) &&
							(equals(mail.getOutgoingMailServerUsername(), oldMail.getOutgoingMailServerUsername())) &&
							(equals(mail.getOutgoingPassword(), oldMail.getOutgoingPassword())) &&
							(mail.isPreventMove() == oldMail.isPreventMove()) &&
							(mail.isDisableMailRecentsSyncing() == oldMail.isDisableMailRecentsSyncing()) &&
							(mail.isPreventMove() == oldMail.isPreventMove()) &&
							(mail.isPreventAppSheet() == oldMail.isPreventAppSheet()) &&
							(mail.isSMIMEEnabled() == oldMail.isSMIMEEnabled()) &&
							(mail.isIncomingMailServerUseSSL() == oldMail.isIncomingMailServerUseSSL()) &&
							(mail.isOutgoingMailServerUseSSL() == oldMail.isOutgoingMailServerUseSSL()) &&
							(mail.isPreventMove() == oldMail.isPreventMove()) &&
							(
									mail.isOutgoingPasswordSameAsIncomingPassword() ==
											oldMail.isOutgoingPasswordSameAsIncomingPassword()
							)
					) {
				// errorFound stays true once any payload has failed. From then on even unchanged
				// payloads keep the freshly read object, whose error count prepareObjectView sums
				// for the tab.
				if (errorFound) {
					payloads.add(mail);
				} else {
					payloads.add(oldMail);
				}
			} else {
				changed = true;
				payloads.add(mail);
			}
		}
		// One changed payload is enough to replace the whole section's Configuration, with its id
		// reset to -1.
		if (changed) {
			Configuration config = new Configuration(DeviceType.IOS, profile, new Email());
			profile.setEmailConfiguration(config);
			profile.setEmailConfigurationId(-1);
		}
		// The rebuilt list is always written back, to the new Configuration or the existing one,
		// so the payload order matches the request order.
		profile.getEmailConfiguration().setPayloadContent(payloads);
		return !errorFound;
	}
	
	private boolean readCalendar() {
		if (!profile.isCalendarConfigured()) {
			return true;
		}
		
		boolean changed = false;
		boolean errorFound = false;

		List<Payload> payloads = new ArrayList<Payload>();
		for (Payload payload : profile.getCalendarConfiguration()) {
			CalDav oldCal = (CalDav) payload;
			CalDav cal = new CalDav();
			// Stored password seeded first, as in readEmail.
			cal.setCalDAVPassword(oldCal.getCalDAVPassword());
			// The profile's certificate payloads go in as the third argument; readEmail passes
			// null there.
			cal.readObjectChangesFromRequest(request, this, profile.getCertificatePayloads());
			if (cal.getErrorCount() > 0) {
				errorFound = true;
			}
			
			if (
					equals(cal.getCalDAVAccountDescription(), oldCal.getCalDAVAccountDescription()) &&
							equals(cal.getCalDAVHostName(), oldCal.getCalDAVHostName()) &&
							equals(cal.getCalDAVPort(), oldCal.getCalDAVPort()) &&
							equals(cal.getCalDAVPrincipalURL(), oldCal.getCalDAVPrincipalURL()) &&
							equals(cal.getCalDAVUsername(), oldCal.getCalDAVUsername()) &&
							equals(cal.getCalDAVPassword(), oldCal.getCalDAVPassword()) &&
							cal.isCalDAVUseSSL() == oldCal.isCalDAVUseSSL()
					) {
				if (errorFound) {
					payloads.add(cal);
				} else {
					payloads.add(oldCal);
				}
			} else {
				changed = true;
				payloads.add(cal);
			}
		}
		if (changed) {
			Configuration config = new Configuration(DeviceType.IOS, profile, new CalDav());
			profile.setCalendarConfiguration(config);
			profile.setCalendarConfigurationId(-1);
		}
		profile.getCalendarConfiguration().setPayloadContent(payloads);
		return !errorFound;
	}
	
	private boolean readContacts() {
		if (!profile.isContactsConfigured()) {
			return true;
		}
		
		boolean changed = false;
		boolean errorFound = false;

		List<Payload> payloads = new ArrayList<Payload>();
		for (Payload payload : profile.getContactsConfiguration()) {
			CardDav oldCard = (CardDav) payload;
			CardDav card = new CardDav();
			// Stored CardDAV password seeded before the read, as in readCalendar.
			card.setCardDAVPassword(oldCard.getCardDAVPassword());
			card.readObjectChangesFromRequest(request, this, profile.getCertificatePayloads());
			if (card.getErrorCount() > 0) {
				errorFound = true;
			}
			
			if (
					equals(card.getCardDAVAccountDescription(), oldCard.getCardDAVAccountDescription()) &&
							equals(card.getCardDAVHostName(), oldCard.getCardDAVHostName()) &&
							equals(card.getCardDAVPort(), oldCard.getCardDAVPort()) &&
							equals(card.getCardDAVPrincipalURL(), oldCard.getCardDAVPrincipalURL()) &&
							equals(card.getCardDAVUsername(), oldCard.getCardDAVUsername()) &&
							equals(card.getCardDAVPassword(), oldCard.getCardDAVPassword()) &&
							card.isCardDAVUseSSL() == oldCard.isCardDAVUseSSL()
					) {
				if (errorFound) {
					payloads.add(card);
				} else {
					payloads.add(oldCard);
				}
			} else {
				changed = true;
				payloads.add(card);
			}
		}
		if (changed) {
			Configuration config = new Configuration(DeviceType.IOS, profile, new CardDav());
			profile.setContactsConfiguration(config);
			profile.setContactsConfigurationId(-1);
		}
		profile.getContactsConfiguration().setPayloadContent(payloads);
		return !errorFound;
	}

	private boolean readSubscribedCalendars() {
		if (!profile.isSubscribedCalendarsConfigured()) {
			return true;
		}
		
		boolean changed = false;
		boolean errorFound = false;

		List<Payload> payloads = new ArrayList<Payload>();
		for (Payload payload : profile.getSubscribedCalendarsConfiguration()) {
			SubscriptionCalendars oldSc = (SubscriptionCalendars) payload;
			SubscriptionCalendars sc = new SubscriptionCalendars();
			// Stored subscription password seeded before the read, as in readCalendar.
			sc.setSubCalAccountPassword(oldSc.getSubCalAccountPassword());
			sc.readObjectChangesFromRequest(request, this, profile.getCertificatePayloads());
			if (sc.getErrorCount() > 0) {
				errorFound = true;
			}
			
			if (
					equals(sc.getSubCalAccountDescription(), oldSc.getSubCalAccountDescription()) &&
							equals(sc.getSubCalAccountHostName(), oldSc.getSubCalAccountHostName()) &&
							equals(sc.getSubCalAccountUsername(), oldSc.getSubCalAccountUsername()) &&
							equals(sc.getSubCalAccountPassword(), oldSc.getSubCalAccountPassword()) &&
							sc.isSubCalAccountUseSSL() == oldSc.isSubCalAccountUseSSL()
					) {
				if (errorFound) {
					payloads.add(sc);
				} else {
					payloads.add(oldSc);
				}
			} else {
				changed = true;
				payloads.add(sc);
			}
		}
		if (changed) {
			Configuration config = new Configuration(DeviceType.IOS, profile, new SubscriptionCalendars());
			profile.setSubscribedCalendarsConfiguration(config);
			profile.setSubscribedCalendarsConfigurationId(-1);
		}
		profile.getSubscribedCalendarsConfiguration().setPayloadContent(payloads);
		return !errorFound;
	}

	private boolean readWifi() {
		if (!profile.isWifiConfigured()) {
			return true;
		}
		
		boolean changed = false;
		boolean errorFound = false;

		List<Payload> payloads = new ArrayList<Payload>();
		for (Payload payload : profile.getWifiConfiguration()) {
			WiFi oldWifi = (WiFi) payload;
			// Setting both objects to non-institutional keeps that flag out of the comparison,
			// consistent with how new Wi-Fi payloads are added.
			oldWifi.setInstitutional(false);

			WiFi wifi = new WiFi();
			wifi.setInstitutional(false);
			// The index and the three Hotspot 2.0 lists are edited through AJAX on the stored
			// payload, so they are carried across before the form is read.
			wifi.setIndex(oldWifi.getIndex());
			wifi.setInstitutional(false);
			wifi.setRoamingConsortiumOIs(oldWifi.getRoamingConsortiumOIs());
			wifi.setMCCAndMNCs(oldWifi.getMCCAndMNCs());
			wifi.setNAIRealmNames(oldWifi.getNAIRealmNames());
			// The new payload gets an EAP client only when the stored one has one, and only the
			// trusted server names, which are edited through AJAX, are copied into it.
			if (oldWifi.getEAPClientConfiguration() != null) {
				if (wifi.getEAPClientConfiguration() == null) {
					wifi.setEAPClientConfiguration(new EAPClient());
				}
				wifi.getEAPClientConfiguration().setTLSTrustedServerNames(oldWifi.getEAPClientConfiguration().getTLSTrustedServerNames());
			}

			wifi.setPassword(oldWifi.getPassword());
			wifi.setProxyPassword(oldWifi.getProxyPassword());
			wifi.readObjectChangesFromRequest(request, this, profile.getCertificatePayloads());
			if (wifi.getErrorCount() > 0) {
				errorFound = true;
			}
						
			// Compared with the null-safe equals helper, so lists and the EAP client configuration
			// are compared through their own equals methods.
			if (
					equals(wifi.getAuthenticationMethod(), oldWifi.getAuthenticationMethod()) &&
							equals(wifi.getDisplayedOperatorName(), oldWifi.getDisplayedOperatorName()) &&
							equals(wifi.getDomainName(), oldWifi.getDomainName()) &&
							equals(wifi.getEAPClientConfiguration(), oldWifi.getEAPClientConfiguration()) &&
							equals(wifi.getEncryptionType(), oldWifi.getEncryptionType()) &&
							equals(wifi.getInterface(), oldWifi.getInterface()) &&
							equals(wifi.getMCCAndMNCs(), oldWifi.getMCCAndMNCs()) &&
							equals(wifi.getNAIRealmNames(), oldWifi.getNAIRealmNames()) &&
							equals(wifi.getPasspointOption(), oldWifi.getPasspointOption()) &&
							equals(wifi.getPassword(), oldWifi.getPassword()) &&
							equals(wifi.getPayloadCertificateUUID(), oldWifi.getPayloadCertificateUUID()) &&
							equals(wifi.getPriority(), oldWifi.getPriority()) &&
							equals(wifi.getProxyPACURL(), oldWifi.getProxyPACURL()) &&
							equals(wifi.getProxyPassword(), oldWifi.getProxyPassword()) &&
							equals(wifi.getProxyServer(), oldWifi.getProxyServer()) &&
							equals(wifi.getProxyServerPort(), oldWifi.getProxyServerPort()) &&
							equals(wifi.getProxyType(), oldWifi.getProxyType()) &&
							equals(wifi.getProxyUsername(), oldWifi.getProxyUsername()) &&
							equals(wifi.getRoamingConsortiumOIs(), oldWifi.getRoamingConsortiumOIs()) &&
							equals(wifi.getSetupModes(), oldWifi.getSetupModes()) &&
							equals(wifi.getSSID_STR(), oldWifi.getSSID_STR()) &&
							wifi.is_UsingHotspot20() == oldWifi.is_UsingHotspot20() &&
							wifi.isAutoJoin() == oldWifi.isAutoJoin() &&
							wifi.isDirectoryAuthentication() == oldWifi.isDirectoryAuthentication() &&
							wifi.isEnterprise() == oldWifi.isEnterprise() &&
							wifi.isHIDDEN_NETWORK() == oldWifi.isHIDDEN_NETWORK() &&
							wifi.isIsHotspot() == oldWifi.isIsHotspot() &&
							wifi.isProxyPACFallbackAllowed() == oldWifi.isProxyPACFallbackAllowed() &&
							wifi.isServiceProviderRoamingEnabled() == oldWifi.isServiceProviderRoamingEnabled() &&
							wifi.isUseAsLoginWindowConfig() == oldWifi.isUseAsLoginWindowConfig()
					) {
				if (errorFound) {
					payloads.add(wifi);
				} else {
					payloads.add(oldWifi);
				}
			} else {
				changed = true;
				payloads.add(wifi);
			}
		}
		if (changed) {
			Configuration config = new Configuration(DeviceType.IOS, profile, new WiFi());
			profile.setWifiConfiguration(config);
			profile.setWifiConfigurationId(-1);
		}
		profile.getWifiConfiguration().setPayloadContent(payloads);
		return !errorFound;
	}
	
	private boolean readVpn() {
		if (!profile.isVpnConfigured()) {
			return true;
		}
		
		boolean errorFound = false;

		List<Payload> payloads = new ArrayList<Payload>();
		
		boolean changed = false;
		for (Payload payload : profile.getVpnConfiguration()) {
			VPN oldVpn = (VPN) payload;
			VPN vpn = new VPN();
			
			
			// The index, Safari domains, VPN type and on-demand match domain lists are edited
			// outside the form, so they are copied from the stored payload first.
			vpn.setIndex(oldVpn.getIndex());
			vpn.setSafariDomains(oldVpn.getSafariDomains());
			
			vpn.setVPNType(oldVpn.getVPNType());

            vpn.setOnDemandMatchDomainsAlways(oldVpn.getOnDemandMatchDomainsAlways());
            vpn.setOnDemandMatchDomainsNever(oldVpn.getOnDemandMatchDomainsNever());
            vpn.setOnDemandMatchDomainsOnRetry(oldVpn.getOnDemandMatchDomainsOnRetry());

			// Custom data is copied entry by entry into the new VPN's own map through
			// addCustomData, not by handing over the stored map.
			for (Map.Entry<String, Object> entry : oldVpn.getCustomData().entrySet()) {
				vpn.addCustomData(entry.getKey(), entry.getValue());
			}

			vpn.setPassword(oldVpn.getPassword());
			vpn.setProxyPassword(oldVpn.getProxyPassword());
			vpn.readObjectChangesFromRequest(request, this, profile.getCertificatePayloads());
			if (vpn.getErrorCount() > 0) {
				errorFound = true;
			}
			
			// More than fifty settings are compared. Any single difference, including in the
			// copied lists after the request read, counts the payload as changed.
			if (
					equals(vpn.get_EAP(), oldVpn.get_EAP()) &&
							equals(vpn.get_IPSec(), oldVpn.get_IPSec()) &&
							equals(vpn.get_IPv4(), oldVpn.get_IPv4()) &&
							equals(vpn.get_PPP(), oldVpn.get_PPP()) &&
							equals(vpn.get_Proxies(), oldVpn.get_Proxies()) &&
							equals(vpn.get_VendorConfig(), oldVpn.get_VendorConfig()) &&
							equals(vpn.get_VPN(), oldVpn.get_VPN()) &&
							equals(vpn.getAccount(), oldVpn.getAccount()) &&
							equals(vpn.getAuthenticationMethod(), oldVpn.getAuthenticationMethod()) &&
							equals(vpn.getCleanVPNSubType(), oldVpn.getCleanVPNSubType()) &&
							equals(vpn.getConnectionName(), oldVpn.getConnectionName()) &&
							equals(vpn.getConnectionType(), oldVpn.getConnectionType()) &&
							equals(vpn.getCustomData(), oldVpn.getCustomData()) &&
							equals(vpn.getDisconnectOnIdle(), oldVpn.getDisconnectOnIdle()) &&
							equals(vpn.getDisconnectOnIdleTimer(), oldVpn.getDisconnectOnIdleTimer()) &&
							equals(vpn.getEncryptionLevel(), oldVpn.getEncryptionLevel()) &&
							equals(vpn.getGroupName(), oldVpn.getGroupName()) &&
							equals(vpn.getIncludeUserPin(), oldVpn.getIncludeUserPin()) &&
							equals(vpn.getIPPayloadCertificateUUID(), oldVpn.getIPPayloadCertificateUUID()) &&
							equals(vpn.getLoginGroupOrDomain(), oldVpn.getLoginGroupOrDomain()) &&
							equals(vpn.getOnDemandDomains(), oldVpn.getOnDemandDomains()) &&
							equals(vpn.getOnDemandEnabled(), oldVpn.getOnDemandEnabled()) &&
							equals(vpn.getOnDemandMatchAppEnabled(), oldVpn.getOnDemandMatchAppEnabled()) &&
							equals(vpn.getOnDemandMatchDomainsAlways(), oldVpn.getOnDemandMatchDomainsAlways()) &&
							equals(vpn.getOnDemandMatchDomainsNever(), oldVpn.getOnDemandMatchDomainsNever()) &&
							equals(vpn.getOnDemandMatchDomainsOnRetry(), oldVpn.getOnDemandMatchDomainsOnRetry()) &&
							equals(vpn.getOverridePrimary(), oldVpn.getOverridePrimary()) &&
							equals(vpn.getPassword(), oldVpn.getPassword()) &&
							equals(vpn.getPayloadCertificateUUID(), oldVpn.getPayloadCertificateUUID()) &&
							equals(vpn.getPromptForPassword(), oldVpn.getPromptForPassword()) &&
							equals(vpn.getProxyAuthentication(), oldVpn.getProxyAuthentication()) &&
							equals(vpn.getProxyPassword(), oldVpn.getProxyPassword()) &&
							equals(vpn.getProxyPort(), oldVpn.getProxyPort()) &&
							equals(vpn.getProxyServerURL(), oldVpn.getProxyServerURL()) &&
							equals(vpn.getProxySetup(), oldVpn.getProxySetup()) &&
							equals(vpn.getRealm(), oldVpn.getRealm()) &&
							equals(vpn.getRole(), oldVpn.getRole()) &&
							equals(vpn.getSafariDomains(), oldVpn.getSafariDomains()) &&
							equals(vpn.getSendAllTraffic(), oldVpn.getSendAllTraffic()) &&
							equals(vpn.getServer(), oldVpn.getServer()) &&
							equals(vpn.getSharedSecret(), oldVpn.getSharedSecret()) &&
							equals(vpn.getUseHybridAuthentication(), oldVpn.getUseHybridAuthentication()) &&
							equals(vpn.getUserAuthenticationRadio(), oldVpn.getUserAuthenticationRadio()) &&
							equals(vpn.getUserAuthenticationRadioString(), oldVpn.getUserAuthenticationRadioString()) &&
							equals(vpn.getUserDefinedName(), oldVpn.getUserDefinedName()) &&
							equals(vpn.getVpn_subtype(), oldVpn.getVpn_subtype()) &&
							equals(vpn.getVPNPayloadCertificateUUID(), oldVpn.getVPNPayloadCertificateUUID()) &&
							equals(vpn.getVPNSubType(), oldVpn.getVPNSubType()) &&
							equals(vpn.getVPNType(), oldVpn.getVPNType()) &&
							equals(vpn.getVPNUUID(), oldVpn.getVPNUUID()) &&
							equals(vpn.isOnDemandMatchAppEnabled(), oldVpn.isOnDemandMatchAppEnabled()) &&
							vpn.isOverridePrimary() == oldVpn.isOverridePrimary() &&
							vpn.isUseForPerAppVPN() == oldVpn.isUseForPerAppVPN()
					) {
				if (errorFound) {
					payloads.add(vpn);
				} else {
					payloads.add(oldVpn);
				}
			} else {
				changed = true;
				payloads.add(vpn);
			}					
		}
		if (changed) {
			Configuration config = new Configuration(DeviceType.IOS, profile, new VPN());
			profile.setVpnConfiguration(config);
			profile.setVpnConfigurationId(-1);
		}
		profile.getVpnConfiguration().setPayloadContent(payloads);
		return !errorFound;
	}

	/**
	 * Exchange reader, following the readEmail pattern. It also seeds the index and the
	 * certificate password along with the account password.
	 */
	public boolean readExchange() {
		if (!profile.isExchangeConfigured()) {
			return true;
		}
		
		List<Payload> payloads = new ArrayList<Payload>();
		
		boolean changed = false;
		boolean errorFound = false;

		for (Payload payload : profile.getExchangeConfiguration()) {
			ExchangeActiveSync oldEas = (ExchangeActiveSync) payload;
			ExchangeActiveSync eas = new ExchangeActiveSync();
			eas.setIndex(oldEas.getIndex());
			eas.setCertificatePassword(oldEas.getCertificatePassword());
			eas.setPassword(oldEas.getPassword());
			
			eas.readObjectChangesFromRequest(request, this, profile.getCertificatePayloads());
			if (eas.getErrorCount() > 0) {
				errorFound = true;
			}
			
			if (
					equals(eas.getCertificate(), oldEas.getCertificate()) &&
							equals(eas.getCertificateName(), oldEas.getCertificateName()) &&
							equals(eas.getCertificatePassword(), oldEas.getCertificatePassword()) &&
							equals(eas.getEmailAddress(), oldEas.getEmailAddress()) &&
							equals(eas.getHost(), oldEas.getHost()) &&
							equals(eas.getMailNumberOfPastDaysToSync(), oldEas.getMailNumberOfPastDaysToSync()) &&
							equals(eas.getPassword(), oldEas.getPassword()) &&
							equals(eas.getPayloadCertificateUUID(), oldEas.getPayloadCertificateUUID()) &&
							equals(eas.getPayloadDisplayName(), oldEas.getPayloadDisplayName()) &&
							equals(eas.getSMIMEEncryptionCertificateUUID(), oldEas.getSMIMEEncryptionCertificateUUID()) &&
							equals(eas.getSMIMESigningCertificateUUID(), oldEas.getSMIMESigningCertificateUUID()) &&
							equals(eas.getUserName(), oldEas.getUserName()) &&
							eas.isDisableMailRecentsSyncing() == oldEas.isDisableMailRecentsSyncing() &&
							eas.isPreventAppSheet() == oldEas.isPreventAppSheet() &&
							eas.isPreventMove() == oldEas.isPreventMove() &&
							eas.isSMIMEEnabled() == oldEas.isSMIMEEnabled() &&
							eas.isSSL() == oldEas.isSSL()
					) {
				if (errorFound) {
					payloads.add(eas);
				} else {
					payloads.add(oldEas);
				}
			} else {
				changed = true;
				payloads.add(eas);
			}
		}
		if (changed) {
			Configuration config = new Configuration(DeviceType.IOS, profile, new ExchangeActiveSync());
			profile.setExchangeConfiguration(config);
			profile.setExchangeConfigurationId(-1);
		}
		profile.getExchangeConfiguration().setPayloadContent(payloads);
		return !errorFound;
	}
	
	/**
	 * Unlike the other readers, this one reads the request straight into the stored Credentials
	 * objects and keeps no old copy. Only the display name and the password are compared. On a
	 * change, a new Configuration takes over the same list and its id is reset to -1.
	 */
	public boolean readCertificates() {
		if (!profile.isCertificateConfigured()) {
			return true;
		}
		
		boolean changed = false;
		boolean errorFound = false;
		for (Payload payload : profile.getCertificateConfiguration()) {
			Credentials credentials = (Credentials) payload;
			String oldName = credentials.getPayloadDisplayName();
			String oldPassword = credentials.getPassword();
			credentials.readObjectChangesFromRequest(request, this, profile.getCertificatePayloads());
			if (credentials.getErrorCount() > 0) {
				errorFound = true;
			}
			if (
					equals(credentials.getPassword(), oldPassword) &&
							equals(credentials.getPayloadDisplayName(), oldName)
					) {
				// no change
			} else {
				changed = true;
			}
		}
		if (changed) {
			Configuration config = new Configuration(DeviceType.IOS, profile, new Credentials());
			config.setPayloadContent(profile.getCertificateConfiguration().getPayloadContent());
			profile.setCertificateConfiguration(config);
			profile.setCertificateConfigurationId(-1);
		}
		return !errorFound;
	}

	/**
	 * Null-safe equality: two nulls are equal, and null against any non-null value is not.
	 * Example: equals(null, "") is false, while equals("a", "a") is true.
	 */
	private boolean equals(Object first, Object second) {
		if (first == null) {
			return second == null;
		}
		return first.equals(second);
	}
	
	/**
	 * Each triple holds a display label, a payload type string and the user action that adds that
	 * payload. The actions match the branches in respondToCustomAction, and the type strings match
	 * the ones RemovePayload accepts. Certificates use the primary Credentials type.
	 */
	private List<Triple<String, String, String>> getPayloadOptions() {
		List<Triple<String, String, String>> payloadOptions = new ArrayList<Triple<String, String, String>>();

		payloadOptions.add(new Triple<String, String, String>("Passcode", "com.apple.mobiledevice.passwordpolicy", FIELD_CONFIGURE_PASSCODE));
		payloadOptions.add(new Triple<String, String, String>("Wi-Fi", "com.apple.wifi.managed", FIELD_CONFIGURE_WIFI));
		payloadOptions.add(new Triple<String, String, String>("VPN", "com.apple.vpn.managed", FIELD_CONFIGURE_VPN));
		payloadOptions.add(new Triple<String, String, String>("Exchange ActiveSync (iOS only)", "com.apple.eas.account", FIELD_CONFIGURE_EXCHANGE_ACTIVE_SYNC));
		payloadOptions.add(new Triple<String, String, String>("Mail (iOS only)", "com.apple.mail.managed", FIELD_CONFIGURE_MAIL));
		payloadOptions.add(new Triple<String, String, String>("Calendar (iOS only)", "com.apple.caldav.account", FIELD_CONFIGURE_CALENDAR));
		payloadOptions.add(new Triple<String, String, String>("Contacts (iOS only)", "com.apple.carddav.account", FIELD_CONFIGURE_CONTACTS));
		payloadOptions.add(new Triple<String, String, String>("Subscribed Calendars (iOS only)", "com.apple.subscribedcalendar.account", FIELD_CONFIGURE_SUBSCRIBED_CALENDARS));
		payloadOptions.add(new Triple<String, String, String>("Certificate", Credentials.PayloadType, FIELD_CONFIGURE_CERTIFICATE));
		return payloadOptions;
	}
	
	/**
	 * Collects every payload of every section into one list in a fixed order, for
	 * prepareObjectView's error totals. Sections whose Configuration is null add nothing.
	 */
	private List<Payload> getPayloads() {
		List<Payload> payloads = new ArrayList<Payload>();
		addPayload(profile.getPasscodeConfiguration(), payloads);
		addPayload(profile.getWifiConfiguration(), payloads);
		addPayload(profile.getVpnConfiguration(), payloads);
		addPayload(profile.getExchangeConfiguration(), payloads);
		addPayload(profile.getCertificateConfiguration(), payloads);
		addPayload(profile.getEmailConfiguration(), payloads);
		addPayload(profile.getContactsConfiguration(), payloads);
		addPayload(profile.getCalendarConfiguration(), payloads);
		addPayload(profile.getSubscribedCalendarsConfiguration(), payloads);
		return payloads;
	}
	
	private void addPayload(Configuration configuration, List<Payload> payloads) {
		if (configuration != null) {
			payloads.addAll(configuration.getPayloadContent());
		}
	}
}
