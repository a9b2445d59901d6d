/*
 * A numeric amount paired with its unit, for example value 512 with sizeUnit MB; the number means
 * nothing without the unit, and no conversion between units happens here.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "size", propOrder = {"value", "sizeUnit"})
public class Size {

    protected int value;

    protected SizeUnit sizeUnit;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public SizeUnit getSizeUnit() {
        return sizeUnit;
    }

    public void setSizeUnit(SizeUnit value) {
        this.sizeUnit = value;
    }
}
