/*
 * Groups policy scripts as repeated script elements. getScript creates the list on first use and
 * returns the live list; with no setter, callers fill it in place.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scripts", propOrder = {"script"})
public class Scripts {

    protected List<PolicyScript> script;

    public List<PolicyScript> getScript() {
        if (script == null) {
            script = new ArrayList<PolicyScript>();
        }
        return this.script;
    }
}
