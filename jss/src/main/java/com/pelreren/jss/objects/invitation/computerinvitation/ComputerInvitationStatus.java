/*
 * Lists the invitation statuses, each carrying a display label that toString returns, and
 * typeForValue maps a label back to its constant.
 */
package com.pelreren.jss.objects.invitation.computerinvitation;

public enum ComputerInvitationStatus {
    NONE(""),
    PKGDOWNLOADED("QuickAdd Downloaded"),
    ENROLLMENTCOMPLETE("Enrollment Complete"),
    ENROLLMENTFAILED("Enrollment Failed"),
    ACQUISITIONCOMPLETE("Acquisition Complete"),
    MULTIPLEUSES("Multiple Uses"),
    INVITATIONEXPIRED("Expired"),
    INVITATIONREVOKED("Revoked"),
    EMAILSENT("Email Sent"),
    EMAILFAILED("Email Failed");

    private String value;

    ComputerInvitationStatus(String status) {
        value = status;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is String. The match ignores case, and null text gives false.
     */
    public boolean equals(String text) {
        return value.equalsIgnoreCase(text);
    }

    /**
     * Scans constants in declaration order and keeps the first label match, so "expired" yields
     * INVITATIONEXPIRED. Unmatched text leaves NONE.
     */
    public static ComputerInvitationStatus typeForValue(String text) {
        ComputerInvitationStatus output = ComputerInvitationStatus.NONE;
        for (ComputerInvitationStatus status : values()) {
            if (status.equals(text)) {
                output = status;
                break;
            }
        }
        return output;
    }
}
