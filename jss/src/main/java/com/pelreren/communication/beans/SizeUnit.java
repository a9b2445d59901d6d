/*
 * Unit for Size, written in XML as the same letters as the constant names, B through GB.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "sizeUnit")
@XmlEnum
public enum SizeUnit {

    @XmlEnumValue("B")
    B,
    @XmlEnumValue("KB")
    KB,
    @XmlEnumValue("MB")
    MB,
    @XmlEnumValue("GB")
    GB
}
