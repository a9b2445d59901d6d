package com.pelreren.jss.mdm.ipcu.payloads.vpn;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One IKEv2 tunnel of an always-on VPN: the interfaces it serves (Cellular, WiFi, or both when it
 * is the combined tunnel) and its server settings.
 */
public class TunnelConfiguration extends DefaultData {

    private static final long serialVersionUID = 1L;

    public static final String CELLULAR = "Cellular";
    public static final String WIFI = "WiFi";

    /**
     * Written in list order, so the combined tunnel lists Cellular before WiFi.
     */
    private List<String> interfaces = new ArrayList<String>();
    private VPNServerData serverData;

    /**
     * The combined tunnel, for both interfaces.
     */
    public TunnelConfiguration() {
        interfaces.add(CELLULAR);
        interfaces.add(WIFI);
        serverData = new VPNServerData();
    }

    /**
     * A tunnel for one interface (CELLULAR or WIFI).
     */
    public TunnelConfiguration(String networkInterface) {
        // The argument is not checked; any string becomes the only interface.
        interfaces.add(networkInterface);
        serverData = new VPNServerData();
    }

    /**
     * Read from a stored TunnelConfigurations entry: its Interfaces and its IKEv2 keys.
     */
    @SuppressWarnings("unchecked")
    public TunnelConfiguration(DefaultData data) {
        Object stored = data.get("Interfaces");
        // A missing or non-list Interfaces value leaves the list empty, and such a tunnel is
        // neither the cellular nor the WiFi one.
        if (stored instanceof List) {
            for (Object o : (List<Object>) stored) {
                interfaces.add(String.valueOf(o));
            }
        }
        serverData = new VPNServerData(data);
    }

    public VPNServerData getServerData() {
        return serverData;
    }

    public boolean isCellularTunnelConfiguration() {
        // True only for a single-interface tunnel; the combined tunnel returns false here and in
        // isWiFiTunnelConfiguration.
        return interfaces.size() == 1 && CELLULAR.equals(interfaces.get(0));
    }

    public boolean isWiFiTunnelConfiguration() {
        return interfaces.size() == 1 && WIFI.equals(interfaces.get(0));
    }

    /**
     * Writes the tunnel as one dict of the TunnelConfigurations array: ProtocolType, Interfaces and
     * the IKEv2 settings. With excludeIfEmpty a tunnel without a remote address is left out.
     */
    public void appendXML(Document doc, Node array, boolean isAlwaysOn, boolean excludeIfEmpty) {
        // An empty remote address counts as missing; without excludeIfEmpty the tunnel is always
        // written.
        if (excludeIfEmpty && (serverData.getRemoteAddress() == null || serverData.getRemoteAddress().isEmpty())) {
            return;
        }
        Element dict = doc.createElement("dict");
        array.appendChild(dict);
        // ProtocolType is not stored; every tunnel is written as IKEv2.
        XMLFormatUtility.appendValue("IKEv2", "ProtocolType", doc, dict);
        XMLFormatUtility.appendValue(interfaces, "Interfaces", doc, dict);
        serverData.insideAppendXML(doc, isAlwaysOn, dict);
    }
}
