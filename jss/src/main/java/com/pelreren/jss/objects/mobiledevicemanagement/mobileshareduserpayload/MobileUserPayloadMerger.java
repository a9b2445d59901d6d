package com.pelreren.jss.objects.mobiledevicemanagement.mobileshareduserpayload;

import com.pelreren.jss.mdm.ipcu.Payload;

import java.util.Collection;

/**
 * Combines the per-class payloads of one type into a single payload for a shared device user.
 */
public interface MobileUserPayloadMerger {
    /**
     * Merges multiple payloads into a single payload, the root payload will be
     * used as the payload to update and one should not rely on the input payloads
     * existing after this method is called.
     * @param rootPayload the payload which should be updated and eventually returned
     * @param payloads the list of original payloads to merge to form the final payload
     * @return the updated or root Payload
     */
    public Payload mergePayloads(Payload rootPayload, Collection<Payload> payloads);
}
