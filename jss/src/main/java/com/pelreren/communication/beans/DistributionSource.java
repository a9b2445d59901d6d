/*
 * Outgoing record of where content can be fetched: a URL, a relative path, and the id of the
 * DistributionPointSettings that applies.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionSource", propOrder = {"url", "relativePath", "distributionPointSettingsId"})
public class DistributionSource {

    protected String url;

    protected String relativePath;

    // Matches distributionPointSettingsId in DistributionPointSettings; if never set, it is
    // written as 0.
    protected int distributionPointSettingsId;

    public void setUrl(String value) {
        this.url = value;
    }

    public void setRelativePath(String value) {
        this.relativePath = value;
    }

    public void setDistributionPointSettingsId(int value) {
        this.distributionPointSettingsId = value;
    }
}
