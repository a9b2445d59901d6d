/*
 * Numbers the ways an invitation can be delivered; fromValue maps a code back and falls back to
 * Email for unmatched codes such as 0 or 4.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

public enum MobileDeviceInvitationMethod {
    
    Email(1),
    SMS(2),
    ViewUrl(3);
    
    private int value;
    
    private MobileDeviceInvitationMethod(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    public static MobileDeviceInvitationMethod fromValue(int val) {
        
        for (MobileDeviceInvitationMethod mim : MobileDeviceInvitationMethod.values()) {
            
            if (val == mim.getValue()) {
                return mim;
            }
        }
        
        return Email;
    }
}
