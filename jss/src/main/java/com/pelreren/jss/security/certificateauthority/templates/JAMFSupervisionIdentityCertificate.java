/*
 * Template for supervision identity certificates. It is valid from one day before issue to five
 * calendar years after, adds no extensions of its own, and is tied to
 * SUPERVISION_IDENTITY_CERTIFICATE when validators are looked up.
 */
package com.pelreren.jss.security.certificateauthority.templates;

import com.google.common.collect.Lists;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateExtension;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The template used for supervision identity certificates.
 *
 */
public class JAMFSupervisionIdentityCertificate extends JAMFCertificateTemplate {

    @Override
    public Date getNotBefore() {
        return DateTime.now().minusDays(1).toDate();
    }

    @Override
    public Date getNotAfter() {
        // plusYears counts calendar years, so Joda-Time handles leap days instead of a fixed day
        // count.
        return DateTime.now().plusYears(5).toDate();
    }

    @Override
    public List<JAMFCertificateExtension> getCertificateExtensions() {
        return Lists.newArrayList();
    }

    @Override
    public CertificateTemplateType getCertificateTemplateType() {
        return CertificateTemplateType.SUPERVISION_IDENTITY_CERTIFICATE;
    }
}
