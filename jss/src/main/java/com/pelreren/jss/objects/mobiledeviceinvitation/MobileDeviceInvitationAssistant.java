/*
 * Runs a multi-step wizard that sends mobile device enrollment invitations by email or SMS. Each
 * request reads the form of the step just submitted, stores it on one shared
 * MobileDeviceInvitation draft, and picks the next step, in the order method, recipients, message,
 * security, complete. Back moves one step earlier without reading the form. On the security step,
 * each recipient gets its own copy of the draft with a fresh random token. The copy's message
 * placeholder becomes the enrollment link, a record is created, the copy is sent through SendMail,
 * and the outcome is stored as the copy's last action. The link base is cached in baseURL, so the
 * invitation type chosen on the first step decides the link path.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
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

public class MobileDeviceInvitationAssistant extends Assistant<MobileDeviceInvitation> {
    private static Logger jamfLog = Logger.getLogger(MobileDeviceInvitationAssistant.class);

    /**
     * "%@" marks where the link goes, replaced on the security step by the base URL plus the
     * token. These bodies are only defaults, set when the method step is submitted and editable on
     * the message step.
     */
    private static final String emailMessage = "Tap the link to enroll your mobile device.\n\n\t%@\n";
    private static final String smsMessage = "Enroll your mobile device: %@";

    /**
     * These constants are the request parameter names read in processRequest, and are also the
     * keys under which errors and echoed values are put back on the request.
     */
    public static final String FIELD_INVITATION_TYPE = "FIELD_INVITATION_TYPE";
    public static final String FIELD_INVITATION_METHOD = "FIELD_INVITATION_METHOD";

    public static final String FIELD_NETWORK = "FIELD_NETWORK";
    public static final String FIELD_NETWORK_MANUAL = "FIELD_NETWORK_MANUAL";
    public static final String FIELD_RECIPIENTS_EMAIL = "FIELD_RECIPIENTS_EMAIL";
    public static final String FIELD_RECIPIENTS_SMS = "FIELD_RECIPIENTS_SMS";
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
     * Each step pairs the JSP page to render with a stage identifier. The order in which the
     * constructor adds them is the order the wizard walks.
     */
    private enum Step implements AssistantStep {
        CHOOSE_METHOD("mobileDeviceInvitationAssistantMethod.jsp", "STAGE_CHOOSE_METHOD"),
        RECIPIENTS("mobileDeviceInvitationAssistantRecipients.jsp", "STAGE_RECIPIENTS"),
        MESSAGE("mobileDeviceInvitationAssistantMessage.jsp", "STAGE_MESSAGE"),
        SECURITY("mobileDeviceInvitationAssistantSecurity.jsp", "STAGE_SECURITY"),
        COMPLETE("mobileDeviceInvitationAssistantComplete.jsp", "STAGE_COMPLETE");

        private Step(String jsp, String stageIdentifier) {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        private final String jsp;

        @Override
        public String getJsp() {
            return jsp;
        }

        public String getStageIdentifier() {
            return stageIdentifier;
        }

        private final String stageIdentifier;
    }

    /**
     * Starts with an email-type draft as the shared target and registers the five steps in wizard
     * order.
     */
    public MobileDeviceInvitationAssistant() {
        super();

        respondToURI = "mobileDeviceInvitationAssistant.html";

        MobileDeviceInvitation invite = new MobileDeviceInvitation();
        invite.setInvitationType(MobileDeviceInvitationType.EMAIL);
        setTargetObject(invite);

        parentTabURI = "mobileDevices.html";
        selectedSideNavigationURI = "mobileDeviceInvitations.html";
        redirectParentURI = "mobileDeviceInvitations.html";

        stagesAndPages.add(Step.CHOOSE_METHOD);
        stagesAndPages.add(Step.RECIPIENTS);
        stagesAndPages.add(Step.MESSAGE);
        stagesAndPages.add(Step.SECURITY);
        stagesAndPages.add(Step.COMPLETE);

        showNextButton = true;
    }

    @Override
    protected void processRequest() {
        lastStepDebug(jamfLog);

        MobileDeviceInvitation invitation = getTargetObject();

        // Back from recipients returns to the first step without a Back button. Back from message
        // or security goes one step earlier with Back shown. Back from any other step sets no next
        // step here.
        if (userAction != null && userAction.equals("Back")) {
            if (lastStepEquals(Step.RECIPIENTS)) {
                setNextStep(Step.CHOOSE_METHOD);
            } else if (lastStepEquals(Step.MESSAGE)) {
                setNextStep(Step.RECIPIENTS);
                showBackButton = true;
            } else if (lastStepEquals(Step.SECURITY)) {
                setNextStep(Step.MESSAGE);
                showBackButton = true;

            }
        } else if (!lastStepIsNull()) {
            if (lastStepEquals(Step.CHOOSE_METHOD)) {
                // Both parameters must parse as integers, or Integer.parseInt throws before any
                // state changes.
                invitation.setInvitationType(MobileDeviceInvitationType.typeForValue(Integer.parseInt(request.getParameter(FIELD_INVITATION_TYPE))));
                invitation.setMethod(MobileDeviceInvitationMethod.fromValue(Integer.parseInt(request.getParameter(FIELD_INVITATION_METHOD))));
                // Clearing the cache makes getBaseURL rebuild with the type just chosen. For
                // example, switching to the configurator type changes the path from
                // enroll?invitation= to configuratorenroll?invitation=.
                baseURL = "";
                setNextStep(Step.RECIPIENTS);
                showBackButton = true;
                // Resubmitting this step replaces any edited message with the default body for the
                // chosen method.
                if (invitation.getMethod() == MobileDeviceInvitationMethod.Email) {
                    invitation.setMessage(emailMessage);
                } else {
                    invitation.setMessage(smsMessage);
                }
            } else if (lastStepEquals(Step.RECIPIENTS)) {
                String addresses;

                if (invitation.getMethod() == MobileDeviceInvitationMethod.Email) {
                    addresses = request.getParameter(FIELD_RECIPIENTS_EMAIL);
                } else {
                    addresses = request.getParameter(FIELD_RECIPIENTS_SMS);
                }

                // Dashes are removed only for SMS, so 555-123-4567 becomes 5551234567.
                if (invitation.getMethod() == MobileDeviceInvitationMethod.SMS) {
                    addresses = addresses.replaceAll("-", "");
                }
                addresses = addresses.replaceAll("\n", ",");
                addresses = addresses.replaceAll("\r", ",");
                addresses = addresses.replaceAll("\t", ",");

                // On a syntax error, both recipient fields get the error and the normalized text
                // is echoed back. The page can then redisplay whichever field the method uses,
                // with Back hidden.
                if ((invitation.getMethod() == MobileDeviceInvitationMethod.Email && !StringUtils.isValidEmailAddresses(addresses, new char[]{','})) ||
                    (invitation.getMethod() == MobileDeviceInvitationMethod.SMS && !StringUtils.isValidPhoneNumbers(addresses, new char[]{','}))) {
                    addErrorToRequest(FIELD_RECIPIENTS_SMS, "Invalid Syntax");
                    addErrorToRequest(FIELD_RECIPIENTS_EMAIL, "Invalid Syntax");
                    setNextStep(Step.RECIPIENTS);
                    showBackButton = false;
                    request.setAttribute(FIELD_RECIPIENTS_SMS, addresses);
                    request.setAttribute(FIELD_RECIPIENTS_EMAIL, addresses);
                } else if (addresses.trim().equals("")) {
                    addErrorToRequest(FIELD_RECIPIENTS_SMS, "");
                    addErrorToRequest(FIELD_RECIPIENTS_EMAIL, "");
                    setNextStep(Step.RECIPIENTS);
                    showBackButton = false;
                    request.setAttribute(FIELD_RECIPIENTS_SMS, addresses);
                    request.setAttribute(FIELD_RECIPIENTS_EMAIL, addresses);
                } else {
                    String appendToAddresses = "";
                    if (invitation.getMethod() == MobileDeviceInvitationMethod.SMS) {
                        appendToAddresses = request.getParameter(FIELD_NETWORK);
                        if (appendToAddresses.equals("other")) {
                            appendToAddresses = request.getParameter(FIELD_NETWORK_MANUAL);
                        }

                        if (!appendToAddresses.startsWith("@")) {
                            appendToAddresses = "@" + appendToAddresses;
                        }
                    }
                    // The list is cleared first so that resubmitting this step after going Back
                    // does not keep the earlier recipients.
                    invitation.getRecipients().clear();
                    StringTokenizer st = new StringTokenizer(addresses, ",");
                    while (st.hasMoreTokens()) {
                        String address = st.nextToken();
                        if (!address.isEmpty()) {
                            invitation.getRecipients().add(address + appendToAddresses);
                            jamfLog.debug("Added address: " + address + appendToAddresses);
                        }
                    }

                    // These prefill the message step: a default sender name, and a default subject
                    // for email only.
                    invitation.setSentFrom("JSS");
                    if (invitation.getMethod() == MobileDeviceInvitationMethod.Email) {
                        invitation.setSubject("Mobile Device Enrollment Invitation");
                    }

                    // The SMS body limit handed to the page is 160 minus the base URL length minus
                    // 38. With a 60-character base URL the page gets 62. This call also builds and
                    // caches the base URL for the type chosen on the first step.
                    int maxMessageLength = 160;
                    if (invitation.getMethod() == MobileDeviceInvitationMethod.SMS) {
                        request.setAttribute("maxMessageLength", maxMessageLength - (getBaseURL().length() + 38));
                    }
                    setNextStep(Step.MESSAGE);
                    showBackButton = true;
                }
            } else if (lastStepEquals(Step.MESSAGE)) {
                // Reply-to and subject are read only for email. SMS invitations keep whatever
                // those fields already hold.
                invitation.setSentFrom(request.getParameter(FIELD_SENDER));
                invitation.setMessage(request.getParameter(FIELD_MESSAGE));

                if (invitation.getMethod() == MobileDeviceInvitationMethod.Email) {
                    invitation.setReplyTo(request.getParameter(FIELD_REPLY_TO));
                    invitation.setSubject(request.getParameter(FIELD_SUBJECT));
                }

                // Passing true resets the expiration to one month from now each time the message
                // step is submitted.
                prepareStepSecurity(true);
                request.setAttribute("disableSaveButtonsOnSubmit", true);
            } else if (lastStepEquals(Step.SECURITY)) {
                // Checkboxes count as set when their parameter is present at all.
                invitation.setLoginRequired(request.getParameter(FIELD_REQUIRE_LOGIN) != null);
                invitation.setMultipleUseAllowed(request.getParameter(FIELD_ALLOW_MULTIPLE_USES) != null);
                invitation.setExpirationDateEpoch(DateUtils.getGCFromRequest(request, FIELD_EXPIRES).getTimeInMillis());
                try {
                    // A user limited to a site (any ID other than -1) always enrolls into that
                    // site. Otherwise the chosen site is used. A missing or non-numeric choice
                    // makes parseInt throw, and the catch then falls back to -1.
                    if (user.getCurrentSiteID() != -1) {
                        invitation.setEnrollIntoSiteID(user.getCurrentSiteID());
                    } else {
                        invitation.setEnrollIntoSiteID(Integer.parseInt(request.getParameter(FIELD_ENROLL_INTO_SITE)));
                    }
                } catch (NumberFormatException e) {
                    invitation.setEnrollIntoSiteID(user.getCurrentSiteID());
                }
                invitation.setKeepExistingSiteMembership(request.getParameter(FIELD_KEEP_EXISTING_SITE_MEMBERSHIP) != null);

                // A past expiration redisplays the security step with firstRun false, so the
                // entered date is kept instead of reset.
                if (invitation.getExpirationDateEpoch() < System.currentTimeMillis()) {
                    addErrorToRequest(FIELD_EXPIRES, "Expiration date occurs in the past");
                    prepareStepSecurity(false);
                } else {
                    SecureRandom secureRandom = SecurityUtils.getSecureRandom();
                    int successes = 0;
                    int failures = 0;
                    for (String address : invitation.getRecipients()) {
                        // Each recipient works on a copy, so the draft keeps its "%@" placeholder
                        // for the next recipient.
                        MobileDeviceInvitation invite = invitation.getCopy();
                        invite.setSentTo(address);
                        invite.setSentDateEpoch(new GregorianCalendar().getTimeInMillis());
                        // The token is the decimal form of a 128-bit random number, between 0 and
                        // 2^128 - 1, which is at most 39 digits.
                        invite.setInvitation(new BigInteger(128, secureRandom).toString());
                        // String.replace substitutes every "%@" in the body, producing text like
                        // ".../enroll?invitation=" followed by the token.
                        invite.setMessage(invitation.getMessage().replace("%@", getBaseURL() + invite.getInvitation()));

                        SendMail sender = new SendMail();
                        sender.setSubject(invite.getSubject());
                        sender.setSendFromName(invite.getSentFrom());
                        // The reply-to address becomes the sending address only when it is
                        // non-empty; otherwise SendMail keeps its own sender.
                        if (!invite.getReplyTo().isEmpty()) {
                            sender.setSendFromEmail(invite.getReplyTo());
                        }
                        sender.setHtmlEmail(false);
                        sender.addRecipient(address);
                        sender.setBody(invite.getMessage());

                        // The record is created before sending, so it exists and has the ID that
                        // the last-action update below needs, even when the send fails.
                        invite.create(user);
                        // Site membership is written only when sites are enabled and the draft is
                        // site-aware, using the site chosen on the security step.
                        if (SiteHelper.isSiteAware() && getTargetObject().isSiteAware()) {
                            SiteHelper.updateSiteForObject(invite, new Site[]{SiteHelper.getSiteByID(invite.getEnrollIntoSiteID())});
                        }
                        // SMS invitations also go out through SendMail to the number@domain
                        // addresses, so both methods record the EmailSent or EmailFailed outcome.
                        if (sender.send()) {
                            successes++;
                            MobileDeviceInvitationHelper.updateInvitationLastAction(invite.getID(), MobileDeviceInvitationLastAction.EmailSent);
                        } else {
                            failures++;
                            MobileDeviceInvitationHelper.updateInvitationLastAction(invite.getID(), MobileDeviceInvitationLastAction.EmailFailed);
                        }
                    }

                    // The completion page reads these counts. For example, three recipients with
                    // one failed send give success 2 and fail 1.
                    request.setAttribute("success", successes);
                    request.setAttribute("fail", failures);

                    // After sending, only the Done button remains, so the wizard cannot step back
                    // and send again.
                    setNextStep(Step.COMPLETE);
                    showDoneButton = true;
                    showNextButton = false;
                    showCancelButton = false;
                    showBackButton = false;
                }
            }
        }
    }

    /**
     * An empty value means the link base has not been built for the current invitation type.
     */
    private String baseURL = "";

    /**
     * Built on first use and cached until the method step is submitted again; the path depends on
     * the invitation type, so the type must be settled on the method step before the first call.
     */
    private String getBaseURL() {
        if (StringUtils.isEmpty(baseURL)) {
            String url = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps();

            if (!url.endsWith("/")) {
                url = url + "/";
            }

            if (getTargetObject().getInvitationType() == MobileDeviceInvitationType.CONFIGURATOR) {
                url = url + "configuratorenroll?invitation=";
            } else {
                url = url + "enroll?invitation=";
            }

            baseURL = url;
        }
        return baseURL;
    }

    /**
     * With firstRun true, the expiration defaults to one month from now; with false, the value
     * already on the draft is kept. The site list is offered only to users without a current site
     * (-1).
     */
    private void prepareStepSecurity(boolean firstRun) {
        if (firstRun) {
            GregorianCalendar monthOut = new GregorianCalendar();
            monthOut.add(GregorianCalendar.MONTH, 1);
            getTargetObject().setExpirationDateEpoch(monthOut.getTimeInMillis());
        }
        if (user.getCurrentSiteID() == -1) {
            request.setAttribute("shouldShowSites", true);
            request.setAttribute("availableSites", getAvailableSites());
        }
        setNextStep(Step.SECURITY);
        showNextButton = true;
        showBackButton = true;
        request.setAttribute("disableSaveButtonsOnSubmit", true);
    }

    /**
     * Runs only when an SMTP server is configured, since every invitation is sent through
     * SendMail, and only when the user holds the create privilege for invitations.
     */
    @Override
    protected boolean assistantCanBeRun() {
        return SMTPServerHelper.isSMTPServerConfigured() && user.isPrivileged(new MobileDeviceInvitation().getPrivilegeCreate());
    }

    /**
     * The option values are the type values that the method step parses back with typeForValue.
     */
    public static InputField.SelectOptions getTypeChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceInvitationType.EMAIL.getValue(), "User-Initiated Enrollment");
        options.addOption(MobileDeviceInvitationType.CONFIGURATOR.getValue(), "Apple Configurator Enrollment");

        return options;
    }

    /**
     * The option values are the method values that the method step parses back with fromValue.
     */
    public static InputField.SelectOptions getMethodChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(MobileDeviceInvitationMethod.Email.getValue(), "Send the URL in an Email");
        options.addOption(MobileDeviceInvitationMethod.SMS.getValue(), "Send the URL in an SMS Message");

        return options;
    }

    /**
     * The values are domains appended after "@" to each SMS number; "other" makes the recipients
     * step read the manual network field instead.
     */
    public static InputField.SelectOptions getNetworksChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("txt.att.net", "AT&T");
        options.addOption("vtext.com", "Verizon");
        options.addOption("other", "Other Network...");

        return options;
    }

    /**
     * A user without a current site (-1) gets "None" as -1 plus every site. A site-limited user
     * gets only their own site.
     */
    public InputField.SelectOptions getAvailableSites() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        if (user.getCurrentSiteID() == -1) {
            options.addOption(-1, "None");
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
