/*
 * Holds the settings shared by deployable apps: store identity, managed-app and backup options,
 * per-app VPN, a daily sync time and volume purchase data, with subclasses supplying the rest.
 * Most members are plain accessors over fields that start at defaults, so an untouched app is type
 * Unknown, has no per-app VPN (UUID "-1") and no volume purchase admin account (-1). Setting the
 * store URL also sets the type. The numeric store ID comes from an explicit value or is parsed out
 * of that URL, and getAdamId reads it. Manifest URLs are built from the server's HTTPS base
 * obtained through SpringBridge.
 */
package com.pelreren.jss.objects.app;

import com.pelreren.jss.client.communication.actions.policy.DeployableFile;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.events.impl.AppEventLogEntry;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.Uploadable;
import com.pelreren.jss.objects.distributionserver.DistributionServerFileCapable;
import com.pelreren.jss.objects.mobiledeviceapp.ManagedAppConfiguration;
import com.pelreren.jss.objects.volumepurchasecode.VolumePurchaseCode;
import com.pelreren.jss.objects.volumepurchaseprogram.AdamIdable;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.NumberUtils;
import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public abstract class App extends SelfServiceObject implements Uploadable, DeployableFile, DistributionServerFileCapable, AdamIdable
{
    private static final Logger jamfLog = Logger.getLogger(App.class);

    private AppType type = AppType.Unknown;
    private String iTunesID = "";
    private String iTunesStoreURL = "";
    private boolean removeAppWhenMDMProfileIsRemoved = false;
    private boolean preventBackupOfAppData = false;
    private boolean keepDescriptionAndIconUpToDate = false;
    private String iTunesRegion = "US";
    /**
     * Read by getITunesSyncTimeCalendar as seconds since midnight.
     */
    private int iTunesSyncTime = 0;
    private String size = "";
    private boolean deployAsManagedApp = true;
    private ManagedAppConfiguration managedAppConfiguration = new ManagedAppConfiguration();
    /**
     * "-1" means no per-app VPN; isPerAppVpnConfigured compares against it, so any other string,
     * including an empty one, counts as configured.
     */
    private String perAppVpnUUID = "-1";
    private String seller = "";
    private String uniqueID = "";
    /**
     * The getter hands out this list itself, so changes a caller makes to it change this app's
     * codes.
     */
    private List<VolumePurchaseCode> vppCodes = new ArrayList<>();
    private int vppAdminAccountId = -1;
    private boolean assignVppDeviceBasedLicenses = false;

    public AppType getType()
    {
        return type;
    }

    public void setType(AppType type)
    {
        this.type = type;
    }

    /**
     * An explicitly set ID wins. Otherwise the ID is cut from the last path segment of the store
     * URL. A blank URL or a parse error gives an empty string.
     */
    public String getiTunesID()
    {
        if (StringUtils.isNotBlank(iTunesID))
        {
            return iTunesID;
        }

        if (StringUtils.isNotBlank(iTunesStoreURL))
        {
            try
            {
                // Example: ".../app/name/id123456789?mt=8" gives "/id123456789?mt=8". Skipping
                // past "id" leaves "123456789?mt=8", and dropping the query leaves "123456789".
                String numbericID = iTunesStoreURL.substring(iTunesStoreURL.lastIndexOf("/"));
                numbericID = numbericID.substring(numbericID.indexOf("id") + 2); // offset for the two chars in the string "id"
                // strip the query string, if the URL has one
                int queryIndex = numbericID.indexOf("?");
                if (queryIndex >= 0)
                {
                    numbericID = numbericID.substring(0, queryIndex);
                }
                return numbericID;
            }
            catch (Exception e)
            {
                // A URL with no "/" makes lastIndexOf return -1 and substring throw; that lands
                // here and yields an empty ID.
                jamfLog.warn("Error parsing iTunes ID: " + e.getLocalizedMessage());
                jamfLog.debug(e);
                return "";
            }
        }

        return "";

    }

    /*
    Do not call this unless you know what you are doing
     */
    public void setiTunesID(String iTunesID)
    {
        // Once this holds a non-blank value, getiTunesID and getAdamId ignore the store URL.
        this.iTunesID = iTunesID;
    }

    public String getiTunesStoreURL()
    {
        return iTunesStoreURL;
    }

    public void setiTunesStoreURL(String iTunesStoreURL)
    {
        this.iTunesStoreURL = iTunesStoreURL;

        // An empty URL marks the app InHouse and any other value marks it AppStore, overwriting
        // the earlier type. A caller that wants DEPQuickAdd or Unknown must call setType after
        // this.
        if (this.iTunesStoreURL.equals(""))
        {
            setType(AppType.InHouse);
        }
        else
        {
            setType(AppType.AppStore);
        }
    }

    /**
     * Generates the manifest URL used for installing the app on a device.
     *
     * @param deviceUDID the device to get the manifest for
     * @return manifest file URL
     */
    public String getManifestURL(String deviceUDID)
    {
        // Keyed by the app's ID, while getDEPQuickAddManifestURL uses the unique ID instead. Only
        // that ID is URL-encoded; the device UDID goes into the path as given.
        return SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/mobiledeviceappmanifest/"
                + deviceUDID + "/" + EncodingUtils.urlEncode(String.valueOf(getID())) + "/info.plist";
    }

    public String getDEPQuickAddManifestURL(String deviceUDID)
    {
        return SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() + "/depquickaddmanifest/" + deviceUDID + "/" + EncodingUtils.urlEncode(String.valueOf(getUniqueID())) + "/manifest.plist";
    }

    public boolean isRemoveAppWhenMDMProfileIsRemoved()
    {
        return removeAppWhenMDMProfileIsRemoved;
    }

    public boolean isPreventBackupOfAppData()
    {
        return preventBackupOfAppData;
    }

    public void setRemoveAppWhenMDMProfileIsRemoved(boolean removeAppWhenMDMProfileIsRemoved)
    {
        this.removeAppWhenMDMProfileIsRemoved = removeAppWhenMDMProfileIsRemoved;
    }

    public void setPreventBackupOfAppData(boolean preventBackupOfAppData)
    {
        this.preventBackupOfAppData = preventBackupOfAppData;
    }

    public void setKeepDescriptionAndIconUpToDate(boolean keepDescriptionAndIconUpToDate)
    {
        this.keepDescriptionAndIconUpToDate = keepDescriptionAndIconUpToDate;
    }

    public boolean keepDescriptionAndIconUpToDate()
    {
        return keepDescriptionAndIconUpToDate;
    }

    public void setITunesRegion(String iTunesRegion)
    {
        this.iTunesRegion = iTunesRegion;
    }

    public String getITunesRegion()
    {
        return iTunesRegion;
    }

    public GregorianCalendar getITunesSyncTimeCalendar()
    {
        // Example: 5400 seconds becomes 90 minutes, which sets hour 1 and minute 30.
        int syncTimeInMinutes = iTunesSyncTime / 60;
        // Only hour and minute are set. The date, seconds and milliseconds stay those of the
        // moment of the call.
        Calendar gc = GregorianCalendar.getInstance();
        gc.set(Calendar.HOUR_OF_DAY, syncTimeInMinutes / 60);
        gc.set(Calendar.MINUTE, syncTimeInMinutes % 60);
        return (GregorianCalendar) gc;
    }

    public void setITunesSyncTime(int iTunesSyncTime)
    {
        this.iTunesSyncTime = iTunesSyncTime;
    }

    public int getITunesSyncTime()
    {
        return iTunesSyncTime;
    }

    public String getUniqueID()
    {
        return uniqueID;
    }

    public void setUniqueID(String uniqueID)
    {
        this.uniqueID = uniqueID;
    }

    @Override
    public String getSize()
    {
        return size;
    }

    @Override
    public void setSize(String size)
    {
        this.size = size;
    }

    public boolean isDeployAsManagedApp()
    {
        return deployAsManagedApp;
    }

    public void setDeployAsManagedApp(boolean deployAsManagedApp)
    {
        this.deployAsManagedApp = deployAsManagedApp;
    }

    public boolean isManagedAppConfigurationValid()
    {
        // True only when the app deploys as managed and a configuration object is present,
        // whatever that configuration holds.
        return (isDeployAsManagedApp() && (managedAppConfiguration != null));
    }

    public ManagedAppConfiguration getManagedAppConfiguration()
    {
        return managedAppConfiguration;
    }

    public void setManagedAppConfiguration(ManagedAppConfiguration managedAppConfiguration)
    {
        this.managedAppConfiguration = managedAppConfiguration;
    }

    public String getPerAppVpnUUID()
    {
        return perAppVpnUUID;
    }

    public void setPerAppVpnUUID(String perAppVpnUUID)
    {
        this.perAppVpnUUID = perAppVpnUUID;
    }

    public boolean isPerAppVpnConfigured()
    {
        return !perAppVpnUUID.equals("-1");
    }

    /**
     * Numeric codes for app types, mapped back to constants through fromValue.
     */
    public static enum AppType
    {
        Unknown(0),
        AppStore(1),
        InHouse(2),
        DEPQuickAdd(3);

        /**
         * Filled during class initialization, after the constants exist, so EnumSet.allOf sees all
         * four. fromValue gives null for any code without a constant, such as 7.
         */
        private static final Map<Integer, AppType> lookup = getLookupMap();
        private final Integer value;

        private AppType(Integer value)
        {
            this.value = value;
        }

        private static Map<Integer, AppType> getLookupMap()
        {
            Map<Integer, AppType> tempLookup = new HashMap<Integer, AppType>();
            for (AppType enumVal : EnumSet.allOf(AppType.class))
                tempLookup.put(enumVal.getValue(), enumVal);
            return tempLookup;
        }

        public Integer getValue()
        {
            return value;
        }

        public static AppType fromValue(Integer value)
        {
            return lookup.get(value);
        }
    }

    public String getSeller()
    {
        return seller;
    }

    public void setSeller(String seller)
    {
        this.seller = seller;
    }

    public List<VolumePurchaseCode> getVppCodes()
    {
        return vppCodes;
    }

    public void setVppCodes(List<VolumePurchaseCode> vppCodes)
    {
        this.vppCodes = vppCodes;
    }

    @Override
    public AppEventLogEntry buildEvent(DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable target)
    {
        return new AppEventLogEntry(this, eventTimestamp, eventLogType, eventLogStatus, target);
    }

    @Override
    public long getAdamId()
    {
        // Uses getiTunesID, so an app with only a store URL gets the number parsed from that URL.
        return NumberUtils.toLong(getiTunesID());
    }

    public int getVppAdminAccountId()
    {
        return vppAdminAccountId;
    }

    public void setVppAdminAccountId(int vppAdminAccountId)
    {
        this.vppAdminAccountId = vppAdminAccountId;
    }

    public boolean isAssignVppDeviceBasedLicenses()
    {
        return assignVppDeviceBasedLicenses;
    }

    public void setAssignVppDeviceBasedLicenses(boolean assignVppDeviceBasedLicenses)
    {
        this.assignVppDeviceBasedLicenses = assignVppDeviceBasedLicenses;
    }
}
