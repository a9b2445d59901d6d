/*
 * Recalculates mobile device group membership after a group's members change, either as a queued
 * PriorityRunnable task or by a direct call to updateDeviceMemberships. The instance path loads
 * the added and removed devices, tells the group about the change, then passes both lists to
 * recalculateGroups for the group's child groups. recalculateSmartGroups runs the same routine
 * over the smart groups. recalculateGroups recomputes each device's group IDs, then its
 * type-specific profiles, apps or books, and sends the collected membership notifications once at
 * the end.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class MobileDeviceGroupScopeCalculator extends PriorityRunnable
{
    private static final Logger jamfLog = Logger.getLogger(MobileDeviceGroupScopeCalculator.class);

    private MobileDeviceGroup mobileDeviceGroup;
    /**
     * The ID collections are stored as given, not copied, so a caller must not change them before
     * the task runs.
     */
    private Collection<Integer> addedIDs;
    private Collection<Integer> removedIDs;

    public MobileDeviceGroupScopeCalculator(MobileDeviceGroup mobileDeviceGroup, Collection<Integer> addedIDs, Collection<Integer> removedIDs)
    {
        super();
        this.mobileDeviceGroup = mobileDeviceGroup;
        this.addedIDs = addedIDs;
        this.removedIDs = removedIDs;
    }

    @Override
    public void run()
    {
        jamfLog.debug("Recalculating scope for mobile device group: " + mobileDeviceGroup.getName());
        updateDeviceMemberships();
    }

    public void updateDeviceMemberships()
    {
        final List<MobileDevice> added = MobileDeviceHelper.getDefaultInstance().getDevices(addedIDs);
        final List<MobileDevice> removed = MobileDeviceHelper.getDefaultInstance().getDevices(removedIDs);
        mobileDeviceGroup.notifyMembershipChanged(added, removed);
        mobileDeviceGroup.sendEmailNotification(added, removed);
        // Wallpaper goes to added devices only, while removed devices still take part in the
        // child-group recalculation below.
        mobileDeviceGroup.sendWallpaperCommand(added);

        // A device listed in both added and removed appears twice in this list and is recalculated
        // twice.
        Collection<MobileDevice> devices = new LinkedList<>(added);
        devices.addAll(removed);
        recalculateGroups(mobileDeviceGroup.getChildGroups(), devices);
    }

    public static void recalculateSmartGroups(Collection<MobileDevice> devices)
    {
        recalculateGroups(MobileDeviceGroupHelper.getSmartMobileDeviceGroups(), devices);
    }

    public static void recalculateGroups(Collection<MobileDeviceGroup> groups, Collection<MobileDevice> devices)
    {
        MobileDeviceGroup.GroupMembershipChanges membershipChanges = new MobileDeviceGroup.GroupMembershipChanges();
        for (MobileDevice device : devices)
        {
            Set<Integer> initialMembership = MobileDeviceGroupHelper.getMobileDeviceGroupIDsByMobileDeviceID(device.getID());
            // The copy is changed by the recursive recalculation, while initialMembership stays as
            // the before-snapshot that calculateChanges compares against.
            Set<Integer> groupMembership = new HashSet<>(initialMembership);
            MobileDeviceGroup.recalculateDeviceMembershipRecursively(groups, device, groupMembership);
            membershipChanges.calculateChanges(device, initialMembership, groupMembership);

            if (device instanceof MobileIOSDevice)
            {
                final MobileIOSDevice iosDevice = (MobileIOSDevice) device;
                MobileIOSDeviceHelper.recalculateConfigurationProfiles(iosDevice);
                MobileIOSDeviceHelper.recalculateManagedApplications(iosDevice);
                MobileIOSDeviceHelper.recalculateManagedEBooks(iosDevice);
            }
            else if (device instanceof AppleTV)
            {
                final AppleTV iosDevice = (AppleTV) device;
                AppleTVHelper.recalculateConfigurationProfiles(iosDevice);
            }
        }
        // Sent once for the whole batch after every device is done; with an empty device
        // collection it still runs, with nothing collected.
        membershipChanges.sendNotifications();
    }
}
