/*
 * Four enrollment counters named dep, invitation, profile and ota, set from Java and written as
 * ints in that order; each starts at 0, so an uncounted category still appears with 0.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryEnrollmentCounts", propOrder = {"dep", "invitation", "profile", "ota"})
public class SummaryEnrollmentCounts {

    protected int dep;

    protected int invitation;

    protected int profile;

    protected int ota;

    public void setDep(int value) {
        this.dep = value;
    }

    public void setInvitation(int value) {
        this.invitation = value;
    }

    public void setProfile(int value) {
        this.profile = value;
    }

    public void setOta(int value) {
        this.ota = value;
    }
}
