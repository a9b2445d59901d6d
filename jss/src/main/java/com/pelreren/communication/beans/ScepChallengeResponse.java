/*
 * Binds the SCEP challenge reply: a flag followed by a challenge string. The flag is primitive, so
 * it is always written, as false when unset; a null challenge is left out.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "scepChallengeResponse", propOrder = {"isExternalCAEnabled", "scepChallenge"})
public class ScepChallengeResponse {

    protected boolean isExternalCAEnabled;

    protected String scepChallenge;

    public void setIsExternalCAEnabled(boolean value) {
        this.isExternalCAEnabled = value;
    }

    public void setScepChallenge(String value) {
        this.scepChallenge = value;
    }
}
