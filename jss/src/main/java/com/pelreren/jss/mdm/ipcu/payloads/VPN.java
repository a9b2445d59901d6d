/*
 * Moves one VPN connection between three forms: the web page, the flat fields of this object and
 * the profile XML. readObjectChangesFromRequest and the ajax methods write the fields from the
 * page; appendXML writes the top-level keys, then takes one dict from each get_ method and writes
 * it through appendDict, which skips any null. Each get_ method returns null when VPNType does not
 * use its dict, so VPNType alone decides which dicts appear. For a profile the way back runs
 * through setPPP, setIPSec, setVPN and the other dict setters, each spreading one dict's keys over
 * the shared fields, so a field such as Server or Account can come from whichever dict holds it.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.vpn.AlwaysOn;
import com.pelreren.jss.mdm.ipcu.payloads.vpn.VPNServerData;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.utils.XMLUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A VPN connection. The settings are held flat and written into the dicts that the connection type
 * needs: L2TP and PPTP use PPP (and IPSec for L2TP's machine authentication), IPSec uses IPSec,
 * IKEv2 and always-on use their own dicts, and the SSL types (VPNType "VPN" with a VPNSubType)
 * use VPN and VendorConfig. IPv4 and Proxies apply to all. A per-app VPN (type
 * com.apple.vpn.managed.applayer) also carries its VPNUUID and the Safari domains it serves.
 */
public class VPN extends Payload
{
    public static final String PayloadType = "com.apple.vpn.managed";
    /**
     * appendXML writes PayloadType for an ordinary connection and this type instead when
     * useForPerAppVPN is set; the object itself keeps PayloadType.
     */
    public static final String PerAppPayloadType = "com.apple.vpn.managed.applayer";

    /**
     * Values of VPNType. TYPE_SSL is the literal "VPN", so a VPNType of "VPN" selects the SSL
     * dicts and the VPNSubType key.
     */
    public static final String TYPE_L2TP = "L2TP";
    public static final String TYPE_PPTP = "PPTP";
    public static final String TYPE_IPSEC = "IPSec";
    public static final String TYPE_IKEV2 = "IKEv2";
    public static final String TYPE_ALWAYS_ON = "AlwaysOn";
    public static final String TYPE_SSL = "VPN";

    public static final String SIDE_TAB_VPN = "VPN";
    /**
     * Base names of the form fields; readObjectChangesFromRequest appends "_" and the payload
     * index, so the server field of the payload at index 3 is FIELD_VPN_SERVER_3.
     */
    public static final String FIELD_VPN_NAME = "FIELD_VPN_NAME";
    public static final String FIELD_VPN_TYPE = "FIELD_VPN_TYPE";
    public static final String FIELD_VPN_SUBTYPE = "FIELD_VPN_SUBTYPE";
    public static final String FIELD_VPN_CUSTOM_SUBTYPE = "FIELD_VPN_CUSTOM_SUBTYPE";
    public static final String FIELD_VPN_SERVER = "FIELD_VPN_SERVER";
    public static final String FIELD_VPN_ACCOUNT = "FIELD_VPN_ACCOUNT";
    public static final String FIELD_VPN_PASSWORD = "FIELD_VPN_PASSWORD";
    public static final String FIELD_VPN_USER_AUTHENTICATION = "FIELD_VPN_USER_AUTHENTICATION";
    public static final String FIELD_VPN_MACHINE_AUTHENTICATION = "FIELD_VPN_MACHINE_AUTHENTICATION";
    public static final String FIELD_VPN_SHARED_SECRET = "FIELD_VPN_SHARED_SECRET";
    public static final String FIELD_VPN_GROUP_NAME = "FIELD_VPN_GROUP_NAME";
    public static final String FIELD_VPN_HYBRID = "FIELD_VPN_HYBRID";
    public static final String FIELD_VPN_PROMPT_FOR_PASSWORD = "FIELD_VPN_PROMPT_FOR_PASSWORD";
    public static final String FIELD_VPN_INCLUDE_USER_PIN = "FIELD_VPN_INCLUDE_USER_PIN";
    public static final String FIELD_VPN_CERTIFICATE = "FIELD_VPN_CERTIFICATE";
    public static final String FIELD_VPN_ENCRYPTION_LEVEL = "FIELD_VPN_ENCRYPTION_LEVEL";
    public static final String FIELD_VPN_SEND_ALL_TRAFFIC = "FIELD_VPN_SEND_ALL_TRAFFIC";
    public static final String FIELD_VPN_REALM = "FIELD_VPN_REALM";
    public static final String FIELD_VPN_ROLE = "FIELD_VPN_ROLE";
    public static final String FIELD_VPN_LOGIN_GROUP = "FIELD_VPN_LOGIN_GROUP";
    public static final String FIELD_VPN_ON_DEMAND = "FIELD_VPN_ON_DEMAND";
    public static final String FIELD_VPN_ON_DEMAND_MATCH_APP = "FIELD_VPN_ON_DEMAND_MATCH_APP";
    public static final String FIELD_VPN_DISCONNECT_ON_IDLE = "FIELD_VPN_DISCONNECT_ON_IDLE";
    public static final String FIELD_VPN_DISCONNECT_ON_IDLE_TIMER = "FIELD_VPN_DISCONNECT_ON_IDLE_TIMER";
    public static final String FIELD_VPN_PROXY_SETUP = "FIELD_VPN_PROXY_SETUP";
    public static final String FIELD_VPN_PROXY_SERVER = "FIELD_VPN_PROXY_SERVER";
    public static final String FIELD_VPN_PROXY_PORT = "FIELD_VPN_PROXY_PORT";
    public static final String FIELD_VPN_PROXY_AUTHENTICATION = "FIELD_VPN_PROXY_AUTHENTICATION";
    public static final String FIELD_VPN_PROXY_PASSWORD = "FIELD_VPN_PROXY_PASSWORD";

    /** User authentication choices (UserAuthenticationRadio). */
    public static final int USER_AUTH_PASSWORD = 0;
    public static final int USER_AUTH_RSA_SECURID = 1;
    public static final int USER_AUTH_CERTIFICATE = 2;
    /**
     * Display names indexed by userAuthenticationRadio, in the order of the USER_AUTH_ values.
     */
    private static final String[] USER_AUTH_NAMES = { "Password", "RSA SecurID", "Certificate" };

