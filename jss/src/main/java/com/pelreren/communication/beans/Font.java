/*
 * Describes a font by name, path and version. It has only getters, so the values arrive by JAXB
 * filling the fields during unmarshalling, and absent elements read back as null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "font", propOrder = {"name", "path", "version"})
public class Font {

    protected String name;

    protected String path;

    protected String version;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getVersion() {
        return version;
    }
}
