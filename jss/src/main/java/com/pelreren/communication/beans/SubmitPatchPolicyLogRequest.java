/*
 * Request reporting a patch policy run: id, event strings, installed version, app name and
 * extension attribute id. Events wraps the strings as repeated event elements inside one events
 * element.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "submitPatchPolicyLogRequest", propOrder = {"id", "events", "installedVersion", "appName", "extensionAttributeId"})
public class SubmitPatchPolicyLogRequest {

    protected int id;

    protected Events events;

    protected String installedVersion;

    protected String appName;

    protected int extensionAttributeId;

    public int getId() {
        return id;
    }

    // Null when no events element arrived; only a present wrapper gives access to the event list.
    public Events getEvents() {
        return events;
    }

    public String getInstalledVersion() {
        return installedVersion;
    }

    public String getAppName() {
        return appName;
    }

    public int getExtensionAttributeId() {
        return extensionAttributeId;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"event"})
    public static class Events {

        protected List<String> event;

        // Returns an empty live list rather than null if the wrapper had no event children.
        public List<String> getEvent() {
            if (event == null) {
                event = new ArrayList<String>();
            }
            return this.event;
        }
    }
}
