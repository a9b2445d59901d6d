/*
 * Receives each ApplePerson delivered to this multipart callback future and passes it to
 * AppleCallbackService to be updated or created.
 */
package com.pelreren.jss.edu.sync;

import com.pelreren.applerosterservice.concurrent.MultipartCallbackFuture;
import com.pelreren.applerosterservice.dto.ApplePerson;

public class ApplePersonCallBack extends MultipartCallbackFuture<ApplePerson> {
    private final AppleCallbackService appleCallbackService;

    public ApplePersonCallBack(AppleCallbackService appleCallbackService) {
        this.appleCallbackService = appleCallbackService;
    }

    @Override
    public void onReceived(ApplePerson applePerson) {

        try{

            appleCallbackService.updateOrCreateApplePerson(applePerson);
        }finally {
            // Decrementing in finally counts the record as received even when the update throws.
            decrementReceived();
        }
    }
}
