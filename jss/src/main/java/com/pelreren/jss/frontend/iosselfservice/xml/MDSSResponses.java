/*
 * A JAXB root that wraps a list of MDSSResponse entries, marshalled from the field itself under
 * the element name responses.
 */
package com.pelreren.jss.frontend.iosselfservice.xml;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MDSSResponses", propOrder = {
        "responses"
})
public class MDSSResponses {

    // Starts as an empty list; the setter replaces it outright rather than adding to it.
    @XmlElement(required = true)
    protected List<MDSSResponse> responses = new LinkedList<>();

    public List<MDSSResponse> getResponses() {
        return responses;
    }

    public void setResponses(List<MDSSResponse> responses) {
        this.responses = responses;
    }
}
