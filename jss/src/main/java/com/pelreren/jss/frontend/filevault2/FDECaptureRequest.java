/*
 * Holds the parsed body of a FileVault 2 recovery-key submission. SubmitFileVault2KeyServlet
 * unmarshals the request XML into it through JAXB, then uses the serial number to find the
 * computer and the base64 CMS blob to recover the key.
 */
package com.pelreren.jss.frontend.filevault2;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="FDECaptureRequest")
public class FDECaptureRequest {

	@XmlElement
	private double VersionNumber;
	@XmlElement
	private String SerialNumber;
	@XmlElement
	private String RecoveryKeyCMS64;

	public double getVersionNumber() {
		return VersionNumber;
	}

	public void setVersionNumber(double versionNumber) {
		VersionNumber = versionNumber;
	}

	public String getSerialNumber() {
		return SerialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}

	public String getRecoveryKeyCMS64() {
		return RecoveryKeyCMS64;
	}

	public void setRecoveryKeyCMS64(String recoveryKeyCMS64) {
		RecoveryKeyCMS64 = recoveryKeyCMS64;
	}
}
