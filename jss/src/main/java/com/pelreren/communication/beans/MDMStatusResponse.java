/*
 * Holds a list of MDMStatus results. getStatus creates the list lazily and returns it live, so a
 * response is built by adding to it.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mdmStatusResponse", propOrder = {"status"})
public class MDMStatusResponse {

    protected List<MDMStatus> status;

    public List<MDMStatus> getStatus() {
        if (status == null) {
            status = new ArrayList<MDMStatus>();
        }
        return this.status;
    }
}
