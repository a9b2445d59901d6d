/*
 * Answers a Self Service install request with one MDMStatus per requested item. For each item,
 * install resolves the user and a DeployableTarget for the computer or iOS device. By entity type,
 * it then either builds an MDM command (install or remove profile, install application, install
 * media) or sets an error code and a URL for the client. A built command is queued, or a matching
 * pending one is reused, followed by a check-in push. The status comes from the stored command's
 * APNs result, and codes from 4000 up force ERROR. The computer record is loaded once and cached
 * in a field.
 */
package com.pelreren.jss.client.communication.actions.mdm;

import com.pelreren.VersionUtils;
import com.pelreren.communication.beans.CommandStatus;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.EntityType;
import com.pelreren.communication.beans.InstallMDM;
import com.pelreren.communication.beans.InstallMDMRequest;
import com.pelreren.communication.beans.InstallMDMResponse;
import com.pelreren.communication.beans.MDMStatus;
import com.pelreren.communication.beans.Metadata;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.actions.selfserviceios.SelfServiceiOSActionRequestVerifier;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.mdm.actions.responses.InstallApplication;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeployableTarget;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.macapp.MacAppHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.UserPushToken;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.PurchaseMethod;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppDeviceAssignmentHelper;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.List;
import java.util.Map;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.installmdmrequest")
public class InstallMDMAction extends ClientCommunicationAction
{
    /**
     * These are this action's own error codes. Any code at or above ERROR_VPP_CODE forces the
     * item's status to ERROR, while the URL chosen with it, if any, is returned in the item's
     * metadata.
     */
    public static final int ERROR_VPP_CODE = 4000;
    public static final int ERROR_NOT_PURCHASABLE = 4001;
    public static final int ERROR_EBOOK = 4002;
    public static final int ERROR_NOT_SUPPORTED = 4003;
    public static final int ERROR_NOT_MDM_CAPABLE = 4004;
    public static final int ERROR_VPP_LICENSE = 4004;

    private static final Logger jamfLog = Logger.getLogger( InstallMDMAction.class );

    /**
     * Cached detailed computer, filled by getComputer on its first call for a computer device and
     * null for other devices. install reads this field directly in the app and e-book version
     * checks. That only works because getComputer has already been called while the target was
     * built.
     */
    private Computer computer = null;

    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        RequestContent request = getRequestContent();
        InstallMDMRequest installRequest = request.getCommandData().getInstallMDM();

        // The response type is set once; the status list is filled below and attached to the same
        // response content.
        getResponseContent().setCommandType( CommandType.COM_PELREREN_JAMF_INSTALLMDMRESPONSE );
        ResponseCommandData data = new ResponseCommandData();
        InstallMDMResponse response = new InstallMDMResponse();
        List<InstallMDM> requests = installRequest.getRequests();
        // Statuses are added in request order, so each lines up with its request. An empty request
        // list gives an empty status list.
        for ( InstallMDM install : requests )
        {
            MDMStatus status = install( install );
            response.getStatus().add( status );
        }

        data.setInstallMDM( response );
        getResponseContent().setCommandData( data );

