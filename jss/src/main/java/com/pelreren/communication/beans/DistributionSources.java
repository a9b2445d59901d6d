/*
 * Wraps repeated distributionSource elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionSources", propOrder = {"distributionSource"})
public class DistributionSources {

    protected List<DistributionSource> distributionSource;

    // Returns a lazily created live list, and sources are added through it since there is no
    // setter. An untouched list and an empty list both write no child elements.
    public List<DistributionSource> getDistributionSource() {
        if (distributionSource == null) {
            distributionSource = new ArrayList<DistributionSource>();
        }
        return this.distributionSource;
    }
}
