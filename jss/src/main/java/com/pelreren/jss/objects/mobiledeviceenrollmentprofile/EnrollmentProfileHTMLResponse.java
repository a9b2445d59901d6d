/*
 * Serves the web pages for enrollment profiles: the list of all profiles, the view and edit form,
 * attachment removal over AJAX, and the Download and Trust Profile buttons. castObject stores the
 * target object in profile, and the other methods that use profile depend on that having run
 * first. readObjectChangesFromRequest copies the form into the profile and reports only a blank
 * name as an error. Subclasses supply the target OS choices and the two download responses, which
 * respondToCustomAction picks by matching the clicked button's label.
 */
package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class EnrollmentProfileHTMLResponse extends HTMLResponse<EnrollmentProfile> {
    private static final Logger jamfLog = Logger.getLogger(EnrollmentProfileHTMLResponse.class);

    //Tab strings
    public static final String TAB_GENERAL = "General";
    /**
     * Request parameter names read by readObjectChangesFromRequest; the form has to post its
     * fields under these same names.
     */
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_KEEP_EXISTING_SITE_MEMBERSHIP = "FIELD_KEEP_EXISTING_SITE_MEMBERSHIP";
    public static final String FIELD_TARGET_OS = "FIELD_TARGET_OS";
    public static final String FIELD_CHECK_OUT = "FIELD_CHECK_OUT";
    public static final String FIELD_DESCRIPTION = "FIELD_DESCRIPTION";
    public static final String FIELD_USE_IPCU = "FIELD_USE_IPCU";
    
    /**
     * Tab label, like TAB_GENERAL, which addErrorToRequest uses to tie a form error to its tab.
     */
    public static final String TAB_LOCATION = "User and Location Information";
    public static final String FIELD_LOCATION_HEADING = "FIELD_LOCATION_HEADING";
    public static final String FIELD_USERNAME = "FIELD_USERNAME";
    public static final String FIELD_REAL_NAME = "FIELD_REAL_NAME";
    public static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";
    public static final String FIELD_PHONE = "FIELD_PHONE";
    public static final String FIELD_BUILDING = "FIELD_BUILDING";
    public static final String FIELD_DEPARTMENT = "FIELD_DEPARTMENT";
    public static final String FIELD_ROOM = "FIELD_ROOM";
    public static final String FIELD_POSITION = "FIELD_POSITION";
    
    public static final String TAB_PURCHASING = "Purchasing Information";
    public static final String FIELD_PURCHASING_HEADING = "FIELD_PURCHASING_HEADING";
    public static final String FIELD_PURCHASED_OR_LEASED = "FIELD_PURCHASED_OR_LEASED";
    public static final String FIELD_PO_NUMBER = "FIELD_PO_NUMBER";
    public static final String FIELD_PO_DATE = "FIELD_PO_DATE";
    public static final String FIELD_VENDOR = "FIELD_VENDOR";
    public static final String FIELD_WARRANTY_EXPIRES = "FIELD_WARRANTY_EXPIRES";
    public static final String FIELD_APPLE_CARE_ID = "FIELD_APPLE_CARE_ID";
    public static final String FIELD_LEASE_EXPIRES = "FIELD_LEASE_EXPIRES";
    public static final String FIELD_PURCHASE_PRICE = "FIELD_PURCHASE_PRICE";
    public static final String FIELD_LIFE_EXPECTANCY = "FIELD_LIFE_EXPECTANCY";
    public static final String FIELD_PURCHASING_ACCOUNT = "FIELD_PURCHASING_ACCOUNT";
    public static final String FIELD_PURCHASING_CONTACT = "FIELD_PURCHASING_CONTACT";
    
    public static final String TAB_ATTACHMENTS = "Attachments";
    public static final String FIELD_UPLOAD_ATTACHMENT = "FIELD_UPLOAD_ATTACHMENT";

    /**
     * Value of ajaxAction that respondToAJAXRequest treats as a request to unlink an attachment.
     */
    public static final String AJAX_ACTION_DELETE_ATTACHMENT = "AJAX_ACTION_DELETE_ATTACHMENT";

    public static final String DISABLE_VERSION_MARKER = "DISABLE_VERSION_MARKER";

    
    /**
     * These labels are shown as the extra buttons and also compared with userAction in
     * respondToCustomAction, so a change to one label affects both places.
     */
    public static final String ACTION_DOWNLOAD = "Download";
    public static final String ACTION_TRUST_PROFILE = "Trust Profile";
    
    /**
     * Set by castObject from targetObject, and null before that.
     */
    protected EnrollmentProfile profile;
    /**
     * Source of the profile list for prepareListView.
     */
    protected EnrollmentProfileHelper<?> helper;

    @Override
    protected void castObject() {
        profile = (EnrollmentProfile) targetObject;
    }
    
    

    /**
     * Fills a one-column list headed Name with every profile the helper returns; the cast adapts
     * the helper's result to the CRUDObject collection the list holds.
     */
    @Override
    protected int prepareListView() {
        listHeadings.add("Name");
        listObjects.addAll((Collection<? extends CRUDObject>) helper.getEnrollmentProfiles());
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }
    
    /**
     * In read mode ('r'), and only when creation is allowed, adds the Download and Trust Profile
     * buttons; every object view gets the target OS choices as the ostypes attribute.
     */
    @Override
    protected int prepareObjectView() {
        if(isCreateable() && operation == 'r') {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", ACTION_DOWNLOAD);
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_SECOND_BUTTON", ACTION_TRUST_PROFILE);
        }
        
        request.setAttribute("ostypes", getTargetOSOptions());
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }
    
    /**
     * Requires both the base permission check and an MDM push keystore; with no keystore, nothing
     * can be created and the download buttons stay hidden.
     */
    @Override
    public boolean isCreateable() {
        return super.isCreateable() && PushNotificationKeystoreHelper.getMdmKeystore() != null;
    }
    

    /**
     * Copies the General, location and purchasing fields from the form into profile and returns
     * false only when the name is empty; the remaining fields are still copied in that case.
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean ok = true;
        
        // General          
        profile.setName(request.getParameter(FIELD_DISPLAY_NAME));
        if (profile.getName().isEmpty()) {
            ok = false;
            // Ties the missing-name error to the display name field on the General tab.
            addErrorToRequest(FIELD_DISPLAY_NAME, "", TAB_GENERAL, null, null, null);
        }
        
        // Full-access users in site-aware mode choose the site: the same FIELD_SITE value becomes
        // both the edit site and, parsed as an int, the enroll-into-site ID, so "3" gives site 3.
        // Site-access users are pinned to their own site, with keep-existing-site-membership left
        // as it was. For anyone else the site fields do not change.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            profile.setSiteForEdit(request.getParameter(FIELD_SITE));
            profile.setEnrollIntoSiteID(Integer.parseInt(request.getParameter(FIELD_SITE)));
            // Checkboxes post a parameter only when ticked, so presence means true and absence
            // false; check-out and IPCU below follow the same rule.
            profile.setKeepExistingSiteMembership(request.getParameter(FIELD_KEEP_EXISTING_SITE_MEMBERSHIP) != null);
        } else if (user.getAccessLevel() == Account.SITE_ACCESS) {
            profile.setSiteForEdit(user.getSite());
            profile.setEnrollIntoSiteID(user.getCurrentSiteID());
        }
        
        // A blank target OS keeps the profile's current value rather than clearing it.
        if (StringUtils.isNotBlank(request.getParameter(FIELD_TARGET_OS))) {
            profile.setTargetiOS(request.getParameter(FIELD_TARGET_OS));
        }
        profile.setCheckOutWhenRemoved(request.getParameter(FIELD_CHECK_OUT) != null);
        profile.setDescription(request.getParameter(FIELD_DESCRIPTION));
        
        profile.setUseIPCU(request.getParameter(FIELD_USE_IPCU) != null);

        
        // User and Location      
        profile.getLocation().setUsername(request.getParameter(FIELD_USERNAME));
        profile.getLocation().setRealname(request.getParameter(FIELD_REAL_NAME));
        profile.getLocation().setEmail(request.getParameter(FIELD_EMAIL_ADDRESS));
        profile.getLocation().setPhone(request.getParameter(FIELD_PHONE));

        // Building and department are looked up by the posted ID through their helpers, not stored
        // as raw strings.
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        profile.getLocation().setBuilding(buildingHelper.getBuildingByID(request.getParameter(FIELD_BUILDING)));

        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        profile.getLocation().setDepartment(departmentHelper.getDepartmentByID(request.getParameter(FIELD_DEPARTMENT)));

        profile.getLocation().setRoom(request.getParameter(FIELD_ROOM));
        profile.getLocation().setPosition(request.getParameter(FIELD_POSITION));

        
        // Purchasing
        profile.getPurchasing().setPurchased(request.getParameter(FIELD_PURCHASED_OR_LEASED).equals("Purchased"));

        profile.getPurchasing().setPoNumber(request.getParameter(FIELD_PO_NUMBER));
        // Dates are read from the request by DateUtils.getGCFromRequest under each field's name.
        profile.getPurchasing().setPoDate(DateUtils.getGCFromRequest(request, FIELD_PO_DATE));

        profile.getPurchasing().setVendor(request.getParameter(FIELD_VENDOR));

        profile.getPurchasing().setWarrantyDate(DateUtils.getGCFromRequest(request, FIELD_WARRANTY_EXPIRES));
        profile.getPurchasing().setAppleCareID(request.getParameter(FIELD_APPLE_CARE_ID));

        profile.getPurchasing().setLeaseDate(DateUtils.getGCFromRequest(request, FIELD_LEASE_EXPIRES));

        profile.getPurchasing().setPurchasePrice(request.getParameter(FIELD_PURCHASE_PRICE));
        // Life expectancy is parsed from the posted text as a whole number.
        profile.getPurchasing().setLifeExpectancy(Integer.parseInt(request.getParameter(FIELD_LIFE_EXPECTANCY)));

        profile.getPurchasing().setPurchasingAccount(request.getParameter(FIELD_PURCHASING_ACCOUNT));
        profile.getPurchasing().setPurchasingContact(request.getParameter(FIELD_PURCHASING_CONTACT));
 
        return ok;
    }
    
    /**
     * Handles only attachment deletion: a bare FileAttachment carrying just the posted
     * attachmentID is unlinked from this profile, and 0 is returned. Any other action is logged at
     * debug level and answered with BAD_REQUEST.
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        if (ajaxAction.equals(AJAX_ACTION_DELETE_ATTACHMENT)) {
            FileAttachment attachment = new FileAttachment();
            attachment.setID(Integer.parseInt(request.getParameter("attachmentID")));
            SpringBridge.beans().getFileAttachmentHelper().unassignAttachmentToObject(attachment, profile);
            return 0;
        }
        
        jamfLog.debug("Unknown AJAX Request: " + ajaxAction);
        return BAD_REQUEST;
    }
    
    /**
     * Subclasses build the responses for the Download and Trust Profile buttons.
     */
    protected abstract int respondToDownload();
    protected abstract int respondToTrustDownload();
    
    /**
     * Routes the two extra buttons to their subclass handlers; any other action shows the object
     * page again.
     */
    @Override
    protected int respondToCustomAction() {
        if (userAction.equals(ACTION_DOWNLOAD)) {
            return respondToDownload();
        } 
        if (userAction.equals(ACTION_TRUST_PROFILE)) {
            return respondToTrustDownload();
        } 
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }
    
    /**
     * Supplies the choices that prepareObjectView places in the ostypes request attribute.
     */
    public abstract InputField.SelectOptions getTargetOSOptions();
}
