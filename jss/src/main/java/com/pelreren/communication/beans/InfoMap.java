/*
 * Represents string pairs as an ordered list of Entry elements. Nothing here prevents two entries
 * with the same key or a null key.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "infoMap", propOrder = {"entry"})
public class InfoMap {

    protected List<Entry> entry;

    // Lazily creates the list and returns it live; an empty list writes no entry elements.
    public List<Entry> getEntry() {
        if (entry == null) {
            entry = new ArrayList<Entry>();
        }
        return this.entry;
    }

    // Entry's type has an empty name, so it is an anonymous type declared inline inside infoMap
    // rather than a named global type.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"key", "value"})
    public static class Entry {

        protected String key;

        protected String value;

        public String getKey() {
            return key;
        }

        public void setKey(String value) {
            this.key = value;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
