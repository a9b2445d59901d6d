/*
 * Holds one license assignment: an app's adam id, the VPP user account it goes to, the license id
 * and whether it may be revoked. Equality uses only the adam id and user, so instances act as a
 * key per app-and-user pair.
 */
package com.pelreren.jss.objects.volumepurchaseprogramassignments;

import com.pelreren.jss.objects.volumepurchaseprogram.VPPUserAccount;

/**
 * A POJO for VPP Asset Management user assignment
 */
public class LicenseAssignment {

    private final long adamId;
    private final VPPUserAccount user;
    private final long licenseId;
    private final boolean revokable;

    public LicenseAssignment(long adamId, VPPUserAccount user, long licenseId, boolean revokable) {
        this.adamId = adamId;
        this.user = user;
        this.licenseId = licenseId;
        this.revokable = revokable;
    }

    public LicenseAssignment(long adamId, VPPUserAccount user, long licenseId) {
        this(adamId, user, licenseId, true);
    }

    /**
     * XORs the adam id's Long hash with the user's hash to match equals, which ignores licenseId
     * and revokable; two objects for the same app and user but different license ids are equal.
     */
    @Override
    public int hashCode() {
        return Long.valueOf(adamId).hashCode() ^ user.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj == this) {
            return true;
        } else if (!(obj instanceof LicenseAssignment)) {
            return false;
        }

        LicenseAssignment la = (LicenseAssignment) obj;
        return adamId == la.adamId && user.equals(la.user);
    }

    public long getAdamId() {
        return adamId;
    }

    public VPPUserAccount getUser() {
        return user;
    }

    public long getLicenseId() {
        return licenseId;
    }

    public boolean isRevokable() {
        return revokable;
    }
}
