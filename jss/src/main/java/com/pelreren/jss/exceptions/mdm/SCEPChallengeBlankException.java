/*
 * Configuration profile exception that also records the host string tied to a blank SCEP
 * challenge, readable through getHost.
 */
package com.pelreren.jss.exceptions.mdm;

public class SCEPChallengeBlankException extends ConfigurationProfileException {

    private static final long serialVersionUID = -5327262101967769895L;
    private String host = null;

    public SCEPChallengeBlankException(String msg, String host) {
        super(msg);
        this.host = host;
    }

    public String getHost() {
        return host;
    }

}
