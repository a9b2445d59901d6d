/*
 * Describes the Apple education identity certificate: valid from one day before the call to ten
 * calendar years after it, with no extensions, and tied to APPLE_EDUCATION_CERTIFICATE when
 * validators are looked up.
 */
package com.pelreren.jss.security.certificateauthority.templates;

import com.google.common.collect.Lists;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateExtension;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class AppleEducationIdentityCertificate extends JAMFCertificateTemplate {

    @Override
    public Date getNotBefore() {
        return DateTime.now().minusDays(1).toDate();
    }

    @Override
    public Date getNotAfter() {
        return DateTime.now().plusYears(10).toDate();
    }

    @Override
    public List<JAMFCertificateExtension> getCertificateExtensions() {
        // A new empty list on every call, so a caller that adds to it changes nothing shared.
        return Lists.newArrayList();
    }

    @Override
    public CertificateTemplateType getCertificateTemplateType() {
        return CertificateTemplateType.APPLE_EDUCATION_CERTIFICATE;
    }
}
