/*
 * Lists user groups as repeated userGroup elements, each a SummaryGroup.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryUserGroups", propOrder = {"userGroup"})
public class SummaryUserGroups {

    protected List<SummaryGroup> userGroup;

    // Never null: the list is created on first access and returned live for callers to append to.
    public List<SummaryGroup> getUserGroup() {
        if (userGroup == null) {
            userGroup = new ArrayList<SummaryGroup>();
        }
        return this.userGroup;
    }
}
