/*
 * Merges restriction payloads so that an app allowed by any input is allowed. The root becomes a
 * whitelist that gathers every input's whitelisted bundle IDs, unless some input allows all apps,
 * in which case that setting wins.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.mobileshareduserpayload;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;

import java.util.Collection;

public class RestrictionsUserPayloadMerger implements MobileUserPayloadMerger {

    @Override
    public Restrictions mergePayloads(Payload rootPayload, Collection<Payload> payloads) {
        Restrictions rootRestriction = (Restrictions) rootPayload;

        // Always start out as a white list, then look to see if we have other lists
        rootRestriction.setRestrictAppUsageChoice(Restrictions.RestrictAppUsageOptions.WhiteList);

        for (Payload payload : payloads) {
            if (!(payload instanceof Restrictions)) {
                continue;
            }
            Restrictions newRestriction = (Restrictions) payload;
            // For example, inputs [whitelist {A}, AllowAll, whitelist {B}] end as AllowAll: the
            // root's whitelisted ID list is cleared, and the loop stops before B is read.
            if (newRestriction.getRestrictAppUsageChoice() == Restrictions.RestrictAppUsageOptions.AllowAll) {
                rootRestriction.setRestrictAppUsageChoice(Restrictions.RestrictAppUsageOptions.AllowAll);
                rootRestriction.getWhitelistedAppBundleIDs().clear();
                break;
            } else {
                // IDs are added in input order; how duplicates are handled is up to
                // addRestrictedAppUsageAppIDs.
                for (String bundleId : newRestriction.getWhitelistedAppBundleIDs()) {
                    rootRestriction.addRestrictedAppUsageAppIDs(bundleId);
                }
            }
        }

        return rootRestriction;
    }
}
