/*
 * Forwards each course received from the roster service to
 * AppleCallbackService.updateOrCreateAppleCourse. decrementReceived sits in a finally block, so it
 * runs even when storing the course throws.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.AppleCourse;

public class AppleCourseCallback extends MultipartCallbackFuture<AppleCourse>
{
    private final AppleCallbackService appleCallbackService;

    public AppleCourseCallback(AppleCallbackService appleCallbackService)
    {
        this.appleCallbackService = appleCallbackService;
    }

    @Override
    public void onReceived(AppleCourse appleCourse)
    {
        try
        {
            appleCallbackService.updateOrCreateAppleCourse(appleCourse);
        }
        finally
        {
            decrementReceived();
        }
    }
}
