/*
 * Request naming a distribution point by int id. It is filled only by unmarshalling, and
 * getDistributionPointId returns 0 when the element was absent.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDistributionPointCertificateRequest", propOrder = {"distributionPointId"})
public class GetDistributionPointCertificateRequest {

    protected int distributionPointId;

    public int getDistributionPointId() {
        return distributionPointId;
    }
}
