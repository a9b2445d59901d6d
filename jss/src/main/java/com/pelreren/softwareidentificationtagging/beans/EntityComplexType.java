/*
 * Binds an element with name and regid children. Because access is by field, JAXB fills the
 * protected fields directly and the accessors serve callers only. A child missing from the XML
 * leaves its field null.
 */
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An organisation named in a tag: its name and registration id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "entityComplexType")
public class EntityComplexType
{
    @XmlElement(name = "name")
    protected Token name;

    @XmlElement(name = "regid")
    protected RegistrationId regid;

    public Token getName()
    {
        return name;
    }

    public void setName(Token name)
    {
        this.name = name;
    }

    public RegistrationId getRegid()
    {
        return regid;
    }

    public void setRegid(RegistrationId regid)
    {
        this.regid = regid;
    }
}
