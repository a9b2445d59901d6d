package com.pelreren.jss.frontend.iosselfservice.xml;

import javax.xml.bind.annotation.XmlElement;

/**
 * An update offered in iOS Self Service: a newer app or eBook version, or a new MDM profile.
 */
public class UpdatesBean extends SelfServiceBean
{
    private String description;

    /**
     * JAXB leaves a null description out rather than writing an empty element.
     */
    @XmlElement
    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }
}
