/*
 * JAXB bean summarizing one invitation: an id, four text fields and two int counts, total and
 * accepted. With field access, JAXB reads and writes the fields directly in propOrder sequence,
 * and the getters and setters serve only Java callers.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "summaryVppInvitation", propOrder = {"id", "name", "site", "scope", "method", "total", "accepted"})
public class SummaryVppInvitation {

    // Primitive ints default to 0 when the element is absent, so an unset id cannot be told apart
    // from a real 0.
    protected int id;

    protected String name;

    protected String site;

    protected String scope;

    protected String method;

    // Nothing here ties accepted to total; each is set on its own, and no check keeps one below
    // the other.
    protected int total;

    protected int accepted;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String value) {
        this.site = value;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String value) {
        this.scope = value;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String value) {
        this.method = value;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int value) {
        this.total = value;
    }

    public int getAccepted() {
        return accepted;
    }

    public void setAccepted(int value) {
        this.accepted = value;
    }
}
