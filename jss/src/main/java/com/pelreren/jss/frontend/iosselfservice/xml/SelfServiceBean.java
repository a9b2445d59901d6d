/*
 * Abstract JAXB bean that holds a title, an icon URL and an oid for subclasses. Each getter
 * carries @XmlElement, so these three values are marshalled as child elements of whatever element
 * a subclass maps to.
 */
package com.pelreren.jss.frontend.iosselfservice.xml;

import javax.xml.bind.annotation.XmlElement;

public abstract class SelfServiceBean
{
    private String title;
    private String iconURL;
    private String oid;

    @XmlElement
    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    @XmlElement
    public String getIconURL()
    {
        return iconURL;
    }

    public void setIconURL( String iconURL )
    {
        this.iconURL = iconURL;
    }

    @XmlElement
    public String getOid()
    {
        return oid;
    }

    public void setOid( String oid )
    {
        this.oid = oid;
    }

}
