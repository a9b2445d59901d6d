/*
 * JAXB bean carrying only an id; it has a setter but no getter, so Java code only writes it and
 * JAXB reads the field.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "testLookupDevice", propOrder = {"id"})
public class TestLookupDevice {

    protected int id;

    public void setId(int value) {
        this.id = value;
    }
}
