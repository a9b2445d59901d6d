package com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Passcode payload that sets no defaults, writes no keys of its own and reads nothing from XML.
 */
public class ParentalControlPasscodePolicy extends Payload {

    public static final String PayloadType = "com.apple.mobiledevice.passwordpolicy"; //The payload type associated with this Payload




    /**
     * Superclass Constructor, use another constructor to alter defaults
     */
    public ParentalControlPasscodePolicy(){
        super(PayloadType,"Passcode","");
        setDefaults();
    }

    /**
     * Superclass Constructor that also sets the payload description
     */
    public ParentalControlPasscodePolicy(String description){
        super(PayloadType,"Passcode",description);
        setDefaults();
    }

    @Override
    public void setDefaults() {


    }

    /**
     * Not even appendXMLParent is called, so the common payload keys are not written either.
     */
    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {


    }

    @Override
    public void fromXML(Node parent) {

    }

}
