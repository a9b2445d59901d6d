/*
 * Converts the Bouncy Castle certificate holders into X509Certificate objects at construction.
 * isIssuerValid then runs PKIX path building with the Bouncy Castle provider. It starts from the
 * device certificate, uses the converted certificates as intermediates, and aims to end at a
 * TrustAnchors anchor. Revocation checking is off, and a custom checker clears the extended key
 * usage extension. Any failure along the way returns false instead of throwing.
 */
package com.pelreren.jss.utils.security;

import com.google.common.collect.Sets;
import com.pelreren.jss.utils.SecurityUtils;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * Used for DEP enrollments. The device certificate must chain, through the supplied certificate chain,
 * up to one of the configured trust anchors.
 */
public class CloudEnrollmentIssuerVerifier extends CertificateIssuerVerifier
{
    private static final Logger jamfLog = Logger.getLogger(CloudEnrollmentIssuerVerifier.class);

    /**
     * Holders that fail to convert are logged and skipped, so this list can be shorter than the
     * chain passed in.
     */
    private List<X509Certificate> certChain = new ArrayList<>();

    public CloudEnrollmentIssuerVerifier(Collection<X509CertificateHolder> chain)
    {
        for (X509CertificateHolder holder : chain)
        {
            try
            {
                certChain.add(SecurityUtils.convertCertificate(holder));
            }
            catch (CertificateException e)
            {
                jamfLog.error("Unable to parse certificate", e);
            }
        }
    }

    @Override
    public boolean isIssuerValid(X509Certificate deviceCert)
    {
        try
        {
            X509CertSelector selector = new X509CertSelector();
            // The builder looks for a path whose target is exactly this device certificate.
            selector.setCertificate(deviceCert);
            // The builder looks up intermediate certificates in this in-memory store.
            CertStore intermediateCertificate = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certChain));
            // An empty anchor set makes this constructor throw, and the catch below turns that
            // into false.
            PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(TrustAnchors.getTrustAnchors(), selector);
            pkixParams.addCertStore(intermediateCertificate);
            // No CRL or OCSP lookups are made.
            pkixParams.setRevocationEnabled(false);

            ExtendedKeyUsageResolver checker = new ExtendedKeyUsageResolver();
            List<PKIXCertPathChecker> list = new LinkedList<PKIXCertPathChecker>();
            list.add(checker);
            // setCertPathCheckers replaces any checkers already set with just this one.
            pkixParams.setCertPathCheckers(list);

            CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", SecurityUtils.getBouncyCastleProvider());
            CertPathBuilderResult result = builder.build(pkixParams);
            // build throws when no path is found, so that case reaches false through the catch
            // rather than through this test.
            boolean valid = result != null && result.getCertPath() != null && !result.getCertPath().getCertificates().isEmpty();
            return valid;
        }
        catch (Exception  e)
        {
            jamfLog.error("Unable to validate issuer", e);
            return false;
        }
    }

    /**
     * PKIX rejects a path that leaves any critical extension unresolved. This checker claims
     * extended key usage and removes it from the unresolved set on each certificate, so that
     * extension never causes rejection. Its values are not inspected here.
     */
    private static class ExtendedKeyUsageResolver extends PKIXCertPathChecker
    {
        private ASN1ObjectIdentifier extendedKeyUsage = X509Extension.extendedKeyUsage;

        /**
         * There is no per-path state, so there is nothing to reset.
         */
        @Override
        public void init(boolean forward) throws CertPathValidatorException
        {

        }

        @Override
        public boolean isForwardCheckingSupported()
        {
            // Returning true allows the checker to run during forward path building.
            return true;
        }

        @Override
        public Set<String> getSupportedExtensions()
        {
            return Sets.newHashSet(extendedKeyUsage.getId());
        }

        @Override
        public void check(Certificate certificate, Collection<String> unresolvedExtensions) throws CertPathValidatorException
        {
            unresolvedExtensions.remove(extendedKeyUsage.getId());
        }
    }
}
