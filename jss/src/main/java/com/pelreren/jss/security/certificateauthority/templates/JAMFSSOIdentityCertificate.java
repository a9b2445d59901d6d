/*
 * Template for SSO identity certificates. Validity runs from one day before issue to five calendar
 * years after, using Joda-Time so that leap days follow the calendar. It carries client
 * authentication, digital signature and data-encipherment key usage, and a non-CA basic
 * constraint.
 */
package com.pelreren.jss.security.certificateauthority.templates;

import com.pelreren.jss.security.certificateauthority.JAMFCertificateExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.joda.time.DateTime;

/**
 * The template used for SSO identity certificates.
 *
 */
public class JAMFSSOIdentityCertificate extends JAMFCertificateTemplate {

    @Override
    public Date getNotBefore() {
        // new DateTime() takes the current instant in the default time zone; minusDays(1) steps
        // back one calendar day.
        return new DateTime().minusDays(1).toDate();
    }

    @Override
    public Date getNotAfter() {
        return new DateTime().plusYears(5).toDate();
    }

    @Override
    public List<JAMFCertificateExtension> getCertificateExtensions() {
        List<JAMFCertificateExtension> jce = new ArrayList<JAMFCertificateExtension>();

        KeyPurposeId[] keyPurposeArray = { KeyPurposeId.id_kp_clientAuth };
        JAMFCertificateExtension clientAuth = new JAMFCertificateExtension(X509Extension.extendedKeyUsage, false, new ExtendedKeyUsage(keyPurposeArray));
        jce.add(clientAuth);

        // dataEncipherment, which the client template lacks, lets the key encrypt data directly as
        // well as sign.
        JAMFCertificateExtension keyUsage = new JAMFCertificateExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.dataEncipherment));
        jce.add(keyUsage);

        // false marks the subject as an end entity, not a CA.
        JAMFCertificateExtension basic = new JAMFCertificateExtension(X509Extension.basicConstraints, true, new BasicConstraints(false));
        jce.add(basic);

        return jce;
    }

    @Override
    public CertificateTemplateType getCertificateTemplateType() {
        return CertificateTemplateType.SSO_CERTIFICATE;
    }
}
