/*
 * Runs a four-step wizard that emails computer enrollment invitations: recipients, message,
 * security options, then a completion page. The constructor seeds one shared target invitation
 * with defaults from the enrollment settings. Each processRequest call reads the form posted for
 * the last step, copies it into that invitation and picks the next step. The final forward step
 * clones the invitation once per recipient and gives each copy a random code and enrollment link.
 * It then stores the copy, assigns its site when site-aware, emails it and records whether sending
 * worked.
 */
package com.pelreren.jss.objects.invitation.computerinvitation;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.smtpserver.SMTPServerHelper;
import com.pelreren.jss.objects.system.smtpserver.SendMail;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.StringUtils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class ComputerInvitationAssistant extends Assistant<ComputerInvitation> {

    private static Logger jamfLog = Logger.getLogger(ComputerInvitationAssistant.class);

    /**
     * Default subject and body, put on the invitation each time recipients pass validation; every
     * %@ token in the body is later replaced with a copy's enrollment link.
     */
    private static final String emailSubject = "Computer Enrollment Invitation";
    private static final String emailMessage = "Click the link to enroll your computer.\n\n\t%@\n";

    public static final int METHOD_EMAIL = 1;
    public static final int METHOD_SMS = 2;

    /**
     * Wizard stages, each pairing the JSP shown for the stage with an identifier string; the
     * constructor registers them in this order.
     */
    public static enum Step implements AssistantStep {
        RECIPIENTS("computerInvitationAssistantRecipients.jsp", "STAGE_RECIPIENTS"),
        MESSAGE("computerInvitationAssistantMessage.jsp", "STAGE_MESSAGE"),
        SECURITY("computerInvitationAssistantSecurity.jsp", "STAGE_SECURITY"),
        COMPLETE("computerInvitationAssistantComplete.jsp", "STAGE_COMPLETE");

        private final String jsp;
        private final String stageIdentifier;

        Step(String jsp, String stageIdentifier) {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        public String getJsp() {
            return jsp;
        }

        public String getStageIdentifier() {
            return stageIdentifier;
        }
    }

    /**
     * Request parameter names read from the wizard's forms; FIELD_RECIPIENTS is also the error key
     * and the request attribute used to refill the recipients box.
     */
    public static final String FIELD_RECIPIENTS = "FIELD_RECIPIENTS";
    public static final String FIELD_SENDER = "FIELD_SENDER";
    public static final String FIELD_REPLY_TO = "FIELD_REPLY_TO";
    public static final String FIELD_SUBJECT = "FIELD_SUBJECT";
    public static final String FIELD_MESSAGE = "FIELD_MESSAGE";
    public static final String FIELD_EXPIRES = "FIELD_EXPIRES";
    public static final String FIELD_REQUIRE_LOGIN = "FIELD_REQUIRE_LOGIN";
    public static final String FIELD_ALLOW_MULTIPLE_USES = "FIELD_ALLOW_MULTIPLE_USES";
    public static final String FIELD_ENROLL_INTO_SITE = "FIELD_ENROLL_INTO_SITE";
    public static final String FIELD_KEEP_EXISTING_SITE_MEMBERSHIP = "FIELD_KEEP_EXISTING_SITE_MEMBERSHIP";

    /**
     * The Next button is on from the start because the first page, Recipients, has nothing to go
     * back to.
     */
    public ComputerInvitationAssistant() {
        respondToURI = "computerInvitationAssistant.html";
        setTargetObject(createNewInvitation());

        parentTabURI = "computers.html";
        selectedSideNavigationURI = "computerInvitations.html";
        redirectParentURI = "computerInvitations.html";

        stagesAndPages.add(Step.RECIPIENTS);
        stagesAndPages.add(Step.MESSAGE);
        stagesAndPages.add(Step.SECURITY);
        stagesAndPages.add(Step.COMPLETE);

        showNextButton = true;
    }

    /**
     * Account, SSH and password defaults are copied only when enrollment settings exist and
     * enterprise enrollment is on; otherwise the invitation keeps its own defaults.
     */
    private ComputerInvitation createNewInvitation() {
        Enrollment enrollment = EnrollmentHelper.getEnrollment();
        ComputerInvitation invite = new ComputerInvitation();
        if (enrollment != null && enrollment.isOsxEnableEnterpriseEnrollment()) {
            invite.setCreateAccountIfDoesNotExist(enrollment.isCreateAccount());
            invite.setHideAccount(enrollment.isHideAccount());
            invite.setLockDownSsh(enrollment.isConfigureSSH());
            // The password is derived by EnrollmentHelper from the partly built invite, so it
            // comes after the account flags are set.
            invite.setPassword(EnrollmentHelper.getManagementPassword(null, invite));
            invite.setUsername(enrollment.getUserName());
        }
        return invite;
    }

    @Override
    protected void processRequest() {
        ComputerInvitation invitation = getTargetObject();

        lastStepDebug(jamfLog);

        // Any action other than "Back", including a null action, counts as moving forward.
        if (userAction == null || !userAction.equals("Back")) {  //Going forward
            // With no last step, no form has been posted yet, so nothing is read.
            if (!lastStepIsNull()) {  //First step doesn't need processing
                if (lastStepEquals(Step.RECIPIENTS)) {  //Recipients
                    String addresses = request.getParameter(FIELD_RECIPIENTS);
                    addresses = addresses.replaceAll("\n", ",");
                    addresses = addresses.replaceAll("\r", ",");
                    addresses = addresses.replaceAll("\t", ",");

                    // Emptiness is checked only after the syntax check passes.
                    if (!StringUtils.isValidEmailAddresses(addresses, new char[]{','})) {
                        addErrorToRequest(FIELD_RECIPIENTS, "Invalid Syntax");

                        // On failure the wizard stays on Recipients, hides Back, and puts the
                        // normalized text back in the request so the page shows it again.
                        setNextStep(Step.RECIPIENTS);
                        showBackButton = false;
                        request.setAttribute(FIELD_RECIPIENTS, addresses); //So it gets repopulated if content needed
                    } else if (addresses.trim().equals("")) {
                        // An empty message only flags the field, with no error text.
                        addErrorToRequest(FIELD_RECIPIENTS, "");

                        setNextStep(Step.RECIPIENTS);
                        showBackButton = false;
                        request.setAttribute(FIELD_RECIPIENTS, addresses); //So it gets repopulated if content needed
                    } else {
                        String appendToAddresses = "";

                        // Clearing first means that coming back to this step and resubmitting
                        // replaces the list instead of appending to it.
                        invitation.getRecipients().clear();
                        StringTokenizer st = new StringTokenizer(addresses, ",");
                        while (st.hasMoreTokens()) {
                            String address = st.nextToken();
                            if (!address.isEmpty()) {
                                invitation.getRecipients().add(address + appendToAddresses);
                                jamfLog.debug("Added address: " + address + appendToAddresses);
                            }
                        }
                        // Sender, subject and body go back to defaults on every recipients submit,
                        // which overwrites edits made earlier in the Message step.
                        invitation.setSender("JSS");
                        invitation.setSubject(emailSubject);
                        invitation.setMessage(emailMessage);

                        setNextStep(Step.MESSAGE);
                        showBackButton = true;
                    }
                } else if (lastStepEquals(Step.MESSAGE)) { //Message
                    // The Message step copies the four form fields into the invitation as given.
                    invitation.setSender(request.getParameter(FIELD_SENDER));
                    invitation.setMessage(request.getParameter(FIELD_MESSAGE));
                    invitation.setReplyTo(request.getParameter(FIELD_REPLY_TO));
                    invitation.setSubject(request.getParameter(FIELD_SUBJECT));

                    // Default expiry is one month ahead, which the Security step then overwrites
                    // with the chosen date; GregorianCalendar clamps the day, so January 31
                    // becomes February 28 or 29.
                    GregorianCalendar monthOut = new GregorianCalendar();
                    monthOut.add(GregorianCalendar.MONTH, 1); //Go forward one month
                    invitation.setExpirationEpoch(monthOut.getTimeInMillis());

                    // -1 means the user is working across all sites
                    if (user.getCurrentSiteID() == -1) {
                        // The site picker appears only for users working across all sites.
                        request.setAttribute("shouldShowSites", true);
                        request.setAttribute("availableSites", getAvailableSites());
                    }

                    setNextStep(Step.SECURITY);
                    showNextButton = true;
                    showBackButton = true;
                    // The next submit, from the Security page, sends every email, and this flag
                    // asks that page to disable its buttons once pressed.
                    request.setAttribute("disableSaveButtonsOnSubmit", true);
                } else if (lastStepEquals(Step.SECURITY)) { //Security Options
                    // For checkboxes, a present parameter means checked and a missing one means
                    // false.
                    invitation.setMultipleUsesAllowed(request.getParameter(FIELD_ALLOW_MULTIPLE_USES) != null);
                    invitation.setExpirationEpoch(DateUtils.getGCFromRequest(request, FIELD_EXPIRES).getTimeInMillis());
                    invitation.setLoginRequired(request.getParameter(FIELD_REQUIRE_LOGIN) != null);
                    // A user scoped to one site always enrolls into that site. An all-sites user
                    // picks a site from the form. A missing or non-numeric value makes parseInt
                    // throw, and the catch falls back to the current site ID, -1.
                    try {
                        if (user.getCurrentSiteID() != -1) {
                            invitation.setEnrollIntoSiteID(user.getCurrentSiteID());
                        } else {
                            invitation.setEnrollIntoSiteID(Integer.parseInt(request.getParameter(FIELD_ENROLL_INTO_SITE)));
                            invitation.setKeepExistingSiteMembership(request.getParameter(FIELD_KEEP_EXISTING_SITE_MEMBERSHIP) != null);
                        }
                    }
                    catch (NumberFormatException nfe) {
                        invitation.setEnrollIntoSiteID(user.getCurrentSiteID());
                    }

                    // A single SecureRandom produces the codes for every recipient.
                    SecureRandom secureRandom = SecurityUtils.getSecureRandom();

                    String baseURL = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();

                    // A trailing slash is ensured before "enroll?invitation=" is appended, so each
                    // link is the HTTPS server URL, that suffix, and the code.
                    if (!baseURL.endsWith("/")) {
                        baseURL += "/";
                    }

                    baseURL += "enroll?invitation=";

                    //Send Invitations
                    int success = 0;
                    int fail = 0;
                    for (String address : invitation.getRecipients()) {
                        // Each recipient gets its own copy, so the code, recipient and message
                        // differ per record while the other fields come from the target
                        // invitation.
                        ComputerInvitation invite = invitation.getCopy();
                        invite.setComputerInvitationType(ComputerInvitationType.EMAIL);
                        invite.setInvitationUser(address);
                        // The code is a uniformly random non-negative 128-bit integer written in
                        // decimal, so it is up to 39 digits long.
                        invite.setInvitation((new BigInteger(128, secureRandom)).toString());
                        // String.replace substitutes every %@; a body without the token is sent
                        // with no link.
                        invite.setMessage(invitation.getMessage().replace("%@", baseURL + invite.getInvitation()));

                        SendMail sender = new SendMail();
                        sender.setSubject(invite.getSubject());
                        sender.setSendFromName(invite.getSender());

                        // The reply-to address becomes the from address only when it is non-empty;
                        // otherwise no from address is set here.
                        if (!invite.getReplyTo().isEmpty()) {
                            sender.setSendFromEmail(invite.getReplyTo());
                        }
                        sender.setHtmlEmail(false);
                        sender.addRecipient(address);

                        sender.setBody(invite.getMessage());

                        //Create the Object in the DB
                        invite.create(user);

                        // A site is assigned only when the system and the target invitation are
                        // both site-aware, using the site chosen in the Security step.
                        if (SiteHelper.isSiteAware() && getTargetObject().isSiteAware()) {
                            SiteHelper.updateSiteForObject(invite, new Site[]{SiteHelper.getSiteByID(invite.getEnrollIntoSiteID())});
                        }

                        //Send the Email, update based on results
                        if (sender.send()) {
                            success++;
                            ComputerInvitationHelper.updateInvitationLastAction(invite.getID(), ComputerInvitationStatus.EMAILSENT);
                        } else {
                            fail++;
                            ComputerInvitationHelper.updateInvitationLastAction(invite.getID(), ComputerInvitationStatus.EMAILFAILED);
                        }
                    }
                    // The totals are shown on the Complete page, which offers only Done.
                    request.setAttribute("success", success);
                    request.setAttribute("fail", fail);

                    setNextStep(Step.COMPLETE);
                    showDoneButton = true;
                    showNextButton = false;
                    showCancelButton = false;
                    showBackButton = false;
                }
            }
        } else { //Going backwards
            // Going back just moves one step and keeps the entered data; Back from any other step
            // leaves the wizard where it is.
            if (lastStepEquals(Step.MESSAGE)) {
                setNextStep(Step.RECIPIENTS);
                showBackButton = true;

            } else if (lastStepEquals(Step.SECURITY) ) {
                setNextStep(Step.MESSAGE);
                showBackButton = true;
            }
        }
    }

    @Override
    protected boolean assistantCanBeRun() {
        // The wizard can run only when an SMTP server is configured and the user may create
        // invitations; enrollment settings are not checked here.
        return SMTPServerHelper.isSMTPServerConfigured() &&
                user.isPrivileged(new ComputerInvitation().getPrivilegeCreate());
    }

    /**
     * An all-sites user gets the "no site" option followed by every site; a site-scoped user gets
     * only their own site.
     */
    public InputField.SelectOptions getAvailableSites() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (user.getCurrentSiteID() == -1) {
            options.addOption(Site.NO_SITE.getID(), Site.NO_SITE.getName());
            for (Site s : SiteHelper.getSites()) {
                options.addOption(s.getID(), s.getName());
            }
        } else {
            Site s = SiteHelper.getSiteByID(user.getCurrentSiteID());
            options.addOption(s.getID(), s.getName());
        }
        return options;
    }
}
