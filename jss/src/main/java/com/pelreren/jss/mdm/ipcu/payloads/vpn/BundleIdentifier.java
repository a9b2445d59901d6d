/*
 * Wraps one bundle id as a DefaultData map under the single key BundleIdentifier, which every
 * constructor fills. The Node constructor parses into DefaultData first and reuses the DefaultData
 * constructor, and both of these turn a missing or null source value into an empty string.
 */
package com.pelreren.jss.mdm.ipcu.payloads.vpn;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Node;

public class BundleIdentifier extends DefaultData {
	
	private static final long serialVersionUID = 232811666910852305L;
	
	public BundleIdentifier() {
		this.put("BundleIdentifier", "");
	}
	
	public BundleIdentifier(String BundleId) {
		this.put("BundleIdentifier", BundleId);
	}
	
	public BundleIdentifier(Node n) {
		this(new DefaultData(n));
		
		if (this.getBundleIdentifier() == null) {
			this.put("BundleIdentifier", "");
		}
	}
	
	public BundleIdentifier(DefaultData data) {
		this.put("BundleIdentifier", data.get("BundleIdentifier"));
		
		if (this.getBundleIdentifier() == null) {
			this.put("BundleIdentifier", "");
		}
	}
	
	public String getBundleIdentifier() {
		return (String) this.get("BundleIdentifier");
	}
	
	public void setBundleIdentifier(String BundleIdentifier) {
		this.put("BundleIdentifier", BundleIdentifier);
	}
	
}
