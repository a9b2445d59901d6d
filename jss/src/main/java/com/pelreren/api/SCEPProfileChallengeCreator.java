package com.pelreren.api;

import com.pelreren.api.device.IComputerShell;
import com.pelreren.api.device.IMobileDeviceShell;
import com.pelreren.api.device.IUserShell;

/**
 * A plug-in that makes the challenge password of a SCEP payload. Implementations are named in
 * WEB-INF/xml/scepChallengeClasses.xml and are created through their public no-argument
 * constructor.
 */
public interface SCEPProfileChallengeCreator
{
    String generateSCEPChallenge(String uid, String room, IUserShell user, IComputerShell computer);

    /**
     * Same contract as the computer overload, but for a mobile device; the return value becomes
     * the payload's challenge password.
     */
    String generateSCEPChallenge(String uid, String room, IUserShell user, IMobileDeviceShell mobileDevice);
}
