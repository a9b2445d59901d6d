/*
 * Describes one software update reported by a distribution server: its date, name, product id,
 * version and branches. All of these are bound by field access.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distServerUpdate", propOrder = {"date", "name", "productID", "version", "branches"})
public class DistServerUpdate {

    // Stored as a long with no unit fixed here; an absent element reads as 0.
    protected long date;

    protected String name;

    protected String productID;

    protected String version;

    // This holder is not created lazily like the list wrappers, so getBranches returns null when
    // no branches element was present.
    protected DistServerBranches branches;

    public long getDate() {
        return date;
    }

    public void setDate(long value) {
        this.date = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String value) {
        this.productID = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public DistServerBranches getBranches() {
        return branches;
    }

    public void setBranches(DistServerBranches value) {
        this.branches = value;
    }
}
