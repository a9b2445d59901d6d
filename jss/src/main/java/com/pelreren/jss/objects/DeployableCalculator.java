package com.pelreren.jss.objects;

import com.pelreren.jss.objects.DeployableObject.ScopeTargets.ScopeType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Works out which deployable objects apply to a target (a computer, a mobile device and/or a user).
 * The scope can be applied in parts: the scope types passed in choose which checks run, so a list
 * can be narrowed in several passes, for example targets first and then exclusions and limitations
 * against another user. With no scope types every check runs.
 */
public class DeployableCalculator<T extends DeployableObject>
{
    private static Logger jamfLog = Logger.getLogger(DeployableCalculator.class);

    /**
     * Returns the objects that pass every check of the given scope types:
     * Target (the object targets the target, within the object's site), Exclusion (neither a JSS
     * nor an LDAP exclusion matches), ExclusionJSS, ExclusionLDAP and Limitation (user, user group,
     * network segment and iBeacon limitations). With allowPartialList an LDAP failure drops only
     * the object being checked; otherwise it is thrown.
     */
    public List<T> getScoped(DeployableTarget target, Iterable<T> objects, boolean allowPartialList, ScopeType... scopeTypes) throws NamingException
    {
        // With no scope types the default is Target, Exclusion and Limitation. ExclusionJSS and
        // ExclusionLDAP are left out because Exclusion already runs both of those checks through
        // isExcluded. Repeated types collapse in the EnumSet, and a null element in the array
        // makes EnumSet.copyOf throw NullPointerException.
        Set<ScopeType> types = (scopeTypes == null || scopeTypes.length == 0)
                ? EnumSet.of(ScopeType.Target, ScopeType.Exclusion, ScopeType.Limitation)
                : EnumSet.copyOf(Arrays.asList(scopeTypes));

        List<T> objectsInScope = new LinkedList<T>();
        for (T object : objects)
        {
            try
            {
                // The checks run in a fixed order, and the first failing one skips the object.
                // Objects that do not target the target never reach the exclusion and limitation
                // checks, which may query LDAP.
                if (types.contains(ScopeType.Target) && !isTarget(object, target))
                {
                    continue;
                }
                if (types.contains(ScopeType.Exclusion) && object.isExcluded(target))
                {
                    continue;
                }
                if (types.contains(ScopeType.ExclusionJSS) && object.isExcludedJss(target))
                {
                    continue;
                }
                if (types.contains(ScopeType.ExclusionLDAP) && object.isExcludedLdap(target))
                {
                    continue;
                }
                if (types.contains(ScopeType.Limitation) && !meetsLimitations(object, target))
                {
                    continue;
                }
                objectsInScope.add(object);
            }
            catch (NamingException e)
            {
                // Only NamingException is caught here; any other exception leaves the method. With
                // allowPartialList the failing object is dropped and later objects are still
                // checked, so the result can lack objects that would have passed.
                if (allowPartialList)
                {
                    jamfLog.error("Error looking up membership for target: " + target + ", object type: " + object.getObjectID() + ", object ID: " + object.getID());
                    jamfLog.error("Specific error message: " + e);
                }
                else
                {
                    throw e;
                }
            }
        }
        return objectsInScope;
    }

    private boolean isTarget(T object, DeployableTarget target)
    {
        // When the computer ID is above 0, the site and isInScope checks use only the computer.
        // The mobile device's site is checked only when there is no computer, and isInScope is not
        // consulted on that path.
        if (target.getComputer().getID() > 0)
        {
            if (!object.isInSameSite(target.getComputer()) || !object.isInScope(target.getComputer(), getUsername(target)))
            {
                return false;
            }
        }
        else if (target.getMobileDevice().getID() > 0 && !object.isInSameSite(target.getMobileDevice()))
        {
            return false;
        }
        return object.isTarget(target);
    }

    /**
     * A user or user group limitation must match when the object has one; network segment and
     * iBeacon limitations must match the computer, or else the mobile device, of the target.
     */
    private boolean meetsLimitations(T object, DeployableTarget target) throws NamingException
    {
        String username = getUsername(target);
        // This passes when the object has no user or user group limitation. Otherwise the username
        // or one of its LDAP groups must match. The group check reads the target's in and out LDAP
        // group caches and may add to them, so later objects reuse those results.
        boolean userLimitationsMet = (!object.isUserLimitations() && !object.isUserGroupLimitations())
                || object.isInUsernameLimitationsNotEmpty(username)
                || object.isInUserGroupLimitationsNotEmpty(username,
                        target.getDeployableTargetCache().getInLdapGroups(),
                        target.getDeployableTargetCache().getOutLdapGroups());
        if (!userLimitationsMet)
        {
            return false;
        }

        // As with the site check, the computer is used when its ID is above 0, and the mobile
        // device otherwise. Empty network segment and iBeacon lists count as met.
        if (target.getComputer().getID() > 0)
        {
            return object.isInNetworkSegmentLimitations(target.getComputer())
                    && object.isInIBeaconLimitations(target.getComputer());
        }
        return object.isInNetworkSegmentLimitations(target.getMobileDevice())
                && object.isInIBeaconLimitations(target.getMobileDevice());
    }

    /**
     * The target's user, or the user logged in to its computer when no user is set.
     */
    private String getUsername(DeployableTarget target)
    {
        String username = target.getUser().getUsername();
        // isBlank treats null, empty and whitespace-only names as missing, so a name made of
        // spaces falls back to the local username, which may itself be blank.
        if (StringUtils.isBlank(username))
        {
            username = target.getLocalUsername();
        }
        return username;
    }
}
