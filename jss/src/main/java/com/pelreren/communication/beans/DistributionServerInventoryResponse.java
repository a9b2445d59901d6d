/*
 * Reply to an inventory report carrying the distribution server ID; an ID never set is written as
 * 0 because the field is primitive.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerInventoryResponse", propOrder = {"distributionServerID"})
public class DistributionServerInventoryResponse {

    protected int distributionServerID;

    public void setDistributionServerID(int value) {
        this.distributionServerID = value;
    }
}
