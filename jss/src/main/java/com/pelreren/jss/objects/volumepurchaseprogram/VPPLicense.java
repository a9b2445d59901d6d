/*
 * Declares the two accessors that license classes implement: getAdamID and getAdminAccountID.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

public interface VPPLicense {
    long getAdamID();

    int getAdminAccountID();
}
