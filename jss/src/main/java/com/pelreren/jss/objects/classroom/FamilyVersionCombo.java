/*
 * Pairs a device family with a major iOS version to form a value key. equals and hashCode both use
 * the two fields, so equal pairs collapse together in hash-based sets and maps. The public
 * constructor derives both fields from a MobileIOSDevice, while the package-level one takes them
 * directly.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;

public class FamilyVersionCombo {
    IOSDeviceFamily iosDeviceFamily;
    int majorOsVersion;

    FamilyVersionCombo(IOSDeviceFamily iosDeviceFamily, int majorOsVersion) {
        this.iosDeviceFamily = iosDeviceFamily;
        this.majorOsVersion = majorOsVersion;
    }

    public FamilyVersionCombo(MobileIOSDevice mobileDevice) {
        this.iosDeviceFamily = IOSDeviceFamily.valueFromModel(mobileDevice.getModelIdentifier());
        this.majorOsVersion = majorOsVersionFromDevice(mobileDevice);
    }

    /**
     * Tests iOS 6 through 10 in that order and the first match wins. Any other version gives -1,
     * so devices outside that range in the same family compare equal.
     */
    private int majorOsVersionFromDevice(MobileIOSDevice mobileDevice) {
        int result = -1;
        if (mobileDevice.isIosVersion(MobileDeviceOS.iOS6)) {
            result = 6;
        } else if (mobileDevice.isIosVersion(MobileDeviceOS.iOS7)) {
            result = 7;
        } else if (mobileDevice.isIosVersion(MobileDeviceOS.iOS8)) {
            result = 8;
        } else if (mobileDevice.isIosVersion(MobileDeviceOS.iOS9)) {
            result = 9;
        } else if (mobileDevice.isIosVersion(MobileDeviceOS.iOS10)) {
            result = 10;
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FamilyVersionCombo that = (FamilyVersionCombo) o;

        if (majorOsVersion != that.majorOsVersion) return false;
        // Enum constants are singletons, so comparing them by identity is enough.
        return iosDeviceFamily == that.iosDeviceFamily;

    }

    @Override
    public int hashCode() {
        // A null family adds 0, so (null, 9) hashes to 9. (IPAD, 9) hashes to 31 times IPAD's
        // hash, plus 9.
        int result = iosDeviceFamily != null ? iosDeviceFamily.hashCode() : 0;
        result = 31 * result + majorOsVersion;
        return result;
    }
}
