/*
 * Handles posted client messages. The base servlet's POST wrapper passes in a parsed JAMFMessage,
 * and doJAMFPost refuses applications barred by the limited-access mode, resolves the device, and
 * gets from ClientCommunicationActionFactory the actions the message carries. If any action needs
 * a valid signature, verifySignature checks the body once against the device or Self Service
 * certificate. processActions then runs every action with that one result and turns each failure
 * into exception content. All content goes into one reply, encrypted to the requested certificate
 * or the device's own, while ApplicationObjectType maps numeric codes and JAMFApp values to a
 * coarse application kind.
 */
package com.pelreren.jss.client.communication;

import com.pelreren.communication.beans.Content;
import com.pelreren.communication.beans.JAMFApp;
import com.pelreren.communication.beans.JAMFMessage;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.exceptions.JAMFCommunicationException;
import com.pelreren.eventnotifications.events.EventType;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.actions.ClientCommunicationActionFactory;
import com.pelreren.jss.client.communication.actions.ClientCommunicationExceptionContent;
import com.pelreren.jss.eventnotification.JAMFEventNotificationCenter;
import com.pelreren.jss.exceptions.JSSException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.exceptions.communication.InvalidDeviceInformationException;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.exceptions.security.DeviceSignatureException;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.mobiledevice.ApplicationCertificateHelper;
import com.pelreren.jss.objects.system.limitedaccess.LimitedAccessSettingsHelper;
import com.pelreren.jss.security.JAMFCommunicationSignature;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.JAMFCommUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ClientCommunicationServlet extends JAMFHttpServlet
{
    private static final Logger jamfLog = Logger.getLogger( ClientCommunicationServlet.class );

    private static final long serialVersionUID = 1L;

    /**
     * Exceptions other than InvalidDeviceInformationException that leave this method reach
     * JAMFHttpServlet.doPost, which answers with an error reply instead of the reply built here.
     */
    public void doJAMFPost( JAMFHttpServletRequest request, JAMFHttpServletResponse response ) throws ServletException, IOException,
            JAMFCommunicationException
    {
        JAMFMessage message = request.getJamfMessage();

        boolean isAllowed = isAllowed( message.getApplication() );

        // A refused application gets a bare 403 with no message body, because the method returns
        // before any response message is written.
        if ( isAllowed == false )
        {
            response.setStatus( HttpServletResponse.SC_FORBIDDEN );
            return;
        }

        // Collects every content block for the single reply, and survives the
        // InvalidDeviceInformationException catch so that whatever was collected is still sent.
        List<Content> responseContents = new ArrayList<Content>();

        ManagementShell device = null;

        try
        {
            // A null device is logged but not fatal: the factory still receives null, and
            // verifySignature returns false for it when verification is enabled.
            device = JAMFCommUtils.getDeviceFromMessage( message );

            if ( device != null )
            {
                jamfLog.debug( "Device communication, ID=" + device.getID() );
            }
            else
            {
                jamfLog.error( "Comm Device null. remoteip:[" + request.getRemoteAddr() + "],device:["
                        + JAMFCommUtils.createDeviceInfoString( message ) + "]" );
            }

            // getSession(false) never creates a session for this request; each action's reference
            // to the wrapper is cleared in the finally block of processActions.
            ReadOnlyHttpSession session = new ReadOnlyHttpSession( request.getSession( false ) );

            List<ClientCommunicationAction> actions = ClientCommunicationActionFactory.createAction( message, device, request.getUser(),
                    request.getInvitationString(), request.getRemoteAddr(), request.isCredentialsProvided(),
                    request.getHeader( "User-Agent" ), session );

            // Verification runs at most once per request; when no action requires it,
            // isSignatureVerified stays false and that false is what processActions passes to
            // verifyContent for every action.
            boolean signatureVerificationRequired = isSignatureVerificationRequired( actions );
            boolean isSignatureVerified = false;
            if ( signatureVerificationRequired )
            {
                isSignatureVerified = verifySignature( request, device );
            }

            // Every action is given the raw body bytes and the parsed signature before any action
            // is processed, whether or not verification was required.
            for ( ClientCommunicationAction action : actions )
            {
                byte[] messageBytes = request.getMessageBodyBytes();
                JAMFCommunicationSignature signature = request.getMessageSignature();
                action.doSigStuff( messageBytes, signature );
            }

            responseContents.addAll( processActions( actions, isSignatureVerified ) );

            // Statuses are applied in action order, so when several actions report a non-200 code
            // the last one wins; for example 403 followed by 500 leaves 500, and if all report 200
            // the status is not touched.
            for ( ClientCommunicationAction action : actions )
            {
                if ( action.getHttpStatusCode() != HttpServletResponse.SC_OK )
                {
                    response.setStatus( action.getHttpStatusCode() );
                }
            }
        }
        catch ( InvalidDeviceInformationException e )
        {
            // If this is thrown before processActions returns, responseContents is still empty and
            // the reply carries only this exception content.
            responseContents.add( new ClientCommunicationExceptionContent( e ).getContent() );
        }

        JAMFMessage responseMessage = createResponseMessage( responseContents, message );

        // The charset follows the request's accept-charset; an encryption certificate named by the
        // request takes priority, and the device certificate is used only when none was given.
        Charset charset = EncodingUtils.getFavoredCharset( request.getAcceptCharset() );
        X509Certificate encryptionCert = request.getAcceptEnryptionCertificate();
        if ( ( encryptionCert == null ) && ( device != null ) && ( device.getDeviceCertificate() != null ) )
        {
            encryptionCert = device.getDeviceCertificate();
        }

        response.writeMessage( responseMessage, charset, encryptionCert );
    }

    /**
     * Echoes the request's application and device so the client can match the reply, stamps the
     * current time, and appends contents in the order collected, which is action order.
     */
    private JAMFMessage createResponseMessage( List<Content> responseContents, JAMFMessage message )
    {
        JAMFMessage responseMessage = new JAMFMessage();
        responseMessage.setApplication( message.getApplication() );
        responseMessage.setDevice( message.getDevice() );
        responseMessage.setMessageTimestamp( System.currentTimeMillis() );

        for ( Content content : responseContents )
        {
            responseMessage.getContent().add( content );
        }

        return responseMessage;
    }

    private boolean isCertBasedCommEnabled()
    {
        return ClientSecurityHelper.getJSSClientSecurity().isEnableCertificateCommunication();
    }

    private boolean isVerifySignatures()
    {
        return ClientSecurityHelper.getJSSClientSecurity().isVerifyMessageSignatures();
    }

    private boolean isCertificateCommRequired()
    {
        return ClientSecurityHelper.getJSSClientSecurity().isRequireCertificateCommunication();
    }

    /**
     * Returns true without checking anything when signature verification or certificate
     * communication is switched off. Otherwise it fails on a null request or device and passes a
     * device with no certificate only when certificate communication is not required. It then
     * rejects revoked, missing, expired or not-yet-valid certificates before checking the
     * signature over the raw body. Example: verification on, certificate communication on but not
     * required, device without certificate gives true.
     */
    private boolean verifySignature( JAMFHttpServletRequest request, ManagementShell device )
    {
        boolean isVerified = false;

        if ( ( isVerifySignatures() == true ) && ( isCertBasedCommEnabled() == true ) )
        {
            if ( ( request != null ) && ( device != null ) )
            {
                // Check to see if the device has a certificate (required signing key)
                if ( device.getDeviceCertificate() == null )
                {
                    // We don't have a certificate, now we have to check if we are required to have
                    // a certificate

                    if ( isCertificateCommRequired() == true )
                    {
                        // If we have certificate communication required for our devices, it fails.
                        isVerified = false;
                    }
                    else
                    {
                        isVerified = true;
                    }

                    // Returning here skips the revocation and signature checks for devices without
                    // a certificate; the message's signature is not examined at all.
                    return isVerified;
                }

                // Check to see if the client's certificate has been revoked
                try
                {
                    if ( JAMFCertificateAuthority.getInstance().isCertificateRevoked( device.getDeviceCertificate() ) )
                    {
                        // The certificate was revoked for the device
                        return false;
                    }
                }
                catch ( CertificateAuthorityCreationException e1 )
                {
                    // When the certificate authority cannot be created the revocation state is
                    // unknown, so verification fails instead of going on.
                    jamfLog.error( "Unable to check certificate revocation status", e1 );
                    return false;
                }

                byte[] messageBytes = request.getMessageBodyBytes();
                JAMFCommunicationSignature signature = request.getMessageSignature();

                X509Certificate deviceCertificate = null;

                // If it is Self Service for IOS, then we need to select the self service
                // certificate that corresponds to the device instead of using the device's
                // management certificate.

                if ( request.getJamfMessage().getApplication() == JAMFApp.COM_PELREREN_SELFSERVICEIOS )
                {
                    // The Self Service certificate is looked up by device ID and can be absent
                    // even when the device has a management certificate; that case falls to the
                    // null branch below.
                    deviceCertificate = ApplicationCertificateHelper.getSelfServiceCertificate( device.getID() );
                }
                else
                {
                    deviceCertificate = device.getDeviceCertificate();
                }

                if ( deviceCertificate == null )
                {
                    // There was no self service certificate.
                    isVerified = false;
                }
                else
                {
                    boolean certValid = true;

                    try
                    {
                        // checkValidity compares the certificate's validity period with the
                        // current time and throws for an expired or not-yet-valid certificate.
                        deviceCertificate.checkValidity();
                    }
                    catch ( CertificateException e )
                    {
                        certValid = false;
                    }

                    if ( certValid == true )
                    {
                        // The signature is checked against the same body bytes the actions were
                        // given.
                        isVerified = signature.verify( deviceCertificate, messageBytes );
                    }
                    else
                    {
                        isVerified = false;
                    }
                }
            }
            else
            {
                isVerified = false;
            }
        }
        else
        {
            isVerified = true;
        }

        return isVerified;
    }

    /**
     * True as soon as one action requires a valid signature; an empty action list gives false.
     */
    private boolean isSignatureVerificationRequired( List<ClientCommunicationAction> actions )
    {
        boolean isSignatureVerificationRequired = false;

        for ( ClientCommunicationAction action : actions )
        {
            if ( action.isValidSignatureRequired() == true )
            {
                isSignatureVerificationRequired = true;
                break;
            }
        }

        return isSignatureVerificationRequired;
    }

    /**
     * Each action is handled on its own: a refused or failing action adds exception content and
     * the loop moves on, so one bad command does not block the others' responses. Example: with
     * verification failed, an action needing a signature adds DeviceSignatureException content,
     * while a second action that does not need one still runs.
     */
    private List<Content> processActions( List<ClientCommunicationAction> actions, boolean isSignatureVerified )
    {
        List<Content> contentList = new ArrayList<Content>();

        for ( ClientCommunicationAction action : actions )
        {
            try
            {
                if ( ( action.isValidSignatureRequired() == true ) && ( isSignatureVerified == false ) )
                {
                    ClientCommunicationExceptionContent exceptionContent = new ClientCommunicationExceptionContent( action,
                            new DeviceSignatureException() );

                    contentList.add( exceptionContent.getContent() );
                }
                else
                {
                    // verifyContent runs before the before-notification, so content it rejects
                    // goes to the catch blocks below without any event being raised.
                    action.verifyContent( isSignatureVerified );

                    try
                    {
                        // Notification failures are logged only at debug level and never stop the
                        // action; the after-notification is skipped when processContent throws.
                        notifyBefore( action.getBeforeEventNotification() );
                    }
                    catch ( Exception e )
                    {
                        jamfLog.debug( "Error attempting to notify events about before action", e );
                    }

                    try
                    {
                        jamfLog.debug( "Processing action, commandType="
                                + action.getRequestContent().getCommandType().toString() );
                    }
                    catch ( Exception e )
                    {
                        // ignored
                    }

                    List<ResponseContent> rc = action.processContent();

                    try
                    {
                        notifyAfter( action.getAfterEventNotification() );
                    }
                    catch ( Exception e )
                    {
                        jamfLog.debug( "Error attempting to notify events about after action", e );
                    }

                    if ( rc == null )
                    {
                        // A null result becomes an exception here, after the after-notification
                        // has already fired, so it is reported as exception content like any other
                        // failure.
                        throw new InvalidContentException( "Returned actions was null" );
                    }

                    contentList.addAll( rc );
                }
            }
            catch ( JSSException e )
            {
                jamfLog.error( "Error processing communication content - " + e.toString() );
                jamfLog.debug( "Error processing communication content", e );
                ClientCommunicationExceptionContent exceptionContent = new ClientCommunicationExceptionContent( action, e );
                contentList.add( exceptionContent.getContent() );
            }
            catch ( Exception t )
            {
                // Anything other than a JSSException, including runtime exceptions, is reported
                // the same way; Errors are not caught and reach the base servlet.
                jamfLog.error( "Error processing communication content - " + t.toString() );
                jamfLog.debug( "Error processing communication content", t );
                ClientCommunicationExceptionContent exceptionContent = new ClientCommunicationExceptionContent( action, t );
                contentList.add( exceptionContent.getContent() );
            }
            finally
            {
                // Remove any session state.
                action.setSession( null );
            }
        }

        return contentList;
    }

    /**
     * Nothing is raised when the action declares no event or when no monitor is registered for the
     * event's identifier.
     */
    private void notifyAfter( EventType afterEventNotification )
    {
        if ( ( afterEventNotification != null )
                && JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor( afterEventNotification.getIdentifier() ) )
        {
            JAMFEventNotificationCenter.getInstance().eventOccurred( afterEventNotification );
        }
    }

    /**
     * Same check as notifyAfter, applied to the event an action declares for before its
     * processing.
     */
    private void notifyBefore( EventType beforeEventNotification )
    {
        if ( ( beforeEventNotification != null )
                && JAMFEventNotificationCenter.getInstance().areMonitorsRegisteredFor( beforeEventNotification.getIdentifier() ) )
        {
            JAMFEventNotificationCenter.getInstance().eventOccurred( beforeEventNotification );
        }
    }

    /**
     * The distribution server is always allowed. Otherwise the limited-access mode decides: BOTH,
     * FULL and any other mode allow every application, COMPUTER allows all but Self Service for
     * iOS, and MOBILE allows only Self Service for iOS. Example: an Android application under
     * COMPUTER mode counts as computer and is allowed.
     */
    private boolean isAllowed( JAMFApp application )
    {
        final boolean JDS = ( application == JAMFApp.COM_PELREREN_JAMFDISTRIBUTIONSERVER );
        final boolean mobile = ( application == JAMFApp.COM_PELREREN_SELFSERVICEIOS );
        final boolean computer = !( JDS || mobile );

        if ( JDS == true )
        {
            return true;
        }

        switch ( LimitedAccessSettingsHelper.getCurrentLimitedAccessSettings().getLimitedAccessMode() )
        {
            case BOTH:
                return true;
            case COMPUTER:
                return computer;
            case MOBILE:
                return mobile;
            case FULL:
                return true;
            default:
                return true;
        }
    }

    /**
     * lookup is a static field initialised after the constants exist, so getLookupMap can read
     * each constant's code.
     */
    public static enum ApplicationObjectType
    {
        None( 0 ), Computer( 1 ), MobileDevice( 2 ), JDS( 3 ), Android( 4 ), JSAM( 5 ), ;

        private Integer value;
        private static final Map<Integer, ApplicationObjectType> lookup = getLookupMap();

        private static Map<Integer, ApplicationObjectType> getLookupMap()
        {
            Map<Integer, ApplicationObjectType> tempLookup = new HashMap<Integer, ApplicationObjectType>();

            for ( ApplicationObjectType enumVal : EnumSet.allOf( ApplicationObjectType.class ) )
            {
                tempLookup.put( enumVal.getValue(), enumVal );
            }

            return tempLookup;
        }

        ApplicationObjectType( Integer c )
        {
            this.value = c;
        }

        /**
         * getValues and getTypes return views backed by the shared lookup map, not separate
         * copies.
         */
        public static Set<Integer> getValues()
        {
            return lookup.keySet();
        }

        public static Collection<ApplicationObjectType> getTypes()
        {
            return lookup.values();
        }

        public Integer getValue()
        {
            return value;
        }

        /**
         * Returns null for a code that has no constant, for example 7, and for a null argument.
         */
        public static ApplicationObjectType fromValue( Integer value )
        {
            return lookup.get( value );
        }

        /**
         * Any application not tested here, including null, is classed as Computer.
         */
        public static ApplicationObjectType fromCommunicationApplication( JAMFApp jamfApp )
        {
            if ( jamfApp == JAMFApp.COM_PELREREN_JAMFDISTRIBUTIONSERVER )
            {
                return JDS;
            }
            else if ( jamfApp == JAMFApp.COM_PELREREN_BYOANDROID )
            {
                return Android;
            }
            else if ( jamfApp == JAMFApp.COM_PELREREN_SELFSERVICEIOS )
            {
                return MobileDevice;
            }
            else if ( jamfApp == JAMFApp.COM_PELREREN_JSAM )
            {
                return JSAM;
            }
            else
            {
                return Computer;
            }
        }
    }

}
