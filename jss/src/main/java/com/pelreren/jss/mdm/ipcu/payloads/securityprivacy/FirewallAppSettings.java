/*
 * Holds one firewall app entry, a bundle ID and an allow flag, stored under the BundleID and
 * Allowed keys of the DefaultData base. An entry can be built from values, from XML through
 * initWithXML, or by copying just those two keys from other data. Two entries are equal when their
 * bundle IDs match, whatever their flags.
 */
package com.pelreren.jss.mdm.ipcu.payloads.securityprivacy;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Node;

public class FirewallAppSettings extends DefaultData {

	private static final long serialVersionUID = 232811986910852305L;

	public static final String BundleID = "BundleID";
	public static final String Allowed = "Allowed";

	public FirewallAppSettings(String bundleID, boolean allow) {
		put(BundleID, bundleID);
		put(Allowed, allow);
	}

	public FirewallAppSettings(Node parent) {
		initWithXML(parent);
	}

	public FirewallAppSettings(DefaultData defaultData) {
		put(BundleID, defaultData.get(BundleID));
		put(Allowed, defaultData.get(Allowed));
	}

	public String getBundleID() {
		return (String) get(BundleID);
	}

	public void setBundleID(String id) {
		this.put(BundleID, id);
	}

	public Boolean getAllowed() {
		return (Boolean) get(Allowed);
	}

	public void setAllowed(Boolean status) {
		this.put(Allowed, status);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (obj.getClass().equals(FirewallAppSettings.class)) {
			FirewallAppSettings other = (FirewallAppSettings) obj;
			// This entry's bundle ID must not be null, or the comparison throws.
			return getBundleID().equals(other.getBundleID());
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		String bundleID = getBundleID();
		Boolean allowed = getAllowed();
		result = prime * result + ((bundleID == null) ? 0 : bundleID.hashCode());
		// Allowed adds 1231 for true and 1237 for false, the values Boolean.hashCode uses, and
		// 1229 when it is unset.
		result = prime * result + ((allowed == null) ? 1229 : (allowed ? 1231 : 1237));
		return result;
	}
}
