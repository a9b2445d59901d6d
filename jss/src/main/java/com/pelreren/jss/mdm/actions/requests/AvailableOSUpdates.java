/*
 * Handles a device's AvailableOSUpdates reply: loadPlist turns each dictionary in the
 * AvailableOSUpdates array into an AvailableUpdate, and processUpdate stores that list on iOS
 * devices before asking the OS update process manager tied to the command UUID for follow-up
 * commands. Computers store nothing but still count as success, so follow-up commands are created
 * for them too. AvailableUpdate can also be built from a database row, giving one shape for
 * updates read from a device or from storage.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates.OSUpdateProcessManager;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AvailableOSUpdates extends InventoryResponse
{
    private static final Logger jamfLog = Logger.getLogger(AvailableOSUpdates.class);

    /**
     * Set only by loadPlist, which replaces it with a fresh list on each call.
     */
    private List<AvailableUpdate> availableOSUpdates;

    public AvailableOSUpdates(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist)
    {
        super(mdmSignature, requestContent, device, plist);
    }


    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response)
    {
        // Stays false for any manageable type other than IOS and COMPUTER, since the switch has no
        // default, and that also skips the follow-up commands.
        boolean success = false;

        //Updates are only stored for iOS devices
        switch (getDevice().getManageableType())
        {
            case IOS:
                // The device is loaded again by ID instead of cast from getDevice(), giving a
                // MobileDevice whose stored update list can be replaced and saved.
                MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
                success = processAvailableUpdates(md);
                break;
            case COMPUTER:
                success = true;
                break;
        }

        //Queue any follow-up OS update commands
        if (success)
        {
            try
            {
                // The manager keyed by this reply's command UUID decides the next commands from
                // this response; when none is registered, the NotFound branch below leaves success
                // as it was.
                List<AbstractCommand> commands = OSUpdateProcessManager.managerFor(getCommandUUID()).continueFrom(this);
                for (AbstractCommand command : commands)
                {
                    // The &= keeps success false once any create fails while the remaining
                    // commands are still created; e.g. results true, false, true end as false.
                    success &= command.create(null);
                }
            }
            catch(SQLException e)
            {
                // A database error is logged but does not change success, so the method can still
                // return true.
                jamfLog.error("Error creating the next OS update command after " + getCommandUUID(), e);
            }
            catch(OSUpdateProcessManager.OSUpdateProcessManagerNotFound e)
            {
                //there doesn't need to be an OS update process manager if there isn't an os update process
                jamfLog.debug(e);
            }
        }

        return success;
    }

    private boolean processAvailableUpdates(MobileDevice md)
    {
        boolean success = true;

        // Clearing first makes the stored list match exactly what this reply reported; an empty
        // array leaves the device with no available updates.
        md.clearAvailableOsUpdates();
        for(AvailableUpdate au : getAvailableOsUpdates())
        {
            md.addAvailableOsUpdate(au);
        }
        // Only the software-updates part of the device is written, and its result becomes the
        // method's result.
        success = md.update(null, CRUDHelper.UpdateCriteria.SOFTWARE_UPDATES);

        return success;
    }


    public List<AvailableUpdate> getAvailableOsUpdates()
    {
        return this.availableOSUpdates;
    }

    @Override
    public MDMCommand getMDMCommand()
    {
        return MDMCommand.AvailableOSUpdates;
    }

    @Override
    public void loadPlist(Plist plist)
    {
        super.loadPlist(plist);
        // A new list per call, so a reused object never keeps updates from an earlier plist.
        this.availableOSUpdates = new ArrayList<AvailableUpdate>();

        Dict dictionary = plist.getDict();
        Array updates = dictionary.getArray("AvailableOSUpdates");

        for (Object o : updates)
        {
            // Entries that are not dictionaries are skipped without any error.
            if (o instanceof Dict)
            {
                availableOSUpdates.add(new AvailableUpdate((Dict) o));
            }
        }
    }



    public static class AvailableUpdate
    {
        private String productKey;
        private String humanReadableName;
        private String productName;
        private String version;
        private String build;
        private boolean isPreview;
        private long downloadSize;
        private long installSize;
        /**
         * Both constructors set this to an empty list and nothing here adds to it.
         */
        private List<String> appIdentifiersToClose = null;

        /**
         * These five flags are optional in the plist; their initial values are the defaults kept
         * when a key is absent, so allowsInstallLater is true unless the device says otherwise.
         */
        private boolean isCritical = false;
        private boolean isConfigurationDataUpdate = false;
        private boolean isFirmwareUpdate = false;
        private boolean restartRequired = false;
        private boolean allowsInstallLater = true;

        private AvailableUpdate(Dict dict)
        {
            // Missing values are normalized: a missing string becomes empty, a missing boolean
            // false and a missing size 0, so these getters never return null for plist-built
            // updates.
            this.productKey = getString(dict.getString("ProductKey"));
            this.humanReadableName = getString(dict.getString("HumanReadableName"));
            this.productName = getString(dict.getString("ProductName"));
            this.version = getString(dict.getString("Version"));
            this.build = getString(dict.getString("Build"));
            this.isPreview = getBoolean(dict.getBool("IsPreview"));
            this.downloadSize = getLong(dict.getInteger("DownloadSize"));
            this.installSize = getLong(dict.getInteger("InstallSize"));
            this.appIdentifiersToClose = new ArrayList<String>();

            //optional attributes keep their defaults when missing
            this.isCritical = dict.getBool("IsCritical") == null? this.isCritical : getBoolean(dict.getBool("IsCritical"));
            // Each ternary checks for the key first; e.g. AllowsInstallLater absent keeps true,
            // present as false sets false, and IsFirmwareUpdate absent keeps false.
            this.isConfigurationDataUpdate = dict.getBool("IsConfigurationDataUpdate") == null? this.isConfigurationDataUpdate
                                             : getBoolean(dict.getBool("IsConfigurationDataUpdate"));
            this.isFirmwareUpdate = dict.getBool("IsFirmwareUpdate") == null? this.isFirmwareUpdate
                                    : getBoolean(dict.getBool("IsFirmwareUpdate"));
            this.restartRequired = dict.getBool("RestartRequired") == null? this.restartRequired
                                   : getBoolean(dict.getBool("RestartRequired"));
            this.allowsInstallLater = dict.getBool("AllowsInstallLater") == null? this.allowsInstallLater
                                   : getBoolean(dict.getBool("AllowsInstallLater"));

        }

        public AvailableUpdate(ResultSet rs) throws SQLException
        {
            // Database form: string columns are taken as stored and can be null for SQL NULL,
            // unlike the plist form.
            this.productKey = rs.getString("product_key");
            this.humanReadableName = rs.getString("human_readable_name");
            this.productName = rs.getString("product_name");
            this.version = rs.getString("version");
            this.build = rs.getString("build");
            // Flags are stored as integers and only 1 counts as true; 0 or any other value gives
            // false.
            this.isPreview = rs.getInt("is_preview") == 1;
            // JDBC getLong returns 0 for a NULL column, matching the plist form's default size.
            this.downloadSize = rs.getLong("download_size");
            this.installSize = rs.getLong("install_size");
            this.appIdentifiersToClose = new ArrayList<String>();

            this.isCritical = rs.getInt("is_critical") == 1;
            this.isConfigurationDataUpdate = rs.getInt("is_configuration_data_update") == 1;
            this.isFirmwareUpdate = rs.getInt("is_firmware_update") == 1;
            this.restartRequired = rs.getInt("restart_required") == 1;
            this.allowsInstallLater = rs.getInt("allows_install_later") == 1;
        }


        public String getProductKey()
        {
            return productKey;
        }

        public String getHumanReadableName()
        {
            return humanReadableName;
        }

        public String getProductName()
        {
            return productName;
        }

        public String getVersion()
        {
            return version;
        }

        public String getBuild()
        {
            return build;
        }

        public boolean isPreview()
        {
            return isPreview;
        }

        public long getDownloadSize()
        {
            return downloadSize;
        }

        public long getInstallSize()
        {
            return installSize;
        }

        public List<String> getAppIdentifiersToClose()
        {
            return appIdentifiersToClose;
        }

        public boolean isCritical()
        {
            return isCritical;
        }

        public boolean isConfigurationDataUpdate()
        {
            return isConfigurationDataUpdate;
        }

        public boolean isFirmwareUpdate()
        {
            return isFirmwareUpdate;
        }

        public boolean isRestartRequired()
        {
            return restartRequired;
        }

        public boolean isAllowsInstallLater()
        {
            return allowsInstallLater;
        }

        private boolean getBoolean(Boolean bool)
        {
            // Null-safe unboxing: null maps to false instead of throwing.
            return bool != null && bool;
        }

        private String getString(String str)
        {
            return str == null? "" : str;
        }

        private long getLong(Long lng)
        {
            // Null maps to 0L so a missing integer key cannot break unboxing into the long fields.
            return lng == null? 0L : lng;
        }

    }
}
