/*
 * Adapts the generic enrollment helper to mobile devices. It takes the account from the request
 * through the authentication factory, or as given, and can carry an invitation. The invitation
 * decides site membership, while location details come from the account. getDeviceByUDID and
 * createNewDevice both set the shared device field, so later calls to update, create and
 * updateUser act on whichever device was set last.
 */
package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.client.communication.auth.JAMFHttpAuthenticationFactory;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;

import javax.servlet.http.HttpServletRequest;

public class MobileDeviceEnrollmentHelper extends MDMEnrollmentDeviceHelper<MobileDevice> {

    private MobileDeviceInvitation invitation;

    /**
     * With no account, getLocationInformation always returns null.
     */
    public MobileDeviceEnrollmentHelper() {
        super(null);
    }

    public MobileDeviceEnrollmentHelper(HttpServletRequest req) {
        super(JAMFHttpAuthenticationFactory.getUserForRequest(req));
    }

    public MobileDeviceEnrollmentHelper(HttpServletRequest req, MobileDeviceInvitation invitation) {
        super(JAMFHttpAuthenticationFactory.getUserForRequest(req));
        this.invitation = invitation;
    }

    public MobileDeviceEnrollmentHelper(MobileDeviceInvitation invitation) {
        this();
        this.invitation = invitation;
    }

    public MobileDeviceEnrollmentHelper(Account user) {
        super(user);
    }

    @Override
    public String getEnrollmentInvitation() {
        // Always returns null; the invitation this helper holds is available through getInvitation
        // instead.
        return null;
    }

    public MobileDeviceInvitation getInvitation() {
        return invitation;
    }

    @Override
    public Object getEnrollmentObject() {
        return null;
    }

    /**
     * A null result means site membership is left alone. That happens when there is no invitation
     * or the invitation keeps the existing site. If the invitation's site ID matches no site,
     * Site.NO_SITE is returned instead of null.
     */
    public Site getSite() {
        if (getInvitation() == null) {
            return null;
        }
        if (getInvitation().isKeepExistingSiteMembership()) {
            return null;
        }
        Site s = SiteHelper.getSiteByID(getInvitation().getEnrollIntoSiteID());
        if (s != null) {
            return s;
        }
        return Site.NO_SITE;

    }

    public boolean isKeepExistingSiteMembership() {
        return getInvitation() != null ? getInvitation().isKeepExistingSiteMembership() : false;
    }

    @Override
    public LocationInformation getLocationInformation() {
        Account u = this.getAccount();
        // Location details are filled in only for directory accounts, or for any account when SSO
        // is enabled; otherwise the result is null.
        if (u != null && (u.isDirectoryUser() || SSOSettingsHelper.isSsoEnabledForJss())) {
            LocationInformation li = new LocationInformation();
            li.setUsername(u.getName());
            li.setLDAPServerID(u.getLdapServerID());
            li.setEmail(u.getEmail());
            li.setRealname(u.getRealname());
            li.setPhone(u.getPhone());
            // Department and building are resolved from the account's IDs through Spring-managed
            // helpers.
            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
            li.setDepartment(departmentHelper.getDepartmentByID(u.getDepartmentID()));
            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            li.setBuilding(buildingHelper.getBuildingByID(u.getBuildingID()));
            li.setRoom(u.getRoom());
            li.setPosition(u.getPosition());
            return li;
        }

        return null;
    }

    @Override
    public MobileDevice getDeviceByUDID(String udid) {
        // The field is overwritten even when the lookup finds nothing, so a device set earlier is
        // dropped.
        device = MobileIOSDeviceHelper.getInstance().getDeviceByUUID(udid);
        if (device != null) {
            // Details are filled in only for a device that was found, which keeps a null device
            // away from the helper.
            MobileDeviceHelper.getInstance(device).fillMobileDeviceDetails(device);
        }
        return device;
    }

    @Override
    public MobileDevice createNewDevice() {
        device = MobileIOSDeviceHelper.getInstance().createNewObject();

        return device;
    }

    @Override
    public void updateUser(User user, LocationInformation li) {
        // getFinalObject returns the shared field, so getDeviceByUDID or createNewDevice must have
        // run first.
        MobileDeviceHelper.getDefaultInstance().updateUser(this.getFinalObject(), user, li);
    }
}
