/*
 * Groups PluginPath entries under a repeated pluginPath element.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pluginPaths", propOrder = {"pluginPath"})
public class PluginPaths {

    protected List<PluginPath> pluginPath;

    // Lazily creates the list and returns it live, so callers append to it and never see null.
    public List<PluginPath> getPluginPath() {
        if (pluginPath == null) {
            pluginPath = new ArrayList<PluginPath>();
        }
        return this.pluginPath;
    }
}
