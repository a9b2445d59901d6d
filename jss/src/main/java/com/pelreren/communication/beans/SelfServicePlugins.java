/*
 * Wraps the plugin list as repeated plugin elements inside one parent element.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServicePlugins", propOrder = {"plugin"})
public class SelfServicePlugins {

    protected List<SelfServicePlugin> plugin;

    // Lazily creates the list and returns it live; callers add plugins to it rather than setting a
    // new list.
    public List<SelfServicePlugin> getPlugin() {
        if (plugin == null) {
            plugin = new ArrayList<SelfServicePlugin>();
        }
        return this.plugin;
    }
}
