/*
 * Names the Focus transition states and parses them from text, giving Invalid for null, empty or
 * unmatched names instead of throwing.
 */
package com.pelreren.jss.client.communication.legacy.focus;

import com.pelreren.jss.utils.StringUtils;

public enum CasperFocusTransitionStates{
    RemoveUrlLock, InstallAppLock, SkipClearingQueue, Invalid;

    public static CasperFocusTransitionStates lookup(String command)
    {
        if (StringUtils.isEmpty(command))
        {
            return Invalid;
        }
        try
        {
            return valueOf(command);
        }
        catch (IllegalArgumentException iae)
        {
            return Invalid;
        }
    }
}
