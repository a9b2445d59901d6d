/*
 * Holds server settings for XML output: a version and four timeout values, followed by a repeated
 * list of connection entries.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamLpsServerSettings", propOrder = {
    "version", "serverStartTimeoutSeconds", "serverShutdownTimeoutSeconds",
    "transferThreadStartTimeoutSeconds", "transferThreadShutdownTimeoutSeconds", "connections"
})
public class JSAMLpsServerSettings {

    // All five Integer fields are nullable. A null one is omitted on marshal, so a receiver sees
    // absence rather than 0.
    protected Integer version;

    protected Integer serverStartTimeoutSeconds;

    protected Integer serverShutdownTimeoutSeconds;

    protected Integer transferThreadStartTimeoutSeconds;

    protected Integer transferThreadShutdownTimeoutSeconds;

    protected List<JSAMLpsConnectionSettings> connections;

    public void setVersion(Integer value) {
        this.version = value;
    }

    public void setServerStartTimeoutSeconds(Integer value) {
        this.serverStartTimeoutSeconds = value;
    }

    public void setServerShutdownTimeoutSeconds(Integer value) {
        this.serverShutdownTimeoutSeconds = value;
    }

    public void setTransferThreadStartTimeoutSeconds(Integer value) {
        this.transferThreadStartTimeoutSeconds = value;
    }

    public void setTransferThreadShutdownTimeoutSeconds(Integer value) {
        this.transferThreadShutdownTimeoutSeconds = value;
    }

    // Lazily creates the list and returns it live. Each JSAMLpsConnectionSettings added becomes
    // one connections element, written in list order after the timeouts.
    public List<JSAMLpsConnectionSettings> getConnections() {
        if (connections == null) {
            connections = new ArrayList<JSAMLpsConnectionSettings>();
        }
        return this.connections;
    }
}
