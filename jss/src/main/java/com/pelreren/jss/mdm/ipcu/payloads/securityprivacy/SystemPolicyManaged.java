/*
 * Builds the payload of type com.apple.systempolicy.managed, which carries one flag,
 * DisableOverride. Both constructors reset it to false through setDefaults. appendXML writes the
 * parent Payload fields and then that flag, and fromXML hands parsing to Payload.fromXML with this
 * instance.
 */
package com.pelreren.jss.mdm.ipcu.payloads.securityprivacy;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SystemPolicyManaged extends Payload {
	
	public static final String PayloadType = "com.apple.systempolicy.managed";
	
	private boolean DisableOverride;
	
	public SystemPolicyManaged() {
		super(PayloadType, "SystemPolicyManaged", "");
		setDefaults();
	}
	
	public SystemPolicyManaged(String description) {
		super(PayloadType, "SystemPolicyManaged", description);
		setDefaults();
	}
	
	@Override
	public void setDefaults() {
		// False is the value each new instance starts from until setDisableOverride changes it.
		DisableOverride = false;
	}
	
	@Override
	public void appendXML(Document doc, Node dict, AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, dict);
		
		XMLFormatUtility.appendValue(this.DisableOverride, "DisableOverride", doc, dict, true);
	}
	
	@Override
	public void fromXML(Node n) {
		super.fromXML(n,this);
	}
	
	public boolean isDisableOverride() {
		return DisableOverride;
	}
	
	public void setDisableOverride(boolean disableOverride) {
		DisableOverride = disableOverride;
	}
	
}
