/*
 * A long holds the value because an unsigned int can exceed Integer.MAX_VALUE: 4294967295 fits in
 * a long but not an int. An absent element leaves the parent field null.
 */
package com.pelreren.softwareidentificationtagging.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * An unsigned integer element (xsd:unsignedInt).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "uInt")
public class UInt
{
    @XmlValue
    protected long value;

    public long getValue()
    {
        return value;
    }

    public void setValue(long value)
    {
        this.value = value;
    }
}
