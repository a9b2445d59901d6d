/*
 * Read-only JAXB bean for one application, with bundle ID, App Store flag, name, path, size and
 * version, all filled by JAXB from the fields.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "application", propOrder = {"bundleID", "macAppStore", "name", "path", "sizeMB", "version"})
public class Application {

    protected String bundleID;

    protected boolean macAppStore;

    protected String name;

    protected String path;

    // A primitive long, so a missing element reads 0 rather than null.
    protected long sizeMB;

    protected String version;

    public String getBundleID() {
        return bundleID;
    }

    public boolean isMacAppStore() {
        return macAppStore;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSizeMB() {
        return sizeMB;
    }

    public String getVersion() {
        return version;
    }
}
