/*
 * Serves as the base type for commands, with a type and a symbolicName. Because it is abstract,
 * JAXB never creates it directly, and concrete subclasses supply each element.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A command that the server sends a JSAM at check-in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamCommand", propOrder = {"type", "symbolicName"})
public abstract class JSAMCommand {

    protected JSAMCommandType type;

    protected String symbolicName;

    // type is set independently of the subclass, so callers must set it to match.
    public void setType(JSAMCommandType value) {
        this.type = value;
    }

    public void setSymbolicName(String value) {
        this.symbolicName = value;
    }
}
