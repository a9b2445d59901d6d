/*
 * One membership criterion as a name and an operator, both free strings with getters and setters;
 * nothing here checks that the operator is valid or pairs it with a value.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryGroupMembershipCriterion", propOrder = {"name", "operator"})
public class SummaryGroupMembershipCriterion {

    protected String name;

    protected String operator;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String value) {
        this.operator = value;
    }
}
