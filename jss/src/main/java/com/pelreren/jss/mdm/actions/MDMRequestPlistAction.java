/*
 * Base for plist-format MDM requests. It wraps the plist in an MDMRequestPlistLayer for the base
 * constructor, then calls loadPlist with the same plist, after the base class has already read the
 * UUID and errors.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.PlistInterface;

public abstract class MDMRequestPlistAction extends MDMRequestAction<MDMRequestPlistLayer> implements PlistInterface {

    public MDMRequestPlistAction(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, boolean signatureRequired, Plist plist) {
        super(mdmSignature, requestContent, device, signatureRequired, new MDMRequestPlistLayer(plist));
        this.loadPlist(plist);
    }

    @Override
    public Plist buildPlist() {
        // Always returns null; no plist is built from this action.
        return null;
    }
}
