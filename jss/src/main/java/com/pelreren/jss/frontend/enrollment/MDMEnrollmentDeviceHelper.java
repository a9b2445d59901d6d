package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.objects.Attachable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.LocationCapable;
import com.pelreren.jss.objects.Purchasable;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;

import java.util.List;

/**
 * A generic device helper used for MDM enrollment, so that enrollment can be handled across a variety of devices.
 * {@code this.device} holds the device being enrolled; {@code this.getDeviceByUDID} looks up an existing device and
 * {@code this.createNewDevice} creates a new one. {@code this.isPersonal} should be set to true if the device is
 * enrolling as "personal".
 */
public abstract class MDMEnrollmentDeviceHelper<T extends CRUDObject & MDMEnrollable> {
    /**
     * May be null when the helper is built without a request or account.
     */
    protected Account account = null;
    protected T device = null;
    protected boolean isPersonal = false;

    public MDMEnrollmentDeviceHelper(Account account) {
        this.account = account;
    }

    /**
     * Gets the account that is enrolling this device
     */
    public Account getAccount() {
        return account;
    }

    /**
     * Sets the account that is enrolling the device
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * This method retrieves an existing device via its UDID
     */
    public abstract T getDeviceByUDID(String udid);

    /**
     * Creates a new blank device of my type and sets it as {@code this.device}
     */
    public abstract T createNewDevice();

    /**
     * Update the device. Should already be set as {@code this.device}
     */
    public void update() {
        // Fails with a NullPointerException if neither getDeviceByUDID nor createNewDevice has set
        // the device first.
        device.update(null);
    }

    /**
     * Create the device. Should already be set as {@code this.device}
     */
    public void create() {
        device.create(null);
    }

    /**
     * This function returns {@code this.device}
     */
    public T getFinalObject() {
        return device;
    }

    /**
     * This function is called after a profile is issued.
     */
    public void mdmProfileWritten() {
        // Hook with no default behavior; subclasses override it to react after the profile is
        // sent.
        return;
    }

    /**
     * This function is called just before a device is updated with {@code this.update}.
     */
    public void aboutToUpdate() {
        // Hook with no default behavior; runs before update().
        return;
    }

    /**
     * This function returns location information about the device.
     */
    public LocationInformation getLocationInformation() {
        // These casts always succeed because T is bounded by MDMEnrollable, which extends each of
        // the cast interfaces.
        return ((LocationCapable) device).getLocationInformation();
    }

    /**
     * This function returns the purchasing information of {@code this.device}
     */
    public PurchasingInformation getPurchasingInformation() {
        return ((Purchasable) device).getPurchasingInformation();
    }

    public List<FileAttachment> getAttachments() {
        return ((Attachable) device).getAttachments();
    }

    /**
     * This function returns the site that the device will be a member of, and it will be used if
     * the function #isKeepExistingSiteMembership does not return true
     */
    public Site getSite() {
        return device.getSite();
    }

    /**
     * Whether or not the site membership should not be updated. By default, this method returns false. If this method
     * returns false, then we call {@code this.getSite()} to set site membership. If true, then we retain its existing
     * setting.
     */
    public boolean isKeepExistingSiteMembership() {
        return false;
    }

    /**
     * Like isKeepExistingSiteMembership, defaults to false so location information is replaced.
     */
    public boolean isKeepExistingLocationInformation() {
        return false;
    }

    /**
     * Is this device enrolling into personal?
     */
    public boolean isPersonal() {
        return isPersonal;
    }

    public void setPersonal(boolean isPersonal) {
        this.isPersonal = isPersonal;
    }

    /**
     * Returns the enrollment object
     */
    public abstract Object getEnrollmentObject();

    /**
     * Updates the user and location with the information included by the invitation.
     * @param user The user to update
     * @param li The location to update
     */
    public abstract void updateUser(User user, LocationInformation li);

    /**
     * This method retrieves the invitation used while enrolling.
     *
     * @return {@code String} or {@code null}
     */
    public abstract String getEnrollmentInvitation();
}
