/*
 * Supplies prestage-derived enrollment details to the shared enrollment device helper for both
 * computers and mobile devices. The acting user is resolved from the HTTP request at construction
 * and handed to the superclass. Location comes from that account when it is a directory user,
 * otherwise from the prestage. Purchasing, attachments and site come from the prestage, or are
 * null when none is set. The prestage also serves as the enrollment object and is exposed through
 * getPrestage, which DEPEnrollmentStep reads to check and describe the request.
 */
package com.pelreren.jss.frontend.enrollment.cloud;

import com.pelreren.jss.client.communication.auth.JAMFHttpAuthenticationFactory;
import com.pelreren.jss.frontend.enrollment.MDMEnrollable;
import com.pelreren.jss.frontend.enrollment.MDMEnrollmentDeviceHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public abstract class DEPEnrollmentHelper<T extends CRUDObject & MDMEnrollable> extends MDMEnrollmentDeviceHelper<T> {

    private static final Logger jamfLog = Logger.getLogger(DEPEnrollmentHelper.class);
    private DeviceEnrollmentPrestage prestage;

    public DEPEnrollmentHelper(DeviceEnrollmentPrestage prestage, HttpServletRequest request) {
        super(JAMFHttpAuthenticationFactory.getUserForRequest(request));
        this.prestage = prestage;
    }

    @Override
    public LocationInformation getLocationInformation() {
        Account directoryAccount = getAccount();
        // A directory account takes precedence over the prestage: its identity and contact fields
        // are copied directly, while department and building are resolved by ID through beans
        // obtained from SpringBridge.
        if (directoryAccount != null && directoryAccount.isDirectoryUser()) {
            LocationInformation li = new LocationInformation();
            li.setUsername(directoryAccount.getName());
            li.setLDAPServerID(directoryAccount.getLdapServerID());
            li.setEmail(directoryAccount.getEmail());
            li.setRealname(directoryAccount.getRealname());
            li.setPhone(directoryAccount.getPhone());
            DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
            li.setDepartment(departmentHelper.getDepartmentByID(directoryAccount.getDepartmentID()));
            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            li.setBuilding(buildingHelper.getBuildingByID(directoryAccount.getBuildingID()));
            li.setRoom(directoryAccount.getRoom());
            li.setPosition(directoryAccount.getPosition());
            return li;
        }
        // Reached when there is no account or it is not a directory user; the prestage's stored
        // location is returned as is.
        return prestage.getLocationInformation();
    }

    @Override
    public PurchasingInformation getPurchasingInformation() {
        // The getters for purchasing, attachments and site return null, not an empty value, when
        // the helper was built without a prestage.
        if (prestage != null) {
            return prestage.getPurchasingInformation();
        }
        return null;
    }

    @Override
    public List<FileAttachment> getAttachments() {
        if (prestage != null) {
            return prestage.getAttachments();
        }
        return null;
    }

    @Override
    public Site getSite() {
        if (prestage != null) {
            return prestage.getEnrollmentSite();
        }
        return null;
    }

    @Override
    public boolean isKeepExistingSiteMembership() {
        // The keep-existing flags come straight from the prestage, with no fallback.
        return prestage.isKeepExistingSiteMembership();
    }

    @Override
    public boolean isKeepExistingLocationInformation() {
        return prestage.isKeepExistingLocationInformation();
    }

    @Override
    public Object getEnrollmentObject() {
        // The prestage is the object that DEPEnrollmentStep links to the enrolled device through
        // EnrollmentAssociationHelper.
        return prestage;
    }

    public DeviceEnrollmentPrestage getPrestage() {
        return prestage;
    }
}
