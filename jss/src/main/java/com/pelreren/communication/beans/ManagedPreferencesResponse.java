/*
 * Reply made of ManagedPreference entries. getManagedPreference creates the list on its first call
 * and returns the same live list, so a response is built by adding entries, and an empty list
 * writes no elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "managedPreferencesResponse", propOrder = {"managedPreference"})
public class ManagedPreferencesResponse {

    protected List<ManagedPreference> managedPreference;

    public List<ManagedPreference> getManagedPreference() {
        if (managedPreference == null) {
            managedPreference = new ArrayList<ManagedPreference>();
        }
        return this.managedPreference;
    }
}
