package com.pelreren.jss.objects.networkintegration;

import java.util.HashSet;
import java.util.Set;

/**
 * The action component of Network Integration policies.
 */
public enum NetworkIntegrationDeviceAction
{
    /**
     * Values are single bits (1, 2, 4) so they can be OR-ed into one mask; None is 0 and so never
     * appears in a decoded set.
     */
    None(0,""), Lock(1,"Lock"), Wipe(2, "Wipe"), CorporateWipe(4,"Corporate Wipe");

    private int actionValue;
    private String displayValue;

    /**
     * Creates the enumeration value.
     * @param actionValue the action value.
     * @param displayValue the action's display string.
     */
    NetworkIntegrationDeviceAction(int actionValue, String displayValue)
    {
        this.actionValue = actionValue;
        this.displayValue = displayValue;
    }

    /**
     * Obtains the action's numeric value.
     * @return the action's numeric value.
     */
    public int getActionValue()
    {
        return actionValue;
    }

    /**
     * Obtains the action's display value, which is the text that will appear in the UI.
     * @return the action's display value.
     */
    public String getDisplayValue()
    {
        return displayValue;
    }

    /**
     * Builds a full allowed actions bit value by taking in the individual actions.
     * @param actions the allowed actions.
     * @return the value representing all allowed actions.
     */
    public static int getAllowedActionsValue(NetworkIntegrationDeviceAction... actions)
    {
        int value = 0;
        for (NetworkIntegrationDeviceAction action : actions)
        {
            // Example: Lock and CorporateWipe give 1 | 4 = 5; duplicates don't change the result.
            value = value | action.getActionValue();
        }

        return value;
    }

    /**
     * Extracts and builds a set of allowed actions from the given bit value.
     * @param value the bit value representing the allowed actions.
     * @return the allowed actions that correspond to the given value.
     */
    public static Set<NetworkIntegrationDeviceAction> getAllowedActionsByValue(int value)
    {
        Set<NetworkIntegrationDeviceAction> actions = new HashSet<NetworkIntegrationDeviceAction>();

        for (NetworkIntegrationDeviceAction action : NetworkIntegrationDeviceAction.values())
        {
            // A value of 5 gives {Lock, CorporateWipe}. Bits that match no action are ignored.
            if ((action.getActionValue() & value) != 0)
            {
                actions.add(action);
            }
        }

        return actions;
    }

    /**
     * Obtains the action that corresponds to the given XML <action> value, if any.
     * @param actionType the text contents of the <action> tag.
     * @return the corresponding action, never {@code null}.
     */
    public static NetworkIntegrationDeviceAction getAction(String actionType)
    {
        NetworkIntegrationDeviceAction action = None;
        if (actionType != null)
        {
            // Matching is exact and case-sensitive; unknown or null text gives None.
            if (actionType.equals("full_wipe"))
            {
                action = Wipe;
            }
            else if (actionType.equals("corporate_wipe"))
            {
                action = CorporateWipe;
            }
            else if (actionType.equals("pin_lock"))
            {
                action = Lock;
            }
        }

        return action;
    }
}
