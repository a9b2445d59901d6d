package com.pelreren.jss.frontend.iosselfservice.xml;

import javax.xml.bind.annotation.XmlElement;

/**
 * An app offered in iOS Self Service; pending while its installation is under way.
 */
public abstract class ApplicationBean extends SelfServiceBean
{
    private String description;
    private boolean pending;

    @XmlElement
    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * A primitive, so JAXB always writes this element, false included, while a null description is
     * left out.
     */
    @XmlElement
    public boolean isPending()
    {
        return pending;
    }

    public void setPending( boolean pending )
    {
        this.pending = pending;
    }
}
