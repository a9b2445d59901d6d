/*
 * JAXB bean holding a list of profile UUID strings, one repeated profileUuids element per entry.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidProfiles", propOrder = {"profileUuids"})
public class AndroidProfiles {

    protected List<String> profileUuids;

    // Lazily creates the list so callers get a live, non-null list to add to.
    public List<String> getProfileUuids() {
        if (profileUuids == null) {
            profileUuids = new ArrayList<String>();
        }
        return this.profileUuids;
    }
}
