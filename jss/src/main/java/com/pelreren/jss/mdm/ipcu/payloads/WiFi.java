/*
 * Holds one managed Wi-Fi network for a configuration profile and moves it between three forms:
 * the web form, the profile XML and small AJAX XML replies. readObjectChangesFromRequest copies
 * the form fields into this object, with each field name suffixed by the network's index, and
 * counts and reports bad input through reportError. appendXML writes the values back out after the
 * inherited network keys, choosing the proxy and hotspot keys from the current options. The ajax
 * methods edit the Hotspot 2.0 string lists, the EAP trusted server names and the Fastlane app
 * list in place, and each answers with the whole resulting list. The setters that take a Node load
 * values parsed from an existing profile.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.vpn.VPNEnums.ProxySetupTypeOption;
import com.pelreren.jss.mdm.ipcu.payloads.wifi.EAPClient;
import com.pelreren.jss.mdm.ipcu.payloads.wifi.QoSMarkingPolicy;
import com.pelreren.jss.mdm.ipcu.payloads.wifi.WiFiEnums.PasspointOption;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.app.searchableapps.SearchableApp;
import com.pelreren.jss.objects.app.searchableapps.SearchableAppHelper;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Wi-Fi network: the network settings it shares with a wired network (encryption, EAP, proxy
 * type, setup modes) plus the SSID, password, proxy details, Hotspot 2.0 / Passpoint settings and
 * the Fastlane QoS marking policy.
 */
public class WiFi extends Network
{
    public static final String PayloadType = "com.apple.wifi.managed";

    /**
     * Side tab named in every error that reportError adds to the response, so the page can point
     * at the Wi-Fi section.
     */
    public static final String SIDE_TAB_WIFI = "Wi-Fi";
    /**
     * Base names of the form parameters. readObjectChangesFromRequest appends "_" plus the network
     * index to each of them, so network 0 reads FIELD_WIFI_SSID_0. The EAP type and trusted
     * certificate names get one more segment before that suffix.
     */
    public static final String FIELD_WIFI_SSID = "FIELD_WIFI_SSID";
    public static final String FIELD_WIFI_HIDDEN_NETWORK = "FIELD_WIFI_HIDDEN_NETWORK";
    public static final String FIELD_WIFI_AUTO_JOIN = "FIELD_WIFI_AUTO_JOIN";
    public static final String FIELD_WIFI_ENCRYPTION_TYPE = "FIELD_WIFI_ENCRYPTION_TYPE";
    public static final String FIELD_WIFI_PASSWORD = "FIELD_WIFI_PASSWORD";
    public static final String FIELD_WIFI_CERTIFICATE = "FIELD_WIFI_CERTIFICATE";
    public static final String FIELD_WIFI_PRIORITY = "FIELD_WIFI_PRIORITY";
    public static final String FIELD_WIFI_LOGIN_WINDOW = "FIELD_WIFI_LOGIN_WINDOW";
    public static final String FIELD_WIFI_PROXY_TYPE = "FIELD_WIFI_PROXY_TYPE";
    public static final String FIELD_WIFI_PROXY_SERVER = "FIELD_WIFI_PROXY_SERVER";
    public static final String FIELD_WIFI_PROXY_PORT = "FIELD_WIFI_PROXY_PORT";
    public static final String FIELD_WIFI_PROXY_USERNAME = "FIELD_WIFI_PROXY_USERNAME";
    public static final String FIELD_WIFI_PROXY_PASSWORD = "FIELD_WIFI_PROXY_PASSWORD";
    public static final String FIELD_WIFI_PROXY_PAC_URL = "FIELD_WIFI_PROXY_PAC_URL";
    public static final String FIELD_WIFI_PROXY_PAC_FALLBACK = "FIELD_WIFI_PROXY_PAC_FALLBACK";
    public static final String FIELD_WIFI_PASSPOINT_OPTION = "FIELD_WIFI_PASSPOINT_OPTION";
    public static final String FIELD_WIFI_DOMAIN_NAME = "FIELD_WIFI_DOMAIN_NAME";
    public static final String FIELD_WIFI_OPERATOR_NAME = "FIELD_WIFI_OPERATOR_NAME";
    public static final String FIELD_WIFI_ROAMING_ENABLED = "FIELD_WIFI_ROAMING_ENABLED";
    public static final String FIELD_WIFI_EAP_TYPE = "FIELD_WIFI_EAP_TYPE";
    public static final String FIELD_WIFI_EAP_USERNAME = "FIELD_WIFI_EAP_USERNAME";
    public static final String FIELD_WIFI_EAP_PASSWORD = "FIELD_WIFI_EAP_PASSWORD";
    public static final String FIELD_WIFI_EAP_OUTER_IDENTITY = "FIELD_WIFI_EAP_OUTER_IDENTITY";
    public static final String FIELD_WIFI_EAP_INNER_AUTHENTICATION = "FIELD_WIFI_EAP_INNER_AUTHENTICATION";
    public static final String FIELD_WIFI_EAP_TRUSTED_CERTIFICATE = "FIELD_WIFI_EAP_TRUSTED_CERTIFICATE";
    public static final String FIELD_WIFI_FASTLANE_OPTION = "FIELD_WIFI_FASTLANE_OPTION";

