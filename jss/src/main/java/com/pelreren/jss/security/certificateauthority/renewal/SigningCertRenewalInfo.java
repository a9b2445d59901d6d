/*
 * Holds the renewal state of one signing certificate: its action type, the certificate, its
 * expiry, whether it verifies against the internal CA, and whether it was replaced and by what.
 * The two-argument constructor fills the first four from the certificate. wasReplaced and
 * prevSigningCert change only through their setters, so they stay false and null until a caller
 * records a replacement.
 */
package com.pelreren.jss.security.certificateauthority.renewal;

import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.SigningCertificate;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

public class SigningCertRenewalInfo {

    private PKIActionType type;
    private SigningCertificate signingCert;
    private Date certExpirationDate;
    private boolean issuedByInternal;
    private boolean wasReplaced;
    private SigningCertificate prevSigningCert;

    /**
     * Leaves every field empty or false; getFormattedExpirationDate needs an expiration date set
     * first.
     */
    public SigningCertRenewalInfo() {
        type = null;
        signingCert = null;
        certExpirationDate = null;
        issuedByInternal = false;
        wasReplaced = false;
        prevSigningCert = null;
    }

    /**
     * Any exception during verification, including one while reading the internal CA key, marks
     * the certificate as not internally issued; the local flag shadows the field, and the setter
     * below stores it.
     */
    public SigningCertRenewalInfo(SigningCertificate cert, PKIActionType type) throws KeyStoreException {

        X509Certificate x509 = cert.getSigningCertificate();

        boolean issuedByInternal = true;
        try {
            x509.verify(JAMFCertificateAuthority.getInternalCAPublicKey());
        } catch (Exception ex) {
            issuedByInternal = false;
        }

        setCertExpirationDate(x509.getNotAfter());
        setIssuedByInternal(issuedByInternal);

        setSigningCert(cert);
        setType(type);
    }

    public PKIActionType getType() {
        return type;
    }

    public void setType(PKIActionType type) {
        this.type = type;
    }


    public SigningCertificate getSigningCert() {
        return signingCert;
    }

    public void setSigningCert(SigningCertificate signingCert) {
        this.signingCert = signingCert;
    }

    public Date getCertExpirationDate() {
        return certExpirationDate;
    }

    public void setCertExpirationDate(Date certExpirationDate) {
        this.certExpirationDate = certExpirationDate;
    }

    public boolean isIssuedByInternal() {
        return issuedByInternal;
    }

    public void setIssuedByInternal(boolean issuedByInternal) {
        this.issuedByInternal = issuedByInternal;
    }

    public boolean isWasReplaced() {
        return wasReplaced;
    }

    public void setWasReplaced(boolean wasReplaced) {
        this.wasReplaced = wasReplaced;
    }

    public SigningCertificate getPrevSigningCert() {
        return prevSigningCert;
    }

    public void setPrevSigningCert(SigningCertificate prevSigningCert) {
        this.prevSigningCert = prevSigningCert;
    }

    /**
     * Formats notAfter with Joda's basic ISO pattern yyyyMMdd'T'HHmmss.SSSZ; a null expiration
     * date throws NullPointerException.
     */
    public String getFormattedExpirationDate() {
        return ISODateTimeFormat.basicDateTime().print(getCertExpirationDate().getTime());
    }
}
