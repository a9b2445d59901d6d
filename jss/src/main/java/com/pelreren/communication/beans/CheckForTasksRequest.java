/*
 * Read-only JAXB bean with three MDM profile flags reported in a task check.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkForTasksRequest", propOrder = {
    "mdmProfileDetected", "mdmProfileIncludesCACert", "mdmProfileRemovalDisallowed"
})
public class CheckForTasksRequest {

    // Primitive, so absence reads false, while the two Boolean fields below stay null when absent,
    // letting callers tell a missing value from false.
    protected boolean mdmProfileDetected;

    protected Boolean mdmProfileIncludesCACert;

    protected Boolean mdmProfileRemovalDisallowed;

    public boolean isMdmProfileDetected() {
        return mdmProfileDetected;
    }

    public Boolean isMdmProfileIncludesCACert() {
        return mdmProfileIncludesCACert;
    }

    public Boolean isMdmProfileRemovalDisallowed() {
        return mdmProfileRemovalDisallowed;
    }
}
