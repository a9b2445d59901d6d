/*
 * JAXB bean carrying one jssState element of type JSSAvailabilityState, set by the caller before
 * marshalling; a null value omits it.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkAvailabilityResponse", propOrder = {"jssState"})
public class CheckAvailabilityResponse {

    protected JSSAvailabilityState jssState;

    public void setJssState(JSSAvailabilityState value) {
        this.jssState = value;
    }
}
