/*
 * Describes one connection entry for XML output: a bind address and port, a server address and
 * port, and an ldaps flag.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamLpsConnectionSettings", propOrder = {
    "lpsBindAddress", "lpsBindPort", "ldapServerAddress", "ldapServerPort", "ldaps"
})
public class JSAMLpsConnectionSettings {

    protected String lpsBindAddress;

    // Ports are Integer rather than int, so null leaves the element out instead of writing 0. No
    // range check is applied, so any int, such as 70000, passes through.
    protected Integer lpsBindPort;

    protected String ldapServerAddress;

    protected Integer ldapServerPort;

    // A Boolean, so it has three states: true, false, or null and omitted.
    protected Boolean ldaps;

    public void setLpsBindAddress(String value) {
        this.lpsBindAddress = value;
    }

    public void setLpsBindPort(Integer value) {
        this.lpsBindPort = value;
    }

    public void setLdapServerAddress(String value) {
        this.ldapServerAddress = value;
    }

    public void setLdapServerPort(Integer value) {
        this.ldapServerPort = value;
    }

    public void setLdaps(Boolean value) {
        this.ldaps = value;
    }
}
