/*
 * JAXB bean giving available, total and used storage, each a Size element with a getter and
 * setter, in that XML order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidStorageDetail", propOrder = {"available", "total", "used"})
public class AndroidStorageDetail {

    protected Size available;

    protected Size total;

    // Each Size is stored independently; nothing here ties used and available to total.
    protected Size used;

    public Size getAvailable() {
        return available;
    }

    public void setAvailable(Size value) {
        this.available = value;
    }

    public Size getTotal() {
        return total;
    }

    public void setTotal(Size value) {
        this.total = value;
    }

    public Size getUsed() {
        return used;
    }

    public void setUsed(Size value) {
        this.used = value;
    }
}
