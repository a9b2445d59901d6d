/*
 * Single user count written as an int; left unset it reports 0, which looks the same as zero
 * users.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryUsers", propOrder = {"userCount"})
public class SummaryUsers {

    protected int userCount;

    public void setUserCount(int value) {
        this.userCount = value;
    }
}
