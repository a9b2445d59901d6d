/*
 * Holds the fields shared by directory bindings: ID, name, priority, domain, credentials and a
 * type string, written in that order before any subclass fields. Being abstract, it is only
 * marshalled through a concrete subclass such as OpenDirectoryBinding.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * What every kind of directory binding that a policy applies has in common.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policyDirectoryBinding", propOrder = {"id", "name", "priority", "domain", "username", "password", "type"})
public abstract class PolicyDirectoryBinding {

    protected int id;

    protected String name;

    // An int, so an unset priority is written as 0.
    protected int priority;

    protected String domain;

    protected String username;

    protected String password;

    // A plain string set by the caller; it is not derived from the concrete subclass.
    protected String type;

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setPriority(int value) {
        this.priority = value;
    }

    public void setDomain(String value) {
        this.domain = value;
    }

    public void setUsername(String value) {
        this.username = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setType(String value) {
        this.type = value;
    }
}
