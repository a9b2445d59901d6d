/*
 * Collects ResponsePolicy entries, each marshalled as a policy element in list order.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policies", propOrder = {"policy"})
public class Policies {

    protected List<ResponsePolicy> policy;

    // Creates the list on first access and returns the same instance, so additions show up in the
    // marshalled output.
    public List<ResponsePolicy> getPolicy() {
        if (policy == null) {
            policy = new ArrayList<ResponsePolicy>();
        }
        return this.policy;
    }
}