    private String UserDefinedName;
    /**
     * Defaults to TYPE_L2TP and decides, on every write, which dicts appear.
     */
    private String VPNType;
    private String VPNSubType;
    /**
     * The sub type choice as the form sent it; VPNSubType holds what is written, which for the
     * choice "Custom" is the text of the custom field.
     */
    private String vpn_subtype;
    private String VPNUUID;
    private boolean useForPerAppVPN;
    private String Server;
    private String Account;
    private String Password;
    /**
     * One of the USER_AUTH_ values; as an int field it starts at 0, USER_AUTH_PASSWORD.
     */
    private int userAuthenticationRadio;
    /**
     * Machine authentication for L2TP and IPSec, "SharedSecret" by default; the writers and
     * readers test it only against "Certificate".
     */
    private String AuthenticationMethod;
    private String SharedSecret;
    private String GroupName;
    private boolean UseHybridAuthentication;
    private boolean PromptForPassword;
    private boolean IncludeUserPin;
    /**
     * The user certificate of the SSL type; IPPayloadCertificateUUID below is the machine
     * certificate of L2TP and IPSec, and the form fills one or the other by VPNType.
     */
    private String PayloadCertificateUUID;
    private String IPPayloadCertificateUUID;
    private String EncryptionLevel;
    /**
     * Send all traffic through the tunnel; written at top level and as 1 or 0 in the IPv4 dict.
     */
    private boolean OverridePrimary;
    private String Realm;
    private String Role;
    private String LoginGroupOrDomain;
    /**
     * Extra VendorConfig keys; a LinkedHashMap, so they are written and listed in the order they
     * were added.
     */
    private Map<String, Object> customData;
    private boolean OnDemandEnabled;
    /**
     * A Boolean so that null can mean unset: get_VPN then leaves OnDemandMatchAppEnabled out of
     * the dict.
     */
    private Boolean OnDemandMatchAppEnabled;
    private List<String> OnDemandMatchDomainsAlways;
    private List<String> OnDemandMatchDomainsNever;
    private List<String> OnDemandMatchDomainsOnRetry;
    private boolean DisconnectOnIdle;
    private int DisconnectOnIdleTimer;
    private List<String> SafariDomains;
    private String ProxySetup;
    private String ProxyServerURL;
    private int ProxyPort;
    private String ProxyAuthentication;
    private String ProxyPassword;
    /**
     * Name servers written in a DNS dict, only for IKEv2.
     */
    private List<String> ikeNameServers;
    private VPNServerData ikev2;
    private AlwaysOn alwaysOn;

    public VPN()
    {
        super(PayloadType, "VPN", "");
        setDefaults();
    }

