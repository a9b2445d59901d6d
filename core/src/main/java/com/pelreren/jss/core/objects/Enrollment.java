/*
 * Holds two independent boolean flags, each reached through its own getter and setter, with no
 * checks or links between them.
 */
package com.pelreren.jss.core.objects;

public class Enrollment {
    /**
     * Both fields are primitive booleans, so a flag that was never set reads false rather than
     * null.
     */
    private boolean isIosEnableBYOEnrollment;
    private boolean isAndroidEnableBYOEnrollment;

    public boolean isIosEnableBYOEnrollment() {
        return isIosEnableBYOEnrollment;
    }

    public void setIsIosEnableBYOEnrollment(boolean iosEnableBYOEnrollment) {
        isIosEnableBYOEnrollment = iosEnableBYOEnrollment;
    }

    public boolean isAndroidEnableBYOEnrollment() {
        return isAndroidEnableBYOEnrollment;
    }

    public void setIsAndroidEnableBYOEnrollment(boolean androidEnableBYOEnrollment) {
        isAndroidEnableBYOEnrollment = androidEnableBYOEnrollment;
    }
}
