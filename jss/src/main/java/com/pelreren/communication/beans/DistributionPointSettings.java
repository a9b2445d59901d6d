/*
 * Outgoing description of how to reach one distribution point: two ids, a display name, connection
 * and auth method strings, credentials, a certificate name and a mount URL. It is set through
 * setters and marshalled by field.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionPointSettings", propOrder = {
    "distributionPointSettingsId", "distributionPointId", "displayName", "connectionType",
    "authMethod", "username", "password", "httpCertificateName", "mountUrl"
})
public class DistributionPointSettings {

    // This id names the settings record, while the next field names the distribution point.
    // DistributionSource refers back to this record through its distributionPointSettingsId.
    protected int distributionPointSettingsId;

    protected int distributionPointId;

    protected String displayName;

    // Connection type and auth method are free strings, and no set of allowed values is enforced
    // here.
    protected String connectionType;

    protected String authMethod;

    protected String username;

    // Marshalled as plain text, like every other string field in this class.
    protected String password;

    protected String httpCertificateName;

    protected String mountUrl;

    public void setDistributionPointSettingsId(int value) {
        this.distributionPointSettingsId = value;
    }

    public void setDistributionPointId(int value) {
        this.distributionPointId = value;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public void setConnectionType(String value) {
        this.connectionType = value;
    }

    public void setAuthMethod(String value) {
        this.authMethod = value;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setHttpCertificateName(String value) {
        this.httpCertificateName = value;
    }

    public void setMountUrl(String value) {
        this.mountUrl = value;
    }
}