    @Override
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        VPNType = TYPE_L2TP;
        AuthenticationMethod = "SharedSecret";
        EncryptionLevel = "Automatic";
        ProxySetup = "None";
        // Every list, the map and the two helper objects start non-null: putOnDemand, appendXML,
        // the getters and the ajax methods use them without null checks.
        customData = new LinkedHashMap<String, Object>();
        OnDemandMatchDomainsAlways = new ArrayList<String>();
        OnDemandMatchDomainsNever = new ArrayList<String>();
        OnDemandMatchDomainsOnRetry = new ArrayList<String>();
        SafariDomains = new ArrayList<String>();
        ikeNameServers = new ArrayList<String>();
        ikev2 = new VPNServerData();
        alwaysOn = new AlwaysOn();
    }

    // ----------------------------------------------------
    // Writing

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration)
    {
        // The type is picked at write time, so toggling useForPerAppVPN needs no other change to
        // switch between the two payload types.
        super.appendXMLParent(doc, parent, useForPerAppVPN ? PerAppPayloadType : PayloadType);
        XMLFormatUtility.appendValue(UserDefinedName, "UserDefinedName", doc, parent);
        XMLFormatUtility.appendValue(OverridePrimary, "OverridePrimary", doc, parent);
        XMLFormatUtility.appendValue(VPNType, "VPNType", doc, parent);
        // The sub type goes out only for the SSL type, trimmed, and as "" when none is set.
        if (TYPE_SSL.equals(VPNType))
        {
            XMLFormatUtility.appendValue(getCleanVPNSubType(), "VPNSubType", doc, parent, true);
        }
        if (useForPerAppVPN)
        {
            // getVPNUUID makes a UUID on its first call and stores it, so repeated writes of one
            // object use the same value.
            XMLFormatUtility.appendValue(getVPNUUID(), "VPNUUID", doc, parent);
            XMLFormatUtility.appendValue(SafariDomains, "SafariDomains", doc, parent, true);
        }
        if (TYPE_IKEV2.equals(VPNType))
        {
            ikev2.appendXML(doc, parent, false);
            // The DNS dict appears only when at least one name server is listed; the list is
            // copied so the dict does not hold the field's own list.
            if (!ikeNameServers.isEmpty())
            {
                DefaultData dns = new DefaultData();
                dns.setName("DNS");
                dns.put("ServerAddresses", new ArrayList<String>(ikeNameServers));
                dns.appendXML(doc, parent);
            }
        }
        else if (TYPE_ALWAYS_ON.equals(VPNType))
        {
            alwaysOn.appendXML(doc, parent);
        }
        // For L2TP this writes PPP, IPSec and IPv4; for PPTP, PPP and IPv4; for IPSec, IPSec and
        // IPv4; for the SSL type, VPN, VendorConfig when it has keys, and IPv4. IPv4 is never
        // null, and Proxies joins any type whose ProxySetup is "Manual" or "Auto".
        appendDict("PPP", get_PPP(), doc, parent);
        appendDict("IPSec", get_IPSec(), doc, parent);
        appendDict("VPN", get_VPN(), doc, parent);
        appendDict("VendorConfig", get_VendorConfig(), doc, parent);
        appendDict("IPv4", get_IPv4(), doc, parent);
        appendDict("Proxies", get_Proxies(), doc, parent);
        appendDict("EAP", get_EAP(), doc, parent);
    }

    private static void appendDict(String name, DefaultData dict, Document doc, Node parent)
    {
        if (dict != null)
        {
            // The dict key is set here, so each get_ method returns a bare DefaultData and its
            // name matches the key it is written under.
            dict.setName(name);
            dict.appendXML(doc, parent);
        }
    }

    private void putIfNotBlank(DefaultData dd, String key, String value)
    {
        // null, "" and values of only spaces are left out, so no blank string reaches the dict.
        if (StringUtils.isNotBlank(value))
        {
            dd.put(key, value);
        }
    }

    private void putOnDemand(DefaultData dd)
    {
        // Nothing is written while on-demand is off, even if the domain lists hold entries; the
        // lists are kept for when it is turned on again.
        if (OnDemandEnabled)
        {
            // Written as the integer 1; readOnDemand reads it back through isOne, which takes 1 or
            // true.
            dd.put("OnDemandEnabled", 1);
            if (!OnDemandMatchDomainsAlways.isEmpty())
            {
                // Empty lists are left out and the others copied, so the dict never shares a list
                // with the fields.
                dd.put("OnDemandMatchDomainsAlways", new ArrayList<String>(OnDemandMatchDomainsAlways));
            }
            if (!OnDemandMatchDomainsNever.isEmpty())
            {
                dd.put("OnDemandMatchDomainsNever", new ArrayList<String>(OnDemandMatchDomainsNever));
            }
            if (!OnDemandMatchDomainsOnRetry.isEmpty())
            {
                dd.put("OnDemandMatchDomainsOnRetry", new ArrayList<String>(OnDemandMatchDomainsOnRetry));
            }
        }
    }

    /**
     * PPP settings of L2TP and PPTP: server, account, password or RSA SecurID, and for PPTP the
     * encryption level; null for other types.
     */
    public DefaultData get_PPP()
    {
        if (!TYPE_L2TP.equals(VPNType) && !TYPE_PPTP.equals(VPNType))
        {
            return null;
        }
        DefaultData ppp = new DefaultData();
        putIfNotBlank(ppp, "CommRemoteAddress", Server);
        putIfNotBlank(ppp, "AuthName", Account);
        // RSA SecurID takes the password's place: TokenCard, the EAP-RSA plugin and the EAP
        // protocol are written, and AuthPassword is not, even if Password is set.
        if (userAuthenticationRadio == USER_AUTH_RSA_SECURID)
        {
            ppp.put("TokenCard", true);
            List<String> plugins = new ArrayList<String>();
            plugins.add("EAP-RSA");
            ppp.put("AuthEAPPlugins", plugins);
            List<String> protocols = new ArrayList<String>();
            protocols.add("EAP");
            ppp.put("AuthProtocol", protocols);
        }
        else
        {
            putIfNotBlank(ppp, "AuthPassword", Password);
        }
        if (TYPE_PPTP.equals(VPNType))
        {
            // EncryptionLevel becomes three flags (CCPEnabled, 40-bit, 128-bit): "None" gives
            // 0,0,0, "Automatic" gives 1,1,1, and any other value, such as "Maximum", gives 1,0,1.
            // setPPP maps them back.
            boolean none = "None".equals(EncryptionLevel);
            ppp.put("CCPEnabled", none ? 0 : 1);
            ppp.put("CCPMPPE40Enabled", "Automatic".equals(EncryptionLevel) ? 1 : 0);
            ppp.put("CCPMPPE128Enabled", none ? 0 : 1);
        }
        // For L2TP and PPTP the on-demand keys live in the PPP dict.
        putOnDemand(ppp);
        return ppp;
    }

    /**
     * Machine authentication of L2TP and IPSec (shared secret, optionally hybrid, or a
     * certificate), with the IPSec user settings; null for other types.
     */
    public DefaultData get_IPSec()
    {
        if (!TYPE_L2TP.equals(VPNType) && !TYPE_IPSEC.equals(VPNType))
        {
            return null;
        }
        DefaultData ipsec = new DefaultData();
        // Written for both L2TP and IPSec, certificate or not.
        ipsec.put("AuthenticationMethod", AuthenticationMethod);
        if ("Certificate".equals(AuthenticationMethod))
        {
            putIfNotBlank(ipsec, "PayloadCertificateUUID", IPPayloadCertificateUUID);
        }
        else if (StringUtils.isNotEmpty(SharedSecret))
        {
            // With a certificate no shared secret is written. The secret goes in as UTF-8 bytes, a
            // data value, and setIPSec decodes it with the same charset; unlike the blank-checked
            // fields, a secret of only spaces is kept.
            ipsec.put("SharedSecret", SharedSecret.getBytes(StandardCharsets.UTF_8));
        }
        // Only plain IPSec adds the server and the XAuth user settings; an L2TP connection carries
        // its server and account in PPP.
        if (TYPE_IPSEC.equals(VPNType))
        {
            putIfNotBlank(ipsec, "RemoteAddress", Server);
            putIfNotBlank(ipsec, "XAuthName", Account);
            ipsec.put("XAuthEnabled", 1);
            if (PromptForPassword)
            {
                // With a prompt, the stored Password is not written even when set.
                ipsec.put("XAuthPasswordEncryption", "Prompt");
            }
            else
            {
                putIfNotBlank(ipsec, "XAuthPassword", Password);
            }
            if (StringUtils.isNotBlank(GroupName))
            {
                // Hybrid authentication is marked by a suffix on the group name: group "sales"
                // with hybrid set is written as "sales[hybrid]", and setIPSec strips the suffix
                // back off.
                ipsec.put("LocalIdentifier", UseHybridAuthentication ? GroupName + "[hybrid]" : GroupName);
                ipsec.put("LocalIdentifierType", "KeyID");
            }
            if ("Certificate".equals(AuthenticationMethod))
            {
                // The PIN prompt is written only with certificate authentication, as true or
                // false.
                ipsec.put("PromptForVPNPIN", IncludeUserPin);
            }
            putOnDemand(ipsec);
        }
        else
        {
            // L2TP's IPSec dict carries only machine authentication and this identifier type; its
            // on-demand keys go in PPP.
            ipsec.put("LocalIdentifierType", "KeyID");
        }
        return ipsec;
    }

    /**
     * Settings of the SSL types: server, account, password or certificate, on-demand rules and
     * idle disconnection; null for other types.
     */
    public DefaultData get_VPN()
    {
        if (!TYPE_SSL.equals(VPNType))
        {
            return null;
        }
        DefaultData vpn = new DefaultData();
        putIfNotBlank(vpn, "RemoteAddress", Server);
        putIfNotBlank(vpn, "AuthName", Account);
        // Only USER_AUTH_CERTIFICATE selects a certificate; 0, 1 or any other value writes
        // password authentication.
        if (userAuthenticationRadio == USER_AUTH_CERTIFICATE)
        {
            vpn.put("AuthenticationMethod", "Certificate");
            putIfNotBlank(vpn, "PayloadCertificateUUID", PayloadCertificateUUID);
        }
        else
        {
            vpn.put("AuthenticationMethod", "Password");
            putIfNotBlank(vpn, "AuthPassword", Password);
        }
        if (DisconnectOnIdle)
        {
            // The timer goes out only with the flag, and is written as stored, 0 included.
            vpn.put("DisconnectOnIdle", 1);
            vpn.put("DisconnectOnIdleTimer", DisconnectOnIdleTimer);
        }
        if (useForPerAppVPN && OnDemandMatchAppEnabled != null)
        {
            // Only per-app connections carry this key, and only once it has been set, so a value
            // never touched leaves it out.
            vpn.put("OnDemandMatchAppEnabled", OnDemandMatchAppEnabled);
        }
        putOnDemand(vpn);
        return vpn;
    }

    /**
     * Vendor settings of the SSL types: realm, role, login group or domain, group, and the custom
     * key/value pairs; null for other types or when there are none.
     */
    public DefaultData get_VendorConfig()
    {
        if (!TYPE_SSL.equals(VPNType))
        {
            return null;
        }
        DefaultData vendor = new DefaultData();
        putIfNotBlank(vendor, "Realm", Realm);
        putIfNotBlank(vendor, "Role", Role);
        putIfNotBlank(vendor, "LoginGroupOrDomain", LoginGroupOrDomain);
        putIfNotBlank(vendor, "Group", GroupName);
        // The custom pairs go in last, so a custom key named Realm, Role, LoginGroupOrDomain or
        // Group replaces the field's value.
        vendor.putAll(customData);
        // No VendorConfig dict is written when neither the fields nor the custom pairs give any
        // key.
        return vendor.isEmpty() ? null : vendor;
    }

    public DefaultData get_IPv4()
    {
        DefaultData ipv4 = new DefaultData();
        // Always returned, so every connection type writes IPv4.
        ipv4.put("OverridePrimary", OverridePrimary ? 1 : 0);
        return ipv4;
    }

    /**
     * The proxy of the connection: manual (server, port and credentials) or automatic (PAC URL);
     * null without one.
     */
    public DefaultData get_Proxies()
    {
        DefaultData proxies = new DefaultData();
        // ProxyServerURL serves two purposes: the proxy host for "Manual" and the PAC URL for
        // "Auto".
        if ("Manual".equals(ProxySetup))
        {
            proxies.put("HTTPEnable", 1);
            proxies.put("HTTPSEnable", 1);
            putIfNotBlank(proxies, "HTTPProxy", ProxyServerURL);
            putIfNotBlank(proxies, "HTTPSProxy", ProxyServerURL);
            // A port of 0 or less is left out; one value serves both HTTP and HTTPS.
            if (ProxyPort > 0)
            {
                proxies.put("HTTPPort", ProxyPort);
                proxies.put("HTTPSPort", ProxyPort);
            }
            putIfNotBlank(proxies, "HTTPProxyUsername", ProxyAuthentication);
            putIfNotBlank(proxies, "HTTPProxyPassword", ProxyPassword);
        }
        else if ("Auto".equals(ProxySetup))
        {
            proxies.put("ProxyAutoConfigEnable", 1);
            putIfNotBlank(proxies, "ProxyAutoConfigURLString", ProxyServerURL);
        }
        else
        {
            // Any other ProxySetup, the default "None" included, writes no Proxies dict.
            return null;
        }
        return proxies;
    }

    /**
     * EAP settings, which only an IKEv2 connection with extended authentication has.
     */
    public DefaultData get_EAP()
    {
        // Extended authentication is read from the IKEv2 server data; the dict then holds only
        // AuthName, or nothing when that is blank.
        if (!TYPE_IKEV2.equals(VPNType) || !ikev2.isExtendedAuthEnabled())
        {
            return null;
        }
        DefaultData eap = new DefaultData();
        putIfNotBlank(eap, "AuthName", ikev2.getAuthName());
        return eap;
    }

    // ----------------------------------------------------
    // Reading a profile

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    public void setPPP(Node dict)
    {
        DefaultData ppp = new DefaultData(dict);
        // The casts need string values; a missing key sets the field to null, so whatever an
        // earlier dict put there is overwritten.
        Server = (String) ppp.get("CommRemoteAddress");
        Account = (String) ppp.get("AuthName");
        Password = (String) ppp.get("AuthPassword");
        // Without TokenCard true, userAuthenticationRadio keeps its current value.
        if (Boolean.TRUE.equals(ppp.get("TokenCard")))
        {
            userAuthenticationRadio = USER_AUTH_RSA_SECURID;
        }
        if (ppp.get("CCPEnabled") != null)
        {
            // Reverses get_PPP: CCPEnabled 1 with CCPMPPE40Enabled 1 gives "Automatic", CCPEnabled
            // 1 alone "Maximum", CCPEnabled 0 "None"; without CCPEnabled the level stays as it
            // was.
            EncryptionLevel = isOne(ppp.get("CCPEnabled")) ? (isOne(ppp.get("CCPMPPE40Enabled")) ? "Automatic" : "Maximum") : "None";
        }
        readOnDemand(ppp);
    }

    public void setIPSec(Node dict)
    {
        DefaultData ipsec = new DefaultData(dict);
        // A dict without AuthenticationMethod keeps the current method, "SharedSecret" by default.
        if (ipsec.get("AuthenticationMethod") != null)
        {
            AuthenticationMethod = (String) ipsec.get("AuthenticationMethod");
        }
        // Only a byte array is taken, which matches how get_IPSec writes the secret.
        if (ipsec.get("SharedSecret") instanceof byte[])
        {
            SharedSecret = new String((byte[]) ipsec.get("SharedSecret"), StandardCharsets.UTF_8);
        }
        if ("Certificate".equals(AuthenticationMethod))
        {
            IPPayloadCertificateUUID = (String) ipsec.get("PayloadCertificateUUID");
            IncludeUserPin = Boolean.TRUE.equals(ipsec.get("PromptForVPNPIN"));
        }
        // RemoteAddress marks a plain IPSec dict; an L2TP IPSec dict lacks it, so Server and
        // Account read from PPP are not overwritten, whichever dict is read first.
        if (ipsec.get("RemoteAddress") != null)
        {
            Server = (String) ipsec.get("RemoteAddress");
            Account = (String) ipsec.get("XAuthName");
            Password = (String) ipsec.get("XAuthPassword");
            PromptForPassword = "Prompt".equals(ipsec.get("XAuthPasswordEncryption"));
        }
        String localIdentifier = (String) ipsec.get("LocalIdentifier");
        if (localIdentifier != null)
        {
            UseHybridAuthentication = localIdentifier.endsWith("[hybrid]");
            // "sales[hybrid]" becomes GroupName "sales" with UseHybridAuthentication true; "sales"
            // stays as it is with hybrid false.
            GroupName = UseHybridAuthentication ? localIdentifier.substring(0, localIdentifier.length() - "[hybrid]".length()) : localIdentifier;
        }
        readOnDemand(ipsec);
    }

    public void setVPN(Node dict)
    {
        DefaultData vpn = new DefaultData(dict);
        Server = (String) vpn.get("RemoteAddress");
        Account = (String) vpn.get("AuthName");
        // Any method but "Certificate", or none, reads a password and leaves
        // userAuthenticationRadio as it was.
        if ("Certificate".equals(vpn.get("AuthenticationMethod")))
        {
            userAuthenticationRadio = USER_AUTH_CERTIFICATE;
            PayloadCertificateUUID = (String) vpn.get("PayloadCertificateUUID");
        }
        else
        {
            Password = (String) vpn.get("AuthPassword");
        }
        // Goes through isOne, so 1 or true turns it on and a missing key turns it off.
        DisconnectOnIdle = isOne(vpn.get("DisconnectOnIdle"));
        // The timer keeps its value when the key is missing or not a number.
        if (vpn.get("DisconnectOnIdleTimer") instanceof Number)
        {
            DisconnectOnIdleTimer = ((Number) vpn.get("DisconnectOnIdleTimer")).intValue();
        }
        if (vpn.get("OnDemandMatchAppEnabled") instanceof Boolean)
        {
            OnDemandMatchAppEnabled = (Boolean) vpn.get("OnDemandMatchAppEnabled");
        }
        readOnDemand(vpn);
    }

    public void setVendorConfig(Node dict)
    {
        DefaultData vendor = new DefaultData(dict);
        // The known keys are removed from the map as they are read, so what is left is exactly the
        // custom data; Group is taken only when present, keeping any GroupName already set.
        Realm = (String) vendor.remove("Realm");
        Role = (String) vendor.remove("Role");
        LoginGroupOrDomain = (String) vendor.remove("LoginGroupOrDomain");
        if (vendor.get("Group") != null)
        {
            GroupName = (String) vendor.remove("Group");
        }
        // Copied into a LinkedHashMap so the remaining keys keep the order the DefaultData yields
        // them in.
        customData = new LinkedHashMap<String, Object>(vendor);
    }

    public void setIPv4(Node dict)
    {
        OverridePrimary = isOne(new DefaultData(dict).get("OverridePrimary"));
    }

    public void setProxies(Node dict)
    {
        DefaultData proxies = new DefaultData(dict);
        // A PAC setting wins when both are enabled; a dict with neither leaves ProxySetup and the
        // proxy fields unchanged.
        if (isOne(proxies.get("ProxyAutoConfigEnable")))
        {
            ProxySetup = "Auto";
            ProxyServerURL = (String) proxies.get("ProxyAutoConfigURLString");
        }
        else if (isOne(proxies.get("HTTPEnable")))
        {
            ProxySetup = "Manual";
            ProxyServerURL = (String) proxies.get("HTTPProxy");
            if (proxies.get("HTTPPort") instanceof Number)
            {
                // Only HTTPPort is read; HTTPSPort is written with the same value and not read
                // back.
                ProxyPort = ((Number) proxies.get("HTTPPort")).intValue();
            }
            ProxyAuthentication = (String) proxies.get("HTTPProxyUsername");
            ProxyPassword = (String) proxies.get("HTTPProxyPassword");
        }
    }

    public void setIKEv2(Node dict)
    {
        // Replaces the IKEv2 data as a whole rather than merging into it.
        ikev2 = new VPNServerData(dict);
    }

    public void setAlwaysOn(Node dict)
    {
        // A fresh object, so nothing from earlier settings survives the read.
        alwaysOn = new AlwaysOn();
        alwaysOn.fromXML(dict);
    }

    public void setDNS(Node dict)
    {
        // The list is replaced, then filled with each address as text; a missing or non-list
        // ServerAddresses leaves it empty.
        ikeNameServers = new ArrayList<String>();
        Object addresses = new DefaultData(dict).get("ServerAddresses");
        if (addresses instanceof List)
        {
            for (Object o : (List<?>) addresses)
            {
                ikeNameServers.add(String.valueOf(o));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readOnDemand(DefaultData dd)
    {
        // Each key is applied only when present, so reading PPP and IPSec of one profile does not
        // let the second dict clear what the first set.
        if (dd.get("OnDemandEnabled") != null)
        {
            OnDemandEnabled = isOne(dd.get("OnDemandEnabled"));
        }
        if (dd.get("OnDemandMatchDomainsAlways") instanceof List)
        {
            // The elements are taken to be strings and copied into a new list the object owns.
            OnDemandMatchDomainsAlways = new ArrayList<String>((List<String>) dd.get("OnDemandMatchDomainsAlways"));
        }
        if (dd.get("OnDemandMatchDomainsNever") instanceof List)
        {
            OnDemandMatchDomainsNever = new ArrayList<String>((List<String>) dd.get("OnDemandMatchDomainsNever"));
        }
        if (dd.get("OnDemandMatchDomainsOnRetry") instanceof List)
        {
            OnDemandMatchDomainsOnRetry = new ArrayList<String>((List<String>) dd.get("OnDemandMatchDomainsOnRetry"));
        }
    }

    private static boolean isOne(Object o)
    {
        // True for any Number whose intValue is 1, such as 1 or 1L, and for Boolean true; the
        // string "1" and null give false.
        return (o instanceof Number && ((Number) o).intValue() == 1) || Boolean.TRUE.equals(o);
    }

    // ----------------------------------------------------
    // The page

    /**
     * Reads this connection's fields (suffixed with its index) from the form. A name and a server
     * are required; passwords left out of the form keep their current value.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        // The payload at index 3 reads FIELD_VPN_NAME_3, FIELD_VPN_SERVER_3 and so on.
        String suffix = "_" + getIndex();
        UserDefinedName = request.getParameter(FIELD_VPN_NAME + suffix);
        // Both a missing name and an empty one are errors.
        if (StringUtils.isEmpty(UserDefinedName))
        {
            reportError(FIELD_VPN_NAME + suffix, response);
        }
        // A missing parameter keeps the current value for VPNType, password, machine
        // authentication, shared secret, encryption level, proxy setup and proxy password; the
        // other text fields are overwritten, with null when absent.
        if (request.getParameter(FIELD_VPN_TYPE + suffix) != null)
        {
            VPNType = request.getParameter(FIELD_VPN_TYPE + suffix);
        }
        vpn_subtype = request.getParameter(FIELD_VPN_SUBTYPE + suffix);
        // Choice "Custom" with custom text "my-vendor" stores VPNSubType "my-vendor" and keeps
        // vpn_subtype "Custom".
        VPNSubType = "Custom".equals(vpn_subtype) ? request.getParameter(FIELD_VPN_CUSTOM_SUBTYPE + suffix) : vpn_subtype;
        Server = request.getParameter(FIELD_VPN_SERVER + suffix);
        // No server is required for IKEv2 or AlwaysOn, since neither type writes Server into any
        // dict; the check runs after VPNType was read, so the submitted type decides.
        if (StringUtils.isEmpty(Server) && !TYPE_IKEV2.equals(VPNType) && !TYPE_ALWAYS_ON.equals(VPNType))
        {
            reportError(FIELD_VPN_SERVER + suffix, response);
        }
        Account = request.getParameter(FIELD_VPN_ACCOUNT + suffix);
        if (request.getParameter(FIELD_VPN_PASSWORD + suffix) != null)
        {
            Password = request.getParameter(FIELD_VPN_PASSWORD + suffix);
        }
        // readInt turns a missing or blank radio into 0, password authentication.
        userAuthenticationRadio = readInt(request, FIELD_VPN_USER_AUTHENTICATION + suffix, response);
        if (request.getParameter(FIELD_VPN_MACHINE_AUTHENTICATION + suffix) != null)
        {
            AuthenticationMethod = request.getParameter(FIELD_VPN_MACHINE_AUTHENTICATION + suffix);
        }
        if (request.getParameter(FIELD_VPN_SHARED_SECRET + suffix) != null)
        {
            SharedSecret = request.getParameter(FIELD_VPN_SHARED_SECRET + suffix);
        }
        GroupName = request.getParameter(FIELD_VPN_GROUP_NAME + suffix);
        // Checkboxes: sent means true whatever the value, left out means false.
        UseHybridAuthentication = request.getParameter(FIELD_VPN_HYBRID + suffix) != null;
        PromptForPassword = request.getParameter(FIELD_VPN_PROMPT_FOR_PASSWORD + suffix) != null;
        IncludeUserPin = request.getParameter(FIELD_VPN_INCLUDE_USER_PIN + suffix) != null;
        String certificate = request.getParameter(FIELD_VPN_CERTIFICATE + suffix);
        // One certificate field feeds both references; the type read above decides which, and the
        // other keeps its value.
        if (TYPE_SSL.equals(VPNType))
        {
            PayloadCertificateUUID = certificate;
        }
        else
        {
            IPPayloadCertificateUUID = certificate;
        }
        if (request.getParameter(FIELD_VPN_ENCRYPTION_LEVEL + suffix) != null)
        {
            EncryptionLevel = request.getParameter(FIELD_VPN_ENCRYPTION_LEVEL + suffix);
        }
        OverridePrimary = request.getParameter(FIELD_VPN_SEND_ALL_TRAFFIC + suffix) != null;
        Realm = request.getParameter(FIELD_VPN_REALM + suffix);
        Role = request.getParameter(FIELD_VPN_ROLE + suffix);
        LoginGroupOrDomain = request.getParameter(FIELD_VPN_LOGIN_GROUP + suffix);
        OnDemandEnabled = request.getParameter(FIELD_VPN_ON_DEMAND + suffix) != null;
        // The match-app box is read only for a per-app connection; otherwise
        // OnDemandMatchAppEnabled keeps its value.
        if (useForPerAppVPN)
        {
            OnDemandMatchAppEnabled = request.getParameter(FIELD_VPN_ON_DEMAND_MATCH_APP + suffix) != null;
        }
        DisconnectOnIdle = request.getParameter(FIELD_VPN_DISCONNECT_ON_IDLE + suffix) != null;
        DisconnectOnIdleTimer = readInt(request, FIELD_VPN_DISCONNECT_ON_IDLE_TIMER + suffix, response);
        if (request.getParameter(FIELD_VPN_PROXY_SETUP + suffix) != null)
        {
            ProxySetup = request.getParameter(FIELD_VPN_PROXY_SETUP + suffix);
        }
        ProxyServerURL = request.getParameter(FIELD_VPN_PROXY_SERVER + suffix);
        ProxyPort = readInt(request, FIELD_VPN_PROXY_PORT + suffix, response);
        ProxyAuthentication = request.getParameter(FIELD_VPN_PROXY_AUTHENTICATION + suffix);
        if (request.getParameter(FIELD_VPN_PROXY_PASSWORD + suffix) != null)
        {
            ProxyPassword = request.getParameter(FIELD_VPN_PROXY_PASSWORD + suffix);
        }
        // Run last so the submitted ProxySetup counts: any setup but "None" needs a server URL,
        // and a missing one is an error.
        if (!"None".equals(ProxySetup) && StringUtils.isEmpty(ProxyServerURL))
        {
            reportError(FIELD_VPN_PROXY_SERVER + suffix, response);
        }
    }

    private int readInt(HttpServletRequest request, String field, HTMLResponse<? extends CRUDObject> response)
    {
        String value = request.getParameter(field);
        // Examples: blank gives 0 with no error, "42" or " 42 " gives 42, and "-1" or "4x" fails
        // isNumeric, reports an error on the field and gives 0.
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

    private void reportError(String field, HTMLResponse<? extends CRUDObject> response)
    {
        // The count rises even without a response; errors are filed under TAB_PROFILE and the VPN
        // side tab.
        incrementErrorCount();
        if (response != null)
        {
            response.addErrorToRequest(field, "", TAB_PROFILE, SIDE_TAB_VPN, null, null);
        }
    }

    // ----------------------------------------------------
    // AJAX lists

    /**
     * Sets a domain's on-demand action ("Always", "Never" or "OnRetry"), replacing the domain named
     * by oldKey.
     */
    public void ajaxEditOnDemaidDomain(Document xmldoc, Element root, HttpServletRequest request)
    {
        // oldKey leaves all three lists first, so one call renames a domain or changes its action;
        // removing the new domain too moves an existing entry instead of listing it under two
        // actions.
        removeOnDemandDomain(request.getParameter("oldKey"));
        String domain = request.getParameter("domain");
        String action = request.getParameter("action");
        if (StringUtils.isNotBlank(domain))
        {
            removeOnDemandDomain(domain);
            // Any action but "Never" or "OnRetry", a missing one included, files the domain under
            // Always.
            if ("Never".equals(action))
            {
                OnDemandMatchDomainsNever.add(domain.trim());
            }
            else if ("OnRetry".equals(action))
            {
                OnDemandMatchDomainsOnRetry.add(domain.trim());
            }
            else
            {
                OnDemandMatchDomainsAlways.add(domain.trim());
            }
        }
        // Each edit answers with the whole current set, as the read method writes it.
        ajaxReadOnDemaidDomain(xmldoc, root);
    }

    public void ajaxDeleteOnDemaidDomain(Document xmldoc, Element root, HttpServletRequest request)
    {
        removeOnDemandDomain(request.getParameter("domain"));
        ajaxReadOnDemaidDomain(xmldoc, root);
    }

    public void ajaxReadOnDemaidDomain(Document xmldoc, Element root)
    {
        // Writes domain and action elements in pairs, first all Always domains, then Never, then
        // OnRetry.
        writeDomains(xmldoc, root, OnDemandMatchDomainsAlways, "Always");
        writeDomains(xmldoc, root, OnDemandMatchDomainsNever, "Never");
        writeDomains(xmldoc, root, OnDemandMatchDomainsOnRetry, "OnRetry");
    }

    private void removeOnDemandDomain(String domain)
    {
        if (domain != null)
        {
            OnDemandMatchDomainsAlways.remove(domain);
            OnDemandMatchDomainsNever.remove(domain);
            OnDemandMatchDomainsOnRetry.remove(domain);
        }
    }

    private static void writeDomains(Document xmldoc, Element root, List<String> domains, String action)
    {
        for (String domain : domains)
        {
            XMLUtils.addElementToDocument(xmldoc, root, "domain", domain);
            XMLUtils.addElementToDocument(xmldoc, root, "action", action);
        }
    }

    /**
     * Sets a custom vendor key ("key", "value"), replacing the key named by oldKey.
     */
    public void ajaxEditCustomData(Document xmldoc, Element root, HttpServletRequest request)
    {
        String oldKey = request.getParameter("oldKey");
        if (oldKey != null)
        {
            // A missing oldKey just means a new key is added.
            customData.remove(oldKey);
        }
        String key = request.getParameter("key");
        if (StringUtils.isNotBlank(key))
        {
            // The key is trimmed but the value is stored as sent, null when the parameter is
            // missing.
            addCustomData(key.trim(), request.getParameter("value"));
        }
        ajaxReadCustomData(xmldoc, root);
    }

    public void ajaxDeleteCustomData(Document xmldoc, Element root, HttpServletRequest request)
    {
        customData.remove(request.getParameter("key"));
        ajaxReadCustomData(xmldoc, root);
    }

    public void ajaxReadCustomData(Document xmldoc, Element root)
    {
        for (Map.Entry<String, Object> entry : customData.entrySet())
        {
            XMLUtils.addElementToDocument(xmldoc, root, "key", entry.getKey());
            // String.valueOf shows values read from a profile that are not strings, and null as
            // "null".
            XMLUtils.addElementToDocument(xmldoc, root, "value", String.valueOf(entry.getValue()));
        }
    }

    public void ajaxEditPerAppSafariDomains(Document xmldoc, Element root, HttpServletRequest request)
    {
        // Same rename-or-add rule as editList below, on the live list appendXML writes.
        editList(SafariDomains, request, "domain");
        ajaxReadPerAppSafariDomains(xmldoc, root);
    }

    public void ajaxDeletePerAppSafariDomains(Document xmldoc, Element root, HttpServletRequest request)
    {
        SafariDomains.remove(request.getParameter("domain"));
        ajaxReadPerAppSafariDomains(xmldoc, root);
    }

    public void ajaxReadPerAppSafariDomains(Document xmldoc, Element root)
    {
        for (String domain : SafariDomains)
        {
            XMLUtils.addElementToDocument(xmldoc, root, "domain", domain);
        }
    }

    public void ajaxEditIkeNameServer(Document xmldoc, Element root, HttpServletRequest request)
    {
        editList(ikeNameServers, request, "nameServer");
        ajaxReadIkeNameServer(xmldoc, root);
    }

    public void ajaxDeleteIkeNameServer(Document xmldoc, Element root, HttpServletRequest request)
    {
        ikeNameServers.remove(request.getParameter("nameServer"));
        ajaxReadIkeNameServer(xmldoc, root);
    }

    public void ajaxReadIkeNameServer(Document xmldoc, Element root)
    {
        for (String server : ikeNameServers)
        {
            XMLUtils.addElementToDocument(xmldoc, root, "nameServer", server);
        }
    }

    private static void editList(List<String> list, HttpServletRequest request, String parameter)
    {
        // Removing oldKey first turns an edit into a rename: oldKey "a.example" with domain
        // "b.example" drops the first and appends the second; a trimmed value already in the list
        // is not added again, and a blank value only removes.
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

    // ----------------------------------------------------
    // Values

    public void addCustomData(String key, Object value)
    {
        customData.put(key, value);
    }

    public Map<String, Object> getCustomData()
    {
        return customData;
    }

    public String getUserDefinedName()
    {
        return UserDefinedName;
    }

    public void setUserDefinedName(String userDefinedName)
    {
        UserDefinedName = userDefinedName;
    }

    /**
     * Same value as getUserDefinedName.
     */
    public String getConnectionName()
    {
        return UserDefinedName;
    }

    public String getVPNType()
    {
        return VPNType;
    }

    public void setVPNType(String vpnType)
    {
        VPNType = vpnType;
    }

    /**
     * The connection type as the page shows it.
     */
    public String getConnectionType()
    {
        // "Custom SSL" for the SSL type; every other type, L2TP included, shows its VPNType as it
        // is.
        if (TYPE_SSL.equals(VPNType))
        {
            return "Custom SSL";
        }
        if (TYPE_L2TP.equals(VPNType))
        {
            return "L2TP";
        }
        return VPNType;
    }

    public String getVPNSubType()
    {
        return VPNSubType;
    }

    public void setVPNSubType(String vpnSubType)
    {
        VPNSubType = vpnSubType;
    }

    /**
     * The sub type without surrounding blanks; "" without one.
     */
    public String getCleanVPNSubType()
    {
        return VPNSubType == null ? "" : VPNSubType.trim();
    }

    public String getVpn_subtype()
    {
        return vpn_subtype;
    }

    /**
     * The per-app VPN's UUID, made on first use.
     */
    public String getVPNUUID()
    {
        // A blank stored value counts as none: a random upper-case UUID is made and kept, so this
        // getter changes state on its first call.
        if (StringUtils.isBlank(VPNUUID))
        {
            VPNUUID = UUID.randomUUID().toString().toUpperCase();
        }
        return VPNUUID;
    }

    public void setVPNUUID(String vpnUUID)
    {
        VPNUUID = vpnUUID;
    }

    public boolean isUseForPerAppVPN()
    {
        return useForPerAppVPN;
    }

    public void setUseForPerAppVPN(boolean useForPerAppVPN)
    {
        this.useForPerAppVPN = useForPerAppVPN;
    }

    public String getServer()
    {
        return Server;
    }

    public String getAccount()
    {
        return Account;
    }

    public String getPassword()
    {
        return Password;
    }

    public void setPassword(String password)
    {
        Password = password;
    }

    public int getUserAuthenticationRadio()
    {
        return userAuthenticationRadio;
    }

    public String getUserAuthenticationRadioString()
    {
        // Values outside 0 to 2 give "".
        return userAuthenticationRadio >= 0 && userAuthenticationRadio < USER_AUTH_NAMES.length ? USER_AUTH_NAMES[userAuthenticationRadio] : "";
    }

    public String getAuthenticationMethod()
    {
        return AuthenticationMethod;
    }

    public String getSharedSecret()
    {
        return SharedSecret;
    }

    public String getGroupName()
    {
        return GroupName;
    }

    public boolean getUseHybridAuthentication()
    {
        return UseHybridAuthentication;
    }

    public boolean getPromptForPassword()
    {
        return PromptForPassword;
    }

    public boolean getIncludeUserPin()
    {
        return IncludeUserPin;
    }

    public String getPayloadCertificateUUID()
    {
        return PayloadCertificateUUID;
    }

    public String getVPNPayloadCertificateUUID()
    {
        // Null for any type but SSL, where PayloadCertificateUUID is the one written.
        return TYPE_SSL.equals(VPNType) ? PayloadCertificateUUID : null;
    }

    public String getIPPayloadCertificateUUID()
    {
        return IPPayloadCertificateUUID;
    }

    public String getEncryptionLevel()
    {
        return EncryptionLevel;
    }

    /**
     * The int form matches the 1 or 0 written to the profile; isOverridePrimary and
     * getSendAllTraffic give the same setting as a boolean.
     */
    public int getOverridePrimary()
    {
        return OverridePrimary ? 1 : 0;
    }

    public boolean isOverridePrimary()
    {
        return OverridePrimary;
    }

    public boolean getSendAllTraffic()
    {
        return OverridePrimary;
    }

    public String getRealm()
    {
        return Realm;
    }

    public String getRole()
    {
        return Role;
    }

    public String getLoginGroupOrDomain()
    {
        return LoginGroupOrDomain;
    }

    public int getOnDemandEnabled()
    {
        return OnDemandEnabled ? 1 : 0;
    }

    public Boolean getOnDemandMatchAppEnabled()
    {
        return OnDemandMatchAppEnabled;
    }

    public boolean isOnDemandMatchAppEnabled()
    {
        return Boolean.TRUE.equals(OnDemandMatchAppEnabled);
    }

    /**
     * Every on-demand domain, whatever its action.
     */
    public List<String> getOnDemandDomains()
    {
        // A new list in the order Always, Never, OnRetry; changing it does not touch the fields.
        List<String> domains = new ArrayList<String>(OnDemandMatchDomainsAlways);
        domains.addAll(OnDemandMatchDomainsNever);
        domains.addAll(OnDemandMatchDomainsOnRetry);
        return domains;
    }

    public List<String> getOnDemandMatchDomainsAlways()
    {
        // The live list; the setter below copies its argument instead, so later changes to the
        // caller's list are not seen.
        return OnDemandMatchDomainsAlways;
    }

    public void setOnDemandMatchDomainsAlways(List<String> domains)
    {
        OnDemandMatchDomainsAlways = new ArrayList<String>(domains);
    }

    public List<String> getOnDemandMatchDomainsNever()
    {
        return OnDemandMatchDomainsNever;
    }

    public void setOnDemandMatchDomainsNever(List<String> domains)
    {
        OnDemandMatchDomainsNever = new ArrayList<String>(domains);
    }

    public List<String> getOnDemandMatchDomainsOnRetry()
    {
        return OnDemandMatchDomainsOnRetry;
    }

    public void setOnDemandMatchDomainsOnRetry(List<String> domains)
    {
        OnDemandMatchDomainsOnRetry = new ArrayList<String>(domains);
    }

    public int getDisconnectOnIdle()
    {
        return DisconnectOnIdle ? 1 : 0;
    }

    public int getDisconnectOnIdleTimer()
    {
        return DisconnectOnIdleTimer;
    }

    public List<String> getSafariDomains()
    {
        return SafariDomains;
    }

    public void setSafariDomains(List<String> safariDomains)
    {
        SafariDomains = new ArrayList<String>(safariDomains);
    }

    public void setSafariDomains(Node array)
    {
        // A new list replaces the old one, each element turned to text with String.valueOf.
        SafariDomains = new ArrayList<String>();
        for (Object o : DefaultData.createArray(array))
        {
            SafariDomains.add(String.valueOf(o));
        }
    }

    public String getProxySetup()
    {
        return ProxySetup;
    }

    public String getProxyServerURL()
    {
        return ProxyServerURL;
    }

    public int getProxyPort()
    {
        return ProxyPort;
    }

    public String getProxyAuthentication()
    {
        return ProxyAuthentication;
    }

    public String getProxyPassword()
    {
        return ProxyPassword;
    }

    public void setProxyPassword(String proxyPassword)
    {
        ProxyPassword = proxyPassword;
    }
}
