/*
 * Maps invitation kinds to integer codes and back. Both lookups scan the constants in declaration
 * order and fall back to DEFAULT when nothing matches.
 */
package com.pelreren.jss.objects.invitation.computerinvitation;

public enum ComputerInvitationType {
    URL(1),
    EMAIL(2),
    DEFAULT(0);

    private int value;

    ComputerInvitationType(int code) {
        value = code;
    }

    public int getValue() {
        return value;
    }

    public static ComputerInvitationType typeForValue(int code) {
        ComputerInvitationType type = DEFAULT;
        for (ComputerInvitationType t : ComputerInvitationType.values()) {
            if (t.getValue() == code) {
                type = t;
                break;
            }
        }
        return type;
    }

    /**
     * Compares against the constant name exactly and case-sensitively, so "EMAIL" yields EMAIL
     * while "email" or null yields DEFAULT.
     */
    public static ComputerInvitationType typeForName(String name) {
        ComputerInvitationType type = DEFAULT;
        for (ComputerInvitationType t : ComputerInvitationType.values()) {
            if (t.name().equals(name)) {
                type = t;
                break;
            }
        }
        return type;
    }
}