    /** EAP types offered on the page. */
    private static final int[] EAP_TYPES = { 13, 17, 18, 21, 23, 25, 43 };

    private String SSID_STR;
    private String Password;
    private int Priority;
    private String ProxyServer;
    private int ProxyServerPort;
    private String ProxyUsername;
    private String ProxyPassword;
    private String ProxyPACURL;
    private boolean ProxyPACFallbackAllowed;
    /**
     * Decides which hotspot keys appendXML writes. STANDARD writes none, LEGACY writes the hotspot
     * block, and PASSPOINT writes the hotspot block plus _UsingHotspot20.
     */
    private PasspointOption passpointOption;
    private String DomainName;
    private String DisplayedOperatorName;
    private boolean ServiceProviderRoamingEnabled;
    /**
     * The three Hotspot 2.0 lists are edited in place by the ajax methods. Their getters return
     * these same lists rather than copies.
     */
    private List<String> RoamingConsortiumOIs;
    private List<String> NAIRealmNames;
    private List<String> MCCAndMNCs;
    private QoSMarkingPolicy qosMarkingPolicy;
    /**
     * When false, the login window checkbox is not read from the form, so the current login window
     * setting is kept.
     */
    private boolean institutional = true;

    public WiFi()
    {
        // Every new network starts with the STANDARD passpoint option, empty hotspot lists and a
        // QoS policy built from empty default data.
        super("");
        setPayloadType(PayloadType);
        setPayloadDisplayName("Wi-Fi");
        setInterface("BuiltInWireless");
        passpointOption = PasspointOption.STANDARD;
        RoamingConsortiumOIs = new ArrayList<String>();
        NAIRealmNames = new ArrayList<String>();
        MCCAndMNCs = new ArrayList<String>();
        qosMarkingPolicy = new QoSMarkingPolicy(new DefaultData());
        removeEAPClientConfiguration();
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The inherited network keys are written first. The Wi-Fi keys follow in a fixed order,
        // and the QoS marking policy comes last.
        super.appendXML(doc, parent, device, configuration);
        XMLFormatUtility.appendValue(SSID_STR, "SSID_STR", doc, parent);
        XMLFormatUtility.appendValue(Password, "Password", doc, parent, true);
        XMLFormatUtility.appendValue(Priority, "Priority", doc, parent, true);
        // Only the keys for the active proxy type are written: server, port and credentials for
        // Manual, or the PAC URL and fallback flag for Auto. Any other proxy type writes no proxy
        // keys, even when the proxy fields hold values.
        if (getProxyType() == ProxySetupTypeOption.Manual)
        {
            XMLFormatUtility.appendValue(ProxyServer, "ProxyServer", doc, parent, true);
            XMLFormatUtility.appendValue(ProxyServerPort, "ProxyServerPort", doc, parent, true);
            XMLFormatUtility.appendValue(ProxyUsername, "ProxyUsername", doc, parent, true);
            XMLFormatUtility.appendValue(ProxyPassword, "ProxyPassword", doc, parent, true);
        }
        else if (getProxyType() == ProxySetupTypeOption.Auto)
        {
            XMLFormatUtility.appendValue(ProxyPACURL, "ProxyPACURL", doc, parent, true);
            XMLFormatUtility.appendValue(ProxyPACFallbackAllowed, "ProxyPACFallbackAllowed", doc, parent);
        }
        // IsHotspot is written as true for both LEGACY and PASSPOINT. On reading back,
        // setIsHotspot and set_UsingHotspot20 turn these keys into the same option again.
        if (passpointOption != PasspointOption.STANDARD)
        {
            XMLFormatUtility.appendValue(true, "IsHotspot", doc, parent);
            XMLFormatUtility.appendValue(DomainName, "DomainName", doc, parent, true);
            XMLFormatUtility.appendValue(ServiceProviderRoamingEnabled, "ServiceProviderRoamingEnabled", doc, parent);
            XMLFormatUtility.appendValue(RoamingConsortiumOIs, "RoamingConsortiumOIs", doc, parent, true);
            XMLFormatUtility.appendValue(NAIRealmNames, "NAIRealmNames", doc, parent, true);
            XMLFormatUtility.appendValue(MCCAndMNCs, "MCCAndMNCs", doc, parent, true);
            XMLFormatUtility.appendValue(DisplayedOperatorName, "DisplayedOperatorName", doc, parent, true);
            if (passpointOption == PasspointOption.PASSPOINT)
            {
                XMLFormatUtility.appendValue(true, "_UsingHotspot20", doc, parent);
            }
        }
        qosMarkingPolicy.appendXML(doc, parent);
    }

