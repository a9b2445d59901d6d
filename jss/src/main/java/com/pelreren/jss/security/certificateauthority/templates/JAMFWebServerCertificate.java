/*
 * Template for web server certificates. It is valid from one day before issue to 365 days after.
 * It carries extended key usage for both server and client authentication, key encipherment plus
 * digital signature, and a non-CA basic constraint.
 */
package com.pelreren.jss.security.certificateauthority.templates;

import com.pelreren.jss.security.certificateauthority.JAMFCertificateExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;

public class JAMFWebServerCertificate extends JAMFCertificateTemplate {
	@Override
	public Date getNotBefore() {
		return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
	}

	@Override
	public Date getNotAfter() {
		// A fixed 365 days with no leap-day allowance, so when the span contains a leap day the
		// expiry falls one calendar day short of the same date next year.
		return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1 * 365));
	}
	@Override
	public List<JAMFCertificateExtension> getCertificateExtensions() {
		List<JAMFCertificateExtension> jce = new ArrayList<JAMFCertificateExtension>();
		
		// Both purposes go into one ExtendedKeyUsage, so the certificate covers server and client
		// authentication.
		KeyPurposeId[] keyPurposeArray = { KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth };
		JAMFCertificateExtension clientAuth = new JAMFCertificateExtension(X509Extension.extendedKeyUsage, false, new ExtendedKeyUsage(keyPurposeArray));
		jce.add(clientAuth);
		
		JAMFCertificateExtension keyUsage = new JAMFCertificateExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature));
		jce.add(keyUsage);
		
		JAMFCertificateExtension basic = new JAMFCertificateExtension(X509Extension.basicConstraints, true, new BasicConstraints(false));
		jce.add(basic);
		
		return jce;
	}
	@Override
	public CertificateTemplateType getCertificateTemplateType() {
		return CertificateTemplateType.WEB_SERVER_CERTIFICATE;
	}
}
