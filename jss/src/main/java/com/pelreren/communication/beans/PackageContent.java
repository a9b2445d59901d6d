/*
 * Holds the file names listed inside one package as a repeated fileName element.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "packageContent", propOrder = {"fileName"})
public class PackageContent {

    protected List<String> fileName;

    // Creates the list lazily and returns the live list; since JAXB reads the field directly,
    // names added here are marshalled.
    public List<String> getFileName() {
        if (fileName == null) {
            fileName = new ArrayList<String>();
        }
        return this.fileName;
    }
}
