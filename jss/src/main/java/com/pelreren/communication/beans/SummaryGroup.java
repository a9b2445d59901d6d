/*
 * One group in a summary: id, name, site, type and membership criteria, all with getters and
 * setters, written in that order. Site and type are plain strings here, not ids or enums, so any
 * text is accepted.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryGroup", propOrder = {"id", "name", "site", "type", "membershipCriteria"})
public class SummaryGroup {

    protected int id;

    protected String name;

    protected String site;

    protected String type;

    // Null when the group has no criteria element; when set, its criteria are reached through
    // SummaryGroupMembershipCriteria.getCriterion.
    protected SummaryGroupMembershipCriteria membershipCriteria;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String value) {
        this.site = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public SummaryGroupMembershipCriteria getMembershipCriteria() {
        return membershipCriteria;
    }

    public void setMembershipCriteria(SummaryGroupMembershipCriteria value) {
        this.membershipCriteria = value;
    }
}
