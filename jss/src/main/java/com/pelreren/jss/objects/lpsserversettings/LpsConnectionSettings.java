/*
 * Holds one connection entry of the LPS settings: the address and port the LPS binds to, the LDAP
 * server address and port it connects to, and whether LDAPS is used. The id constructor and every
 * setter reject null through Guava checkNotNull, which throws NullPointerException with the given
 * message, so a set field is never null. The no-argument constructor leaves the id null, and no
 * setter can change it later.
 */
package com.pelreren.jss.objects.lpsserversettings;

import static com.google.common.base.Preconditions.checkNotNull;

public class LpsConnectionSettings {

    private Integer id;
    private String lpsBindAddress;
    private Integer lpsBindPort;
    private String ldapServerAddress;
    private Integer ldapServerPort;
    /**
     * Starts as FALSE, so an entry whose flag is never set still reports a non-null value.
     */
    private Boolean ldaps = Boolean.FALSE;

    public LpsConnectionSettings() {
        // default constructor
    }

    public LpsConnectionSettings(Integer id) {
        this.id = checkNotNull(id, "Id should not be null");
    }

    public Integer getId() {
        return id;
    }

    public String getLpsBindAddress() {
        return lpsBindAddress;
    }

    public void setLpsBindAddress(String lpsBindAddress) {
        this.lpsBindAddress = checkNotNull(lpsBindAddress, "LPS bind address should not be null");
    }

    public Integer getLpsBindPort() {
        return lpsBindPort;
    }

    public void setLpsBindPort(Integer lpsBindPort) {
        this.lpsBindPort = checkNotNull(lpsBindPort, "LPS bind port should not be null");
    }

    public String getLdapServerAddress() {
        return ldapServerAddress;
    }

    public void setLdapServerAddress(String ldapServerAddress) {
        this.ldapServerAddress = checkNotNull(ldapServerAddress, "LDAP server address should not be null");
    }

    public Integer getLdapServerPort() {
        return ldapServerPort;
    }

    public void setLdapServerPort(Integer ldapServerPort) {
        this.ldapServerPort = checkNotNull(ldapServerPort, "LDAP server port should not be null");
    }

    public Boolean isLdaps() {
        return ldaps;
    }

    public void setLdaps(Boolean ldaps) {
        this.ldaps = checkNotNull(ldaps, "LDAPS should not be null");
    }
}
