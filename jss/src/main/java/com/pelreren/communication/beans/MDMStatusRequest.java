/*
 * A batch of StatusRequest entries held in one list. getRequests creates the list empty on its
 * first call and returns the same live list for reading or adding.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mdmStatusRequest", propOrder = {"requests"})
public class MDMStatusRequest {

    protected List<StatusRequest> requests;

    public List<StatusRequest> getRequests() {
        if (requests == null) {
            requests = new ArrayList<StatusRequest>();
        }
        return this.requests;
    }
}
