/*
 * Groups DistributionPointSettings entries under repeated distributionPoint elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionPoints", propOrder = {"distributionPoint"})
public class DistributionPoints {

    protected List<DistributionPointSettings> distributionPoint;

    // Lazily creates and returns the live list, so entries added through it are marshalled; it is
    // never null after the call.
    public List<DistributionPointSettings> getDistributionPoint() {
        if (distributionPoint == null) {
            distributionPoint = new ArrayList<DistributionPointSettings>();
        }
        return this.distributionPoint;
    }
}
