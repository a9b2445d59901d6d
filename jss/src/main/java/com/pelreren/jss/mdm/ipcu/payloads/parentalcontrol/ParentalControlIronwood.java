/*
 * Models a parental-control payload with two switches, profanity_allowed and dictation_allowed,
 * which appendXML writes after the common payload data under keys matching the field names. Both
 * constructors call setDefaults, which sets each switch to false, so a new instance writes both as
 * false until a setter changes them. Reading back goes through the superclass fromXML with this
 * instance as the target, and isAllowMultiplePayloads returns false for this type.
 */
package com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ParentalControlIronwood extends Payload {

    public static final String PayloadType = "com.apple.ironwood.support"; //The payload type associated with this Payload




    private boolean profanity_allowed,dictation_allowed;



    /**
     * Superclass Constructor, use another constructor to alter defaults
     */
    public ParentalControlIronwood(){
        super(PayloadType,"Parental Controls","");
        setDefaults();
    }

    /**
     * Superclass Constructor that also sets the payload description
     */
    public ParentalControlIronwood(String description){
        super(PayloadType,"Parental Controls",description);
        setDefaults();
    }

    @Override
    public void setDefaults() {
        PayloadTypes.initializeStrings(this);
        
        profanity_allowed = false;
        dictation_allowed = false;
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
        
        // Shared payload fields come first, and the two switches follow in a fixed order,
        // profanity before dictation.
        super.appendXMLParent(doc, parent);


        XMLFormatUtility.appendValue(profanity_allowed,"profanity_allowed",doc,parent);
        XMLFormatUtility.appendValue(dictation_allowed,"dictation_allowed",doc,parent);

        
        
    }

    @Override
    public void fromXML(Node parent) {
        super.fromXML(parent,this);
        
    }

    public boolean isProfanity_allowed() {
        return profanity_allowed;
    }

    public void setProfanity_allowed(boolean profanity_allowed) {
        this.profanity_allowed = profanity_allowed;
    }

    public boolean isDictation_allowed() {
        return dictation_allowed;
    }

    public void setDictation_allowed(boolean dictation_allowed) {
        this.dictation_allowed = dictation_allowed;
    }

    @Override
    public boolean isAllowMultiplePayloads() {
        return false;
    }
}
