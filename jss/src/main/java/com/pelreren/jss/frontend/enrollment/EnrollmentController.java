package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.frontend.enrollment.EnrollmentProcessHelper.DeviceOwnership;
import com.pelreren.jss.mdm.enrollment.CAWriter;
import com.pelreren.jss.mdm.enrollment.EnrollmentWriter;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.appleconnect.AppleConnectHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.enrollment.Enrollment;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationHelper;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationLastAction;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceInvitationType;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.pushproxy.PushProxySettingsHelper;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.user.AccountHelper.UserLoginType;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.AndroidUtils;
import com.pelreren.jss.utils.ControllerUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Initial user interaction point and direction
 * of enrollment process
 *
 */
public class EnrollmentController extends HttpServlet
{
    private final static Logger jamfLog = Logger.getLogger(EnrollmentController.class);

    private static final long serialVersionUID = 1L;

    // Page names this controller needs to track
    private static final String INCLUDE_PAGE_LOGIN = "login.jsp";
    /**
     * These names are both the page that is included and the lastPage value that the pages post
     * back. Changing one changes which branch of processRequest a submitted form reaches.
     */
    private static final String INCLUDE_PAGE_ACCESS_DENIED = "accessDenied.jsp";
    private static final String INCLUDE_PAGE_DISABLED = "disabled.jsp";
    private static final String INCLUDE_PAGE_REQUIREMENTS_NOT_MET = "requirementsNotMet.jsp";
    private static final String INCLUDE_PAGE_UNHANDLED = "unhandled.jsp";
    private static final String INCLUDE_PAGE_FATAL = "fatal.jsp";
    private static final String INCLUDE_PAGE_CHOICE = "deviceClassChoice.jsp";
    private static final String INCLUDE_PAGE_CHOOSE_SITE = "siteChoice.jsp";
    private static final String INCLUDE_PAGE_EULA = "eula.jsp";
    private static final String INCLUDE_PAGE_INSTALL_BYO_PROFILE = "installBYOProfile.jsp";
    private static final String INCLUDE_PAGE_INSTALL_CERTIFICATE_PROFILE = "installCertificate.jsp";
    private static final String INCLUDE_PAGE_INSTALL_ENTERPRISE_PROFILE = "installEnterpriseProfile.jsp";
    private static final String INCLUDE_PAGE_INSTALL_QUICKADD = "installQuickAdd.jsp";
    private static final String INCLUDE_PAGE_INSTALL_ANDROID = "installAndroid.jsp";
    private static final String INCLUDE_PAGE_PENDING = "pending.jsp";
    private static final String INCLUDE_PAGE_COMPLETE = "complete.jsp";
    
    // Enroll payload types
    public static final String PAYLOAD_CA_CERTIFICATE      = "ca";
    /**
     * These values are compared against the "payload" request parameter in processRequest.
     */
    public static final String PAYLOAD_BYO_PROFILE         = "byo";
    public static final String PAYLOAD_ENTERPRISE_PROFILE  = "enterprise";
    public static final String PAYLOAD_QUICKADD_PACKAGE    = "quickadd";
    public static final String PAYLOAD_ANDROID_APPLICATION = "androidapp";

    // Session keys
    public static final String             SESSION_ENROLLMENT_PROCESS_HELPER = "enrollmentProcessHelper";
    /**
     * This is the same key that AndroidManagementAppDownloadable reads and removes after the apk
     * download.
     */
    public static final String ANDROID_ENROLLMENT_INVITATION = "androidEnrollmentInvitation";
    public static final String             INVITATION                        = "invitation";

