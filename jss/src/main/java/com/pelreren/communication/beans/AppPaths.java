/*
 * JAXB bean listing AppPath entries, each written as one appPath element.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appPaths", propOrder = {"appPath"})
public class AppPaths {

    protected List<AppPath> appPath;

    // Creates the list on first use so callers can add entries to the returned live list.
    public List<AppPath> getAppPath() {
        if (appPath == null) {
            appPath = new ArrayList<AppPath>();
        }
        return this.appPath;
    }
}
