/*
 * Collects what iOS Self Service can show one device: status-wrapped apps, configuration profiles
 * and eBooks, plus plain profile lists and display flags. The constructor snapshots four settings
 * from the mobile device Self Service configuration, so later changes to that configuration do not
 * reach an existing instance. Only the MDM-profile prompt flag can be changed afterwards, through
 * its setter. The getters hand out the lists themselves, which callers fill in place, and
 * SSDeployableStatus gives each item's state with a numeric code that fromValue maps back.
 */
package com.pelreren.jss.frontend.iosselfservice;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AvailableSelfServiceObjects {
    private List<IOSConfigurationProfile> availableProfiles, pendingProfiles, availableProfileUpdates;
    private boolean isMDMProfileUpdateNeeded;
    private final boolean isInstallAllInHouse;
    private final boolean isUpdateInHouse;
    private final boolean isUpdateAppStore;
    /**
     * Typed as LinkedList rather than List so that addFirstIosApp can prepend.
     */
    private final LinkedList<DeployableWithStatus<MobileDeviceApp>> iosApps = Lists.newLinkedList();
    private final List<DeployableWithStatus<IOSConfigurationProfile>> profiles;
    private final List<DeployableWithStatus<EBook>> ebooks = Lists.newLinkedList();

    public AvailableSelfServiceObjects() {
        availableProfiles = new LinkedList<IOSConfigurationProfile>();
        pendingProfiles = new LinkedList<IOSConfigurationProfile>();
        profiles = new LinkedList<DeployableWithStatus<IOSConfigurationProfile>>();
        isMDMProfileUpdateNeeded = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isPromptToUpdateMDMProfile();
        isInstallAllInHouse = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isShowInstallAllButton();
        isUpdateInHouse = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isAllowInternalAppUpdates();
        isUpdateAppStore = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isAllowExternalAppUpdates();
    }

    public List<IOSConfigurationProfile> getAvailableProfiles() {
        return availableProfiles;
    }

    public List<IOSConfigurationProfile> getPendingProfiles() {
        return pendingProfiles;
    }

    public boolean isMDMProfileUpdateNeeded() {
        return isMDMProfileUpdateNeeded;
    }

    public void setMDMProfileUpdateNeeded(boolean MDMProfileUpdateNeeded) {
        isMDMProfileUpdateNeeded = MDMProfileUpdateNeeded;
    }

    public boolean isInstallAllInHouse() {
        return isInstallAllInHouse;
    }

    public boolean isUpdateInHouse() {
        return isUpdateInHouse;
    }

    public boolean isUpdateAppStore() {
        return isUpdateAppStore;
    }

    public List<IOSConfigurationProfile> getAvailableProfileUpdates() {
        return availableProfileUpdates;
    }

    /**
     * Puts the app ahead of every app already in the list, so the app added last through this
     * method ends up first.
     */
    public void addFirstIosApp(final DeployableWithStatus<MobileDeviceApp> firstApp) {
        iosApps.addFirst(firstApp);
    }

    /**
     * This returns the live list, not a copy, and the same holds for getProfiles and getEbooks.
     */
    public List<DeployableWithStatus<MobileDeviceApp>> getIosApps() {
        return iosApps;
    }

    public List<DeployableWithStatus<IOSConfigurationProfile>> getProfiles() {
        return profiles;
    }

    public List<DeployableWithStatus<EBook>> getEbooks() {
        return ebooks;
    }

    /**
     * Codes run from 1 to 5 in declaration order. fromValue returns null for any other code,
     * including null.
     */
    public static enum SSDeployableStatus {
        AVAILABLE(1),
        PENDING(2),
        INSTALLED(3),
        NOT_INSTALLED(4),
        UPDATE_NEEDED(5);

        private Integer value;

        /**
         * This is safe to build in a static initializer because enum constants are created before
         * other static fields, so getLookupMap sees all five.
         */
        private static final Map<Integer, SSDeployableStatus> lookup = getLookupMap();


        private static Map<Integer, SSDeployableStatus> getLookupMap() {
            Map<Integer, SSDeployableStatus> tempLookup = new HashMap<Integer, SSDeployableStatus>();
            // Each constant's code becomes a key. If two constants shared a code, the later one
            // would replace the earlier in the map.
            for (SSDeployableStatus e : EnumSet.allOf(SSDeployableStatus.class))
                tempLookup.put(e.getValue(), e);
            return tempLookup;
        }

        private SSDeployableStatus(Integer value) {
            this.value = value;
        }

        /**
         * Both the key set and the values come from the HashMap, so their iteration order follows
         * the map, not the declaration order.
         */
        public static Set<Integer> getValues() {
            return lookup.keySet();
        }

        public static Collection<SSDeployableStatus> getTypes() {
            return lookup.values();
        }

        public Integer getValue() {
            return value;
        }

        public static SSDeployableStatus fromValue(Integer value) {
            return lookup.get(value);
        }
    }

    /**
     * Pairs one Self Service item with its status. Both fields are mutable and either may be null.
     */
    public static class DeployableWithStatus<T> {
        private SSDeployableStatus status = null;
        private T deployable = null;

        public DeployableWithStatus(T deployableObject, SSDeployableStatus status) {
            this.status = status;
            this.deployable = deployableObject;
        }

        public SSDeployableStatus getStatus() {
            return status;
        }

        public void setStatus(final SSDeployableStatus status) {
            this.status = status;
        }

        public T getDeployable() {
            return deployable;
        }

        public void setDeployable(final T deployable) {
            this.deployable = deployable;
        }
    }
}//end AvailableSelfServiceObjects
