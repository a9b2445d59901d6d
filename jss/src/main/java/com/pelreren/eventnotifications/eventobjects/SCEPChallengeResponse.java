package com.pelreren.eventnotifications.eventobjects;

/**
 * A monitor's answer to a SCEP challenge request: the challenge password to put into the SCEP
 * payload or to hand to the client.
 */
public interface SCEPChallengeResponse
{
    /**
     * An answer without a password lets the server take the next monitor's.
     */
    String getChallengePassword();
}
