/*
 * Holds a script's parameters as repeated parameter elements in list order. The getter creates the
 * list on first call and returns the live list for callers to fill.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scriptParameters", propOrder = {"parameter"})
public class ScriptParameters {

    protected List<String> parameter;

    public List<String> getParameter() {
        if (parameter == null) {
            parameter = new ArrayList<String>();
        }
        return this.parameter;
    }
}
