/*
 * JAXB bean listing BlacklistItem entries as repeated blacklisted elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "blacklist", propOrder = {"blacklisted"})
public class Blacklist {

    protected List<BlacklistItem> blacklisted;

    // Returns the live list, creating it on first call, so callers append items directly.
    public List<BlacklistItem> getBlacklisted() {
        if (blacklisted == null) {
            blacklisted = new ArrayList<BlacklistItem>();
        }
        return this.blacklisted;
    }
}
