/*
 * Three strings holding a metric's id, type and value. JAXB reads and writes the fields directly,
 * since the class defines no accessors.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "metricHolder", propOrder = {"metricID", "metricType", "metricValue"})
public class MetricHolder {

    protected String metricID;

    protected String metricType;

    protected String metricValue;
}
