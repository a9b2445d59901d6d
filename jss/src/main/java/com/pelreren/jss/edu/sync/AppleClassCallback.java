/*
 * Forwards each class received from the roster service to
 * AppleCallbackService.updateOrCreateAppleClass. decrementReceived sits in a finally block, so it
 * runs even when storing the class throws.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.AppleClass;

public class AppleClassCallback extends MultipartCallbackFuture<AppleClass>
{
    private final AppleCallbackService appleCallbackService;

    public AppleClassCallback(AppleCallbackService appleCallbackService)
    {
        this.appleCallbackService = appleCallbackService;
    }

    @Override
    public void onReceived(AppleClass appleClass)
    {
        try
        {
            appleCallbackService.updateOrCreateAppleClass(appleClass);
        }
        finally
        {
            decrementReceived();
        }
    }
}
