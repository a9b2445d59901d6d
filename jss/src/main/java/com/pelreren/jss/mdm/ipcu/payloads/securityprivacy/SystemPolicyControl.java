/*
 * Builds the payload of type com.apple.systempolicy.control from two flags,
 * AllowIdentifiedDevelopers and EnableAssessment, which both constructors set to true through
 * setDefaults. The nested GatekeeperLevel enum is a second view of the same pair:
 * setGatekeeperLevel writes both flags from a level, and getGatekeeperLevel derives a level back
 * from them. appendXML writes the parent Payload fields and then the two flags into the given
 * dict.
 */
package com.pelreren.jss.mdm.ipcu.payloads.securityprivacy;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SystemPolicyControl extends Payload {
	
	public static final String PayloadType = "com.apple.systempolicy.control";
	
	private boolean AllowIdentifiedDevelopers;
	private boolean EnableAssessment;
	
	public enum GatekeeperLevel {
		AppStore("AppStore"),
		IdentifiedDevelopers("IdentifiedDevelopers"),
		Anywhere("Anywhere"),
		None("None");
		
		private String value;
		
		private GatekeeperLevel(String text) {
			this.value = text;
		}
		
		public String toString() {
			return value;
		}
		
		/**
		 * Matching ignores case, so "anywhere" gives Anywhere; blank or unknown text, such as
		 * "Mac", gives None.
		 */
		public static GatekeeperLevel forString(String name) {
			if(StringUtils.isBlank(name)) return None;
			if(name.equalsIgnoreCase("AppStore")) return AppStore;
			if(name.equalsIgnoreCase("IdentifiedDevelopers")) return IdentifiedDevelopers;
			if(name.equalsIgnoreCase("Anywhere")) return Anywhere;
			return None;
		}
	}
	
	/**
	 * Name and PayloadType go to Payload unchanged; only the description differs between the two
	 * constructors.
	 */
	public SystemPolicyControl() {
		super(PayloadType, "SystemPolicyControl", "");
		setDefaults();
	}
	
	public SystemPolicyControl(String description) {
		super(PayloadType, "SystemPolicyControl", description);
		setDefaults();
	}
	
	@Override
	public void setDefaults() {
		AllowIdentifiedDevelopers = true;
		EnableAssessment = true;
	}
	
	@Override
	public void appendXML(Document doc, Node dict, AppleMDMCapable device, Configuration configuration) {
		// The parent fields are written before the two flag keys.
		super.appendXMLParent(doc, dict);
		
		XMLFormatUtility.appendValue(this.AllowIdentifiedDevelopers, "AllowIdentifiedDevelopers", doc, dict, false);
		XMLFormatUtility.appendValue(this.EnableAssessment, "EnableAssessment", doc, dict, false);
	}
	
	@Override
	public void fromXML(Node n) {
		super.fromXML(n,this);
	}
	
	public boolean isAllowIdentifiedDevelopers() {
		return AllowIdentifiedDevelopers;
	}
	
	public void setAllowIdentifiedDevelopers(boolean allowIdentifiedDevelopers) {
		AllowIdentifiedDevelopers = allowIdentifiedDevelopers;
	}
	
	public boolean isEnableAssessment() {
		return EnableAssessment;
	}
	
	public void setEnableAssessment(boolean enableAssessment) {
		EnableAssessment = enableAssessment;
	}
	
	/**
	 * None matches no branch and leaves both flags as they were.
	 */
	public void setGatekeeperLevel(GatekeeperLevel gl) {
		if (gl == GatekeeperLevel.AppStore) {
			// App Store
			AllowIdentifiedDevelopers = false;
			EnableAssessment = true;
		} else if (gl == GatekeeperLevel.IdentifiedDevelopers) {
			// App Store + Identified Developers
			AllowIdentifiedDevelopers = true;
			EnableAssessment = true;
		} else if (gl == GatekeeperLevel.Anywhere) {
			// Anywhere
			AllowIdentifiedDevelopers = true;
			EnableAssessment = false;
		}
	}
	
	/**
	 * Never returns None. IdentifiedDevelopers needs both flags true, and EnableAssessment alone
	 * gives AppStore. With EnableAssessment false, either value of AllowIdentifiedDevelopers gives
	 * Anywhere, so a level set through setGatekeeperLevel reads back unchanged.
	 */
	public GatekeeperLevel getGatekeeperLevel() {
		if (AllowIdentifiedDevelopers && EnableAssessment) {
			return GatekeeperLevel.IdentifiedDevelopers;
		} else if (EnableAssessment) {
			return GatekeeperLevel.AppStore;
		} else {
			return GatekeeperLevel.Anywhere;
		}
	}
	
}
