/*
 * Stores and caches the mobile device self service settings and builds the MDM commands and the
 * app record used to push the self service web clip or app to devices. The settings live as one
 * row in mobile_device_self_service: read takes the first row, update truncates the table and
 * inserts the row again, and create and delete return false. refresh reloads the settings and the
 * app record into static fields, which getMobileDeviceSelfService and
 * getMobileDeviceSelfServiceApp return. When a saved object is flagged for resend, update hands it
 * to MobileDeviceSelfServiceCommandSenderRunnable on the thread pool. The app record takes its App
 * Store IDs from an optional XML config file and carries a managed configuration plist.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.dependency.DependsOn;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.globalmanagement.jssserverurl.JSSServerURLHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.ManagedAppConfiguration;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.threading.ThreadPool;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

@DependsOn( {JSSServerURLHelper.class} )
public class MobileDeviceSelfServiceHelper extends CRUDHelper<MobileDeviceSelfService>
{
    private static Logger jamfLog = Logger.getLogger( MobileDeviceSelfServiceHelper.class );

    public MobileDeviceSelfServiceHelper()
    {
        super(new MobileDeviceSelfService());
    }

    // ***** CLASS VARIABLES *****
    private static MobileDeviceSelfService mobileDeviceSelfService = null;
    // The cached app record is built by refresh, or on first access through
    // getMobileDeviceSelfServiceApp.
    private static MobileDeviceApp selfServiceApp = null;
    // getMDSSAppInfo looks up this file name through ServerUtils.getConfigXMLFile.
    private static String mdssAppInfoFile = "MobileDeviceSelfServiceAppInformation.xml";

    @Override
    protected boolean create( MobileDeviceSelfService object )
    {
        // Settings are never created as a separate object; update writes the only row.
        return false;
    }

    @Override
    protected MobileDeviceSelfService read( int id )
    {
        //There should only be one of these.  Loading that one as a 'read'
        MobileDeviceSelfService selfServiceWebClip = new MobileDeviceSelfService();

        // id is ignored. The first row of the table is the settings.
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String STATEMENT_SELECT = "SELECT * FROM mobile_device_self_service";
            ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);

            rs = DataSource.executeQuery(ps);
            // With no row, or when the query or row parsing fails, the default
            // MobileDeviceSelfService is returned, so this method never returns null.
            if (rs.next()) {
                selfServiceWebClip = new MobileDeviceSelfService(rs);
            }

        }catch (Exception e) {
            jamfLog.error(e,e);
            return selfServiceWebClip;
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        return selfServiceWebClip;
    }

    @Override
    protected boolean update( MobileDeviceSelfService mobileDeviceSelfService )
    {
        PreparedStatement ps = null;
        try {
            String STATEMENT_TRUNCATE = "TRUNCATE mobile_device_self_service";
            // The table is emptied first so that the following insert leaves it holding a single
            // row.
            ps = DataSource.prepareStatementForExecute(STATEMENT_TRUNCATE);
            DataSource.execute(ps);

            String STATEMENT_UPDATE = "INSERT INTO mobile_device_self_service "+
                    " (self_service_install_type, require_users_to_log_in, show_install_all_button, prompt_users_to_update_mdm_profile, allow_external_app_updates, allow_internal_app_updates, user_login_level, allow_webclip_access) VALUES" +
                    " (?, ?, ?, ?, ?, ?, ?, ?)";
            ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
            // Booleans are stored as 1 or 0, and the parameter positions must match the column
            // list above.
            ps.setInt( 1, mobileDeviceSelfService.getSelfServiceType().getDBValue() );
            ps.setInt(2, mobileDeviceSelfService.isRequireUsersToLogin() ? 1 : 0);
            ps.setInt(3, mobileDeviceSelfService.isShowInstallAllButton() ? 1 : 0);
            ps.setInt(4, mobileDeviceSelfService.isPromptToUpdateMDMProfile() ? 1 : 0);
            ps.setInt(5, mobileDeviceSelfService.isAllowExternalAppUpdates() ? 1 : 0);
            ps.setInt(6, mobileDeviceSelfService.isAllowInternalAppUpdates() ? 1 : 0);
            ps.setInt(7, mobileDeviceSelfService.getUserLoginLevel());
            ps.setInt(8, mobileDeviceSelfService.isAllowWebclipAccess() ? 1 : 0);

            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e,e);
            return false;
        } finally {
            DataSource.closeStatement(ps);
        }

        // The resend runs asynchronously. The flag is then cleared, so the next update queues
        // commands only if the flag is set again. When the database write fails, the method has
        // already returned false and the flag stays set.
        if ( mobileDeviceSelfService.isRequiresResend() )
        {
            ThreadPool.submit( new MobileDeviceSelfServiceCommandSenderRunnable( mobileDeviceSelfService ) );
        }
        mobileDeviceSelfService.setRequiresResend( false );

        return true;
    }

    @Override
    protected boolean delete( MobileDeviceSelfService object )
    {
        return false;
    }

    @Override
    public void refresh()
    {
        // read ignores its id, so passing 0 on a new helper just loads the single settings row
        // before super.refresh runs.
        mobileDeviceSelfService = new MobileDeviceSelfServiceHelper().read(0);
        selfServiceApp = generateMobileDeviceSelfServiceApp();
        
        super.refresh();
    }

    // ***** CLASS METHODS *****

    /**
     * Gets the cached MobileDeviceSelfService settings, loaded on refresh.
     *
     * @return Returns the MobileDeviceSelfService denoting the current installation method
     */
    public static synchronized MobileDeviceSelfService getMobileDeviceSelfService()
    {
        // This returns null until refresh has run at least once.
        return mobileDeviceSelfService;
    }

    @SuppressWarnings( {"UnusedDeclaration"} )
    public static void addWebclipInstallToQueue(MobileDeviceShell md)
    {
        // These single-device wrappers queue the same commands that the runnable queues in bulk,
        // with the same third argument of 0.
        MDMHelper.addToQueue(getWebClipInstallCommand(), Collections.singletonList(md), 0);
    }

    @SuppressWarnings( {"UnusedDeclaration"} )
    public static void addWebclipRemovalToQueue(MobileDeviceShell md)
    {
        MDMHelper.addToQueue(getWebClipRemoveCommand(), Collections.singletonList(md), 0);
    }

    @SuppressWarnings( {"UnusedDeclaration"} )
    public static void addAppInstallToQueue(MobileDeviceShell md)
    {
        MDMHelper.addToQueue(getSSAppInstallCommand(), Collections.singletonList(md), 0);
    }

    @SuppressWarnings( {"UnusedDeclaration"} )
    public static void addAppRemovalToQueue(MobileDeviceShell md)
    {
        MDMHelper.addToQueue(getSSAppRemoveCommand(), Collections.singletonList(md), 0);
    }

    protected static MobileDeviceManagementCommand getWebClipInstallCommand()
    {
        // Each call builds a new command object, so callers can change it without affecting other
        // queued commands.
        MobileDeviceManagementCommand webClip = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
        webClip.setCommand(MDMCommand.InstallProfile);
        webClip.setProfileID(MDMConstants.INSTALL_SELF_SERVICE_WEB_CLIP);
        return webClip;
    }

    protected static MobileDeviceManagementCommand getWebClipRemoveCommand()
    {
        MobileDeviceManagementCommand webClip = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
        webClip.setCommand(MDMCommand.RemoveProfile);
        // Removal names the profile by its identifier and also carries the same profile ID that
        // the install uses.
        webClip.setProfileUDID("com.pelreren.selfservicewebclip");
        webClip.setProfileID(MDMConstants.INSTALL_SELF_SERVICE_WEB_CLIP);
        return webClip;
    }

    protected static MobileDeviceManagementCommand getSSAppInstallCommand()
    {
        MobileDeviceManagementCommand ssApp  = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
        // App install and app removal share the INSTALL_SELF_SERVICE_APP profile ID and differ
        // only in the command.
        ssApp.setCommand(MDMCommand.InstallApplication);
        ssApp.setProfileID(MDMConstants.INSTALL_SELF_SERVICE_APP);
        return ssApp;
    }

    protected static MobileDeviceManagementCommand getSSAppRemoveCommand()
    {
        MobileDeviceManagementCommand ssApp  = new MobileDeviceManagementCommand(MDMCapableType.iPhone);
        ssApp.setCommand(MDMCommand.RemoveApplication);
        ssApp.setProfileID(MDMConstants.INSTALL_SELF_SERVICE_APP);
        return ssApp;
    }

    @SuppressWarnings("deprecation")
    public static MobileDeviceSelfServiceAppStoreInformation getMDSSAppInfo( )
    {
        // The defaults are returned unchanged when no config file is found or when unmarshalling
        // fails; the failure is logged.
        MobileDeviceSelfServiceAppStoreInformation info = new MobileDeviceSelfServiceAppStoreInformation();

        try
        {
            File configFile = ServerUtils.getConfigXMLFile(mdssAppInfoFile);

            if(configFile == null)
            {
                return info;
            }

            // A new JAXBContext is created on each call, and the unmarshalled object replaces the
            // defaults.
            JAXBContext context = JAXBContext.newInstance(MobileDeviceSelfServiceAppStoreInformation.class);

            Unmarshaller unmarsh = context.createUnmarshaller();
            info = (MobileDeviceSelfServiceAppStoreInformation) unmarsh.unmarshal( configFile );
        } catch (Exception e)
        {
            jamfLog.error("Error reading Self Service App Store information from file", e);
        }
        return info;
    }

    public static MobileDeviceApp getMobileDeviceSelfServiceApp()
    {
        // Lazy creation covers calls made before refresh has filled the cache.
        if(selfServiceApp == null)
        {
            selfServiceApp = generateMobileDeviceSelfServiceApp();
        }
        return selfServiceApp;
    }

    @SuppressWarnings({"StringConcatenationMissingWhitespace"})
    private static MobileDeviceApp generateMobileDeviceSelfServiceApp()
    {
        // Builds an in-memory App Store app record from the config IDs, with fixed deployment
        // settings and scope set to all mobile devices.
        MobileDeviceApp app = new MobileDeviceApp();
        MobileDeviceSelfServiceAppStoreInformation info = getMDSSAppInfo();

        // use the dummy object to config the fake app
        app.setID(-5);
        app.setiTunesID(info.getAdamID());
        app.setBundleID(info.getBundleID());
        app.setDeployAsManagedApp(true);
        app.setDeployedViaSelfService(false);
        app.setRemoveAppWhenMDMProfileIsRemoved(true);
        app.setPreventBackupOfAppData(false);
        app.setKeepDescriptionAndIconUpToDate(false);
        app.setAllMobileDevices( true );
        app.setType( App.AppType.AppStore );
        app.setSize("500");

        // With the LocalSSApp debug option, the record becomes an in-house app hosted at the
        // server's HTTPS URL under /bin/, using the URL-encoded name of a local
        // selfserviceios-*.ipa file. Any error is logged at debug level, and the record keeps
        // whatever was set before the failure.
        if ( ServerUtils.getJAMFDebugOption( ServerUtils.DebugOptions.LocalSSApp ) )
        {
            try
            {
                jamfLog.debug("LocalSSApp enabled");
                String fileName = EncodingUtils.urlEncode(getDebugSSAppFile(app));
                jamfLog.debug("Debug SS filename: " + fileName);
                app.setType( App.AppType.InHouse );
                app.setHostingLocation( MobileDeviceApp.HOSTED_EXTNERALLY );
                app.setExternalURL(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/bin/" +fileName);
            }
            catch( Exception e )
            {
                jamfLog.debug("error reading debug ipa",e);
            }

        }

        // Free status and the managed configuration are applied after the debug branch, so they
        // hold in both modes.
        app.setFree( true );
        app.setManagedAppConfiguration( getManagedAppConfiguration() );
        return app;
    }

    private static String getDebugSSAppFile(MobileDeviceApp app) throws FileNotFoundException
    {
        String fileName ="";

        // Takes the first file in the bin folder that FileUtils.startsWith matches with this
        // prefix and suffix. The file and the app record are passed to unpackIPA, and only the
        // file name is returned.
        File ipaFile = FileUtils.startsWith(ServerUtils.getBinFolder(), "selfserviceios-",".ipa")[0];
        MobileDeviceAppHelper.unpackIPA(new FileInputStream(ipaFile), app);
        fileName = ipaFile.getName();

        return fileName;
    }

    public static ManagedAppConfiguration getManagedAppConfiguration()
    {
        // The main dictionary holds the server's HTTPS URL plus device fields stored as literal
        // $-prefixed text. A nested dictionary holds one EyesUp entry made of three such tokens.
        DefaultData mainDict = new DefaultData();

        mainDict.put("JSS_URL", SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps());
        mainDict.put("INVITATION_STRING", "$MOBILEDEVICEAPPINVITE");
        mainDict.put("SERIAL_NUMBER", "$SERIALNUMBER");
        mainDict.put("UDID", "$UDID");
        mainDict.put("MAC_ADDRESS", "$MACADDRESS");
        mainDict.put("JSS_ID", "$JSSID");
        mainDict.put("DEVICE_NAME", "$DEVICENAME");

        DefaultData casperFocusCommandsDict = new DefaultData();

        DefaultData eyesUpDict = new DefaultData();
        eyesUpDict.put("ShouldLockApp", "$SHOULD_LOCK_APP");
        eyesUpDict.put("EyesUpString", "$EYES_UP_STRING");
        eyesUpDict.put("EyesUpExpires", "$EYES_UP_EXPIRES");

        casperFocusCommandsDict.put("EyesUp", eyesUpDict);

        mainDict.put("com.pelreren.casperfocus", casperFocusCommandsDict);

        // Only the dict element of the serialized XML becomes the configuration plist.
        String xml = formatDefaultDataToXMLString(mainDict);
        jamfLog.debug("Self service app managed config: \n" + xml);

        ManagedAppConfiguration mac = new ManagedAppConfiguration();
        mac.setConfigurationPlist(xml);

        return mac;
    }

    private static String formatDefaultDataToXMLString(DefaultData map)
    {
        String xmlString = map.toXML();
        // Adding 7 moves past the seven characters of "</dict>". For
        // "<plist><dict>…</dict></plist>" the result runs from the first "<dict>" through the last
        // "</dict>", which drops the outer wrapper and keeps any nested dictionaries.
        return xmlString.substring(xmlString.indexOf("<dict>"), xmlString.lastIndexOf("</dict>") + 7);
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric()
    {
        // No frequency metrics are produced for these settings, so callers receive null.
        return null;
    }
}
