/*
 * Holds the AlwaysOn settings of a VPN payload: three Boolean flags plus lists of
 * TunnelConfiguration, ServiceException and BundleIdentifier entries, written out as an AlwaysOn
 * key followed by a dict. Values come in through the Node constructor, which matches child text to
 * setter names by reflection, or through fromXML, which wraps the input in DefaultData and lets
 * parseXML copy each known key. Both paths start from setDefaults, so the lists exist before
 * parsing and the tunnel list begins as a Cellular and a WiFi entry. At write time the number of
 * tunnel entries decides whether one combined configuration or two separate ones are written.
 */
package com.pelreren.jss.mdm.ipcu.payloads.vpn;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AlwaysOn extends DefaultData {
	
	private static final long serialVersionUID = 1L;
	private Boolean AllowCaptiveWebSheet;
	private Boolean AllowAllCaptiveNetworkPlugins;
	private Boolean UIToggleEnabled;
	
	/**
	 * One entry means a combined configuration; otherwise a Cellular and a WiFi entry are looked
	 * up by type.
	 */
	private List<TunnelConfiguration> tunnelConfigurations;
	private List<ServiceException> serviceExceptions;
	private List<BundleIdentifier> AllowedCaptiveNetworkPlugins;
	
	public AlwaysOn() {
		setDefaults();
	}
	
	/**
	 * Starts with separate Cellular and WiFi tunnels, no service exceptions, no allowed plugins,
	 * and all three flags false.
	 */
	private void setDefaults() {
		initTunnelConfigurations(false);
		serviceExceptions = new ArrayList<ServiceException>();
		AllowedCaptiveNetworkPlugins = new ArrayList<BundleIdentifier>();
		this.AllowCaptiveWebSheet = false;
		this.AllowAllCaptiveNetworkPlugins = false;
		this.UIToggleEnabled = false;
	}
	
	/**
	 * For each child node, its text with "set" in front is compared, ignoring case, with every
	 * public method name. A child reading "UIToggleEnabled" thus selects setUIToggleEnabled, and
	 * the argument is taken from XMLFormatUtility.safeCastNextElement at that position.
	 */
	public AlwaysOn(Node n) {
		this.setDefaults();
		NodeList nl = n.getChildNodes();
		
		for (int i = 0; i < nl.getLength(); i++) {
			Method[] methods = this.getClass().getMethods();
			
			for (Method m : methods) {
				String methodname;
				methodname = "set" + nl.item(i).getTextContent();
				
				if (m.getName().toLowerCase().equals(methodname.toLowerCase())) {
					try {
						// A null value skips the call; any exception from the cast or the invoke
						// is swallowed, so that setting keeps its default.
						Object parameter = XMLFormatUtility.safeCastNextElement(i, nl);
						
						if (parameter != null) {
							m.invoke(this, parameter);
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	public void fromXML(Node n) {
		DefaultData appData = new DefaultData(n);
		this.parseXML(appData);
	}
	
	public void fromXML(String xml) {
		DefaultData appData = new DefaultData(xml);
		this.parseXML(appData);
	}
	
	/**
	 * Only keys present in appData change state. Each list key that is present replaces the whole
	 * list with new wrappers built from its DefaultData entries, so an empty array yields an empty
	 * list, and a TunnelConfigurations array of one entry makes the instance combined.
	 */
	public void parseXML(DefaultData appData) {
		if (appData.get("AllowCaptiveWebSheet") != null) {
			this.AllowCaptiveWebSheet = (Boolean) appData.get("AllowCaptiveWebSheet");
		}
		
		if (appData.get("AllowAllCaptiveNetworkPlugins") != null) {
			this.AllowAllCaptiveNetworkPlugins = (Boolean) appData.get("AllowAllCaptiveNetworkPlugins");
		}
		
		if (appData.get("UIToggleEnabled") != null) {
			this.UIToggleEnabled = (Boolean) appData.get("UIToggleEnabled");
		}
		
		if (appData.get("TunnelConfigurations") != null) {
			@SuppressWarnings("unchecked")
			List<DefaultData> tunnelConfigurationList = (List<DefaultData>) appData
					.get("TunnelConfigurations");
			this.tunnelConfigurations = new ArrayList<TunnelConfiguration>();
			
			for (DefaultData dd : tunnelConfigurationList) {
				TunnelConfiguration config = new TunnelConfiguration(dd);
				this.tunnelConfigurations.add(config);
			}
		}
		
		if (appData.get("ServiceExceptions") != null) {
			@SuppressWarnings("unchecked")
			List<DefaultData> ServiceExceptionList = (List<DefaultData>) appData
					.get("ServiceExceptions");
			this.serviceExceptions = new ArrayList<ServiceException>();
			
			for (DefaultData dd : ServiceExceptionList) {
				ServiceException exception = new ServiceException(dd);
				this.serviceExceptions.add(exception);
			}
		}
		
		if (appData.get("AllowedCaptiveNetworkPlugins") != null) {
			@SuppressWarnings("unchecked")
			List<DefaultData> AllowedCaptiveNetworkPluginsList = (List<DefaultData>) appData
					.get("AllowedCaptiveNetworkPlugins");
			this.AllowedCaptiveNetworkPlugins = new ArrayList<BundleIdentifier>();
			
			for (DefaultData dd : AllowedCaptiveNetworkPluginsList) {
				BundleIdentifier newId = new BundleIdentifier(dd);
				this.AllowedCaptiveNetworkPlugins.add(newId);
			}
		}
	}
	
	/**
	 * Writes the key AlwaysOn and then a dict whose TunnelConfigurations array is always present.
	 * The other keys follow only when they carry something, so false flags and empty lists are
	 * left out.
	 */
	@Override
	public void appendXML(Document doc, Node payloadContent) {
		Element key = doc.createElement("key");
		Text thisKey = doc.createTextNode("AlwaysOn");
		key.appendChild(thisKey);
		payloadContent.appendChild(key);
		
		Element alwaysOn = doc.createElement("dict");
		payloadContent.appendChild(alwaysOn);
		
		Element tunnelConfigurationsElem_key = doc.createElement("key");
		Text tunnelConfigurationsElem_text = doc.createTextNode("TunnelConfigurations");
		tunnelConfigurationsElem_key.appendChild(tunnelConfigurationsElem_text);
		alwaysOn.appendChild(tunnelConfigurationsElem_key);
		
		Element tunnelConfigArray = doc.createElement("array");
		alwaysOn.appendChild(tunnelConfigArray);
		
		// In the separate case the list is expected to hold one Cellular and one WiFi entry, as
		// initTunnelConfigurations(false) sets up, because both lookups are used directly.
		if (this.isCombinedTunnelConfiguration()) {
			TunnelConfiguration tunnelConfiguration = getCombinedTunnelConfiguration();
			tunnelConfiguration.appendXML(doc, tunnelConfigArray, true, true);
		} else {
			TunnelConfiguration cellularConfiguration = this.getCellularTunnelConfiguration();
			TunnelConfiguration wifiConfiguration = this.getWiFiTunnelConfiguration();
			
			cellularConfiguration.appendXML(doc, tunnelConfigArray, true, true);
			wifiConfiguration.appendXML(doc, tunnelConfigArray, true, true);
		}
		
		if (!serviceExceptions.isEmpty()) {
			XMLFormatUtility.appendValue(serviceExceptions, "ServiceExceptions", doc, alwaysOn);
		}
		
		if (this.isUIToggleEnabled()) {
			XMLFormatUtility.appendValue(this.UIToggleEnabled, "UIToggleEnabled", doc, alwaysOn);
		}
		
		if (isAllowCaptiveWebSheet()) {
			XMLFormatUtility
					.appendValue(AllowCaptiveWebSheet, "AllowCaptiveWebSheet", doc, alwaysOn);
		}
		
		// When AllowAllCaptiveNetworkPlugins is true, the explicit plugin list is not written even
		// if it holds entries.
		if (isAllowAllCaptiveNetworkPlugins()) {
			XMLFormatUtility.appendValue(AllowAllCaptiveNetworkPlugins,
					"AllowAllCaptiveNetworkPlugins", doc, alwaysOn);
		} else if ((AllowedCaptiveNetworkPlugins != null)
				&& !AllowedCaptiveNetworkPlugins.isEmpty()) {
			XMLFormatUtility.appendValue(AllowedCaptiveNetworkPlugins,
					"AllowedCaptiveNetworkPlugins", doc, alwaysOn);
		}
	}
	
	public Boolean isAllowCaptiveWebSheet() {
		return this.AllowCaptiveWebSheet;
	}
	
	public void setAllowCaptiveWebSheet(Boolean allowCaptiveWebSheet) {
		this.AllowCaptiveWebSheet = allowCaptiveWebSheet;
	}
	
	public Boolean isAllowAllCaptiveNetworkPlugins() {
		return this.AllowAllCaptiveNetworkPlugins;
	}
	
	public void setAllowAllCaptiveNetworkPlugins(Boolean allowAllCaptiveNetworkPlugins) {
		this.AllowAllCaptiveNetworkPlugins = allowAllCaptiveNetworkPlugins;
	}
	
	public Boolean isUIToggleEnabled() {
		return this.UIToggleEnabled;
	}
	
	public void setUIToggleEnabled(Boolean uIToggleEnabled) {
		this.UIToggleEnabled = uIToggleEnabled;
	}
	
	/**
	 * Discards any existing tunnels; true gives one combined entry, false gives a Cellular and a
	 * WiFi entry.
	 */
	public void initTunnelConfigurations(boolean combinedTunnelConfiguration) {
		tunnelConfigurations = new ArrayList<TunnelConfiguration>();
		
		if (combinedTunnelConfiguration) {
			tunnelConfigurations.add(new TunnelConfiguration());
		} else {
			tunnelConfigurations.add(new TunnelConfiguration("Cellular"));
			tunnelConfigurations.add(new TunnelConfiguration("WiFi"));
		}
	}
	
	/**
	 * A null list counts as size 0 and is not combined; only exactly one entry is.
	 */
	public boolean isCombinedTunnelConfiguration() {
		int size = 0;
		if (tunnelConfigurations != null)
			size = tunnelConfigurations.size();
		return size == 1;
	}
	
	/**
	 * Returns the first entry, so it relies on the combined case.
	 */
	public TunnelConfiguration getCombinedTunnelConfiguration() {
		return tunnelConfigurations.get(0);
	}
	
	/**
	 * Returns the first entry that reports itself as cellular, or null when none does.
	 */
	public TunnelConfiguration getCellularTunnelConfiguration() {
		for (TunnelConfiguration t : tunnelConfigurations) {
			if (t.isCellularTunnelConfiguration()) {
				return t;
			}
		}
		
		return null;
	}
	
	public TunnelConfiguration getWiFiTunnelConfiguration() {
		for (TunnelConfiguration t : tunnelConfigurations) {
			if (t.isWiFiTunnelConfiguration()) {
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * Linear search by exact, case-sensitive name; the first match wins, and null comes back if
	 * none matches.
	 */
	public ServiceException getServiceException(String serviceName) {
		for (ServiceException se : serviceExceptions) {
			if (se.getServiceName().equals(serviceName)) {
				return se;
			}
		}
		
		return null;
	}
	
	public List<ServiceException> getServiceExceptions() {
		return serviceExceptions;
	}
	
	/**
	 * Replaces the list reference rather than emptying it, so a list handed out earlier by
	 * getServiceExceptions keeps its entries.
	 */
	public void clearServiceExceptions() {
		this.serviceExceptions = new ArrayList<ServiceException>();
	}
	
	/**
	 * Updates the action of the first exception with that name, or appends a new one, so repeated
	 * calls for "AirPrint" keep a single entry.
	 */
	public void setServiceException(String serviceName, String action) {
		for (ServiceException se : serviceExceptions) {
			if (serviceName.equals(se.getServiceName())) {
				se.setAction(action);
				return;
			}
		}
		
		serviceExceptions.add(new ServiceException(serviceName, action));
	}
	
	public List<BundleIdentifier> getAllowedCaptiveNetworkPlugins() {
		return AllowedCaptiveNetworkPlugins;
	}
	
	public void setAllowedCaptiveNetworkPlugins(List<BundleIdentifier> allowedCaptiveNetworkPlugins) {
		this.AllowedCaptiveNetworkPlugins = allowedCaptiveNetworkPlugins;
	}
	
	/**
	 * Null ids are ignored. Matching is exact, so an id that differs only in case is added as a
	 * second entry.
	 */
	public void addAllowedCaptiveNetworkPlugin(String BundleId) {
		if (BundleId == null) {
			return;
		}
		
		// skip bundle ids that are already in the list
		for (BundleIdentifier id : AllowedCaptiveNetworkPlugins) {
			if (BundleId.equals(id.getBundleIdentifier())) {
				return;
			}
		}
		
		AllowedCaptiveNetworkPlugins.add(new BundleIdentifier(BundleId));
	}
	
	/**
	 * Builds a new list without any entry equal to BundleId and installs it, leaving a list
	 * returned earlier by the getter unchanged.
	 */
	public void removeAllowedCaptiveNetworkPlugin(String BundleId) {
		List<BundleIdentifier> plugins = new ArrayList<BundleIdentifier>();
		
		for (BundleIdentifier id : AllowedCaptiveNetworkPlugins) {
			if (id.getBundleIdentifier().equals(BundleId)) {
				continue;
			}
			plugins.add(id);
		}
		
		setAllowedCaptiveNetworkPlugins(plugins);
	}
}
