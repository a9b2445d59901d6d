/*
 * Holds the IKEv2 server settings of a VPN payload as keyed entries in the inherited DefaultData
 * map and writes them out as an XML key/dict pair. Every constructor first seeds defaults through
 * setDefaults. The DefaultData-based constructor then overwrites only the keys whose source value
 * is non-null, and it wraps the two nested security association entries in fresh
 * SecurityAssociationParameters. appendXML emits the IKEv2 key and an empty dict, and
 * insideAppendXML fills that dict. It picks which authentication keys to write from the stored
 * method, and it leaves out flags that are off and values at their defaults unless isAlwaysOn is
 * set. The typed getters and setters use the same map keys that the XML writer reads.
 */
package com.pelreren.jss.mdm.ipcu.payloads.vpn;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.vpn.VPNEnums.DeadPeerDetectionInterval;
import com.pelreren.jss.mdm.ipcu.payloads.vpn.VPNEnums.IKEEnableEAP;
import com.pelreren.jss.mdm.ipcu.payloads.vpn.VPNEnums.MachineAuthentication;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class VPNServerData extends DefaultData {
    private static final long serialVersionUID = 232811966910852306L;
    /**
     * Used as the default NAT keep-alive interval in setDefaults.
     */
    public static final long MIN_KEEP_ALIVE_INTERVAL = 20;
    public static final String UI_COMBINED_PREFIX = "FIELD_VPN_IKEV2_";
    public static final String UI_CELLULAR_PREFIX = "FIELD_VPN_IKEV2_";
    public static final String UI_WIFI_PREFIX = "FIELD_VPN_IKEV2_WIFI_";

    /**
     * Map keys for the on/off flags; each is stored as a Long where only 1 means on, and the same
     * string is written as the XML key.
     */
    private static final String DISABLE_REDIRECT = "DisableRedirect";
    private static final String DISABLE_MOBIKE = "DisableMOBIKE";
    private static final String ENABLE_CERTIFICATE_REVOCATION_CHECK = "EnableCertificateRevocationCheck";
    private static final String ENABLE_PFS = "EnablePFS";
    private static final String USE_CONFIGURATION_ATTRIBUTE_INTERNAL_IP_SUBNET = "UseConfigurationAttributeInternalIPSubnet";
    private static final String NAT_KEEP_ALIVE_OFFLOAD_ENABLE = "NATKeepAliveOffloadEnable";
    private static final String NAT_KEEP_ALIVE_INTERVAL = "NATKeepAliveInterval";

    /**
     * Seeds the entries the XML writer reads: shared-secret authentication, medium dead peer
     * detection, every flag at 0, a keep-alive interval of 20, and two freshly built, named
     * parameter objects.
     */
    private void setDefaults() {
        setAuthenticationMethod(MachineAuthentication.SHARED_SECRET.toValue());
        setDeadPeerDetectionRate(DeadPeerDetectionInterval.MEDIUM.toValue());
        clearExtendedAuthEnabled();
        setDisableRedirect(0L);
        setDisableMOBIKE(0L);
        setEnableCertificateRevocationCheck(0L);
        setEnablePFS(0L);
        setUseConfigurationAttributeInternalIpSubnet(0L);
        setNatKeepAliveOffloadEnable(0L);
        setNatKeepAliveInterval(MIN_KEEP_ALIVE_INTERVAL);
        // The name set on each parameter object matches its map key; insideAppendXML sets the name
        // again on the object that clean() returns before writing it.
        final SecurityAssociationParameters saParameters = new SecurityAssociationParameters();
        saParameters.setName("IKESecurityAssociationParameters");
        put("IKESecurityAssociationParameters", saParameters);
        final SecurityAssociationParameters childSaParameters = new SecurityAssociationParameters();
        childSaParameters.setName("ChildSecurityAssociationParameters");
        put("ChildSecurityAssociationParameters", childSaParameters);
    }

    public VPNServerData() {
        setDefaults();
    }

    /**
     * Parses the node into a generic DefaultData first, then applies the same copying as the
     * DefaultData constructor.
     */
    public VPNServerData(Node n) {
        this(new DefaultData(n));
    }

    @SuppressWarnings("unchecked")
    public VPNServerData(DefaultData data) {
        // Defaults must be in place before copying, so a key that is absent or null in the source
        // keeps its default instead of being left unset; for example, a source without
        // DeadPeerDetectionRate keeps MEDIUM.
        setDefaults();
        // Values are copied as the same objects, not converted, so the getters later cast them to
        // String or Long and throw ClassCastException if the source held another type.
        if (data.get("RemoteAddress") != null) {
            put("RemoteAddress", data.get("RemoteAddress"));
        }
        if (data.get("LocalIdentifier") != null) {
            put("LocalIdentifier", data.get("LocalIdentifier"));
        }
        if (data.get("RemoteIdentifier") != null) {
            put("RemoteIdentifier", data.get("RemoteIdentifier"));
        }
        if (data.get("DeadPeerDetectionRate") != null) {
            put("DeadPeerDetectionRate", data.get("DeadPeerDetectionRate"));
        }
        if (data.get("ServerCertificateIssuerCommonName") != null) {
            put("ServerCertificateIssuerCommonName", data.get("ServerCertificateIssuerCommonName"));
        }
        if (data.get("ServerCertificateCommonName") != null) {
            put("ServerCertificateCommonName", data.get("ServerCertificateCommonName"));
        }
        if (data.get("AuthenticationMethod") != null) {
            put("AuthenticationMethod", data.get("AuthenticationMethod"));
        }
        if (data.get("SharedSecret") != null) {
            put("SharedSecret", data.get("SharedSecret"));
        }
        if (data.get("PayloadCertificateUUID") != null) {
            put("PayloadCertificateUUID", data.get("PayloadCertificateUUID"));
        }
        if (data.get("ExtendedAuthEnabled") != null) {
            put("ExtendedAuthEnabled", data.get("ExtendedAuthEnabled"));
        }
        if (data.get("AuthName") != null) {
            put("AuthName", data.get("AuthName"));
        }
        if (data.get("AuthPassword") != null) {
            put("AuthPassword", data.get("AuthPassword"));
        }

        // Nested parameter sets are cast to DefaultData and rewrapped as
        // SecurityAssociationParameters, and the name is reset so it matches the map key whatever
        // the source carried.
        if (data.get("IKESecurityAssociationParameters") != null) {
            final SecurityAssociationParameters sap = new SecurityAssociationParameters((DefaultData) data.get("IKESecurityAssociationParameters"));
            sap.setName("IKESecurityAssociationParameters");
            put("IKESecurityAssociationParameters", sap);
        }
        if (data.get("ChildSecurityAssociationParameters") != null) {
            final SecurityAssociationParameters sap = new SecurityAssociationParameters((DefaultData) data.get("ChildSecurityAssociationParameters"));
            sap.setName("ChildSecurityAssociationParameters");
            put("ChildSecurityAssociationParameters", sap);
        }
        if (data.get(DISABLE_REDIRECT) != null) {
            put(DISABLE_REDIRECT, data.get(DISABLE_REDIRECT));
        }
        if (data.get(DISABLE_MOBIKE) != null) {
            put(DISABLE_MOBIKE, data.get(DISABLE_MOBIKE));
        }
        if (data.get(ENABLE_CERTIFICATE_REVOCATION_CHECK) != null) {
            put(ENABLE_CERTIFICATE_REVOCATION_CHECK, data.get(ENABLE_CERTIFICATE_REVOCATION_CHECK));
        }
        if (data.get(ENABLE_PFS) != null) {
            put(ENABLE_PFS, data.get(ENABLE_PFS));
        }
        if (data.get(USE_CONFIGURATION_ATTRIBUTE_INTERNAL_IP_SUBNET) != null) {
            put(USE_CONFIGURATION_ATTRIBUTE_INTERNAL_IP_SUBNET, data.get(USE_CONFIGURATION_ATTRIBUTE_INTERNAL_IP_SUBNET));
        }
        if (data.get(NAT_KEEP_ALIVE_OFFLOAD_ENABLE) != null) {
            put(NAT_KEEP_ALIVE_OFFLOAD_ENABLE, data.get(NAT_KEEP_ALIVE_OFFLOAD_ENABLE));
        }
        if (data.get(NAT_KEEP_ALIVE_INTERVAL) != null) {
            put(NAT_KEEP_ALIVE_INTERVAL, data.get(NAT_KEEP_ALIVE_INTERVAL));
        }

    }

    /**
     * Writes the plist-style pair: a key element with the text IKEv2, then a sibling dict, both
     * appended to parent in that order, and then hands the dict over to be filled.
     */
    public void appendXML(Document doc, Node parent, boolean isAlwaysOn) {
        Element e = doc.createElement("key");
        Text text = doc.createTextNode("IKEv2");
        e.appendChild(text);
        parent.appendChild(e);

        final Element ikev2 = doc.createElement("dict");
        parent.appendChild(ikev2);

        insideAppendXML(doc, isAlwaysOn, ikev2);
    }

    /**
     * Can also be called directly on an existing dict node; isAlwaysOn widens what is written,
     * forcing the shared-secret block, the dead peer detection rate and the NAT keep-alive
     * settings into the output.
     */
    public void insideAppendXML(Document doc, boolean isAlwaysOn, final Node ikev2) {
        XMLFormatUtility.appendValue(getRemoteAddress(), "RemoteAddress", doc, ikev2);
        XMLFormatUtility.appendValue(getLocalIdentifier(), "LocalIdentifier", doc, ikev2);
        XMLFormatUtility.appendValue(getRemoteIdentifier(), "RemoteIdentifier", doc, ikev2);

        final String authenticationMethod = getAuthenticationMethod();
        final String sharedSecret = getSharedSecret();
        // Shared-secret authentication is written only with a non-blank secret or when always-on;
        // for example, with the shared-secret method, an empty secret and isAlwaysOn false, no
        // AuthenticationMethod is written at all. A method matching none of the three values also
        // writes nothing.
        if (MachineAuthentication.SHARED_SECRET.toValue().equals(authenticationMethod) && (StringUtils.isNotBlank(sharedSecret) || isAlwaysOn)) {
            XMLFormatUtility.appendValue(MachineAuthentication.SHARED_SECRET.toValue(), "AuthenticationMethod", doc, ikev2);
            XMLFormatUtility.appendValue(sharedSecret, "SharedSecret", doc, ikev2, true);
        } else if (MachineAuthentication.CERTIFICATE.toValue().equals(authenticationMethod)) {
            XMLFormatUtility.appendValue(authenticationMethod, "AuthenticationMethod", doc, ikev2);
            XMLFormatUtility.appendValue(getPayloadCertificateUUID(), "PayloadCertificateUUID", doc, ikev2, true);
            XMLFormatUtility.appendValue(getServerCertificateCommonName(), "ServerCertificateCommonName", doc, ikev2, true);
            XMLFormatUtility.appendValue(getServerCertificateIssuerCommonName(), "ServerCertificateIssuerCommonName", doc, ikev2, true);
        } else if (MachineAuthentication.NONE.toValue().equals(authenticationMethod)) {
            XMLFormatUtility.appendValue(authenticationMethod, "AuthenticationMethod", doc, ikev2);
        }
        // Extended authentication prefers the certificate UUID: when it is non-blank, AuthName and
        // AuthPassword are not written even if they are set.
        if (isExtendedAuthEnabled()) {
            XMLFormatUtility.appendValue(1, "ExtendedAuthEnabled", doc, ikev2);
            if (StringUtils.isNotBlank(getPayloadCertificateUUID())) {
                XMLFormatUtility.appendValue(getPayloadCertificateUUID(), "PayloadCertificateUUID", doc, ikev2, true);
            } else {
                XMLFormatUtility.appendValue(getAuthName(), "AuthName", doc, ikev2, true);
                XMLFormatUtility.appendValue(getAuthPassword(), "AuthPassword", doc, ikev2, true);
            }
        }

        final String deadPeerDetectionRate = getDeadPeerDetectionRate();
        // MEDIUM is the default and is left out unless always-on; a null rate does not equal
        // MEDIUM, so it is passed on to appendValue.
        if (!DeadPeerDetectionInterval.MEDIUM.toValue().equals(deadPeerDetectionRate) || isAlwaysOn) {
            XMLFormatUtility.appendValue(deadPeerDetectionRate, "DeadPeerDetectionRate", doc, ikev2);
        }


        // Relies on both parameter entries being present, which the constructors ensure unless a
        // setter later stored null; the name is set on whatever clean returns before that object
        // writes itself into the dict.
        SecurityAssociationParameters saParameters = getIKESecurityAssociationParameters().clean();
        saParameters.setName("IKESecurityAssociationParameters");
        saParameters.appendXML(doc, ikev2, isAlwaysOn, true);

        SecurityAssociationParameters childSaParameters = getChildSecurityAssociationParameters().clean();
        childSaParameters.setName("ChildSecurityAssociationParameters");
        childSaParameters.appendXML(doc, ikev2, isAlwaysOn, true);

        // Each flag is written as 1 only when its stored value is 1; a flag at 0 is left out
        // rather than written as 0.
        if (isDisableRedirect()) {
            XMLFormatUtility.appendValue(1, DISABLE_REDIRECT, doc, ikev2, true);
        }
        if (isDisableMOBIKE()) {
            XMLFormatUtility.appendValue(1, DISABLE_MOBIKE, doc, ikev2, true);
        }
        if (isEnableCertificateRevocationCheck()) {
            XMLFormatUtility.appendValue(1, ENABLE_CERTIFICATE_REVOCATION_CHECK, doc, ikev2, true);
        }
        if (isEnablePFS()) {
            XMLFormatUtility.appendValue(1, ENABLE_PFS, doc, ikev2, true);
        }
        if (isUseConfigurationAttributeInternalIPSubnet()) {
            XMLFormatUtility.appendValue(1, USE_CONFIGURATION_ATTRIBUTE_INTERNAL_IP_SUBNET, doc, ikev2, true);
        }

        // NAT keep-alive keys are written only for always-on configurations with offload enabled;
        // the interval is unboxed, so a null interval here throws NullPointerException, though
        // setDefaults stores 20.
        if (isAlwaysOn && isNATKeepAliveOffloadEnable()) {
            XMLFormatUtility.appendValue(1, NAT_KEEP_ALIVE_OFFLOAD_ENABLE, doc, ikev2, true);
            XMLFormatUtility.appendValue(getNATKeepAliveInterval().intValue(), NAT_KEEP_ALIVE_INTERVAL, doc, ikev2, true);
        }

    }

    public String getRemoteAddress() {
        return (String) get("RemoteAddress");
    }

    public void setRemoteAddress(String RemoteAddress) {
        put("RemoteAddress", RemoteAddress);
    }

    public String getLocalIdentifier() {
        return (String) get("LocalIdentifier");
    }

    public void setLocalIdentifier(String LocalIdentifier) {
        put("LocalIdentifier", LocalIdentifier);
    }

    public String getRemoteIdentifier() {
        return (String) get("RemoteIdentifier");
    }

    public void setRemoteIdentifier(String RemoteIdentifier) {
        put("RemoteIdentifier", RemoteIdentifier);
    }

    /**
     * Holds a value from {@link MachineAuthentication}
     *
     * @return the authentication method
     */
    public String getAuthenticationMethod() {
        // Returns whatever was stored; insideAppendXML writes authentication keys only when this
        // equals SHARED_SECRET, CERTIFICATE or NONE.
        return (String) get("AuthenticationMethod");
    }

    /**
     * Set the value to one of the MachineAuthentication values
     *
     * @param AuthenticationMethod the authentication method
     */
    public void setAuthenticationMethod(String AuthenticationMethod) {
        put("AuthenticationMethod", AuthenticationMethod);
    }

    public String getServerCertificateIssuerCommonName() {
        return (String) get("ServerCertificateIssuerCommonName");
    }

    public void setServerCertificateIssuerCommonName(String ServerCertificateIssuerCommonName) {
        put("ServerCertificateIssuerCommonName", ServerCertificateIssuerCommonName);
    }

    public String getServerCertificateCommonName() {
        return (String) get("ServerCertificateCommonName");
    }

    public void setServerCertificateCommonName(String ServerCertificateCommonName) {
        put("ServerCertificateCommonName", ServerCertificateCommonName);
    }

    public String getDeadPeerDetectionRate() {
        return (String) get("DeadPeerDetectionRate");
    }

    public void setDeadPeerDetectionRate(String DeadPeerDetectionRate) {
        put("DeadPeerDetectionRate", DeadPeerDetectionRate);
    }

    /**
     * True only when the stored value is exactly the Long 1; null, 0 or any other number gives
     * false, and a value that is not a Long throws ClassCastException.
     */
    public boolean isExtendedAuthEnabled() {
        Object enabled = get("ExtendedAuthEnabled");
        return enabled != null && (Long) enabled == 1;
    }

    /**
     * Pass 1 to enable, since isExtendedAuthEnabled compares only against 1.
     */
    public void setExtendedAuthEnabled(Long extendedAuthEnabled) {
        put("ExtendedAuthEnabled", extendedAuthEnabled);
    }

    /**
     * Stores 0 so the flag reads as disabled; setDefaults calls this while seeding the map.
     */
    private void clearExtendedAuthEnabled() {
        put("ExtendedAuthEnabled", 0L);
    }


    /**
     * Chooses the EAP mode from the stored credentials: USERNAME_PASSWORD when either AuthName or
     * AuthPassword is non-blank, otherwise CERTIFICATE. For example, a non-blank name with a blank
     * password still gives USERNAME_PASSWORD, while two blank or null values give CERTIFICATE.
     */
    public String getIKEEnableEAPOption() {
        String enableEAPOption = IKEEnableEAP.CERTIFICATE.toValue();
        if (StringUtils.isNotBlank(getAuthName()) || StringUtils.isNotBlank(getAuthPassword())) {
            enableEAPOption = IKEEnableEAP.USERNAME_PASSWORD.toValue();
        }
        return enableEAPOption;
    }

    public String getAuthName() {
        return (String) get("AuthName");
    }

    public void setAuthName(String AuthName) {
        put("AuthName", AuthName);
    }

    public String getAuthPassword() {
        return (String) get("AuthPassword");
    }

    public void setAuthPassword(String AuthPassword) {
        put("AuthPassword", AuthPassword);
    }

    public String getSharedSecret() {
        return (String) get("SharedSecret");
    }

    public void setSharedSecret(String SharedSecret) {
        put("SharedSecret", SharedSecret);
    }

    public String getPayloadCertificateUUID() {
        return (String) get("PayloadCertificateUUID");
    }

    public void setPayloadCertificateUUID(String PayloadCertificateUUID) {
        put("PayloadCertificateUUID", PayloadCertificateUUID);
    }

    /**
     * Returns the map entry cast to SecurityAssociationParameters; the constructors store this
     * type under this key, but a setter can replace it with null.
     */
    public SecurityAssociationParameters getIKESecurityAssociationParameters() {
        return (SecurityAssociationParameters) get("IKESecurityAssociationParameters");
    }

    /**
     * The supplied object's name is not set here; insideAppendXML sets it on the object clean
     * returns before writing.
     */
    public void setIKESecurityAssociationParameters(SecurityAssociationParameters IKESecurityAssociationParameters) {
        put("IKESecurityAssociationParameters", IKESecurityAssociationParameters);
    }

    public SecurityAssociationParameters getChildSecurityAssociationParameters() {
        return (SecurityAssociationParameters) get("ChildSecurityAssociationParameters");
    }

    public void setChildSecurityAssociationParameters(SecurityAssociationParameters ChildSecurityAssociationParameters) {
        put("ChildSecurityAssociationParameters", ChildSecurityAssociationParameters);
    }

    /**
     * Same rule as isExtendedAuthEnabled: only the Long 1 counts as set.
     */
    public boolean isDisableRedirect() {
        Object disable = get(DISABLE_REDIRECT);
        return disable != null && (Long) disable == 1;
    }

    public void setDisableRedirect(Long disableRedirect) {
        put(DISABLE_REDIRECT, disableRedirect);
    }

    public boolean isDisableMOBIKE() {
        Object disable = get(DISABLE_MOBIKE);
        return disable != null && (Long) disable == 1;
    }

    public void setDisableMOBIKE(Long disableMOBIKE) {
        put(DISABLE_MOBIKE, disableMOBIKE);
    }

    public boolean isEnableCertificateRevocationCheck() {
        Object enable = get(ENABLE_CERTIFICATE_REVOCATION_CHECK);
        return enable != null && (Long) enable == 1;
    }

    public void setEnableCertificateRevocationCheck(Long enableCertificateRevocationCheck) {
        put(ENABLE_CERTIFICATE_REVOCATION_CHECK, enableCertificateRevocationCheck);
    }

    public boolean isEnablePFS() {
        Object enable = get(ENABLE_PFS);
        return enable != null && (Long) enable == 1;
    }

    public void setEnablePFS(Long enablePFS) {
        put(ENABLE_PFS, enablePFS);
    }

    public boolean isUseConfigurationAttributeInternalIPSubnet() {
        Object enable = get(USE_CONFIGURATION_ATTRIBUTE_INTERNAL_IP_SUBNET);
        return enable != null && (Long) enable == 1;
    }

    public void setUseConfigurationAttributeInternalIpSubnet(Long useConfigurationAttributeInternalIpSubnet) {
        put(USE_CONFIGURATION_ATTRIBUTE_INTERNAL_IP_SUBNET, useConfigurationAttributeInternalIpSubnet);
    }

    /**
     * Read together with isAlwaysOn in insideAppendXML; enabling it alone writes nothing when the
     * profile is not always-on.
     */
    public boolean isNATKeepAliveOffloadEnable() {
        Object enable = get(NAT_KEEP_ALIVE_OFFLOAD_ENABLE);
        return enable != null && (Long) enable == 1;
    }

    public void setNatKeepAliveOffloadEnable(Long natKeepAliveOffloadEnable) {
        put(NAT_KEEP_ALIVE_OFFLOAD_ENABLE, natKeepAliveOffloadEnable);
    }

    /**
     * Returns null only if a setter stored null, since every constructor seeds 20.
     */
    public Long getNATKeepAliveInterval() {
        return (Long) get(NAT_KEEP_ALIVE_INTERVAL);
    }

    /**
     * The value is stored unchecked and is narrowed with intValue when serialized.
     */
    public void setNatKeepAliveInterval(Long natKeepAliveInterval) {
        put(NAT_KEEP_ALIVE_INTERVAL, natKeepAliveInterval);
    }

}
