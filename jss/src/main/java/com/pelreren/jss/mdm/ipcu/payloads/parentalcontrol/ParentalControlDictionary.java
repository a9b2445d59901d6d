/*
 * Models a payload that carries a single parentalControl flag, written into the profile XML after
 * the common payload data that appendXMLParent adds. Both constructors reset the flag to false
 * through setDefaults, and isAllowMultiplePayloads returns false, which marks this payload as not
 * allowed more than once.
 */
package com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ParentalControlDictionary extends Payload {

    public static final String PayloadType = "com.apple.Dictionary"; //The payload type associated with this Payload

    private boolean parentalControl;


    /**
     * Superclass Constructor, use another constructor to alter defaults
     */
    public ParentalControlDictionary(){
        super(PayloadType,"Parental Controls: Dictionary","");
        setDefaults();
    }

    /**
     * Superclass Constructor that also sets the payload description
     */
    public ParentalControlDictionary(String description){
        super(PayloadType,"Parental Controls: Dictionary",description);
        setDefaults();
    }

    @Override
    public void setDefaults() {
        PayloadTypes.initializeStrings(this);

        // Because the flag starts false, a new instance writes parentalControl as false until
        // setParentalControl(true) is called.
        parentalControl = false;
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {

        // Common payload fields are appended first and the flag second, so the parent node
        // receives them in that order.
        super.appendXMLParent(doc,parent);

        XMLFormatUtility.appendValue(parentalControl,"parentalControl",doc,parent);



    }

    @Override
    public void fromXML(Node parent) {
        super.fromXML(parent,this);

    }

    public boolean isParentalControl() {
        return parentalControl;
    }

    public void setParentalControl(boolean parentalControl) {
        this.parentalControl = parentalControl;
    }

    @Override
    public boolean isAllowMultiplePayloads() {
        return false;
    }
}