    @Override
    public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        processRequest(req, res);
    }

    @Override
    public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        processRequest(req, res);
    }

    /**
     * Process the current request, direct navigation.
     * This marathon requires a lot of skip-stepping
     * because requirements and selections cause the
     * user to jump in the process.  Checks should be
     * readable syntactically.
     * 
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    private void processRequest( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
    {
        // Each request resumes from the helper stored in the session and first applies whatever
        // the returning page posted. It then walks the checks below in order and includes the
        // first page whose step is not done yet, so moving a check changes the enrollment flow.
        HttpSession session = request.getSession();
        
        //lookup enrollment process text
        Enrollment enrollment = EnrollmentHelper.getEnrollment();

        EnrollmentProcessHelper enrollmentProcessHelper;
        String lastPage = request.getParameter("lastPage");

        // the landing page of this controller... /enroll, /register, /enrol
        // is sent to its folder, with its parameters (an invitation), so that
        // the pages' relative links resolve under it
        String requstedURL = request.getRequestURL().toString().toLowerCase();
        // This matches any URL ending in these words, in any case. For example,
        // /enroll?invitation=abc is redirected to /enroll/?invitation=abc, keeping the query
        // string.
        if( requstedURL.endsWith("enroll") || requstedURL.endsWith("enrol") || requstedURL.endsWith("register") )
        {
            response.sendRedirect(request.getRequestURI() + "/" + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
            return;
        }

        // The device type is detected only when the helper is first created. Later requests keep
        // it unless the unhandled page posts a new one.
        if( session.getAttribute(SESSION_ENROLLMENT_PROCESS_HELPER) != null )
        {
            enrollmentProcessHelper = (EnrollmentProcessHelper) session.getAttribute(SESSION_ENROLLMENT_PROCESS_HELPER);
        }
        else
        {
            enrollmentProcessHelper = new EnrollmentProcessHelper(request);
            enrollmentProcessHelper.setDeviceType(ControllerUtils.lookupDeviceType(request));
        }
        // The text is reloaded on every request, so its language follows the current request
        // rather than the first one.
        enrollmentProcessHelper.setEnrollmentProcessText(enrollment.getLocalizedEnrollmentProcessText(request));
        
        // The helper is set on the request for the included pages and in the session for the next
        // request.
        request.setAttribute(SESSION_ENROLLMENT_PROCESS_HELPER, enrollmentProcessHelper);
        session.setAttribute(SESSION_ENROLLMENT_PROCESS_HELPER, enrollmentProcessHelper);
        request.setAttribute("enrollmentProcessText",enrollmentProcessHelper.getEnrollmentProcessText());
        //if this device isn't enabled for enrollment, bring to sorry page
        if( !osEnabled(request, response, enrollmentProcessHelper, enrollment) )
        {
            return;
        }

        // make sure we have the enrollment text
        if( enrollmentProcessHelper.getEnrollmentProcessText() == null )
        {
            includePage(request, response, INCLUDE_PAGE_FATAL);
            return;
        }

        //If an invitation was passed in, use it.
        String invitation = request.getParameter(INVITATION);
        // An invitation is taken only while the helper holds no valid one, so a different
        // invitation on a later request is ignored. The session copy is what createInvitation
        // looks up.
        if(StringUtils.isNotBlank(invitation) && (!enrollmentProcessHelper.isValidInvitationPassed()))
        {
            request.getSession().setAttribute(INVITATION, invitation);
            enrollmentProcessHelper.parseInvitation(invitation);
        }
        
        // we need to detect if this is form an Apple Connect login
        if(AppleConnectHelper.isEnabled() && enrollmentProcessHelper.getUser() == null)
        {
            // Tried only while no user is known. A true result means this call has already
            // answered the request.
            if(AppleConnectHelper.login(request, response, UserLoginType.Enrollment))
            {
                // the login response has already been written
                return;
            }
        }
        
        // are the user's credentials valid?
        if( !enrollmentProcessHelper.isValid(request) )
        {
            // no, not valid credentials, starting at the beginning again.
            if( SSOSettingsHelper.isSsoEnabledForEnrollment() )
            {
                includePage(request, response, INCLUDE_PAGE_ACCESS_DENIED);
            }
            else
            {
                includePage(request, response, INCLUDE_PAGE_LOGIN);
            }
            return;
        }
        
        // After a successful credential post, the request is redirected as a GET of the same path,
        // dropping the query string.
        if( enrollmentProcessHelper.isCredentialsPassed() )
        {
            sendRedirect(response, request.getRequestURI());
            return;
        }
        
        if( lastPage != null )
        {
            // Choices from the page just submitted are stored before the checks below, so those
            // checks already see them.
            if( lastPage.equals(INCLUDE_PAGE_CHOICE) )
            {
                String deviceClass = request.getParameter("deviceClass");

                // Any other value leaves ownership UNKNOWN, so the choice page is shown again.
                if( "c".equals(deviceClass) )
                {
                    enrollmentProcessHelper.setOwnership(DeviceOwnership.CORPORATE_OWNED);
                }
                else if( "p".equals(deviceClass) )
                {
                    enrollmentProcessHelper.setOwnership(DeviceOwnership.PERSONALLY_OWNED);
                }
            }
            else if( lastPage.equals(INCLUDE_PAGE_CHOOSE_SITE) )
            {
                // The flag is set before site_id is parsed. A missing or non-numeric site_id makes
                // parseInt throw NumberFormatException, and the flag stays set in the session
                // helper.
                enrollmentProcessHelper.setPromptedForSiteAndUsername( true );

                if( enrollmentProcessHelper.isUserCanReassignDevice() )
                {
                    String fromList = request.getParameter("username_choosen");
                    String fromInput = request.getParameter("assign_to_username");
                    
                    // A name picked from the list wins over the typed one. Otherwise the typed
                    // value is stored as given, even if blank or null.
                    if( StringUtils.isNotBlank(fromList) )
                    {
                        enrollmentProcessHelper.setAssignToUsername(fromList);
                    }

                    else
                    {
                        //If the list is empty, use the input box.
                        enrollmentProcessHelper.setAssignToUsername(fromInput);
                    }
                }

                if( !enrollmentProcessHelper.isSiteDetermined() )
                {
                    enrollmentProcessHelper.setSiteID(Integer.parseInt(request.getParameter("site_id")));
                }
            }
            else if( lastPage.equals(INCLUDE_PAGE_EULA) )
            {
                enrollmentProcessHelper.setEulaAccepted(true);
            }
        }

        // the user has determined that we should send the payload.
        String payload = request.getParameter("payload");

        // Each delivery branch returns after writing its response. Failures in the two Android
        // branches are swallowed and fall through to the page flow below.
        if( payload != null && !payload.equals("") )
        {
            if( payload.equals(PAYLOAD_CA_CERTIFICATE) )
            {
                // The header must be set before CAWriter writes the body. The file name is the
                // certificate profile name plus ".mobileconfig".
                response.setHeader("Content-Disposition", "attachment;filename=\"" + enrollmentProcessHelper.getEnrollmentProcessText().getCertificateProfileName() + ".mobileconfig\"");

                // mark success, as this page will be refreshed next time.
                enrollmentProcessHelper.setCaCertificateInstalled(true);

                CAWriter.writeProfile(request, response, enrollmentProcessHelper.getEnrollmentProcessText());
                return;
            }
            else if( payload.equals(PAYLOAD_BYO_PROFILE) )
            {
                createInvitation(request, enrollmentProcessHelper);
                if( enrollmentProcessHelper.getDeviceType() == DeviceType.ANDROID )
                {
                    try
                    {
                        String configurationUri = getConfigurationUri(enrollmentProcessHelper.getMobileDeviceInvitation());
                        sendRedirect(response, configurationUri);
                        // sendRedirect does not end the method, so the flag is still set after the
                        // redirect.
                        enrollmentProcessHelper.setManagementPayloadDelivered( true );
                        return;
                    }
                    catch( Exception e )
                    {}
                }
                else
                {
                    try
                    {
                        EnrollmentWriter.writeProfile(request, response, enrollmentProcessHelper.getInvitation(), false, true);
                        enrollmentProcessHelper.setManagementPayloadDelivered( true );
                        return;
                    }
                    catch( Exception e )
                    {
                        jamfLog.error("Failed to write BYO enrollment profile", e);
                        throw new ServletException(e);
                    }
                }
            }
            else if( payload.equals(PAYLOAD_ENTERPRISE_PROFILE) )
            {
                createInvitation(request, enrollmentProcessHelper);

                try
                {
                    jamfLog.info("Writing Enrollment Profile...");
                    // The last action is recorded before the profile is written, so it stays set
                    // even if writeProfile then fails. If createInvitation left no mobile device
                    // invitation, getID throws NullPointerException, which the catch rethrows as
                    // ServletException.
                    MobileDeviceInvitationHelper.updateInvitationLastAction(enrollmentProcessHelper.getMobileDeviceInvitation().getID(), MobileDeviceInvitationLastAction.EnrollmentProfileWritten);
                    EnrollmentWriter.writeProfile(request, response, enrollmentProcessHelper.getInvitation(), false);
                    enrollmentProcessHelper.setManagementPayloadDelivered( true );
                    return;
                }
                catch( Exception e )
                {
                    jamfLog.error("Failed to write enterprise enrollment profile", e);
                    throw new ServletException(e);
                }
            }
            else if( payload.equals(PAYLOAD_QUICKADD_PACKAGE) )
            {
                createInvitation(request, enrollmentProcessHelper);

                // The redirect goes to another servlet, so the user and the invitation travel in
                // the session. invalidateEnrollment removes both keys.
                session.setAttribute(UserLoginType.OSXEnrollLogin.toString(), enrollmentProcessHelper.getUser());
                // pass the invite to the flatpackagedownload servlet
                session.setAttribute("osxEnrollmentInvitation", enrollmentProcessHelper.getComputerInvitation());

                sendRedirect(response, SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL()
                        .getHttps() + "/flatpackagedownload");

                enrollmentProcessHelper.setManagementPayloadDelivered( true );
                return;
            }
            else if( payload.equals(PAYLOAD_ANDROID_APPLICATION) )
            {
                try
                {
                    // A failure here is swallowed, and the flow below continues without the app
                    // flagged as delivered.
                    String androidApkURL = AndroidUtils.getAndroidAPKURL();
                    sendRedirect(response, androidApkURL);
                    // This is a separate flag from the management payload, so the install page
                    // logic below is unaffected by it.
                    enrollmentProcessHelper.setAndroidAppDelivered( true );
                    return;
                }
                catch( Exception e )
                {
                }
            }
        }
        
        /*  at this point, we've checked if any pages came back and started navigation
         *  skip-steps to the next point necessary
         */
        
        if( !serverRequirementsHaveBeenMetForDeviceType(enrollmentProcessHelper.getDeviceType()) )
        {
            // if no device requirements are available, stop the
            // enrollment sequence at this point.
            includePage(request, response, INCLUDE_PAGE_REQUIREMENTS_NOT_MET);
            return;
        }

        // Ownership is settled once per session helper. Computers may only be corporate owned and
        // Android devices only personally owned. iOS asks the user only when both modes are
        // allowed.
        if( enrollmentProcessHelper.getOwnership() == DeviceOwnership.UNKNOWN )
        {
            if( enrollmentProcessHelper.getDeviceType() == DeviceType.COMPUTER )
            {
                // check here if this server allows corporate
                // managed computer enrollment

                if( !enrollmentProcessHelper.isCorporateOwnedEnrollmentAllowed() )
                {
                    includePage(request, response, INCLUDE_PAGE_ACCESS_DENIED);
                    return;
                }
                // computers only may be enrolled as corporate-managed
                enrollmentProcessHelper.setOwnership(DeviceOwnership.CORPORATE_OWNED);
            }
            else if( enrollmentProcessHelper.getDeviceType() == DeviceType.ANDROID )
            {
                // check here if this server allows personally
                // owned enrollment

                if( !enrollmentProcessHelper.isPersonallyOwnedEnrollmentAllowed() )
                {
                    includePage(request, response, INCLUDE_PAGE_ACCESS_DENIED);
                    return;
                }
                // android devices can only be enrolled as BYOD (personally
                // owned)
                enrollmentProcessHelper.setOwnership(DeviceOwnership.PERSONALLY_OWNED);
            }
            else if( enrollmentProcessHelper.getDeviceType() == DeviceType.IOS )
            {
                // if iOS devices are enabled for both corporate and personal
                // enrollment....
                if( enrollmentProcessHelper.isCorporateOwnedEnrollmentAllowed() && enrollmentProcessHelper.isPersonallyOwnedEnrollmentAllowed() )
                {
                    // ask them to chose if we don't know yet
                    includePage(request, response, INCLUDE_PAGE_CHOICE);
                    return;
                }
                else if( enrollmentProcessHelper.isCorporateOwnedEnrollmentAllowed() )
                {
                    enrollmentProcessHelper.setOwnership(DeviceOwnership.CORPORATE_OWNED);
                }
                else if( enrollmentProcessHelper.isPersonallyOwnedEnrollmentAllowed() )
                {
                    enrollmentProcessHelper.setOwnership(DeviceOwnership.PERSONALLY_OWNED);
                }
                else
                {
                    // need to enable personal and/or corporate enrollment somewhere
                    includePage(request, response, INCLUDE_PAGE_ACCESS_DENIED);
                    return;
                }
            }
        }

        // if they were prompted, they don't really get a choice
        // if the site was determined, they still can change the system sometimes
        if( !enrollmentProcessHelper.isPromptedForSiteAndUsername() && (!enrollmentProcessHelper.isSiteDetermined() || enrollmentProcessHelper.isUserCanReassignDevice()) )
        {
            // if we were prompted for site (site chooser enabled) -- or the site was determined, but
            // this user has the ability to reassign devices -- have them choose
            includePage(request, response, INCLUDE_PAGE_CHOOSE_SITE);
            return;
        }

        // The EULA page appears only if the EULA text for the current ownership is non-empty.
        // Empty text skips it without marking it accepted. The text must not be null, since equals
        // is called on it.
        if( enrollmentProcessHelper.isEulaRequiredForUser() && (!enrollmentProcessHelper.isEulaAccepted()) )
        {
            // detect if the eula is on.. and the eula is available for this mode
            if( enrollmentProcessHelper.getOwnership() == DeviceOwnership.CORPORATE_OWNED )
            {
                if( !enrollmentProcessHelper.getEnrollmentProcessText().getEnterpriseEULA().equals("") )
                {
                    includePage(request, response, INCLUDE_PAGE_EULA);
                    return;
                }
            }
            else
            {
                if( !enrollmentProcessHelper.getEnrollmentProcessText().getByoEULA().equals("") )
                {
                    includePage(request, response, INCLUDE_PAGE_EULA);
                    return;
                }
            }
        }

        // if we're an iOS device and we're not single profile, send the CA cert
        if( enrollmentProcessHelper.getDeviceType() == DeviceType.IOS && !enrollment.isSingleProfile() && !enrollmentProcessHelper.isCaCertificateInstalled() )
        {
            includePage(request, response, INCLUDE_PAGE_INSTALL_CERTIFICATE_PROFILE);
            return;
        }

        // retry payload delivery
        if( request.getParameter("retry") != null )
        {
            enrollmentProcessHelper.setManagementPayloadDelivered( false );
            enrollmentProcessHelper.setFailed( false );
        }

        // need to drop the enrollment profile body for above devices
        if( !enrollmentProcessHelper.isManagementPayloadDelivered() )
        {
            // computer and android have different pages
            // because of the flows.
            switch( enrollmentProcessHelper.getDeviceType() )
            {
                case COMPUTER:
                    includePage(request, response, INCLUDE_PAGE_INSTALL_QUICKADD);
                    return;
                case IOS:
                    if( enrollmentProcessHelper.getOwnership() == DeviceOwnership.CORPORATE_OWNED )
                    {
                        includePage(request, response, INCLUDE_PAGE_INSTALL_ENTERPRISE_PROFILE);
                    }
                    else
                    {
                        includePage(request, response, INCLUDE_PAGE_INSTALL_BYO_PROFILE);
                    }
                    return;
                case ANDROID:
                    includePage(request, response, INCLUDE_PAGE_INSTALL_ANDROID);
                    return;
                default:
                    includePage(request, response, INCLUDE_PAGE_UNHANDLED);
                    return;
            }
        }
            
        //at this point the payload has been delivered. Determine if we wait for the device to report, or go to complete.
        handleFinishState(request, response, enrollmentProcessHelper, lastPage);
    }

    /**
     * The device payload has been delivered, what do we next?
     * 
     * @param request
     * @param response
     * @throws IOException
     * @throws ServletException
     */
    private void handleFinishState(HttpServletRequest request, HttpServletResponse response, EnrollmentProcessHelper enrollmentProcessHelper, String lastPage) throws ServletException, IOException{
        
        //if the user clicked the pending page's retry to go to the qa page and back to the pending page we set it as an error for ios devices. 
        if(INCLUDE_PAGE_PENDING.equals(lastPage) && enrollmentProcessHelper.getDeviceType() == DeviceType.IOS ) {
            // Once set, the failure stays in the session helper until a retry request clears it.
            enrollmentProcessHelper.setFailed(true);
        }

        // The enrollment state is refreshed before choosing between the pending page and the
        // complete page.
        enrollmentProcessHelper.checkEnrollmentState();
        
        //If the device isn't managed and it isn't in a failed state, we'll put the user on the pending page.
        if( ( ! enrollmentProcessHelper.isDeviceManaged() ) && (! enrollmentProcessHelper.isFailed()) ){
            includePage(request, response, INCLUDE_PAGE_PENDING);
        }

        //If the device is managed or it completed with a failure, then go to complete page.
        else{
            includePage(request, response, INCLUDE_PAGE_COMPLETE);
        }
    }
    
    /**
     * Determine if the os + device is enabled for enrollment, trigger disabled
     * page if not
     * 
     * @param request
     * @param response
     * @param enrollmentProcessHelper
     * @param enrollment
     * @return
     * @throws ServletException
     * @throws IOException
     */
    private boolean osEnabled( HttpServletRequest request, HttpServletResponse response, EnrollmentProcessHelper enrollmentProcessHelper, Enrollment enrollment ) throws ServletException, IOException
    {
        
        // When the unhandled page posts a device type, only the type is set for this request and
        // the enabled checks are skipped. A missing deviceType throws NullPointerException. An
        // unknown value leaves the type unchanged.
        if ( INCLUDE_PAGE_UNHANDLED.equals(request.getParameter("lastPage")))
        {
            String type = request.getParameter("deviceType");
            if (type.equals("osx"))
                enrollmentProcessHelper.setDeviceType(DeviceType.COMPUTER);
            else if (type.equals("ios"))
                enrollmentProcessHelper.setDeviceType(DeviceType.IOS);
            else if (type.equals("android"))
                enrollmentProcessHelper.setDeviceType(DeviceType.ANDROID);

        }
        // ensure the device type is still enabled for connection
        // if at any point we're checking enrollment settings and finding this iOS
        // device is not enabled.. have them bounce
        else {
            switch( enrollmentProcessHelper.getDeviceType() )
            {
                case COMPUTER:
                    if( !enrollment.isOsxEnableEnterpriseEnrollment() )
                    {
                        includePage(request, response, INCLUDE_PAGE_DISABLED);
                        return false;
                    }
                    break;
                case IOS:
                    // iOS is refused only when both BYO and enterprise enrollment are off.
                    if( !enrollment.isIosEnableBYOEnrollment() && !enrollment.isIosEnableEnterpriseEnrollment() )
                    {
                        includePage(request, response, INCLUDE_PAGE_DISABLED);
                        return false;
                    }
                    break;
                case ANDROID:
                    if( !enrollment.isAndroidEnableBYOEnrollment() )
                    {
                        includePage(request, response, INCLUDE_PAGE_DISABLED);
                        return false;
                    }
                    break;
                // Any device type not listed gets the unhandled page, which lets the user pick a
                // type.
                default:
                    includePage(request, response, INCLUDE_PAGE_UNHANDLED);
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * Determine if the server supports this type of request, based on its
     * current settings for MDM and Push.
     */
    private boolean serverRequirementsHaveBeenMetForDeviceType( DeviceType deviceType )
    {
        // Starts false, so any device type not listed fails the requirements.
        boolean requirementsHaveBeenMet = false;
        
        switch (deviceType) 
        {
        // A computer needs the MDM keystore only when push notifications are enabled; otherwise it
        // always passes.
        case COMPUTER:
                    // push certificates are only needed when computer push notifications are enabled
                    if( ClientSecurityHelper.getJSSClientSecurity().isEnablePushNotifications() )
                    {
                        requirementsHaveBeenMet = PushNotificationKeystoreHelper.getMdmKeystore() != null;
                        break;
                    }
                    requirementsHaveBeenMet = true;
                    break;
        case IOS:
                    // verify push certificates are in
                    requirementsHaveBeenMet = PushNotificationKeystoreHelper.getMdmKeystore() != null;
                    break;
        case ANDROID:
                    // verify gcm settings are available
                    requirementsHaveBeenMet = PushProxySettingsHelper.isConfigured();
                    break;
            default:
                    break;
        }
        
        return requirementsHaveBeenMet;
    }
    
    /**
     * Wrapper/proxy method to catch missed redirects.
     * @param response
     * @param url
     * @throws ServletException
     * @throws IOException
     */
    private void sendRedirect( HttpServletResponse response, String url ) throws ServletException, IOException
    {
        jamfLog.debug("Sending redirect: " + url);
        response.sendRedirect(url);
    }
    
    /**
     * Wrapper/proxy method to catch/process includes / overlays consistently.
     * 
     * @param request
     * @param response
     * @param includePage
     * @throws ServletException
     * @throws IOException
     */
    private void includePage( final HttpServletRequest request, final HttpServletResponse response, final String includePage ) throws ServletException, IOException
    {
        jamfLog.debug("Including page: " + includePage);

        request.setAttribute("includePage", includePage);
        // Every page is rendered through one wrapper, which reads the includePage attribute set
        // just above.
        request.getRequestDispatcher("/WEB-INF/frontend/enrollment/enroll/enrollmentWrapper.jsp").include(request, response);
    }

    /**
     * Create the invitation -- depending on what type of payload we're going to
     * send
     * 
     * @param request
     * @param enrollmentProcessHelper
     */
    private void createInvitation(HttpServletRequest request, EnrollmentProcessHelper enrollmentProcessHelper)
    {
        // Use existing invitation/code if it exists.  We'll validate later
        // so that we don't have to re-use any of what we're doing here
        if( StringUtils.isNotBlank( (String) request.getSession().getAttribute(INVITATION) ) )
        {
            // do the lookup for mobile devices
            MobileDeviceInvitation mobileDeviceInvitation = MobileDeviceInvitationHelper.getMobileDeviceInvitationByInvitationString((String) request.getSession().getAttribute(INVITATION));
            if (mobileDeviceInvitation != null)
            {
                enrollmentProcessHelper.setMobileDeviceInvitation(mobileDeviceInvitation);
                enrollmentProcessHelper.setInvitation( mobileDeviceInvitation.getInvitation() );
            }
            else
            {
                // and also lookup computer invitations;
                ComputerInvitation computerInvitation = ComputerInvitationHelper.getByInvitation((String) request.getSession().getAttribute(INVITATION));
                if (computerInvitation != null)
                {
                    enrollmentProcessHelper.setComputerInvitation(computerInvitation);
                    enrollmentProcessHelper.setInvitation(computerInvitation.getInvitation());
                    request.getSession().setAttribute("osxEnrollmentInvitation", computerInvitation);
                }
            }
        }
        else
        {
            // create a new invitation for the user
            if ( enrollmentProcessHelper.getDeviceType() == DeviceType.COMPUTER )
            {
                
                // only if we don't already have an invitation
                if ( enrollmentProcessHelper.getComputerInvitation() == null )
                {
                    Enrollment enrollment = EnrollmentHelper.getEnrollment();
                    String username = enrollmentProcessHelper.getAssignToUsername();
                    
                    // For computers, the login name is used only when the site and username page
                    // was not shown. The mobile branch below uses it whenever the name is blank.
                    if( StringUtils.isBlank( username ) && enrollmentProcessHelper.getUser() != null && !enrollmentProcessHelper.isPromptedForSiteAndUsername() )
                    {
                        username = enrollmentProcessHelper.getUser().getName();
                    }

                    ComputerInvitation invite = ComputerInvitation.createInvite
                    (
                        -1L,
                        false,
                        EnrollmentHelper.getEnrollment().getUserName(),
                        EnrollmentHelper.getManagementPassword(null, null),
                        enrollment.isCreateAccount(),
                        enrollment.isHideAccount(),
                        enrollment.isConfigureSSH(),
                        ComputerInvitationType.URL,
                        username,
                        enrollmentProcessHelper.getSiteID(),
                        false
                    );

                    enrollmentProcessHelper.setComputerInvitation(invite);
                    enrollmentProcessHelper.setInvitation(invite.getInvitation());
                    request.getSession().setAttribute("osxEnrollmentInvitation", invite);
                }
            }
            else
            {
                // only if we don't already have an invitation
                if( enrollmentProcessHelper.getMobileDeviceInvitation() == null )
                {
                    String username = enrollmentProcessHelper.getAssignToUsername();
    
                    if( StringUtils.isBlank( username ) && enrollmentProcessHelper.getUser() != null )
                    {
                        username = enrollmentProcessHelper.getUser().getName();
                    }

                    enrollmentProcessHelper.setMobileDeviceInvitation( MobileDeviceInvitationHelper.createInvitation
                    (
                        -1L, // lookupId
                        "User navigated to URL", // descr
                        "", //note
                        "", //queue
                        "", // profile
                        "", // inventory profile
                        true,
                        false,
                        MobileDeviceOS.NONE,
                        username,
                        MobileDeviceInvitationType.URL,
                        enrollmentProcessHelper.getSiteID(),
                        false,
                        enrollmentProcessHelper.getOwnership() == DeviceOwnership.PERSONALLY_OWNED // isPersonallyOwned
                    ));
                    
                    enrollmentProcessHelper.setInvitation( enrollmentProcessHelper.getMobileDeviceInvitation().getInvitation() );
                }
            }
        }
    }

    /**
     * Removes the enrollment state from the session and invalidates it.
     * 
     * @param session
     */
    public static void invalidateEnrollment( HttpSession session )
    {
        session.removeAttribute(SESSION_ENROLLMENT_PROCESS_HELPER);
        session.removeAttribute(UserLoginType.OSXEnrollLogin.toString());
        session.removeAttribute("osxEnrollmentInvitation");
        session.invalidate();
    }

    /**
     * Builds the <code>jss://</code> configuration URI for an invitation.
     * 
     * @param invitation
     * @return
     */
    public static String getConfigurationUri( MobileDeviceInvitation invitation )
    {
        // Returns "" rather than null, both here and when the server URL cannot be parsed.
        if( invitation == null )
        {
            jamfLog.debug("invitation was null when building config url");
            return "";
        }
        
        String url;

        try
        {
            URI uri = new URI(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps());
            url = uri.getAuthority() + uri.getPath();
        }
        catch( URISyntaxException e )
        {
            jamfLog.error("Failed to parse JSS URL when building config url", e);
            return "";
        }

        String invite = invitation.getInvitation();
        // Both values are inserted as they are, without URL encoding.
        return String.format("jss://?url=%s&invitation=%s", url, invite);
    }
}
