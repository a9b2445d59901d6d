/*
 * Adds a description to what SelfServiceBean holds; the getter's @XmlElement makes JAXB write it
 * as an element of this bean's XML.
 */
package com.pelreren.jss.frontend.iosselfservice.xml;

import javax.xml.bind.annotation.XmlElement;

/**
 * An eBook offered in iOS Self Service.
 */
public class EbookBean extends SelfServiceBean
{
    private String description;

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
