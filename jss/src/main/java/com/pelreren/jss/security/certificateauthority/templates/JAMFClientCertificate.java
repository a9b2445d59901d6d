/*
 * Template for client authentication certificates. It is valid from one day before issue to 1827
 * days after (five 365-day years plus two leap days). It carries a clientAuth extended key usage,
 * a key usage limited to digital signature, and basic constraints that mark it as not a CA.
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

public class JAMFClientCertificate extends JAMFCertificateTemplate {
	@Override
	public Date getNotBefore() {
		// Backdated one day, so a verifier whose clock lags slightly still accepts it.
		return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
	}

	@Override
	public Date getNotAfter() {
		return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(5 * 365 + 2 /* Leap years */));
	}
	@Override
	public List<JAMFCertificateExtension> getCertificateExtensions() {
		List<JAMFCertificateExtension> jce = new ArrayList<JAMFCertificateExtension>();
		
		KeyPurposeId[] keyPurposeArray = { KeyPurposeId.id_kp_clientAuth };
		JAMFCertificateExtension clientAuth = new JAMFCertificateExtension(X509Extension.extendedKeyUsage, false, new ExtendedKeyUsage(keyPurposeArray));
		jce.add(clientAuth);
		
		// Only digitalSignature is set, unlike the web server template, which adds
		// keyEncipherment.
		JAMFCertificateExtension keyUsage = new JAMFCertificateExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		jce.add(keyUsage);
		
		// BasicConstraints(false) keeps the certificate from acting as a CA.
		JAMFCertificateExtension basic = new JAMFCertificateExtension(X509Extension.basicConstraints, true, new BasicConstraints(false));
		jce.add(basic);
		
		return jce;
	}
	@Override
	public CertificateTemplateType getCertificateTemplateType() {
		return CertificateTemplateType.CLIENT_CERTIFICATE;
	}
}