    /**
     * Reads this network's fields (suffixed with its index) from the form. An SSID is required; a
     * password left out of the form keeps the current one.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        // The suffix ties each field to this network's index, which lets several networks share
        // one form.
        String suffix = "_" + getIndex();
        SSID_STR = request.getParameter(FIELD_WIFI_SSID + suffix);
        // A missing or empty SSID is stored as given and still counted as an error. The remaining
        // fields are read all the same, so every error on the form is reported in one pass.
        if (StringUtils.isEmpty(SSID_STR))
        {
            reportError(FIELD_WIFI_SSID + suffix, response);
        }
        // Checkboxes count as set when their parameter is present, whatever its value, and as
        // cleared when it is absent.
        setHIDDEN_NETWORK(request.getParameter(FIELD_WIFI_HIDDEN_NETWORK + suffix) != null);
        setAutoJoin(request.getParameter(FIELD_WIFI_AUTO_JOIN + suffix) != null);
        if (institutional)
        {
            setUseAsLoginWindowConfig(request.getParameter(FIELD_WIFI_LOGIN_WINDOW + suffix) != null);
        }
        // Encryption and proxy type change only when their parameter is present. Without it, the
        // current values are kept.
        String encryption = request.getParameter(FIELD_WIFI_ENCRYPTION_TYPE + suffix);
        if (encryption != null)
        {
            setEncryptionTypeFromHTML(encryption);
        }
        // A password parameter that is absent keeps the stored password. An empty one that is
        // present clears it.
        if (request.getParameter(FIELD_WIFI_PASSWORD + suffix) != null)
        {
            Password = request.getParameter(FIELD_WIFI_PASSWORD + suffix);
        }
        setPayloadCertificateUUID(request.getParameter(FIELD_WIFI_CERTIFICATE + suffix));
        // A blank priority becomes 0, and a non-numeric one also becomes 0 and is reported as an
        // error (see readInt).
        Priority = readInt(request, FIELD_WIFI_PRIORITY + suffix, response);

        String proxyType = request.getParameter(FIELD_WIFI_PROXY_TYPE + suffix);
        if (proxyType != null)
        {
            setProxyType(proxyType);
        }
        // The manual and PAC proxy fields are read whatever the proxy type is. appendXML decides
        // later which of them are written.
        ProxyServer = request.getParameter(FIELD_WIFI_PROXY_SERVER + suffix);
        ProxyServerPort = readInt(request, FIELD_WIFI_PROXY_PORT + suffix, response);
        ProxyUsername = request.getParameter(FIELD_WIFI_PROXY_USERNAME + suffix);
        if (request.getParameter(FIELD_WIFI_PROXY_PASSWORD + suffix) != null)
        {
            ProxyPassword = request.getParameter(FIELD_WIFI_PROXY_PASSWORD + suffix);
        }
        ProxyPACURL = request.getParameter(FIELD_WIFI_PROXY_PAC_URL + suffix);
        ProxyPACFallbackAllowed = request.getParameter(FIELD_WIFI_PROXY_PAC_FALLBACK + suffix) != null;
        // The server is checked against the proxy type set a few lines above, so switching to
        // Manual without a server reports an error on this form.
        if (getProxyType() == ProxySetupTypeOption.Manual && StringUtils.isEmpty(ProxyServer))
        {
            reportError(FIELD_WIFI_PROXY_SERVER + suffix, response);
        }

        // The option is always replaced from the form; what forString returns for a missing value
        // is decided by that enum.
        passpointOption = PasspointOption.forString(request.getParameter(FIELD_WIFI_PASSPOINT_OPTION + suffix));
        DomainName = request.getParameter(FIELD_WIFI_DOMAIN_NAME + suffix);
        DisplayedOperatorName = request.getParameter(FIELD_WIFI_OPERATOR_NAME + suffix);
        ServiceProviderRoamingEnabled = request.getParameter(FIELD_WIFI_ROAMING_ENABLED + suffix) != null;

        String fastlane = request.getParameter(FIELD_WIFI_FASTLANE_OPTION + suffix);
        // Both checks must pass before the value is parsed, so only a non-empty digit string such
        // as "2" reaches parseInt. A null or text value leaves the current Fastlane option
        // unchanged.
        if (StringUtils.isNumeric(fastlane) && StringUtils.isNotEmpty(fastlane))
        {
            qosMarkingPolicy.setFastlaneQoSMarkingOption(Integer.parseInt(fastlane));
        }

        // The EAP fields are read only when this network already has an EAP client configuration.
        // Otherwise those form fields are ignored.
        EAPClient eap = getEAPClientConfiguration();
        if (eap != null)
        {
            // The accepted types are rebuilt from scratch out of the checked boxes. For example,
            // checking 13 and 25 yields [13, 25] in the order of EAP_TYPES.
            List<Integer> types = new ArrayList<Integer>();
            for (int type : EAP_TYPES)
            {
                if (request.getParameter(FIELD_WIFI_EAP_TYPE + "_" + type + suffix) != null)
                {
                    types.add(type);
                }
            }
            eap.setAcceptEAPTypes(types);
            eap.setUserName(request.getParameter(FIELD_WIFI_EAP_USERNAME + suffix));
            // As with the Wi-Fi password, an EAP password parameter that is absent keeps the
            // stored one.
            if (request.getParameter(FIELD_WIFI_EAP_PASSWORD + suffix) != null)
            {
                eap.setUserPassword(request.getParameter(FIELD_WIFI_EAP_PASSWORD + suffix));
            }
            eap.setOuterIdentity(request.getParameter(FIELD_WIFI_EAP_OUTER_IDENTITY + suffix));
            eap.setTTLSInnerAuthentication(request.getParameter(FIELD_WIFI_EAP_INNER_AUTHENTICATION + suffix));
            // Trusted certificate anchors are rebuilt from one checkbox per certificate payload,
            // named with that payload's UUID. With no certificate payloads passed in, the anchors
            // become an empty list.
            List<String> anchors = new ArrayList<String>();
            if (certificatePayloads != null)
            {
                for (Payload certificate : certificatePayloads)
                {
                    if (request.getParameter(FIELD_WIFI_EAP_TRUSTED_CERTIFICATE + "_" + certificate.getPayloadUUID() + suffix) != null)
                    {
                        anchors.add(certificate.getPayloadUUID());
                    }
                }
            }
            eap.setPayloadCertificateAnchorUUID(anchors);
            // The error is raised only after all EAP settings are stored, so the object keeps the
            // submitted values even when no type was checked.
            if (types.isEmpty())
            {
                reportError(FIELD_WIFI_EAP_TYPE + suffix, response);
            }
        }
    }

    /**
     * Returns 0 for a missing or blank value. Otherwise the trimmed value is parsed when it is all
     * digits, so " 8080 " gives 8080. A sign or any other character, as in "-1" or "80a", reports
     * an error on this field and yields 0.
     */
    private int readInt(HttpServletRequest request, String field, HTMLResponse<? extends CRUDObject> response)
    {
        String value = request.getParameter(field);
        if (StringUtils.isBlank(value))
        {
            return 0;
        }
        if (StringUtils.isNumeric(value.trim()))
        {
            return Integer.parseInt(value.trim());
        }
        reportError(field, response);
        return 0;
    }

