package com.pelreren.jss.objects.vppservice;

import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAssociatedLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;

// A special listener for the object representation that needs to be updated when the licenses are refreshed
public interface VppStateChangeListener {

    public void newUser(VPPAdminAccount account, VPPUserAccount newUser);
    /**
     * Called with both the previous and the current record, so implementations can compare the
     * two.
     */
    public void userStateChanged(VPPAdminAccount account, VPPUserAccount oldUserInfo, VPPUserAccount newUserInfo);

    public void newLicense(VPPAdminAccount account, VPPAssociatedLicense newLicense);
    public void licenseStateChanged(VPPAdminAccount account, VPPAssociatedLicense oldLicenseInfo, VPPAssociatedLicense newLicenseInfo);

    /**
     * Presumably used to order notification among listeners; the ordering is not defined here.
     */
    public int getPriority();
}
