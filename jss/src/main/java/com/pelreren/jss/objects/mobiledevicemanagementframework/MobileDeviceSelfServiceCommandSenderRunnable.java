/*
 * Compares the new self service settings with each managed, non-personal iOS device that can
 * install managed apps, and queues the MDM commands that bring the device in line. run passes the
 * settings given at construction to sendCommands. sendCommands sorts devices into four lists: web
 * clip install, web clip removal, app install and app removal. Each list is queued with its
 * matching command from MobileDeviceSelfServiceHelper, and then every device in any list is sent a
 * check-in push. Devices below iOS 7 only get web clip commands; newer devices can get both a web
 * clip command and an app command in one pass.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfService.MobileDeviceSelfServiceType;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.threading.PriorityRunnable;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class MobileDeviceSelfServiceCommandSenderRunnable extends PriorityRunnable
{
    private static final Logger jamfLog = Logger.getLogger( MobileDeviceSelfServiceCommandSenderRunnable.class );
    /**
     * These are the settings saved by the helper's update, which are read once when run is called.
     */
    private MobileDeviceSelfService mobileDeviceSelfService = null;

    public MobileDeviceSelfServiceCommandSenderRunnable( MobileDeviceSelfService mobileDeviceSelfService )
    {
        this.mobileDeviceSelfService = mobileDeviceSelfService;
    }

    @Override
    public void run()
    {
        sendCommands(mobileDeviceSelfService);
    }
    /**
     * Each device is checked against the settings once. Lists are filled in device order, and a
     * device lands in at most one web clip list and at most one app list.
     */
    protected void sendCommands(MobileDeviceSelfService newMdssSettings)
    {
        List<MobileDevice> webClipInstallDevices = new ArrayList<MobileDevice>();
        List<MobileDevice> webClipRemoveDevices = new ArrayList<MobileDevice>();
        List<MobileDevice> ssAppInstallDevices = new ArrayList<MobileDevice>();
        List<MobileDevice> ssAppRemoveDevices = new ArrayList<MobileDevice>();

        // loop over all mdm capable iOS devices and compare them to the new settings
        List<? extends MobileDevice> devices = MobileIOSDeviceHelper.getInstance().getManagedDevices();
        for (MobileDevice mobileDevice : devices)
        {
            // skip personal devices
            if ( !mobileDevice.isPersonal() )
            {
                if(mobileDevice.isInstallManagedApplicationCapable())
                {
                    // Read the full device to get its web clip and self service app state
                    mobileDevice = MobileDeviceHelper.getDefaultInstance().getDevice(mobileDevice.getID());
                    // Before iOS 7, the type SelfServiceApp with no clip installed queues a clip
                    // install, and the type None with a clip installed queues a removal. When
                    // isInstallWebClip is true, the device is added even if a clip is already
                    // present. Any other case queues nothing.
                    if(MDMHelper.isBeforeIos7(mobileDevice)) //<7
                    {
                        //Devices before iOS 7 get the web clip when the self service app is selected.
                        if(newMdssSettings.isInstallWebClip() || (newMdssSettings.isInstallSelfServiceApp() && !mobileDevice.isWebclipInstalled()))
                        {
                            webClipInstallDevices.add(mobileDevice);
                        }
                        else if (mobileDevice.isWebclipInstalled() && newMdssSettings.getSelfServiceType() == MobileDeviceSelfServiceType.None)
                        {
                            webClipRemoveDevices.add(mobileDevice);
                        }
                    }
                    else //>=7
                    {
                        //Install webClip
                        if(newMdssSettings.isInstallWebClip() && !mobileDevice.isWebclipInstalled())
                        {
                            webClipInstallDevices.add(mobileDevice);
                        }
                        //remove webClip
                        else if(newMdssSettings.getSelfServiceType() != MobileDeviceSelfServiceType.WebClip && mobileDevice.isWebclipInstalled())
                        {
                            // Any type other than WebClip removes an installed clip. So switching
                            // to SelfServiceApp on iOS 7 or later removes the clip and installs
                            // the app in the same pass.
                            webClipRemoveDevices.add(mobileDevice);
                        }

                        //Install SelfServiceApp
                        if(newMdssSettings.getSelfServiceType() == MobileDeviceSelfServiceType.SelfServiceApp && !mobileDevice.isSelfServiceAppInstalled())
                        {
                            ssAppInstallDevices.add(mobileDevice);
                        }
                        //remove SelfServiceApp
                        else if(newMdssSettings.getSelfServiceType() != MobileDeviceSelfServiceType.SelfServiceApp && mobileDevice.isSelfServiceAppInstalled())
                        {
                            //Don't remove self service if it is scoped to the device.
                            if(!selfServiceAppIsScopedToDevice(mobileDevice))
                            {
                                // Removal is skipped when a regular app deployment already scopes
                                // the same bundle ID to this device.
                                ssAppRemoveDevices.add(mobileDevice);
                            }
                        }
                    }
                }
            }
        }

        // add the commands to the queue
        MDMHelper.addToQueue(MobileDeviceSelfServiceHelper.getWebClipInstallCommand(), webClipInstallDevices, 0);
        // All four lists are queued even when empty, each with a newly built command and a third
        // argument of 0.
        MDMHelper.addToQueue(MobileDeviceSelfServiceHelper.getWebClipRemoveCommand(), webClipRemoveDevices, 0);
        MDMHelper.addToQueue(MobileDeviceSelfServiceHelper.getSSAppInstallCommand(), ssAppInstallDevices, 0);
        MDMHelper.addToQueue(MobileDeviceSelfServiceHelper.getSSAppRemoveCommand(), ssAppRemoveDevices, 0);
        
        // poke all of the affected devices
        List<MobileDevice> devicesForPush = new ArrayList<MobileDevice>();
        // A device in both a web clip list and an app list appears twice in this combined list.
        devicesForPush.addAll(webClipInstallDevices);
        devicesForPush.addAll(webClipRemoveDevices);
        devicesForPush.addAll(ssAppInstallDevices);
        devicesForPush.addAll(ssAppRemoveDevices);

        // If no device needed a change, no push is sent.
        if(!devicesForPush.isEmpty())
            PushNotificationUtility.sendCheckInNotifications(devicesForPush, true);
    }

    /**
     * Returns true when any app in scope for the device has the self service app's bundle ID. A
     * NamingException while loading apps is logged and leaves the list empty, so the result is
     * false and removal goes ahead.
     */
    private boolean selfServiceAppIsScopedToDevice(MobileDevice mobileDevice)
    {
        List<MobileDeviceApp> scopedApps = new ArrayList<MobileDeviceApp>();
        try {
            scopedApps.addAll(DeployableObject.getInScope(mobileDevice, MobileDeviceAppHelper.getMobileDeviceApps()));
        } catch (NamingException e) {
            jamfLog.error("",e);
        }

        for (MobileDeviceApp app : scopedApps)
        {
            // Return true only if the app is the self service app.
            if (app.getBundleID().equals(MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp().getBundleID()))
                return true;
        }
        return false;
    }
}
