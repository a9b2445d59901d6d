/*
 * Batches InstallMDM entries as repeated requests elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "installMDMRequest", propOrder = {"requests"})
public class InstallMDMRequest {

    protected List<InstallMDM> requests;

    // Returns the live list, created empty on first call, so an incoming request with no entries
    // yields an empty list rather than null.
    public List<InstallMDM> getRequests() {
        if (requests == null) {
            requests = new ArrayList<InstallMDM>();
        }
        return this.requests;
    }
}
