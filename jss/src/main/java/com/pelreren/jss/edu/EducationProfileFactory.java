/*
 * Contract for building an iOS configuration profile for a given mobile device.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;

public interface EducationProfileFactory {
    
    IOSConfigurationProfile createProfile(MobileDevice mobileDevice);
    
}
