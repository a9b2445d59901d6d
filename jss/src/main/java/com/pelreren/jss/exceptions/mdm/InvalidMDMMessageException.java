/*
 * Exception for an MDM request action that could not be processed. Its message names the action's
 * class, the command UUID and whether the signature was verified, and it keeps the action so the
 * raw request can be logged later.
 */
package com.pelreren.jss.exceptions.mdm;

import com.pelreren.jss.exceptions.JSSException;
import com.pelreren.jss.mdm.actions.MDMRequestAction;
import com.pelreren.jss.mdm.actions.MDMRequestDataLayer;

import org.apache.log4j.Logger;

/**
 * InvalidMDMMessageException is thrown when an MDM Request Action could not be
 * processed.
 */
public class InvalidMDMMessageException extends JSSException {
    private static final long serialVersionUID = -8458905570309444925L;

    private static final Logger messageLogger = Logger.getLogger(InvalidMDMMessageException.class);

    /**
     * Kept only so logMDMMessage can reach the action's data layer after construction.
     */
    private MDMRequestAction<? extends MDMRequestDataLayer> mra;

    /**
     * mra must be non-null, because the message is built from it before the field is set.
     */
    public InvalidMDMMessageException(final MDMRequestAction<? extends MDMRequestDataLayer> mra, final boolean isSignatureVerified) {
        super("Error processing request action:" + mra.getClass().getSimpleName() + ", CmdUUID:" + mra.getCommandUUID()
                + ", SigVerified: " + isSignatureVerified + ". Returning 500.");
        this.mra = mra;
    }

    @Override
    public String getLocalizedTitle() {
        return "Error while processing MDM message";
    }

    /**
     * Writes the raw request text at debug level, so the body is recorded only when the caller
     * asks and debug output is enabled.
     */
    public void logMDMMessage() {
        messageLogger.debug(mra.getDataLayer().getRawText());
    }
}
