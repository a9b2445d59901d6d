/*
 * Web server settings summary: HTTP and HTTPS connector thread counts, proxy port and scheme,
 * whether a remote IP valve is configured, and the SSL certificate's expiry, issuer and subject.
 * Setters fill it and XML binding writes the fields in that order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryTomcatSettings", propOrder = {
    "httpConnectorThreadCount", "httpsConnectorThreadCount", "proxyPort", "proxyScheme",
    "remoteIPValveConfigured", "sslCertExpires", "sslCertIssuer", "sslCertSubject"
})
public class SummaryTomcatSettings {

    protected int httpConnectorThreadCount;

    protected int httpsConnectorThreadCount;

    // A String, not an int like the thread counts, so whatever text is set, including an empty
    // value, passes through unchanged.
    protected String proxyPort;

    protected String proxyScheme;

    protected boolean remoteIPValveConfigured;

    // Expiry is kept as text, with no date parsing or format check in this class.
    protected String sslCertExpires;

    protected String sslCertIssuer;

    protected String sslCertSubject;

    public void setHttpConnectorThreadCount(int value) {
        this.httpConnectorThreadCount = value;
    }

    public void setHttpsConnectorThreadCount(int value) {
        this.httpsConnectorThreadCount = value;
    }

    public void setProxyPort(String value) {
        this.proxyPort = value;
    }

    public void setProxyScheme(String value) {
        this.proxyScheme = value;
    }

    public void setRemoteIPValveConfigured(boolean value) {
        this.remoteIPValveConfigured = value;
    }

    public void setSslCertExpires(String value) {
        this.sslCertExpires = value;
    }

    public void setSslCertIssuer(String value) {
        this.sslCertIssuer = value;
    }

    public void setSslCertSubject(String value) {
        this.sslCertSubject = value;
    }
}
