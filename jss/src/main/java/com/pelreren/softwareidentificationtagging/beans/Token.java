/*
 * Wraps the text content of an element in one string. It is reused by every text-valued child
 * across the tag beans, and an absent element leaves the parent's Token field null.
 */
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Text content of a tag element (xsd:token).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "token")
public class Token
{
    @XmlValue
    protected String value;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
