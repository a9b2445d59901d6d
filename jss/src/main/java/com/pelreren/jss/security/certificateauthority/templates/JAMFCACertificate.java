/*
 * Template for the certificate authority's own certificate. It is valid from one day before issue
 * to 3654 days after (ten 365-day years plus four leap days), and it carries extended key usage,
 * key usage and basic constraints extensions.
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

public class JAMFCACertificate extends JAMFCertificateTemplate {

	@Override
	public Date getNotBefore() {
		// Backdated by one day, so the certificate already counts as valid to a checker whose
		// clock runs up to a day behind.
		return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
	}
	/* Expiry date is set to 10 years into the future. */
	@Override
	public Date getNotAfter() {
		return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10 * 365 + 4 /* Leap years */));
	}
	
	@Override
	public List<JAMFCertificateExtension> getCertificateExtensions() {
		List<JAMFCertificateExtension> jce = new ArrayList<JAMFCertificateExtension>();
		KeyPurposeId[] keyPurposeArray = { KeyPurposeId.id_kp_serverAuth };
		JAMFCertificateExtension eku = new JAMFCertificateExtension(X509Extension.extendedKeyUsage, false, new ExtendedKeyUsage(keyPurposeArray));
		jce.add(eku);
		
		// The four KeyUsage bits are ORed into one value; keyCertSign and cRLSign let the key sign
		// certificates and revocation lists.
		JAMFCertificateExtension keyUsage = new JAMFCertificateExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyCertSign | KeyUsage.cRLSign));
		jce.add(keyUsage);
		
		// BasicConstraints(true) marks the subject as a CA.
		JAMFCertificateExtension basic = new JAMFCertificateExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		jce.add(basic);
		
		return jce;
	}
	@Override
	public CertificateTemplateType getCertificateTemplateType() {
		return CertificateTemplateType.CA_CERTIFICATE;
	}
}
