/*
 * Incoming enrollment request from a distribution server. It carries key requests for its client
 * and web server certificates, a distribution flag, and read and write credentials. JAXB fills the
 * fields, and callers only read them.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerEnrollmentRequest", propOrder = {
    "jssInstallerEnrollment", "clientKey", "webServerKey", "distributionEnabled",
    "webDavReadUsername", "webDavReadPassword", "webDavWriteUsername", "webDavWritePassword"
})
public class DistributionServerEnrollmentRequest {

    // These are Boolean wrappers, so an absent element leaves null; the is-getters return that
    // null, and unboxing it throws NullPointerException.
    protected Boolean jssInstallerEnrollment;

    protected KeyRequest clientKey;

    protected KeyRequest webServerKey;

    protected Boolean distributionEnabled;

    // These credentials arrive as plain strings in the XML.
    protected String webDavReadUsername;

    protected String webDavReadPassword;

    protected String webDavWriteUsername;

    protected String webDavWritePassword;

    public Boolean isJssInstallerEnrollment() {
        return jssInstallerEnrollment;
    }

    public KeyRequest getClientKey() {
        return clientKey;
    }

    public KeyRequest getWebServerKey() {
        return webServerKey;
    }

    public Boolean isDistributionEnabled() {
        return distributionEnabled;
    }

    public String getWebDavReadUsername() {
        return webDavReadUsername;
    }

    public String getWebDavReadPassword() {
        return webDavReadPassword;
    }

    public String getWebDavWriteUsername() {
        return webDavWriteUsername;
    }

    public String getWebDavWritePassword() {
        return webDavWritePassword;
    }
}
