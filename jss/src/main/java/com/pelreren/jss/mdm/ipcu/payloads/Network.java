/*
 * Models a managed network payload for the first active Ethernet interface and writes it into a
 * configuration profile as plist-style key/value XML. Both constructors call setDefaults, which
 * seeds the SYSTEM setup mode, a visible network, auto-join on, no proxy, ANY encryption and an
 * empty EAP client. Whether EAPClientConfiguration is present is what marks the payload as
 * enterprise. setEnterprise and the encryption-type setters create or drop it, and appendXML
 * writes an EAPClientConfiguration dict only while it exists. Node and String overloads of several
 * setters accept raw XML and form values.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.vpn.VPNEnums.ProxySetupTypeOption;
import com.pelreren.jss.mdm.ipcu.payloads.wifi.EAPClient;
import com.pelreren.jss.mdm.ipcu.payloads.wifi.WiFiEnums;
import com.pelreren.jss.mdm.ipcu.payloads.wifi.WiFiEnums.EncryptionTypeOption;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Network extends Payload {

    public static final String PayloadType = "com.apple.firstactiveethernet.managed";

    private String PayloadCertificateUUID;

    /**
     * A non-null value means enterprise: isEnterprise tests only this field, and appendXML writes
     * its dict only when it is set.
     */
    private EAPClient EAPClientConfiguration;

    /**
     * Handed to the EAP client when it writes its XML; the value "directory" is the one
     * isDirectoryAuthentication tests for.
     */
    private String AuthenticationMethod;

    private List<WiFiEnums.SetupModesValues> SetupModes;

    private boolean HIDDEN_NETWORK;

    private boolean AutoJoin;

    private ProxySetupTypeOption ProxyType;

    private WiFiEnums.EncryptionTypeOption EncryptionType;

    private String Interface;

    public Network() {
        super(PayloadType, "Network", "");
        setDefaults();
    }

    public Network(String description) {
        super(PayloadType, "Network", description);
        setDefaults();
    }

    @Override
    public void setDefaults() {
        // The assignments below run after this call, so any value it puts on those same fields is
        // replaced by them.
        PayloadTypes.initializeStrings(this);
        // A new payload therefore starts as enterprise, until a non-enterprise encryption type or
        // setEnterprise(false) drops the client.
        this.setEAPClientConfiguration(new EAPClient());
        this.SetupModes = new ArrayList<WiFiEnums.SetupModesValues>();
        SetupModes.add(WiFiEnums.SetupModesValues.SYSTEM);
        this.HIDDEN_NETWORK = false;
        this.EncryptionType = WiFiEnums.EncryptionTypeOption.ANY;
        this.AutoJoin = true;
        this.ProxyType = ProxySetupTypeOption.None;
        this.Interface = "FirstActiveEthernet";
    }

    @Override
    public void appendXML(Document doc, Node node, AppleMDMCapable device, Configuration configuration) {
        super.appendXMLParent(doc, node);

        XMLFormatUtility.appendValue(Boolean.valueOf(this.HIDDEN_NETWORK), "HIDDEN_NETWORK", doc, node);
        XMLFormatUtility.appendValue(this.AutoJoin, "AutoJoin", doc, node, false);
        XMLFormatUtility.appendValue(this.ProxyType.toValue(), "ProxyType", doc, node, false);
        XMLFormatUtility.appendValue(this.EncryptionType.toValue(), "EncryptionType", doc, node, false);
		// SetupModes is left out entirely for user-level payloads.
		if (this.getDeviceType() != DeviceType.USER) {
			XMLFormatUtility.appendValue(this.SetupModes, "SetupModes", doc, node, true);
		}
        XMLFormatUtility.appendValue(this.AuthenticationMethod, "AuthenticationMethod", doc, node, false);
        XMLFormatUtility.appendValue(this.Interface, "Interface", doc, node, false);

		XMLFormatUtility.appendValue(this.PayloadCertificateUUID, "PayloadCertificateUUID", doc, node, true);

        // A plist value must follow its key, so the key element is appended to node before the
        // empty dict, and the EAP client then fills that dict in place.
        if (this.EAPClientConfiguration != null) {
            Element eleKey = doc.createElement("key");
            Text localText = doc.createTextNode("EAPClientConfiguration");
            eleKey.appendChild(localText);
            node.appendChild(eleKey);

            Element eleDict = doc.createElement("dict");
            node.appendChild(eleDict);

            if (this.EAPClientConfiguration != null) {
                // The device type, this payload and AuthenticationMethod are passed along, so the
                // client's output can depend on each of them.
                this.EAPClientConfiguration.appendXML(doc, eleDict, getDeviceType(), this, AuthenticationMethod);
            }

        }

    }

    /**
     * Parsing is delegated to the parent, with this instance as the target.
     */
    @Override
    public void fromXML(Node node) {
        super.fromXML(node, this);
    }

    public String getPayloadCertificateUUID() {
        return PayloadCertificateUUID;
    }

    public void setPayloadCertificateUUID(String payloadCertificateUUID) {
        PayloadCertificateUUID = payloadCertificateUUID;
    }

    /**
     * Exact, case-sensitive match; a null method yields false.
     */
    public boolean isDirectoryAuthentication() {
        return "directory".equals(AuthenticationMethod);
    }

    public String getAuthenticationMethod() {
        return AuthenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        AuthenticationMethod = authenticationMethod;
    }

    public void setDirectoryAuthentication() {
        AuthenticationMethod = "directory";
    }

    public EAPClient getEAPClientConfiguration() {
        return EAPClientConfiguration;
    }

    public void setEAPClientConfiguration(EAPClient eapClientConfiguration) {
        EAPClientConfiguration = eapClientConfiguration;
    }

    /**
     * Turning enterprise on keeps any existing EAP client and creates one only when none exists;
     * turning it off discards the client.
     */
    public void setEnterprise(boolean enterprise) {
        if (enterprise) {
            if (getEAPClientConfiguration() == null) {
                setEAPClientConfiguration(new EAPClient());
            }
        } else {
            EAPClientConfiguration = null;
        }
    }

    public boolean isEnterprise() {
        return EAPClientConfiguration != null;
    }

    /**
     * Builds the EAP client from a parsed node and replaces any existing one, so the payload
     * becomes enterprise.
     */
    public void setEAPClientConfiguration(Node node) {
        setEAPClientConfiguration(new EAPClient(node));
    }

    public void removeEAPClientConfiguration() {
        this.EAPClientConfiguration = null;
    }

    public boolean isUseAsLoginWindowConfig() {
        return SetupModes.contains(WiFiEnums.SetupModesValues.LOGINWINDOW);
    }

    /**
     * Checks before adding, so this method never puts LOGINWINDOW in the list twice, and the
     * single remove in the else branch clears it completely.
     */
    public void setUseAsLoginWindowConfig(boolean useAsLoginWindowConfig) {
        if (useAsLoginWindowConfig) {
            if (!SetupModes.contains(WiFiEnums.SetupModesValues.LOGINWINDOW)) {
                SetupModes.add(WiFiEnums.SetupModesValues.LOGINWINDOW);
            }
        } else {
            SetupModes.remove(WiFiEnums.SetupModesValues.LOGINWINDOW);
        }
    }

    /**
     * Only entries equal to LOGINWINDOW's toString have any effect; other modes are ignored, and
     * the existing list, including the default SYSTEM entry, is not cleared.
     */
    public void setSetupModes(Node node) {
        List<Object> modes = DefaultData.createArray(node);
        for (Object mode : modes) {
            if (mode.equals(WiFiEnums.SetupModesValues.LOGINWINDOW.toString())) {
                setUseAsLoginWindowConfig(true);
            }
        }
    }

    public boolean isHIDDEN_NETWORK() {
        return HIDDEN_NETWORK;
    }

    public void setHIDDEN_NETWORK(boolean hiddenNetwork) {
        HIDDEN_NETWORK = hiddenNetwork;
    }

    public boolean isAutoJoin() {
        return AutoJoin;
    }

    public void setAutoJoin(boolean autoJoin) {
        AutoJoin = autoJoin;
    }

    public String getInterface() {
        return Interface;
    }

    public void setInterface(String networkInterface) {
        Interface = networkInterface;
    }

    public EncryptionTypeOption getEncryptionType() {
        return EncryptionType;
    }

    /**
     * encryptionType must be non-null, since equals is called on it. Enterprise options make sure
     * an EAP client exists, the four plain options remove it, and any other option leaves it
     * alone, so the EAP client follows the chosen encryption.
     */
    public void setEncryptionType(EncryptionTypeOption encryptionType) {
        if (this.EncryptionType == null) {
            this.EncryptionType = EncryptionTypeOption.ANY;
        }

        if (encryptionType.equals(EncryptionTypeOption.WEPENTERPRISE) || encryptionType.equals(EncryptionTypeOption.WPAENTERPRISE) || encryptionType.equals(EncryptionTypeOption.ANYENTERPRISE)) {

            if (getEAPClientConfiguration() == null) {
                setEAPClientConfiguration(new EAPClient());
            }

        } else if (encryptionType.equals(EncryptionTypeOption.NONE) || encryptionType.equals(EncryptionTypeOption.WEP) || encryptionType.equals(EncryptionTypeOption.WPA) || encryptionType.equals(EncryptionTypeOption.ANY)) {
            removeEAPClientConfiguration();

        }

        this.EncryptionType = encryptionType;

    }

    /**
     * Compares each option's toString with the input, ignoring case; no match leaves the type
     * unchanged, and a match goes through setEncryptionType, so the EAP client is updated as well.
     */
    public void setEncryptionTypeFromHTML(String encryptionType) {
        for (EncryptionTypeOption option : WiFiEnums.EncryptionTypeOption.values()) {
            if (option.toString().toLowerCase().equals(encryptionType.toLowerCase())) {
                setEncryptionType(option);
            }
        }
    }

    /**
     * Which names are accepted depends on whether an EAP client already exists. Without one, WPA,
     * ANY and WEP match by value or toString; with one, only the three enterprise options match,
     * and only by value. A string from the other group is ignored: WPA's value, for example,
     * changes nothing while a client is present. So the EAP client must be set before this call
     * for enterprise values to take effect, and NONE is never matched here.
     */
    public void setEncryptionType(String encryptionType) {

        if (getEAPClientConfiguration() == null) {
            if (encryptionType.toLowerCase().equals(EncryptionTypeOption.WPA.toValue().toLowerCase()) || encryptionType.toLowerCase().equals(EncryptionTypeOption.WPA.toString().toLowerCase())) {
                setEncryptionType(EncryptionTypeOption.WPA);
            } else if (encryptionType.toLowerCase().equals(EncryptionTypeOption.ANY.toValue().toLowerCase()) || encryptionType.toLowerCase().equals(EncryptionTypeOption.ANY.toString().toLowerCase())) {
                setEncryptionType(EncryptionTypeOption.ANY);
            } else if (encryptionType.toLowerCase().equals(EncryptionTypeOption.WEP.toValue().toLowerCase()) || encryptionType.toLowerCase().equals(EncryptionTypeOption.WEP.toString().toLowerCase())) {
                setEncryptionType(EncryptionTypeOption.WEP);
            }
        } else {
            if (encryptionType.toLowerCase().equals(EncryptionTypeOption.WPAENTERPRISE.toValue().toLowerCase())) {
                setEncryptionType(EncryptionTypeOption.WPAENTERPRISE);
            } else if (encryptionType.toLowerCase().equals(EncryptionTypeOption.ANYENTERPRISE.toValue().toLowerCase())) {
                setEncryptionType(EncryptionTypeOption.ANYENTERPRISE);
            } else if (encryptionType.toLowerCase().equals(EncryptionTypeOption.WEPENTERPRISE.toValue().toLowerCase())) {
                setEncryptionType(EncryptionTypeOption.WEPENTERPRISE);
            }
        }

    }

    public ProxySetupTypeOption getProxyType() {
        return ProxyType;
    }

    public void setProxyType(ProxySetupTypeOption proxyType) {
        ProxyType = proxyType;
    }

    /**
     * Matches by toString or toValue, ignoring case; a null or unknown string leaves ProxyType
     * unchanged.
     */
    public void setProxyType(String proxyType) {
        for (ProxySetupTypeOption type : ProxySetupTypeOption.values()) {
            if (type.toString().equalsIgnoreCase(proxyType) || type.toValue().equalsIgnoreCase(proxyType)) {
                setProxyType(type);
            }
        }
    }

}
