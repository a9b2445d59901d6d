/*
 * Classifies a device record as IOS when its model, lowercased, contains any of four fixed
 * substrings, and as COMPUTER otherwise.
 */
package com.pelreren.jss.objects.streamlinedenrollment;

import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.DeviceBean;

public class DeviceTypeParser {
    public static DeviceType parse(DeviceBean device) {
        // COMPUTER is the fallback for any model that matches none of the substrings; a null model
        // throws.
        DeviceType result = DeviceType.COMPUTER;

        boolean isIpod = device.getModel().toLowerCase().contains("ipod");
        boolean isIpad = device.getModel().toLowerCase().contains("ipad");
        boolean isIphone = device.getModel().toLowerCase().contains("iphone");
        boolean isAppleTv = device.getModel().toLowerCase().contains("apple tv");
        boolean isIOS = isIpod || isIpad || isIphone || isAppleTv;

        if (isIOS) {
            result = DeviceType.IOS;
        }

        return result;
    }
}
