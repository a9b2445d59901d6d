/*
 * Base record for a certificate installed on a device: common name, X.509 certificate and an
 * identity flag. It is filled from a database row (common_name, certificate_data, is_identity),
 * from a plist dict (CommonName, IsIdentity, Data) or from explicit values. Dict parsing goes
 * through the Bouncy Castle provider and leaves the certificate null on any failure. Accessors
 * convert between the certificate object and its encoded bytes, and hashCode is what
 * InstalledCertificateUtil keys on when removing duplicates.
 */
package com.pelreren.jss.objects.certs;

import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public abstract class InstalledCertificate {

    protected final static Logger jamfLog = Logger.getLogger(InstalledCertificate.class);
    protected String commonName;
    protected X509Certificate certificate;
    protected boolean identity;

    /**
     * Common name starts as an empty string; certificate stays null and identity false until set.
     */
    public InstalledCertificate() {
        this.commonName = "";
    }

    public InstalledCertificate(String commonName,
                                X509Certificate certificate, boolean identity) {
        this.commonName = commonName;
        this.certificate = certificate;
        this.identity = identity;
    }

    public InstalledCertificate(ResultSet rs) throws SQLException {
        this.commonName = rs.getString("common_name");
        this.certificate = CertificateUtils.byteToCert(rs.getBytes("certificate_data"));
        // Only the integer 1 means identity; 0, any other value, or SQL NULL (which getInt reads
        // as 0) give false.
        this.identity = rs.getInt("is_identity") == 1;
    }

    public InstalledCertificate(Dict dict) {

        // Common name is read before the try block so the failure log below can name the
        // certificate.
        this.commonName = dict.getString("CommonName");
        this.identity = dict.getBool("IsIdentity");

        try {
            byte[] certificateData = dict.getData("Data");
            CertificateFactory cf = CertificateFactory.getInstance("X509",
                    SecurityUtils.getBouncyCastleProvider());
            this.certificate = (X509Certificate) cf
                    .generateCertificate(new ByteArrayInputStream(certificateData));
        } catch (Exception e) {
            jamfLog.debug("Unable to parse device certificate: " + commonName, e);
        }
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    /**
     * A null certificate raises a NullPointerException inside the try, so this returns null both
     * when no certificate is set and on lookup errors.
     */
    public Date getCertificateExpirationDate() {
        try {
            return this.getCertificate().getNotAfter();
        } catch (Exception exc) {
            jamfLog.debug("Error looking up cert expiration date: " + exc.getLocalizedMessage());
            jamfLog.trace("Exception", exc);
            return null;
        }
    }

    /**
     * Only encoding failures are caught and turned into null; the certificate must already be set,
     * since a null certificate is dereferenced outside any handler for that case.
     */
    public byte[] getCertificateData() {
        try {
            return this.certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            jamfLog.error("Exception getting Encoded data from certificate", e);
            return null;
        }
    }

    public void setCertificateData(byte[] certificateData) {
        this.certificate = CertificateUtils.byteToCert(certificateData);
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder hashes the signature array by its contents; certificates that are equal
        // have identical encodings and so identical signatures, which keeps this consistent with
        // equals.
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(this.commonName);
        hcb.append(this.identity);
        if (this.certificate != null) {
            hcb.append(this.certificate.getSignature());
        }
        return hcb.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Subclass instances also pass this check, so a comparison made through this method
        // ignores subclass fields such as username.
        if( !(obj instanceof InstalledCertificate ) ){
            return false;
        }
        InstalledCertificate ic = (InstalledCertificate)obj;
        return new org.apache.commons.lang3.builder.EqualsBuilder().append(this.identity, ic.identity).append(this.commonName, ic.commonName).append(this.certificate, ic.certificate).isEquals();
    }

}
