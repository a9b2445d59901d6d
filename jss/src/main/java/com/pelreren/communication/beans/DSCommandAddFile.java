/*
 * Describes one file for JAXB to marshal: a URL, a name, a file type, MD5 hash text, a numeric id
 * and a uuid, written in that order. Most fields have both a getter and a setter, but type and
 * uuid are set-only, so calling code cannot read them back from this object.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dsCommandAddFile", propOrder = {"url", "name", "type", "md5Hash", "id", "uuid"})
public class DSCommandAddFile {

    protected String url;

    protected String name;

    protected FileType type;

    protected String md5Hash;

    // Primitive, so 0 is written when setId is never called.
    protected int id;

    protected String uuid;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setType(FileType value) {
        this.type = value;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(String value) {
        this.md5Hash = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }
}
