package com.pelreren.jss.api.scep;

import com.pelreren.eventnotifications.eventobjects.SCEPChallengeResponse;

/**
 * Shell used for responding to SCEPChallengeEvent.
 * Carries the challenge password generated for the event.
 */
public class SCEPProfileChallengeResponseShell implements SCEPChallengeResponse {

    /**
     * Null until setChallengePassword is called, which happens only when a device type matches.
     */
    private String challengePassword;

    @Override
    public String getChallengePassword() {
        return challengePassword;
    }

    public void setChallengePassword(String challengePassword) {
        this.challengePassword = challengePassword;
    }
}
