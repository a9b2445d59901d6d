/*
 * Enum of three login modes that JAXB writes as the integers 0, 1 and 2.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "userLoginType")
@XmlEnum(Integer.class)
public enum UserLoginType {

    @XmlEnumValue("0")
    NOT_REQUIRED(0),
    @XmlEnumValue("1")
    ANONYMOUS(1),
    @XmlEnumValue("2")
    REQUIRED(2);

    private final int value;

    UserLoginType(int v) {
        value = v;
    }

    /**
     * Linear search over values(); an int outside 0 to 2, such as 3, throws
     * IllegalArgumentException with the number as its message.
     */
    public static UserLoginType fromValue(int v) {
        for (UserLoginType c : UserLoginType.values()) {
            if (c.value == v) {
                return c;
            }
        }
        throw new IllegalArgumentException(String.valueOf(v));
    }
}
