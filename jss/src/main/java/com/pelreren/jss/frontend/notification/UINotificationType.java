package com.pelreren.jss.frontend.notification;

/**
 * The kinds of notification the web interface shows on objects. The value is what
 * ui_notifications.type stores.
 */
public enum UINotificationType {
    /**
     * These strings are stored in ui_notifications.type and matched exactly by fromValue. Changing
     * one leaves existing rows unmatched, and readers then skip those rows.
     */
    DEP_ASSIGN_DEVICES("com.pelreren.objects.streamlinedenrollment.DEP_ASSIGN_DEVICES"),
    DEP_REMOVE_DEVICES("com.pelreren.objects.streamlinedenrollment.DEP_REMOVE_DEVICES"),
    DEP_DEFINE_PROFILE("com.pelreren.objects.streamlinedenrollment.DEP_DEFINE_PROFILE"),
    GSX_EXPIRED_CERTIFICATE("com.pelreren.objects.gsxconnection.GSX_EXPIRED_CERTIFICATE"),
    OLD_BINARY_PATH_IN_SCRIPT("com.pelreren.objects.script.OLD_BINARY_PATH_IN_SCRIPT"),
    OLD_BINARY_PATH_IN_COMPUTER_EXT_ATTR("com.pelreren.objects.computer.OLD_BINARY_PATH_IN_COMPUTER_EXT_ATTR"),
    OLD_BINARY_PATH_IN_POLICY("com.pelreren.objects.policy.OLD_BINARY_PATH_IN_POLICY"),
    USER_MIGRATE("com.pelreren.objects.users.migration.USER_MIGRATE"),
    VPP_ADMIN_ACCOUNT_LICENSE_SYNC("com.pelreren.objects.volumepurchaseprogram.VPP_ADMIN_ACCOUNT_LICENSE_SYNC"),
    VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC("com.pelreren.objects.volumepurchaseprogram.VPP_ADMIN_ACCOUNT_ASSIGNMENT_RECALC"),
    VPP_INSUFFICIENT_LICENSES("com.pelreren.objects.volumepurchaseprogram.VPP_INSUFFICIENT_LICENSES"),
    VPP_CLIENT_CONTEXT_MATCH("com.pelreren.objects.volumepurchaseprogram.VPP_CLIENT_CONTEXT_MATCH");

    private final String value;

    UINotificationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for a stored value no type has, such as one of a type that was dropped.
     */
    public static UINotificationType fromValue(String value) {
        // equals is called on the constant's value, so a null argument matches nothing and returns
        // null.
        for (UINotificationType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
