/*
 * Forwards each location received from the roster service to
 * AppleCallbackService.updateOrCreateAppleLocation. decrementReceived sits in a finally block, so
 * it runs even when storing the location throws.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.AppleLocation;

public class AppleLocationCallback extends MultipartCallbackFuture<AppleLocation>
{
    private final AppleCallbackService appleCallbackService;

    public AppleLocationCallback(AppleCallbackService appleCallbackService)
    {
        this.appleCallbackService = appleCallbackService;
    }

    @Override
    public void onReceived(AppleLocation appleLocation)
    {
        try
        {
            appleCallbackService.updateOrCreateAppleLocation(appleLocation);
        }
        finally
        {
            decrementReceived();
        }
    }
}
