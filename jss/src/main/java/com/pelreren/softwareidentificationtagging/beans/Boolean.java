/*
 * Maps an element whose text content is a boolean onto a primitive field. Inside this package the
 * simple name Boolean means this class, not java.lang.Boolean.
 */
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A boolean element (xsd:boolean).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "boolean")
public class Boolean
{
    @XmlValue
    protected boolean value;

    public boolean isValue()
    {
        return value;
    }

    public void setValue(boolean value)
    {
        this.value = value;
    }
}
