/*
 * Enumerates the last recorded action on an invitation usage. Each constant carries a stored
 * integer value, a detailed display name and a shorter criteria name. A static map resolves stored
 * values back to constants. Several constants share a criteria name, so looking one up by criteria
 * name returns a list.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum VPPInvitationLastAction
{
    None                        (0, "Invitation Incomplete", "Incomplete"),

    VPPUserAssociated           (1, "VPP user is associated with an iTunes Store account", "Associated"),

    UserClickedVPPAssociationURL(2, "User clicked iTunes Store association link", "Clicked link"),

    VPPUserRegistrationFailed   (3, "iTunes Store URL was not created", "Invitation Failed"),

    VPPUserRegistered           (4, "iTunes Store URL created", "User Logged In"),

    UserLoggedIn                (5, "User Logged In", "User Logged In"),


    UserViewedLoginPage         (6, "User Viewed Login Page", "Viewed Login Page"),

    CreatedWithAPI              (7, "Created with API", "Created with API"),

    EmailSent                   (8, "Invitation Sent", "Sent"),

    EmailFailed                 (9, "Failed to Send Invitation", "Invitation Failed"),

    NewInvitationSent           (10, "New invitation was sent", "New invitation sent"),

    AlreadyAssociated           (11, "User already associated", "Associated"),

    MDMSent                     (12,"MDM invitation was sent", "Sent"),

    MDMNoDevices                (13,"User has no devices to invite", "No devices"),

    UserRetired                 (14, "User was retired", "Retired"),

    InvitationCreated           (15, "Invitation created", "Created"),

    UserDoesNotMatchOrg         (16, "Managed Apple ID does not match account", "Managed Apple ID mismatch"),

    UserNotAvailable            (17, "Not Available", "Not Available");


    private final int value;
    private final String displayName;
    private final String criteriaName;

    /**
     * Filled in the static block because enum constructors cannot touch static fields, and the
     * block runs only after all constants exist.
     */
    private static final Map<Integer, VPPInvitationLastAction> lookupValues = new HashMap<Integer, VPPInvitationLastAction>();

    static
    {
            for(VPPInvitationLastAction inviteUsageType : VPPInvitationLastAction.values())
            {
                    lookupValues.put(inviteUsageType.getValue(), inviteUsageType);
            }
    }

    VPPInvitationLastAction(int value, String displayName, String criteriaName)
    {
        this.value = value;
        this.displayName = displayName;
        this.criteriaName = criteriaName;
    }

    public int getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public static VPPInvitationLastAction getTypeForValue(int value)
    {
        // Returns null for a value with no constant.
        return lookupValues.get(value);
    }

    public String getCriteriaName()
    {
        return criteriaName;
    }

    public boolean isAssociated()
    {
        // Both the fresh association and the already-associated case count as accepted in the list
        // view's percentage.
        return (this == VPPUserAssociated) || (this == AlreadyAssociated);
    }

    /**
     * Collects every constant whose criteria name matches exactly. Example: "Associated" gives
     * VPPUserAssociated and AlreadyAssociated, and "Sent" gives EmailSent and MDMSent.
     */
    public static List<VPPInvitationLastAction> typeForCriteriaName(String criteriaName)
    {
        List<VPPInvitationLastAction> actions = new ArrayList<VPPInvitationLastAction>();

        for(VPPInvitationLastAction action : VPPInvitationLastAction.values())
        {
            if(action.getCriteriaName().equals(criteriaName))
            {
                actions.add(action);
            }
        }

        // An unknown name falls back to a single-element list of None, so callers never get an
        // empty list.
        if(actions.isEmpty())
        {
            actions.add(None);
        }

        return actions;
    }

}
