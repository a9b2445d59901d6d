/*
 * Binds a request that lists the notification entries to mark. getEntries creates the list on
 * first call and returns it live, so a request with no entries yields an empty list rather than
 * null.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceNotificationMarkAsRequest", propOrder = {"entries"})
public class SelfServiceNotificationMarkAsRequest {

    protected List<SelfServiceNotificationMarkAsEntry> entries;

    public List<SelfServiceNotificationMarkAsEntry> getEntries() {
        if (entries == null) {
            entries = new ArrayList<SelfServiceNotificationMarkAsEntry>();
        }
        return this.entries;
    }
}
