/*
 * JAXB bean holding a repeated list of AppVersion elements named appVersions.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appVersions", propOrder = {"appVersions"})
public class AppVersions {

    protected List<AppVersion> appVersions;

    // Lazily builds the list so the getter never returns null; callers add to the returned list.
    public List<AppVersion> getAppVersions() {
        if (appVersions == null) {
            appVersions = new ArrayList<AppVersion>();
        }
        return this.appVersions;
    }
}
