/*
 * Adds four on/off flags to the shared fields of PolicyDirectoryBinding. It exposes only setters,
 * so it is built in code and then marshalled; JAXB writes the inherited elements first, then these
 * four in propOrder sequence.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "openDirectoryBinding", propOrder = {
    "encryptUsingSSL", "performSecureBind", "useForAuthentication", "useForContacts"
})
public class OpenDirectoryBinding extends PolicyDirectoryBinding {

    // Primitive booleans, so an unset flag is still written to the XML, as false, rather than left
    // out.
    protected boolean encryptUsingSSL;

    protected boolean performSecureBind;

    protected boolean useForAuthentication;

    protected boolean useForContacts;

    public void setEncryptUsingSSL(boolean value) {
        this.encryptUsingSSL = value;
    }

    public void setPerformSecureBind(boolean value) {
        this.performSecureBind = value;
    }

    public void setUseForAuthentication(boolean value) {
        this.useForAuthentication = value;
    }

    public void setUseForContacts(boolean value) {
        this.useForContacts = value;
    }
}
