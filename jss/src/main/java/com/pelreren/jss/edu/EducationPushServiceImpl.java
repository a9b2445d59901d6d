/*
 * Keeps each device's education profile in step with what the profile factory produces, by queuing
 * MDM install or remove commands. queueMobileDeviceUpdate puts a device id in a delay queue, and a
 * worker thread running process() takes due ids one at a time and decides per device whether to
 * install, remove or do nothing. An install is skipped when the hash of the new Education payload
 * equals the hash the lookup service returns for the device. enableAll and disableAll work in bulk
 * instead: under a shared lock they clear pending edu profile commands and queue one install or
 * remove for a set of devices.
 */
package com.pelreren.jss.edu;

import com.pelreren.VersionUtils;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;
import com.pelreren.jss.mdm.ipcu.payloads.education.Education;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.iosdevice.IOSDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceInstalledProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandAttributes;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMConstants;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.AbstractCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.CommandFactory;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.InstallProfileCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.commands.RemoveProfileCommand;
import com.pelreren.jss.utils.ResettingDelayQueue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class EducationPushServiceImpl implements EducationPushService
{
    private static final Logger jamfLog = Logger.getLogger(EducationPushServiceImpl.class);

    /**
     * Filled by queueMobileDeviceUpdate and drained by process() through take().
     */
    private ResettingDelayQueue<MobileDeviceIdEntry> mobileDeviceUpdateQueue = new ResettingDelayQueue<>();

    /**
     * Held by enableAll and disableAll so that one bulk toggle's clearing of pending commands and
     * queuing of new ones does not interleave with the other's.
     */
    private final ReentrantLock toggleLock = new ReentrantLock();

    private static final int DEFAULT_DEVICE_DELAY_SECONDS = 10;

    /**
     * Package-visible and non-final, so code in this package can replace them; the factory decides
     * whether a profile is in scope and the lookup service supplies the device's current hash.
     */
    EducationProfileFactory educationProfileFactory = EducationProfileFactoryImpl.getInstance();
    EducationLookupService educationLookupService = new EducationLookupServiceImpl();

    @Override
    public void queueMobileDeviceUpdate(int mobileDeviceId)
    {
        // The delay setting is read on each call, so with the default of 10 seconds the entry
        // falls due 10000 ms after it is constructed.
        mobileDeviceUpdateQueue.put(
            new MobileDeviceIdEntry(
                mobileDeviceId,
                TimeUnit.SECONDS.toMillis(
                    Knobs.getIntegerValue(
                        SettingsKeys.EDU_PROFILE_DEVICE_PUSH_DELAY_SECONDS,
                        DEFAULT_DEVICE_DELAY_SECONDS
                    )
                )
            )
        );
    }

    @Override
    public void process()
    {
        // Occupies the calling thread until it is interrupted, since each iteration waits in
        // take() for the next due entry.
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                process(mobileDeviceUpdateQueue.take());
                jamfLog.debug("Processed edu device " + this.mobileDeviceUpdateQueue.size() + " remaining");
            }
            catch (InterruptedException e)
            {
                // Throwing InterruptedException clears the interrupt status, so it is set again
                // for callers before the loop exits.
                Thread.currentThread().interrupt();
                break;
            }
            catch (Exception e)
            {
                // Any other failure drops only this device's update; the loop goes on serving the
                // rest of the queue.
                jamfLog.error("Error processing edu device update ... skipping update", e);
            }
        }
    }

    @Override
    public void disableAll()
    {
        try
        {
            // Locking before the clear stops a concurrent enableAll from queuing installs between
            // this clear and the removes queued below.
            toggleLock.lock();
            MDMHelper.removeAllPendingEduProfileCommands();
            // Targets only devices whose most recent inventory report lists an installed profile
            // with the edu payload identifier; the set collapses duplicate rows from the join to
            // one id per device.
            Set<Integer> mdIds = DataSource.runSelect(
                "SELECT mobile_devices_denormalized.mobile_device_id " +
                "FROM mobile_devices_denormalized " +
                "JOIN mobile_device_installed_profiles " +
                  "ON mobile_device_installed_profiles.report_id = mobile_devices_denormalized.last_report_id " +
                "WHERE mobile_device_installed_profiles.payload_identifier = ? " ,
                jamfLog,
                new RsFunction<Set<Integer>>()
                {
                    public Set<Integer> apply(ResultSet rs) throws SQLException
                    {
                        HashSet<Integer> ids = new HashSet<>();
                        while (rs.next())
                        {
                            ids.add(rs.getInt("mobile_device_id"));
                        }
                        return ids;
                    }
                },
                "com.pelreren.education.Profile"
            );

            queueCommands(
                new RemoveProfileCommand(MDMCapableType.iPhone),
                mdIds
            );
        }
        finally
        {
            toggleLock.unlock();
        }
    }

    /**
     * Shared by enableAll and disableAll: stamps the edu profile ID and identifier on one command
     * object, loads shells for the ids, filters them by OS version and hands the rest to the MDM
     * queue.
     */
    private void queueCommands(MobileDeviceManagementCommand command, Set<Integer> mdIds)
    {
        command.setProfileID(MDMConstants.INSTALL_PROFILE_EDU);
        command.setProfileUDID("com.pelreren.education");

        List<MobileDeviceShell> shells = MobileDeviceHelper.getDefaultInstance().getDeviceShells(mdIds);
        // Removing through the iterator lets shells be dropped mid-walk; removing through the list
        // inside a for-each loop would throw ConcurrentModificationException.
        Iterator<MobileDeviceShell> shellIt = shells.iterator();
        while (shellIt.hasNext())
        {
            MobileDeviceShell shell = shellIt.next();
            // Shells for which isVersionLessThan("9.3", osVersion) is true are dropped, so those
            // devices get no command from this path.
            if (VersionUtils.isVersionLessThan("9.3", shell.getOperatingSystemVersion()))
            {
                shellIt.remove();
            }
        }

        //noinspection unchecked
        MDMHelper.addToQueue(command, shells, 0);
    }

    /**
     * No scope check or hash comparison happens here, unlike the per-device path: each shell that
     * passes the version filter gets an install.
     */
    @Override
    public void enableAll(Set<Integer> mdIds)
    {
        try
        {
            toggleLock.lock();
            MDMHelper.removeAllPendingEduProfileCommands();
            queueCommands(new InstallProfileCommand(MDMCapableType.iPhone), mdIds);
        }
        finally
        {
            toggleLock.unlock();
        }
    }

    /**
     * Skips a device that no longer exists or already has a pending edu InstallProfile, so
     * repeated updates for one device do not stack install commands.
     */
    private void process(MobileDeviceIdEntry mobileDeviceIdEntry)
    {
        jamfLog.debug("Determining if edu profile should be sent to device:  " + mobileDeviceIdEntry.getId());

        MobileDevice device = IOSDeviceHelper.getDefaultInstance().getMobileDeviceByID(mobileDeviceIdEntry.getId());
        boolean pending = device == null ? false :  MDMHelper.commandIsPending(MDMCommand.InstallProfile, MDMConstants.INSTALL_PROFILE_EDU, device);

        jamfLog.debug("Device " + (device == null ? "null" : device.getID()) + " has " + (pending ? "pending" : "no pending") + " commands.");

        if (device != null && !pending)
        {
            queueProfileCommand(device);
        }
    }

    /**
     * A null profile from the factory means no edu profile is in scope for the device, which leads
     * to the remove path.
     */
    private void queueProfileCommand(MobileDevice device)
    {
        if (device != null)
        {
            IOSConfigurationProfile profile = educationProfileFactory.createProfile(device);

            if (profile == null)
            {
                jamfLog.debug("No edu profile in scope. Checking if profile should be removed from " + device.getID());

                queueRemoveProfileCommand(device);
            }
            else
            {
                jamfLog.debug("Edu profile is in scope. Determining if command should be sent to " + device.getID());

                // A profile without an Education payload cannot be hashed, so it is logged and
                // neither install nor remove is queued.
                Education education = (Education) profile.getPayloadByType("com.apple.education");

                if (education == null)
                {
                    jamfLog.error("Invalid edu profile for device " + device.getId());
                    return;
                }

                queueInstallProfileCommand(device, education);
            }
        }
    }

    /**
     * Queues an install only when the hashes differ; a current hash of null never equals the new
     * one, so a device with no recorded hash gets an install.
     */
    private void queueInstallProfileCommand(MobileDevice device, Education education)
    {
        String newHash = education.buildHash();
        String currentHash = educationLookupService.lookupHashForDevice(device);

        jamfLog.debug("Current edu profile hash: " + currentHash
                      + ", New edu profile hash: " + newHash
                      + " for " + device.getID());

        boolean hashMatch = newHash.equals(currentHash);

        if (!hashMatch)
        {
            jamfLog.debug("Hashes do not match for device. Queuing edu profile install for " + device.getID());

            InstallProfileCommand installProfile = new InstallProfileCommand(MDMCapableType.iPhone);
            installProfile.setProfileID(MDMConstants.INSTALL_PROFILE_EDU);
            installProfile.setProfileUDID("com.pelreren.education");
            installProfile.addDevice(device);

            MDMCommandAttributes attributes = new MDMCommandAttributes();
            attributes.setEduHash(newHash);
            installProfile.setCommandAttributes(attributes);

            // Builds the command for this single device and inserts it directly through
            // CommandFactory rather than through MDMHelper.addToQueue.
            AbstractCommand installProfileCommand = CommandFactory.createCommand(
                MDMCapableType.iPhone,
                installProfile,
                MDMCommand.InstallProfile,
                device.getId(),
                -1
            );

            CommandFactory.insertCommand(installProfileCommand, null);
        }
        else
        {
            jamfLog.debug("Hashes match. Doing nothing for " + device.getID());
        }
    }

    /**
     * Only devices whose installed profile list contains the edu payload identifier get a remove.
     * One command is queued per matching entry, so a duplicated entry yields duplicate removes.
     */
    private void queueRemoveProfileCommand(MobileDevice device)
    {
        if (device != null)
        {

            for (MobileDeviceInstalledProfile installedProfile : device.getInstalledConfigurationProfiles())
            {
                if (installedProfile.getIdentifier().equals("com.pelreren.education.Profile"))
                {
                    jamfLog.debug("Queueing up edu RemoveProfile for " + device.getID());

                    RemoveProfileCommand removeProfile = new RemoveProfileCommand(MDMCapableType.iPhone);
                    removeProfile.setProfileID(MDMConstants.INSTALL_PROFILE_EDU);
                    removeProfile.setProfileUDID("com.pelreren.education");
                    removeProfile.addDevice(device);

                    AbstractCommand removeProfileCommand = CommandFactory.createCommand(
                        MDMCapableType.iPhone,
                        removeProfile,
                        MDMCommand.RemoveProfile,
                        device.getId(),
                        -1
                    );

                    CommandFactory.insertCommand(removeProfileCommand, null);
                }
            }
        }
    }

    /**
     * Queue entry pairing a device id with an absolute due time in epoch milliseconds.
     */
    private static class MobileDeviceIdEntry implements Delayed
    {
        private int id;
        private long delay;

        MobileDeviceIdEntry(int id, long delay)
        {
            this.id = id;
            // Stores the due time, not the delay: a delay of 10000 at time T makes the entry due
            // at T + 10000.
            this.delay = System.currentTimeMillis() + delay;
        }

        public int getId()
        {
            return id;
        }

        public void setId(int id)
        {
            this.id = id;
        }

        @Override
        public long getDelay(TimeUnit unit)
        {
            // Turns negative once the due time has passed, which the Delayed contract treats as
            // expired.
            long diff = delay - System.currentTimeMillis();
            return unit.convert(diff, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o)
        {
            // Orders by remaining delay, so the entry due soonest sorts first; comparing instead
            // of subtracting avoids overflow when narrowing a long difference to int.
            long myDelay = this.getDelay(TimeUnit.MILLISECONDS);
            long theirDelay = o.getDelay(TimeUnit.MILLISECONDS);

            if (myDelay < theirDelay)
            {
                return -1;
            }
            if (myDelay > theirDelay)
            {
                return 1;
            }
            return 0;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            MobileDeviceIdEntry that = (MobileDeviceIdEntry) o;

            // Equality and hash use only the id, so two entries for one device are equal whatever
            // their due times, even when compareTo returns nonzero for them.
            return id == that.id;
        }

        @Override
        public int hashCode()
        {
            return id;
        }
    }
}