        return CollectionUtils.arrayListWithObjects( getResponseContent() );
    }


    /**
     * Works out one item's result. User and target are resolved first. The switch then fills
     * command, mdmTarget, sendCommand, errorCode and url. The shared tail after the switch queues
     * the command and builds the status from those values. A branch that leaves sendCommand false
     * reports only its error code and URL.
     */
    private MDMStatus install( InstallMDM install )
    {
        EntityType type = install.getEntityType();

        // Replaced only when a command is queued or a pending one is reused.
        String commandUuid = "";

        // A device that is neither a computer nor an iOS device keeps NO_USER for both.
        User deployableUser = User.NO_USER;
        User selfServiceUser = User.NO_USER;
        boolean deviceIsComputer = getDevice() instanceof ComputerShell;
        boolean deviceIsiOS = getDevice() instanceof MobileDeviceShell;
        if ( deviceIsComputer )
        {
            // For a computer, the item names the deploy user and the Self Service user separately.
            // An unknown deploy username becomes a new in-memory User holding only that name. An
            // unknown Self Service user falls back to the deploy user, so selfServiceUser is never
            // null on this path.
            deployableUser = UserHelper.getUserByUsername( install.getUsername() );
            selfServiceUser = UserHelper.getUserByUsername( install.getSelfServiceUsername() );

            if ( deployableUser == null )
            {
                deployableUser = new User();
                deployableUser.setUsername( install.getUsername() );
            }

            if ( selfServiceUser == null )
            {
                selfServiceUser = deployableUser;
            }
        }
        else if ( deviceIsiOS )
        {
            // On iOS, the authenticated request user wins; otherwise the user assigned to the
            // device is used. The same result, which may be null, serves as both users.
            User userWeCareAbout = null;
            if ( getUser() != null )
            {
                userWeCareAbout = UserHelper.getUserByUsername( getUser().getName() );
            }
            else
            {
                userWeCareAbout = UserHelper.getUserForObject( getDevice() );
            }
            deployableUser = userWeCareAbout;
            selfServiceUser = userWeCareAbout;
        }

        // Every scope check below uses this target: the Self Service user plus either the detailed
        // computer or the mobile device record. The setters return a DeployableTarget, which is
        // kept.
        DeployableTarget target = new DeployableTarget().setUser( selfServiceUser );
        if ( deviceIsComputer )
        {
            // This getComputer call is what fills the computer field read later in the app and
            // e-book branches.
            target = target.setComputer( getComputer() );
        }
        else if ( deviceIsiOS )
        {
            target = target.setMobileDevice( MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID( getDevice().getID() ) );
        }

        jamfLog.debug( "Installing " + type + " for " + target );

        // Outputs of the switch: the command, the object it goes to, whether to send it, an error
        // code (-1 meaning none) and a URL for the client.
        AppleMDMCapable mdmTarget = null;
        MobileDeviceManagementCommand command = null;
        int errorCode = -1;
        boolean sendCommand = false;
        String errorMessage = "";
        String url = "";

        // Only three cases are handled. Any other entity type leaves sendCommand false and
        // errorCode at -1.
        switch ( type )
        {
            case CONFIGPROFILE:
                try
                {
                    ConfigurationProfile profile = null;
                    if ( deviceIsComputer )
                    {
                        profile = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID( install.getEntityId() );
                    }
                    else if ( deviceIsiOS )
                    {
                        profile = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID( install.getEntityId() );
                    }
                    jamfLog.debug( "Check scope: " + profile );
                    // An unknown or out-of-scope profile sends nothing and sets no error code.
                    if ( profile != null && profile.isInScope( target ) )
                    {
                        mdmTarget = null;

                        if ( deviceIsComputer )
                        {
                            // An OS X profile at level "computer" goes to the computer itself with
                            // a computer-level command. Any other level goes, with a user-level
                            // command, to the user push token for this computer and the item's
                            // username.
                            boolean isComputerLevel = ( (OSXConfigurationProfile) profile ).getLevel().equals( "computer" );
                            command = new MobileDeviceManagementCommand( isComputerLevel ? MDMCapableType.Computer : MDMCapableType.User );
                            mdmTarget = isComputerLevel ? getComputer() : UserPushToken.lookupUserTokensForDeviceAndUsername( getComputer(), install.getUsername() );

                        }
                        else if ( deviceIsiOS )
                        {
                            command = new MobileDeviceManagementCommand( MDMCapableType.iPhone );
                            mdmTarget = target.getMobileDevice();
                        }

                        // A missing target or one without a positive ID is only logged, leaving
                        // sendCommand false.
                        if ( mdmTarget == null || mdmTarget.getID() < 1 )
                        {
                            jamfLog.error( "Invalid install target: " + mdmTarget );
                        }
                        else
                        {
                            // The same request becomes RemoveProfile when isRemove is set. The
                            // profile ID and payload UUID identify the profile either way.
                            if ( install.isRemove() )
                            {
                                command.setCommand( MDMCommand.RemoveProfile );
                            }
                            else
                            {
                                command.setCommand( MDMCommand.InstallProfile );
                            }

                            command.setProfileID( profile.getID() );
                            command.setProfileUDID( profile.getPayloads().getPayloadUUID() );
                            sendCommand = true;
                        }
                    }
                }
                catch ( Exception e )
                {
                    // Any failure in the profile branch is only logged. The tail then builds the
                    // status from whatever the fields hold, with no error code.
                    jamfLog.error( "Error while handling Install MDM Action for config profile", e );
                }
                break;

            case APP:
                try
                {
                    // Apps go to the user channel on a computer and to the device channel on iOS.
                    command = new MobileDeviceManagementCommand( deviceIsComputer ? MDMCapableType.User : MDMCapableType.iPhone );
                    command.setCommand( MDMCommand.InstallApplication );


                    App appToInstall = null;
                    mdmTarget = null;

                    boolean hasDeviceLicense = false;
                    if ( deviceIsComputer )
                    {
                        mdmTarget = UserPushToken.lookupUserTokensForDeviceAndUsername( getComputer(), install.getUsername() );
                        appToInstall = MacAppHelper.getMacAppByID( install.getEntityId() );

                        command.setDeviceId( mdmTarget.getID() );

                        // These checks end the switch early with the app's store URL as the
                        // fallback. A break here leaves the switch, not just the try, so no
                        // license lookup or command follows.
                        if ( VersionUtils.isVersionLessThan( "10.9.0", computer.getOperatingSystemVersion() ) )
                        {
                            errorCode = ERROR_NOT_SUPPORTED;
                            url = appToInstall.getiTunesStoreURL();
                            break;
                        }

                        if ( !computer.isMDMCapable() )
                        {
                            errorCode = ERROR_NOT_MDM_CAPABLE;
                            url = appToInstall.getiTunesStoreURL();
                            break;
                        }

                        // The device-license check uses the app's Adam ID against this computer;
                        // the iOS branch checks it against the device.
                        hasDeviceLicense = VppDeviceAssignmentHelper.hasDeviceLicense( getComputer(), appToInstall.getAdamId() );
                    }
                    else if ( deviceIsiOS )
                    {
                        mdmTarget = target.getMobileDevice();
                        appToInstall = MobileDeviceAppHelper.getMobileDeviceAppByID( install.getEntityId() );
                        hasDeviceLicense = VppDeviceAssignmentHelper.hasDeviceLicense( (MobileDeviceShell) getDevice(), appToInstall.getAdamId() );
                    }


                    // A missing app or target, or an app out of scope for the target, is only
                    // logged, with no command and no error code.
                    if ( appToInstall == null || mdmTarget == null || !appToInstall.isInScope( target ) )
                    {
                        jamfLog.error( "Problem arranging app installation for Self Service. app: " + appToInstall + " target: " + mdmTarget );
                    }
                    else
                    {
                        // The app's ID goes in the profile ID slot; the tail reads it back through
                        // getProfileID when it deletes an errored iOS install.
                        command.setProfileID( appToInstall.getID() );
                        sendCommand = false;

                        // Delivery is chosen in this order. A device license sends the command. A
                        // user VPP license also sends it, but an outstanding invitation adds
                        // ERROR_VPP_LICENSE with the invitation URL, so the item reports ERROR
                        // even though a command is queued. A managed app sends the command. With
                        // no VPP codes, or on a computer whose 10.7.0 check is true, the store URL
                        // is returned with ERROR_NOT_PURCHASABLE. Otherwise the next VPP code URL
                        // is returned. Each break leaves the switch.
                        PurchaseMethod appPM = InstallApplication.getPurchaseMethodForUserAndApp( selfServiceUser, appToInstall.getiTunesID() );
                        if ( hasDeviceLicense )
                        {
                            sendCommand = true;
                            break;
                        }
                        else if ( appPM == PurchaseMethod.VPPLicense )
                        {
                            String invite = VPPInvitationUsageHelper.checkVppStatus( selfServiceUser, Long.valueOf( appToInstall.getiTunesID() ) );
                            if ( !StringUtils.isEmpty( invite ) )
                            {
                                errorCode = ERROR_VPP_LICENSE;
                                url = invite;
                            }
                            sendCommand = true;
                            break;
                        }
                        else if ( appToInstall.isDeployAsManagedApp() )
                        {
                            sendCommand = true;
                            break;
                        }
                        else if ( appToInstall.getVppCodes().isEmpty() || ( ( deviceIsComputer ) && VersionUtils.isVersionLessThan( "10.7.0", computer.getOperatingSystemVersion() ) ) )
                        {
                            url = appToInstall.getiTunesStoreURL();
                            errorCode = ERROR_NOT_PURCHASABLE;
                            break;
                        }
                        else
                        {
                            if ( deviceIsComputer )
                            {
                                url = MacAppHelper.getNextVppUrl( appToInstall.getID(), target.getComputer().getID(), selfServiceUser == null ? "" : selfServiceUser.getUsername() );
                            }
                            else if ( deviceIsiOS )
                            {
                                url = MobileDeviceAppHelper.getNextVppUrl( appToInstall.getID(), target.getMobileDevice().getID(), target.getUser().getUsername() );
                            }
                            // Worked case: an iOS app with no device license, no VPP license, not
                            // managed and with codes left ends here with errorCode 4000. The tail
                            // therefore marks the item ERROR and returns this URL under the key
                            // "url" without sending anything.
                            errorCode = ERROR_VPP_CODE;
                            break;
                        }
                    }
                }
                catch ( Exception e )
                {
                    jamfLog.error( "Error while handling Install MDM Action for app", e );
                }
                break;

            case E_BOOK:
                // The e-book is looked up outside the try. Only a NamingException from the scope
                // check is caught here, and both that and an out-of-scope book leave the switch
                // with nothing sent.
                EBook eBook = EBookHelper.getEBookByID( install.getEntityId() );
                try
                {
                    if ( !eBook.isInScope( target ) )
                    {
                        jamfLog.error( "Problem arranging e-book installation for Self Service. eBook: " + eBook + " target: " + target );
                        break;
                    }
                }
                catch ( NamingException e )
                {
                    jamfLog.error( "Error while handling Install MDM Action for e-book", e );
                    break;
                }
                // The target is set before the delivery choice so that a possible InstallMedia
                // command has a destination.
                if ( deviceIsComputer )
                {
                    mdmTarget = UserPushToken.lookupUserTokensForDeviceAndUsername( getComputer(), install.getUsername() );
                }
                else if ( deviceIsiOS )
                {
                    mdmTarget = target.getMobileDevice();
                }

                // An in-house e-book installs as managed media only on iOS, only when marked
                // managed and only when the device accepts a managed install. Otherwise the client
                // gets a URL from EBookHelper with ERROR_EBOOK.
                if ( eBook.isInHouse() )
                {
                    if ( !deviceIsComputer && ( eBook.isDeployAsManagedEbook() && eBook.canInstallAsManaged( target.getMobileDevice() ) ) )
                    {
                        command = new MobileDeviceManagementCommand( MDMCapableType.iPhone );
                        command.setCommand( MDMCommand.InstallMedia );
                        command.setProfileID( eBook.getID() );
                        sendCommand = true;
                    }
                    else
                    {
                        url = EBookHelper.getUrl( eBook, (AppleMDMCapable) ( deviceIsComputer ? target.getComputer() : target.getMobileDevice() ) );
                        errorCode = ERROR_EBOOK;
                    }
                }
                else
                {
                    // For a store e-book under a user VPP license with no outstanding invitation,
                    // the in-house rule applies: managed media or a URL with ERROR_EBOOK. An
                    // outstanding invitation instead returns its URL with ERROR_VPP_LICENSE.
                    PurchaseMethod pm = InstallApplication.getPurchaseMethodForUserAndApp( selfServiceUser, eBook.getITunesID() );
                    if ( pm == PurchaseMethod.VPPLicense )
                    {
                        String invite = VPPInvitationUsageHelper.checkVppStatus( selfServiceUser, Long.valueOf( eBook.getITunesID() ) );
                        if ( StringUtils.isEmpty( invite ) )
                        {
                            if ( !deviceIsComputer && ( eBook.isDeployAsManagedEbook() && eBook.canInstallAsManaged( target.getMobileDevice() ) ) )
                            {
                                command = new MobileDeviceManagementCommand( MDMCapableType.iPhone );
                                command.setCommand( MDMCommand.InstallMedia );
                                command.setProfileID( eBook.getID() );
                                sendCommand = true;
                            }
                            else
                            {
                                url = EBookHelper.getUrl( eBook, (AppleMDMCapable) ( deviceIsComputer ? target.getComputer() : target.getMobileDevice() ) );
                                errorCode = ERROR_EBOOK;
                            }
                        }
                        else
                        {
                            errorCode = ERROR_VPP_LICENSE;
                            url = invite;
                        }
                    }
                    else if ( eBook.getVppCodes().isEmpty() || ( !deviceIsiOS && ( !deviceIsComputer || VersionUtils.isVersionLessThan( "10.9.0", computer.getOperatingSystemVersion() ) ) ) )
                    {
                        url = EBookHelper.getUrl( eBook, (AppleMDMCapable) ( deviceIsComputer ? target.getComputer() : target.getMobileDevice() ) );
                        errorCode = ERROR_NOT_PURCHASABLE;
                    }
                    else
                    {
                        if ( deviceIsComputer )
                        {
                            url = EBookHelper.getNextVppUrl( eBook.getID(), target.getComputer(), selfServiceUser == null ? "" : selfServiceUser.getUsername() );
                        }
                        else if ( deviceIsiOS )
                        {
                            url = EBookHelper.getNextVppUrl( eBook.getID(), target.getMobileDevice(), target.getUser().getUsername() );
                        }
                        errorCode = ERROR_VPP_CODE;
                    }
                }
                break;
        }

        MDMStatus status = new MDMStatus();
        if ( sendCommand )
        {
            // A pending command of the same type, entity and target is reused rather than
            // duplicated. An errored pending app install on iOS is deleted so that a fresh one is
            // queued. Any other errored pending command is reused as is, so its error shows in
            // this item's status.
            MobileDeviceManagementCommand existingCommand = MDMHelper.pendingCommand( command.getCommand(), install.getEntityId(), mdmTarget );
            if ( existingCommand != null && CommandStatus.ERROR == MDMStatusAction.getCommandStatus( existingCommand.getApnsResultStatus() ) )
            {
                if ( existingCommand.getCommand() == MDMCommand.InstallApplication && deviceIsiOS )
                {
                    MDMHelper.deleteMobileDeviceAppInstallCommand( getDevice().getID(), existingCommand.getProfileID() );
                    existingCommand = null;
                }
            }

            if ( existingCommand == null )
            {
                jamfLog.debug( "Sending command" );
                command.setFromSelfService( true );
                // addToQueue returns a uuid per target. Only this one target is passed, so its
                // entry is the new command's uuid.
                Map<AppleMDMCapable, String> commands = MDMHelper.addToQueue( command, CollectionUtils.linkedListWithObjects( mdmTarget ), 0 );
                commandUuid = commands.get( mdmTarget );
            }
            else
            {
                //Already pending, mark it active
                commandUuid = existingCommand.getUuid();
                MDMHelper.markActive( CollectionUtils.linkedListWithObjects( existingCommand ), true );
                jamfLog.debug( "Command already pending" );
            }

            //Send push notification for target
            PushNotificationUtility.sendCheckInNotification( mdmTarget, false );
        }

        status.setCommandId( commandUuid );

        // The status is read back from the stored command even when nothing was sent. If no
        // command exists for the uuid, the item is ERROR. Otherwise its APNs result decides. On
        // ERROR, the command's own error code is used only when no code was set above, and its
        // localized description becomes the message.
        MobileDeviceManagementCommand sentCommand = MDMCommandHelper.readByUuid( commandUuid );

        if ( sentCommand == null )
        {
            status.setStatus( CommandStatus.ERROR );
        }
        else
        {
            status.setStatus( MDMStatusAction.getCommandStatus( sentCommand.getApnsResultStatus() ) );
            if ( status.getStatus() == CommandStatus.ERROR )
            {
                if ( errorCode == -1 )
                {
                    errorCode = sentCommand.getErrorCode();
                }
                errorMessage = sentCommand.getErrorLocalizedDescription();
            }
        }

        status.setErrorCode( errorCode );
        // This check runs after the stored result, so a code from 4000 up always wins. For
        // example, a VPP-license app with an invitation is queued yet reported as ERROR with code
        // 4004 and the invitation URL.
        if ( status.getErrorCode() >= ERROR_VPP_CODE )
        {
            status.setStatus( CommandStatus.ERROR );
        }
        status.setErrorMessage( errorMessage );

        if ( !StringUtils.isEmpty( url ) )
        {
            Metadata meta = new Metadata();
            meta.setKey( "url" );
            meta.setValue( url );
            status.getMetadata().add( meta );
        }

        // The entity ID and type are echoed from the request so the client can match the status to
        // its item.
        status.setEntityId( install.getEntityId() );
        status.setEntityType( install.getEntityType() );
        jamfLog.debug( "Installed command " + status.getCommandId() + " with status " + status.getStatus() + " " + status.getErrorCode() );
        return status;
    }

    public boolean isValidSignatureRequired()
    {
        return true;
    }

    public void verifyContent( boolean isSignatureValid ) throws JSSCommunicationException
    {
        // Every request needs a resolved device. A MobileDevice request also goes through
        // SelfServiceiOSActionRequestVerifier with the signature result, the request user and
        // whether credentials were provided; computers are checked only for presence.
        if ( getDevice() == null )
        {
            throw new DeviceNotFoundException();
        }

        if ( getDevice() instanceof MobileDevice )
        {
            SelfServiceiOSActionRequestVerifier.verify( isSignatureValid, getDevice(), getUser(), isCredentialsProvided() );
        }
    }


    /**
     * Loads the detailed computer lazily and caches it, but only for a ComputerShell device. Any
     * other device gets null on each call, and a null lookup is repeated on the next call.
     */
    private Computer getComputer()
    {
        if ( computer == null )
        {
            if ( getDevice() instanceof ComputerShell )
            {
                computer = ComputerHelper.lookupDetailedComputer( getDevice().getID() );
            }
        }
        return computer;
    }
}
