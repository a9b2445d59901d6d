/*
 * Wraps a list of MetricHolder entries. The getter creates the list on first use and returns the
 * live list, so callers add entries to it directly rather than through a setter.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jssSettings", propOrder = {"jssObjectCount"})
public class JSSSettings {

    protected List<MetricHolder> jssObjectCount;

    public List<MetricHolder> getJssObjectCount() {
        if (jssObjectCount == null) {
            jssObjectCount = new ArrayList<MetricHolder>();
        }
        return this.jssObjectCount;
    }
}
