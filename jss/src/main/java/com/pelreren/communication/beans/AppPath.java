/*
 * JAXB bean wrapping one path string, which callers set through the only accessor before
 * marshalling.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appPath", propOrder = {"path"})
public class AppPath {

    protected String path;

    public void setPath(String value) {
        this.path = value;
    }
}
