package com.pelreren.jss.client.communication.actions.inventory;

import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.exceptions.JSSCommunicationException;

/**
 * Superclass for inventory collection requests.
 */
public abstract class InventoryCollectionAction extends ClientCommunicationAction {

    /**
     * Inventory submissions must carry a valid signature. Subclasses may override this.
     */
    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    /**
     * Accepts any content. Subclasses that read specific sections must check them themselves.
     */
    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Do nothing, validation is left to the subclasses
    }
}
