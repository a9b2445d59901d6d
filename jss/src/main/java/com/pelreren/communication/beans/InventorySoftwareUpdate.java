/*
 * Describes one software update read from XML, with three strings and two flags exposed only
 * through getters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inventorySoftwareUpdate", propOrder = {"displayName", "name", "version", "requiresReboot", "recommended"})
public class InventorySoftwareUpdate {

    protected String displayName;

    protected String name;

    protected String version;

    protected boolean requiresReboot;

    protected boolean recommended;

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    // Both flags read false when absent, so a missing requiresReboot element cannot be told apart
    // from an explicit false.
    public boolean isRequiresReboot() {
        return requiresReboot;
    }

    public boolean isRecommended() {
        return recommended;
    }
}
