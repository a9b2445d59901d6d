/*
 * Holds a type, a subType and an occurrences count. With no accessors, only JAXB reads or writes
 * these fields, and occurrences stays 0 when its element is absent.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "frequencyDistribution", propOrder = {"type", "subType", "occurrences"})
public class FrequencyDistribution {

    protected String type;

    protected String subType;

    protected int occurrences;
}
