/*
 * Wraps a repeated list of FrequencyDistribution elements, each element named after the field.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "frequencyDistributions", propOrder = {"frequencyDistribution"})
public class FrequencyDistributions {

    protected List<FrequencyDistribution> frequencyDistribution;

    // Lazily creates the list, so the result is never null. Changes to the returned list change
    // what gets marshalled.
    public List<FrequencyDistribution> getFrequencyDistribution() {
        if (frequencyDistribution == null) {
            frequencyDistribution = new ArrayList<FrequencyDistribution>();
        }
        return this.frequencyDistribution;
    }
}
