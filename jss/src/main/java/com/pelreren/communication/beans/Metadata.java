/*
 * One key and value string pair, used as an entry in MDMStatus metadata lists. Both setters store
 * their argument as given.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metadata", propOrder = {"key", "value"})
public class Metadata {

    protected String key;

    protected String value;

    public void setKey(String value) {
        this.key = value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
