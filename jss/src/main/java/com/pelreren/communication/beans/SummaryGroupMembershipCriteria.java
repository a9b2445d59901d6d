/*
 * Holds a group's membership criteria as repeated criterion elements, kept in list order.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryGroupMembershipCriteria", propOrder = {"criterion"})
public class SummaryGroupMembershipCriteria {

    protected List<SummaryGroupMembershipCriterion> criterion;

    // Creates the list on first call; callers add criteria to the returned live list, since no
    // setter replaces it.
    public List<SummaryGroupMembershipCriterion> getCriterion() {
        if (criterion == null) {
            criterion = new ArrayList<SummaryGroupMembershipCriterion>();
        }
        return this.criterion;
    }
}
