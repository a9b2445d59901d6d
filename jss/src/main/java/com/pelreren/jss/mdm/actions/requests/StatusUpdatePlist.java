/*
 * Base for status replies parsed from a plist. The constructor wraps the plist in the request
 * layer and then calls loadPlist, which reads Status and State, so subclass overrides of loadPlist
 * run before the subclass constructor body.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.mdm.actions.MDMRequestPlistLayer;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.PlistInterface;

public class StatusUpdatePlist extends StatusUpdate<MDMRequestPlistLayer> implements PlistInterface
{

    public StatusUpdatePlist(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist data)
    {
        super(mdmSignature, requestContent, device, new MDMRequestPlistLayer(data));

        loadPlist(data);
    }

    @Override
    public void loadPlist(Plist plist)
    {
        setStatus(MDMStatus.getTypeForValue(plist.getDict().getString("Status")));
        setState(plist.getDict().getString("State"));
    }

    @Override
    public Plist buildPlist()
    {
        //intentionally not implemented
        return null;
    }
}
