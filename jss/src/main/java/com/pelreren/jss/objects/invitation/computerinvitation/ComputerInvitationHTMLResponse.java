/*
 * Serves the computer invitations pages: a list of email invitations, a read-only view of one
 * invitation, and a drill-down to the computers enrolled through it. The list's create link points
 * at the invitation assistant. Creating is allowed only when SMTP, enterprise enrollment and
 * create privilege are all present. From the object view, "View Enrolled Computers" builds a
 * computer search result from the enrolled IDs. "Action" then redirects to the search-action
 * assistant with that result's identifier.
 */
package com.pelreren.jss.objects.invitation.computerinvitation;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.computer.ComputerSearchResult;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.invitation.computerinvitationusage.ComputerInvitationUsageHelper;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComputerInvitationHTMLResponse extends HTMLResponse<ComputerInvitation> {

    public static final String FIELD_SENT_TO = "FIELD_SENT_TO";
    public static final String FIELD_DATE_SENT = "FIELD_DATE_SENT";
    public static final String FIELD_LAST_ACTION = "FIELD_LAST_ACTION";
    public static final String FIELD_COMPUTERS_MATCH = "FIELD_COMPUTERS_MATCH";
    public static final String FIELD_HEADING_CHOOSE_ACTION_TYPE =  "FIELD_HEADING_CHOOSE_ACTION_TYPE";
    public static final String FIELD_SITE_NAME =  "FIELD_SITE_NAME";
    public static final String FIELD_KEEP_EXISTING_SITE_MEMBERSHIP = "FIELD_KEEP_EXISTING_SITE_MEMBERSHIP";
    public static final String FIELD_INVITATION = "FIELD_INVITATION";

    /**
     * Typed view of targetObject, set by castObject.
     */
    ComputerInvitation invitation;

    public ComputerInvitationHTMLResponse() {
        targetObject = new ComputerInvitation();
        respondToURI = "computerInvitations.html";
        redirectParentURI = "computerInvitations.html";
        includePageListObjects = "computerSearchResults.jsp";
        includePageCRUDForObject = "computerInvitation.jsp";
        parentTabURI = "computers.html";
    }

    @Override
    protected void castObject() {
        invitation = (ComputerInvitation)targetObject;
    }

    @Override
    protected int prepareListView() {
        // Constructing the assistant here runs its constructor, which reads enrollment settings,
        // just to get its URI.
        createURL = new ComputerInvitationAssistant().getRespondToURI();

        listHeadings.add("Sent to");
        listHeadings.add("Status");
        listHeadings.add("<span class='sortableDate'>Last Action</span>");

        // Status and last-update date are appended to each invitation's display values, matching
        // the "Status" and "Last Action" headings; the list is then sorted with the invitation
        // comparator.
        for (ComputerInvitation invitiation : ComputerInvitationHelper.getEmailInvitations()) {
            listObjects.add(invitiation);
            invitiation.getDisplayFieldValues().add(invitiation.getInvitationStatus().toString());
            invitiation.getDisplayFieldValues().add(invitiation.getLastStatusUpdateDate());
        }
        Collections.sort(listObjects, ComputerInvitation.getComparator());
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {

        // The drill-down button appears only once at least one computer has enrolled with this
        // invitation.
        if (ComputerInvitationUsageHelper.isAComputerEnrolledForID(invitation.getID())) {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "View Enrolled Computers");
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected int respondToCustomAction() {
        // Enrolled computers are fetched before the action is checked, so both actions pay for the
        // lookup.
        List<ComputerShell> enrolledDevices = ComputerInvitationUsageHelper.getEnrolledComputersForInvitationID(invitation.getID());
        List<Integer> computerIDs = new ArrayList<Integer>();
        // If the helper returns null for this action, the request falls through to BAD_REQUEST.
        if (userAction.equals("View Enrolled Computers") && enrolledDevices != null) {

            listHeadings.add("Computer Name");
            listHeadings.add("Serial Number");
            listHeadings.add("UDID");
            listHeadings.add("Username");

            request.setAttribute("LIST_HEADINGS", listHeadings);

            for (ComputerShell computer :enrolledDevices) {
                listObjects.add(computer);
                computer.getDisplayFieldValues().add(computer.getSerialNumber());
                computer.getDisplayFieldValues().add(computer.getUdid());
                computer.getDisplayFieldValues().add(computer.getLocationInformation().getUsername());
                computerIDs.add(computer.getID());
            }
            request.setAttribute("LIST_VALUES", listObjects);

            // The search result is built from just the enrolled IDs. Its request attribute shares
            // its name with the parameter read by the "Action" branch, so the page can post its
            // identifier back.
            ComputerSearchResult computerSearchResult = new ComputerSearchResult(user);
            computerSearchResult.initializeWithIDs(computerIDs, "", new ArrayList<>());
            request.setAttribute("computerSearchResult", computerSearchResult);

            // The button is relabelled "Action", so the next press is handled by the branch below.
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Action");

            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        } else if (userAction.equals("Action")) {
            try {
                // A failed redirect is logged and answered with BAD_REQUEST.
                response.sendRedirect("computerSearchActionAssistant.html?uuid=" + request.getParameter("computerSearchResult"));
                return REDIRECT_ALREADY_SENT;
            } catch (IOException e) {
                e.printStackTrace();
                return BAD_REQUEST;
            }
        } else {
            return BAD_REQUEST;
        }
    }

    /**
     * Invitations can't be cloned or edited, and request changes are never read, so the object
     * view is display-only.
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
        // Requires an SMTP server, enrollment settings with enterprise enrollment enabled, and
        // create privilege, which is stricter than the assistant's own check because that one
        // ignores enrollment.
        Enrollment enrollment = EnrollmentHelper.getEnrollment();
        return SMTPServerHelper.isSMTPServerConfigured() &&
                enrollment != null &&
                enrollment.isOsxEnableEnterpriseEnrollment() &&
                user.isPrivileged(new ComputerInvitation().getPrivilegeCreate());
    }
}
