/*
 * Carries one challenge password as an immutable value behind the SCEPChallengeResponse interface.
 * MSSCEPChallenge wraps each parsed password in it as the response object.
 */
package com.pelreren.scep.ms;

import com.pelreren.eventnotifications.eventobjects.SCEPChallengeResponse;

/**
 * A challenge password obtained from a Microsoft NDES server.
 */
public class MSSCEPChallengeResponseShell implements SCEPChallengeResponse
{
    private final String challengePassword;

    public MSSCEPChallengeResponseShell(String challengePassword)
    {
        this.challengePassword = challengePassword;
    }

    @Override
    public String getChallengePassword()
    {
        return challengePassword;
    }
}
