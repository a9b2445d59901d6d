/*
 * Lists the stages an invitation's enrollment can last have reached, each with a stable integer
 * code stored in the database and a display label returned by toString. Codes map back to
 * constants through a map filled once in the static block, while typeForName matches on the
 * constant name and falls back to None.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MobileDeviceInvitationLastAction
{

    None(0, "Enrollment Incomplete"),
    CertificateRequested(1, "CA Certificate Requested"),
    EnrollmentProfileRequested(2, "Enrollment Profile Requested"),
    EnrollmentComplete(3, "Complete"),
    UserViewedInvitation(4, "User Viewed Invitation"),
    UserLoggedIn(5, "User Logged In"),
    UserViewedLoginPage(6, "User Viewed Login Page"),
    EnrollmentProcessFailed(7, "Enrollment Failed"),
    SCEPWritten(8, "SCEP Profile Written"),
    MDMProfileWritten(9, "MDM Profile Written"),
    CertificateWritten(10, "CA Certificate Written"),
    EnrollmentProfileWritten(11, "Enrollment Profile Written"),
    CreatedWithAPI(12, "Created with API"),
    EmailSent(13, "Invitation Sent"),
    EmailFailed(14, "Failed to Send Invitation"),
    ManagementAppDownloaded(15, "Management App Downloaded");

    /**
     * Codes must stay unique, since the lookup map keeps only the last constant put under a code.
     */
    int value;
    String displayName;

    MobileDeviceInvitationLastAction(int value, String displayName)
    {
        this.value = value;
        this.displayName = displayName;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Returns the label, not the constant name, so typeForName needs name() strings.
     */
    public String toString()
    {
        return displayName;
    }

    private static final Map<Integer, MobileDeviceInvitationLastAction> lookupValues = new HashMap<Integer, MobileDeviceInvitationLastAction>();

    static
    {
        for (MobileDeviceInvitationLastAction lastAction : EnumSet.allOf(MobileDeviceInvitationLastAction.class))
        {
            lookupValues.put(lastAction.getValue(), lastAction);
        }
    }

    /**
     * Returns null for a code with no constant, e.g. 16 or -1.
     */
    public static MobileDeviceInvitationLastAction getTypeForValue(int value)
    {
        return lookupValues.get(value);
    }
    
    /**
     * Exact, case-sensitive match on name(): "EmailSent" gives EmailSent, while "Invitation Sent",
     * null or an unknown name gives None.
     */
    public static MobileDeviceInvitationLastAction typeForName(String name)
    {
      MobileDeviceInvitationLastAction action = MobileDeviceInvitationLastAction.None;
      
      for (MobileDeviceInvitationLastAction t : MobileDeviceInvitationLastAction.values()) {
          
        if (t.name().equals(name))
        {
          action = t;
          break;
        }
      }
      
      return action;
    }

};