    /**
     * Every error raises the inherited error count. The response entry is added only when there is
     * a response, so a null response still counts errors without reporting them.
     */
    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        incrementErrorCount();
        if (response != null)
        {
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB_WIFI, null, null);
        }
    }

    // ----------------------------------------------------
    // AJAX lists

    public void ajaxEditOis(Document xmldoc, Element root, HttpServletRequest request)
    {
        // Each edit applies the change first and then lists the whole updated list in the reply,
        // so the page can redraw from it.
        editList(RoamingConsortiumOIs, request, "oi");
        readList(RoamingConsortiumOIs, xmldoc, root, "oi");
    }

    public void ajaxDeleteOis(Document xmldoc, Element root, HttpServletRequest request)
    {
        // Deletion removes only the first entry that equals the raw parameter. The value is not
        // trimmed, unlike in editList.
        RoamingConsortiumOIs.remove(request.getParameter("oi"));
        readList(RoamingConsortiumOIs, xmldoc, root, "oi");
    }

    public void ajaxReadOis(Document xmldoc, Element root)
    {
        readList(RoamingConsortiumOIs, xmldoc, root, "oi");
    }

    public void ajaxEditRealmNames(Document xmldoc, Element root, HttpServletRequest request)
    {
        editList(NAIRealmNames, request, "realmName");
        readList(NAIRealmNames, xmldoc, root, "realmName");
    }

    public void ajaxDeleteRealmNames(Document xmldoc, Element root, HttpServletRequest request)
    {
        NAIRealmNames.remove(request.getParameter("realmName"));
        readList(NAIRealmNames, xmldoc, root, "realmName");
    }

    public void ajaxReadRealmNames(Document xmldoc, Element root)
    {
        readList(NAIRealmNames, xmldoc, root, "realmName");
    }

    public void ajaxEditMccMncs(Document xmldoc, Element root, HttpServletRequest request)
    {
        editList(MCCAndMNCs, request, "mccMnc");
        readList(MCCAndMNCs, xmldoc, root, "mccMnc");
    }

    public void ajaxDeleteMccMncs(Document xmldoc, Element root, HttpServletRequest request)
    {
        MCCAndMNCs.remove(request.getParameter("mccMnc"));
        readList(MCCAndMNCs, xmldoc, root, "mccMnc");
    }

    public void ajaxReadMccMncs(Document xmldoc, Element root)
    {
        readList(MCCAndMNCs, xmldoc, root, "mccMnc");
    }

    /**
     * Edits the trusted server names of the EAP settings (created when missing).
     */
    public void ajaxEditTrustedCertificateChoice(Document xmldoc, Element root, HttpServletRequest request)
    {
        // An EAP client is created on first use, so adding a trusted server name also turns on the
        // EAP fields that readObjectChangesFromRequest reads.
        if (getEAPClientConfiguration() == null)
        {
            setEAPClientConfiguration(new EAPClient());
        }
        // The edits are made in place on the list that getTLSTrustedServerNames returns.
        List<String> names = getEAPClientConfiguration().getTLSTrustedServerNames();
        editList(names, request, "serverName");
        readList(names, xmldoc, root, "serverName");
    }

    public void ajaxDeleteTrustedCertificateChoice(Document xmldoc, Element root, HttpServletRequest request)
    {
        // With no EAP client there is nothing to delete and the reply stays empty.
        if (getEAPClientConfiguration() != null)
        {
            List<String> names = getEAPClientConfiguration().getTLSTrustedServerNames();
            names.remove(request.getParameter("serverName"));
            readList(names, xmldoc, root, "serverName");
        }
    }

    /**
     * Adds an app to the Fastlane whitelist (or replaces the one named by oldKey), remembering its
     * name for later searches.
     */
    public void ajaxEditRestrictedAppUsageApps(Document xmldoc, Element root, HttpServletRequest request)
    {
        List<String> apps = qosMarkingPolicy.getQoSMarkingWhitelistedAppIdentifiers();
        String oldKey = request.getParameter("oldKey");
        // Replacing an app removes the old identifier first, so the new one is appended at the end
        // of the list.
        if (oldKey != null)
        {
            apps.remove(oldKey);
        }
        String bundleID = request.getParameter("bundleID");
        String appName = request.getParameter("appName");
        // When only an app name is typed, it is taken as the bundle ID and the name is cleared. So
        // bundleID "" with appName "com.example.app" adds "com.example.app" with an empty name.
        if (StringUtils.isBlank(bundleID) && StringUtils.isNotBlank(appName))
        {
            bundleID = appName;
            appName = "";
        }
        // Duplicates are not added to the whitelist. The searchable app record is still created or
        // updated on every call that has a bundle ID.
        if (StringUtils.isNotBlank(bundleID))
        {
            if (!apps.contains(bundleID))
            {
                apps.add(bundleID);
            }
            SearchableApp app = new SearchableApp();
            app.setBundleID(bundleID);
            app.setAppName(appName);
            new SearchableAppHelper().createOrUpdate(app);
        }
        // The reply comes from the shared read method, so edit, delete and read all answer in the
        // same way.
        ajaxReadRestrictedAppUsageApps(xmldoc, root);
    }

    public void ajaxDeleteRestrictedAppUsageApps(Document xmldoc, Element root, HttpServletRequest request)
    {
        qosMarkingPolicy.getQoSMarkingWhitelistedAppIdentifiers().remove(request.getParameter("bundleID"));
        ajaxReadRestrictedAppUsageApps(xmldoc, root);
    }

    public void ajaxReadRestrictedAppUsageApps(Document xmldoc, Element root)
    {
        List<String> bundleIDs = qosMarkingPolicy.getQoSMarkingWhitelistedAppIdentifiers();
        // An empty whitelist returns before the app helper is called, leaving the reply empty.
        if (bundleIDs.isEmpty())
        {
            return;
        }
        // Each app returned by the helper for these bundle IDs adds an appName element and then a
        // bundleID element, in pairs.
        for (SearchableApp app : new SearchableAppHelper().getSearchableAppsForBundleIDs(bundleIDs))
        {
            XMLUtils.addElementToDocument(xmldoc, root, "appName", app.getAppName());
            XMLUtils.addElementToDocument(xmldoc, root, "bundleID", app.getBundleID());
        }
    }

    /**
     * Removes the entry named by oldKey, if any, and then appends the trimmed new value when it is
     * not blank and not already present. For example, [a, b] with oldKey a and value " c " becomes
     * [b, c]. A blank value with an oldKey only deletes.
     */
    private static void editList(List<String> list, HttpServletRequest request, String parameter)
    {
        String oldKey = request.getParameter("oldKey");
        if (oldKey != null)
        {
            list.remove(oldKey);
        }
        String value = request.getParameter(parameter);
        if (StringUtils.isNotBlank(value) && !list.contains(value.trim()))
        {
            list.add(value.trim());
        }
    }

    /**
     * Adds one element per entry, in list order, under root. An empty list adds nothing.
     */
    private static void readList(List<String> list, Document xmldoc, Element root, String element)
    {
        for (String value : list)
        {
            XMLUtils.addElementToDocument(xmldoc, root, element, value);
        }
    }

    // ----------------------------------------------------
    // Values

    public void setInstitutional(boolean institutional)
    {
        this.institutional = institutional;
    }

    /**
     * "System" is always listed first, and "Loginwindow" is added only when the network is also
     * used for the login window.
     */
    public List<String> getSetupModes()
    {
        List<String> modes = new ArrayList<String>();
        modes.add("System");
        if (isUseAsLoginWindowConfig())
        {
            modes.add("Loginwindow");
        }
        return modes;
    }

    public String getSSID_STR()
    {
        return SSID_STR;
    }

    public void setSSID_STR(String ssid)
    {
        SSID_STR = ssid;
    }

    public String getPassword()
    {
        return Password;
    }

    public void setPassword(String password)
    {
        Password = password;
    }

    public int getPriority()
    {
        return Priority;
    }

    public void setPriority(int priority)
    {
        Priority = priority;
    }

    public String getProxyServer()
    {
        return ProxyServer;
    }

    public void setProxyServer(String proxyServer)
    {
        ProxyServer = proxyServer;
    }

    public int getProxyServerPort()
    {
        return ProxyServerPort;
    }

    public void setProxyServerPort(int proxyServerPort)
    {
        ProxyServerPort = proxyServerPort;
    }

    public String getProxyUsername()
    {
        return ProxyUsername;
    }

    public void setProxyUsername(String proxyUsername)
    {
        ProxyUsername = proxyUsername;
    }

    public String getProxyPassword()
    {
        return ProxyPassword;
    }

    public void setProxyPassword(String proxyPassword)
    {
        ProxyPassword = proxyPassword;
    }

    public String getProxyPACURL()
    {
        return ProxyPACURL;
    }

    public void setProxyPACURL(String proxyPACURL)
    {
        ProxyPACURL = proxyPACURL;
    }

    public boolean isProxyPACFallbackAllowed()
    {
        return ProxyPACFallbackAllowed;
    }

    public void setProxyPACFallbackAllowed(boolean proxyPACFallbackAllowed)
    {
        ProxyPACFallbackAllowed = proxyPACFallbackAllowed;
    }

    public PasspointOption getPasspointOption()
    {
        return passpointOption;
    }

    /**
     * Read from a profile: a hotspot is at least a legacy hotspot.
     */
    public void setIsHotspot(boolean isHotspot)
    {
        if (isHotspot && passpointOption == PasspointOption.STANDARD)
        {
            passpointOption = PasspointOption.LEGACY;
        }
    }

    public boolean isIsHotspot()
    {
        return passpointOption != PasspointOption.STANDARD;
    }

    public void set_UsingHotspot20(boolean usingHotspot20)
    {
        // A false value leaves the current option as it is, so it cannot undo PASSPOINT.
        if (usingHotspot20)
        {
            passpointOption = PasspointOption.PASSPOINT;
        }
    }

    public boolean is_UsingHotspot20()
    {
        return passpointOption == PasspointOption.PASSPOINT;
    }

    public String getDomainName()
    {
        return DomainName;
    }

    public void setDomainName(String domainName)
    {
        DomainName = domainName;
    }

    public String getDisplayedOperatorName()
    {
        return DisplayedOperatorName;
    }

    public void setDisplayedOperatorName(String displayedOperatorName)
    {
        DisplayedOperatorName = displayedOperatorName;
    }

    public boolean isServiceProviderRoamingEnabled()
    {
        return ServiceProviderRoamingEnabled;
    }

    public void setServiceProviderRoamingEnabled(boolean serviceProviderRoamingEnabled)
    {
        ServiceProviderRoamingEnabled = serviceProviderRoamingEnabled;
    }

    public List<String> getRoamingConsortiumOIs()
    {
        return RoamingConsortiumOIs;
    }

    public void setRoamingConsortiumOIs(List<String> roamingConsortiumOIs)
    {
        // The list setters store a new ArrayList, so later ajax edits do not change the caller's
        // list.
        RoamingConsortiumOIs = new ArrayList<String>(roamingConsortiumOIs);
    }

    public void setRoamingConsortiumOIs(Node array)
    {
        RoamingConsortiumOIs = strings(array);
    }

    public List<String> getNAIRealmNames()
    {
        return NAIRealmNames;
    }

    public void setNAIRealmNames(List<String> naiRealmNames)
    {
        NAIRealmNames = new ArrayList<String>(naiRealmNames);
    }

    public void setNAIRealmNames(Node array)
    {
        NAIRealmNames = strings(array);
    }

    public List<String> getMCCAndMNCs()
    {
        return MCCAndMNCs;
    }

    public void setMCCAndMNCs(List<String> mccAndMNCs)
    {
        MCCAndMNCs = new ArrayList<String>(mccAndMNCs);
    }

    public void setMCCAndMNCs(Node array)
    {
        MCCAndMNCs = strings(array);
    }

    /**
     * Replaces the whole policy with one parsed from the profile's dictionary, which includes its
     * Fastlane app whitelist.
     */
    public void setQoSMarkingPolicy(Node dict)
    {
        qosMarkingPolicy = new QoSMarkingPolicy(dict);
    }

    private static List<String> strings(Node array)
    {
        List<String> list = new ArrayList<String>();
        // Each element of the parsed array is turned into text with String.valueOf, so a null
        // element becomes the string "null".
        for (Object o : DefaultData.createArray(array))
        {
            list.add(String.valueOf(o));
        }
        return list;
    }
}
