/*
 * FileVault 2 payload: an Enable value kept as a string, four booleans and a certificate UUID, all
 * written by appendXML after the parent's common keys and read back by the base class in fromXML.
 * The Enable setters store only "On" or the empty string, and isEnable reads that back as a
 * boolean. That same value decides isIncludeInXmlForDistribution, so a disabled payload reports
 * that it should not be included. Like PreferenceSecurity, canCoexist refuses to share a profile
 * with itself or with any other payload of this type.
 */
package com.pelreren.jss.mdm.ipcu.payloads.securityprivacy;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SecurityFileVault2 extends Payload {

	/** Constants */
	public static final String PayloadType = "com.apple.MCX.FileVault2";

	/** Variables */
	private String Enable;

	private boolean Defer;

	private boolean UseRecoveryKey;

	private boolean UserEntersMissingInfo;
	
	private boolean UseKeychain;
	
	private String PayloadCertificateUUID; 

	public SecurityFileVault2() {
		super(PayloadType, "SecurityFileVault2", "");
		setDefaults();
	}

	public SecurityFileVault2(String decription) {
		super(PayloadType, "SecurityFileVault2", decription);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		// A new payload starts disabled, with Defer on and the other three switches off.
		clearEnable();
		setDefer(true);
		setUseRecoveryKey(false);
		setUserEntersMissingInfo(false);
		setUseKeychain(false);
	}

	@Override
	public boolean canCoexist(Payload anotherPayload) {
		// if the uuid's match, it would be us - which would be ok to go together, but not allowed
		// and if another payload is a security payload - its also not allowed
		boolean uuidsMatch = getPayloadUUID().equals(anotherPayload.getPayloadUUID());
		boolean isAnotherSecurity = getPayloadType().equals(anotherPayload.getPayloadType());
		return !uuidsMatch && !isAnotherSecurity;
	}

	@Override
	public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration config) {
		super.appendXMLParent(doc, parent);
		XMLFormatUtility.appendValue(Enable, "Enable", doc, parent);
		XMLFormatUtility.appendValue(Defer, "Defer", doc, parent);
		XMLFormatUtility.appendValue(UseRecoveryKey, "UseRecoveryKey", doc, parent);
		XMLFormatUtility.appendValue(UserEntersMissingInfo, "UserEntersMissingInfo", doc, parent);
		XMLFormatUtility.appendValue(UseKeychain, "UseKeychain", doc, parent);
		XMLFormatUtility.appendValue(PayloadCertificateUUID, "PayloadCertificateUUID", doc, parent);
	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public boolean isEnable() {
		return ("On".equals(this.Enable));
	}

	public void setEnable(boolean enabled) {
		this.Enable = enabled ? "On" : "";
	}

	public void setEnable(String enabled) {
		// The match ignores case: "on" or "ON" become "On", while null, "" or "yes" become "".
		this.Enable = "On".equalsIgnoreCase(enabled) ? "On" : "";
	}

	public void setEnable() {
		this.Enable = "On";
	}

	public void clearEnable() {
		this.Enable = "";
	}

	public boolean isDefer() {
		return Defer;
	}

	public void setDefer(boolean defer) {
		Defer = defer;
	}

	public boolean isUseRecoveryKey() {
		return UseRecoveryKey;
	}

	public void setUseRecoveryKey(boolean useRecoveryKey) {
		UseRecoveryKey = useRecoveryKey;
	}

	public boolean isUserEntersMissingInfo() {
		return UserEntersMissingInfo;
	}

	public void setUserEntersMissingInfo(boolean userEntersMissingInfo) {
		UserEntersMissingInfo = userEntersMissingInfo;
	}
	
	public boolean isUseKeychain() {
		return UseKeychain;
	}

	public void setUseKeychain(boolean useKeychain) {
		this.UseKeychain = useKeychain;
	}
	
	public String getPayloadCertificateUUID() {
		return PayloadCertificateUUID;
	}

	public void setPayloadCertificateUUID(String payloadCertificateUUID) {
		this.PayloadCertificateUUID = payloadCertificateUUID;
	}

	@Override
	public boolean isIncludeInXmlForDistribution() {
		// The payload is only marked for distribution when Enable is "On", so anything that
		// changes isEnable changes this result too.
		return isEnable();
	}

}
