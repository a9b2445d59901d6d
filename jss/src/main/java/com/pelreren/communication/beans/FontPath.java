/*
 * Wraps one path string as an XML type. Only a setter exists, and a null path writes no element.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fontPath", propOrder = {"path"})
public class FontPath {

    protected String path;

    public void setPath(String value) {
        this.path = value;
    }
}
