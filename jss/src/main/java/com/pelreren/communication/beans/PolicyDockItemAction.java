/*
 * Maps the spaced XML labels to constants; value() and fromValue convert between a constant and
 * its label.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "policyDockItemAction")
@XmlEnum
public enum PolicyDockItemAction {

    @XmlEnumValue("Add To Beginning")
    ADD_TO_BEGINNING("Add To Beginning"),
    @XmlEnumValue("Add To End")
    ADD_TO_END("Add To End"),
    @XmlEnumValue("Remove")
    REMOVE("Remove");

    private final String value;

    PolicyDockItemAction(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans every constant for a case-sensitive exact match: fromValue("Remove") gives REMOVE,
     * while "remove" or null throws IllegalArgumentException whose message is the input, e.g.
     * "null".
     */
    public static PolicyDockItemAction fromValue(String v) {
        for (PolicyDockItemAction c : PolicyDockItemAction.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(String.valueOf(v));
    }
}
