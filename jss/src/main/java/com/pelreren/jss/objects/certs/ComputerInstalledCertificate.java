/*
 * Adds a username to an installed certificate record, built from a plist dict, a database row or
 * explicit values, and puts the username into equality and hashing. The dict constructor reads
 * only the base fields, so username stays null there; only the row and explicit-value constructors
 * set it.
 */
package com.pelreren.jss.objects.certs;

import com.pelreren.jss.plist.parsing.Dict;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ComputerInstalledCertificate extends InstalledCertificate {
    protected String username;

    public ComputerInstalledCertificate() {
    }

    public ComputerInstalledCertificate(Dict o) {
        super(o);
    }

    /**
     * Reads the base columns (common name, certificate bytes, identity flag) first, then the extra
     * "username" column from the same row.
     */
    public ComputerInstalledCertificate(ResultSet rs) throws SQLException {
        super(rs);
        this.username = rs.getString("username");
    }

    public ComputerInstalledCertificate(String username, String commonName,
                                        X509Certificate certificate, boolean identity) {
        super(commonName, certificate, identity);
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public int hashCode() {
        // Hashes username, common name, identity and, when present, the certificate's signature
        // bytes, which are the same fields equals compares, so equal objects get equal hashes.
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(this.username);
        hcb.append(this.commonName);
        hcb.append(this.identity);
        if (this.certificate != null) {
            hcb.append(this.certificate.getSignature());
        }
        return hcb.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof, so equals(null) returns false rather than throwing.
        if( !(obj instanceof ComputerInstalledCertificate )){
            return false;
        }
        ComputerInstalledCertificate ic = (ComputerInstalledCertificate)obj;
        // Certificates are compared with X509Certificate.equals, which compares their encoded
        // forms; username is compared first.
        return new org.apache.commons.lang3.builder.EqualsBuilder().append(this.username, ic.username).append(this.identity, ic.identity).append(this.commonName, ic.commonName).append(this.certificate, ic.certificate).isEquals();
    }
}
