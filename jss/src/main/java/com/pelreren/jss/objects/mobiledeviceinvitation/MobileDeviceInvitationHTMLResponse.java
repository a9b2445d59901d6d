/*
 * Serves the invitation pages: a list of all invitations ordered by most recent last action, a
 * read-only view of one invitation, and a custom action. That action lists the devices enrolled
 * through an invitation and can pass them to the mobile device action assistant. Creation goes
 * through the invitation wizard, whose URI serves as the create link. Cloning, editing and reading
 * changes from the request are all turned off. castObject keeps a typed reference to the target in
 * invitation, which the object view and the custom action read.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public class MobileDeviceInvitationHTMLResponse extends HTMLResponse<MobileDeviceInvitation> {
    public static final String FIELD_SENT_TO = "FIELD_SENT_TO";
    public static final String FIELD_DATE_SENT = "FIELD_DATE_SENT";
    public static final String FIELD_LAST_ACTION = "FIELD_LAST_ACTION";
    public static final String FIELD_MOBILE_DEVICE_MATCH = "FIELD_MOBILE_DEVICE_MATCH";
    public static final String FIELD_HEADING_CHOOSE_ACTION_TYPE = "FIELD_HEADING_CHOOSE_ACTION_TYPE";
    public static final String FIELD_SITE_NAME = "FIELD_SITE_NAME";
    public static final String FIELD_KEEP_EXISTING_SITE_MEMBERSHIP = "FIELD_KEEP_EXISTING_SITE_MEMBERSHIP";
    public static final String FIELD_INVITATION = "FIELD_INVITATION";

    public MobileDeviceInvitationHTMLResponse() {
        super();

        targetObject = new MobileDeviceInvitation();
        respondToURI = "mobileDeviceInvitations.html";
        redirectParentURI = "mobileDeviceInvitations.html";
        includePageListObjects = "computerSearchResults.jsp";
        includePageCRUDForObject = "mobileDeviceInvitation.jsp";
        parentTabURI = "mobileDevices.html";
    }

    /**
     * Set by castObject. The object view and the custom action read the invitation's ID from it.
     */
    MobileDeviceInvitation invitation;

    @Override
    protected void castObject() {
        invitation = (MobileDeviceInvitation) targetObject;
    }

    @Override
    protected int prepareListView() {
        // An assistant is constructed here only to read its URI for the create link.
        createURL = new MobileDeviceInvitationAssistant().getRespondToURI();

        listHeadings.add("Sent to");
        listHeadings.add("Status");
        listHeadings.add("<span class='sortableDate'>Last Action</span>");

        // The status column checks multiple-use first, so a multiple-use invitation shows
        // "Multiple Uses" even after it has expired. Single-use invitations show "Expired" or
        // their last action. A date column follows.
        for (MobileDeviceInvitation invitation : MobileDeviceInvitationHelper.getAllInvitations()) {
            listObjects.add(invitation);
            if (invitation.isMultipleUseAllowed()) {
                invitation.getDisplayFieldValues().add("Multiple Uses");
            } else if (invitation.isExpired()) {
                invitation.getDisplayFieldValues().add("Expired");
            } else {
                invitation.getDisplayFieldValues().add(invitation.getLastAction().toString());
            }

            invitation.getDisplayFieldValues().add(invitation.getLastActionDate());
        }

        // The comparator compares o2 with o1, giving newest first. For example, last-action epochs
        // 100, 300 and 200 sort as 300, 200, 100. Anything that is not an invitation compares as
        // equal.
        Collections.sort(listObjects, new Comparator<CRUDObject>() {
            @Override
            public int compare(CRUDObject o1, CRUDObject o2) {
                if (o1 instanceof MobileDeviceInvitation && o2 instanceof MobileDeviceInvitation) {
                    return ((Long) ((MobileDeviceInvitation) o2).getLastActionDateEpoch()).compareTo(((MobileDeviceInvitation) o1).getLastActionDateEpoch());
                } else {
                    return 0;
                }
            }
        });


        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        // The button to list enrolled devices appears only when at least one device enrolled with
        // this invitation.
        if (MobileDeviceInvitationUsage.isAMobileDeviceEnrolledForID(invitation.getID())) {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "View Enrolled Mobile Devices");
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected int respondToCustomAction() {
        // The devices are loaded before the action is checked, so this query also runs for the
        // Action branch.
        List<MobileDeviceShell> shells = MobileDeviceInvitationUsage.getMobileDevicesForInviteID(invitation.getID());

        List<Integer> mobileDeviceIDs = new ArrayList<Integer>();

        // The serial number, UDID and username are added as display values for each device, and
        // the device IDs are collected. These IDs seed a search result whose "Action" button leads
        // to the next branch.
        if (userAction.equals("View Enrolled Mobile Devices")) {
            listHeadings.add("Name");
            listHeadings.add("Serial Number");
            listHeadings.add("UDID");
            listHeadings.add("Username");
            request.setAttribute("LIST_HEADINGS", listHeadings);

            for (MobileDeviceShell md : shells) {
                listObjects.add(md);
                md.getDisplayFieldValues().add(md.getSerialNumber());
                md.getDisplayFieldValues().add(md.getUdid());
                md.getDisplayFieldValues().add(md.getLocationInformation().getUsername());
                mobileDeviceIDs.add(md.getID());
            }
            request.setAttribute("LIST_VALUES", listObjects);


            MobileDeviceSearchResult mobileDeviceSearchResult = new MobileDeviceSearchResult(user);
            mobileDeviceSearchResult.initializeWithIDs(mobileDeviceIDs, "", new ArrayList<>());
            request.setAttribute("mobileDeviceSearchResult", mobileDeviceSearchResult);
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Action");

            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        } else if (userAction.equals("Action")) {
            try {
                // Redirects to the device action assistant, passing the search result's uuid from
                // the request. An IOException returns 400 instead.
                response.sendRedirect("mobileDeviceSearchActionAssistant.html?uuid=" + request.getParameter("mobileDeviceSearchResult"));
                return HttpServletResponse.SC_TEMPORARY_REDIRECT;
            } catch (IOException e) {
                e.printStackTrace();
                return HttpServletResponse.SC_BAD_REQUEST;
            }
        }

        // Any other action name returns 400.
        return HttpServletResponse.SC_BAD_REQUEST;
    }

    /**
     * Cloning, editing and reading changes from the request are all off, so invitations cannot be
     * changed on these pages.
     */
    @Override
    public boolean isCloneable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        return false;
    }

    @Override
    public boolean isCreateable() {
        // Uses the same condition as the wizard's assistantCanBeRun, so the create link is offered
        // only where the wizard can run.
        return SMTPServerHelper.isSMTPServerConfigured() && user.isPrivileged(new MobileDeviceInvitation().getPrivilegeCreate());
    }
}
