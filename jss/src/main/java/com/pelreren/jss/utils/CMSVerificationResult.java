/*
 * Pairs a verification status with the certificate it concerns. Both are fixed at construction and
 * read back through getters. toString shows the certificate's subject principal and then the
 * status, writing NULL for either one when it is absent.
 */
package com.pelreren.jss.utils;

import java.security.cert.X509Certificate;

/**
 * Tracks a verification.
 */
public class CMSVerificationResult
{
    /**
     * SUCCESS is the only passing value; each other constant names a separate reason the
     * verification failed.
     */
    public enum VerificationStatus
    {
        FAILED_NOT_AFTER,
        FAILED_NOT_BEFORE,
        FAILED_CA_CHECK,
        FAILED_REVOKED,
        FAILED_EXCEPTION,
        FAILED_DEVICE_CHECK,
        SUCCESS
    }

    private VerificationStatus status;
    private X509Certificate certificate;

    public CMSVerificationResult(VerificationStatus status, X509Certificate certificate)
    {
        this.status = status;
        this.certificate = certificate;
    }

    public VerificationStatus getStatus()
    {
        return status;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    @Override
    public String toString()
    {
        // A null certificate with status SUCCESS yields "NULL SUCCESS"; a certificate with a null
        // status ends in "NULL" with no trailing space.
        String output = "";

        if (certificate != null) {
            output += certificate.getSubjectX500Principal() + " ";
        } else {
            output += "NULL ";
        }

        if (status != null) {
            output += status;
        } else {
            output += "NULL";
        }
        return output;
    }
}
