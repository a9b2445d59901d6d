/*
 * JAXB bean for one usage report: path details, a version, a date held as a long, two int values
 * foremost and open, and a username. It has getters only, so instances get their values by
 * unmarshalling, which writes the fields directly.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "usageReport", propOrder = {
    "lastPathComponent", "path", "version", "date", "foremost", "open", "username"
})
public class UsageReport {

    protected String lastPathComponent;

    protected String path;

    protected String version;

    // Kept as a raw long; this class fixes no unit for it.
    protected long date;

    protected int foremost;

    protected int open;

    protected String username;

    public String getLastPathComponent() {
        return lastPathComponent;
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }

    public long getDate() {
        return date;
    }

    public int getForemost() {
        return foremost;
    }

    public int getOpen() {
        return open;
    }

    public String getUsername() {
        return username;
    }
}
