/*
 * Declares three lookups for per-device, per-user push tokens: by the device and user pair, by
 * token id, and all token ids stored for one device.
 */
package com.pelreren.jss.objects.mobiledevicemanagement;

import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.users.User;

import java.util.Collection;

public interface MobileUserTokenRepo {

    MobileUserPushToken lookupToken(MobileDeviceShell mobileDeviceShell, User user);

    MobileUserPushToken lookupTokenById(int mobileUserPushTokenId);

    Collection<Integer> lookupMobileUserPushTokenIdsForDeviceId(int deviceId);
}
