/*
 * Maps integer installation status codes to constants and back, falling back to UNKNOWN (-1) for
 * any code that is not listed.
 */
package com.pelreren.jss.objects.classroom;

public enum AppInstallationStatus {

    UNKNOWN(-1), INSTALLED(1), NOT_INSTALLED(0);

    private int value;

    AppInstallationStatus(int statusValue) {
        this.value = statusValue;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Linear scan over the constants; an unlisted code such as 5 returns UNKNOWN, exactly as -1
     * does.
     */
    public static AppInstallationStatus fromValue(int value) {
        for (AppInstallationStatus status : values()) {
            if (status.getValue() == value) {
                return status;
            }
        }

        return UNKNOWN;
    }

    /**
     * Lower-cases the constant name, for example NOT_INSTALLED becomes "not_installed".
     */
    public String getValueForCasperFocusFeedback(){
        return name().toLowerCase();
    }
}
