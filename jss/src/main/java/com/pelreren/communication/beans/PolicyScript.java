/*
 * Describes one script a policy runs by file name, priority, parameters, OS requirement, inline
 * contents and distribution sources, set in code and marshalled in that order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policyScript", propOrder = {
    "filename", "priority", "parameters", "osRequirement", "contents", "distributionSources"
})
public class PolicyScript {

    protected String filename;

    // A string here, unlike the int priority of PolicyDirectoryBinding, so any text is passed
    // through unchanged.
    protected String priority;

    // Null parameters leave the element out of the XML.
    protected ScriptParameters parameters;

    protected String osRequirement;

    protected String contents;

    protected DistributionSources distributionSources;

    public void setFilename(String value) {
        this.filename = value;
    }

    public void setPriority(String value) {
        this.priority = value;
    }

    public void setParameters(ScriptParameters value) {
        this.parameters = value;
    }

    public void setOsRequirement(String value) {
        this.osRequirement = value;
    }

    public void setContents(String value) {
        this.contents = value;
    }

    public void setDistributionSources(DistributionSources value) {
        this.distributionSources = value;
    }
}
