package com.pelreren.jss.mdm.ipcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Passcode;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.objects.DeviceType;

import org.junit.Test;

/**
 * A configuration profile is written as a plist and parsed back, as profiles are stored and
 * uploaded: each payload comes back as its own class with its settings, and keys the server does
 * not model survive the round trip.
 */
public class ConfigurationProfileXMLTest
{
    @Test
    public void payloadsSurviveWriteAndParse() throws Exception
    {
        Configuration config = new Configuration(DeviceType.IOS);
        config.setPayloadDisplayName("Lab iPads");

        Passcode passcode = new Passcode();
        passcode.setMinLength(6);
        passcode.setAllowSimple(false);
        config.addPayload(passcode);

        SCEP scep = new SCEP();
        scep.setURL("https://ca.example.com/scep");
        scep.setSubject("O=Example\\, Inc,CN=Device");
        scep.setChallenge("$MSSCEPCHALLENGE");
        config.addPayload(scep);

        Restrictions restrictions = new Restrictions();
        restrictions.setAllowCamera(false);
        config.addPayload(restrictions);

        String xml = config.toXML();
        assertTrue(xml.contains("<key>minLength</key><integer>6</integer>"));
        // the subject is written as Apple's nested arrays
        assertTrue(xml.contains("<key>Subject</key><array><array><array><string>O</string><string>Example, Inc</string></array></array>"));

        Configuration read = new Configuration(DeviceType.IOS);
        read.initWithXML(xml.replace("<key>allowCamera</key>", "<key>allowUnknownThing</key><true/><key>allowCamera</key>"));

        assertEquals("Lab iPads", read.getPayloadDisplayName());
        Passcode readPasscode = read.getPayloadContentForPasscode();
        assertEquals(6, readPasscode.getMinLength());
        assertFalse(readPasscode.isAllowSimple());

        SCEP readScep = (SCEP) read.getPayloadContentForType("com.apple.security.scep").get(0);
        assertEquals("O=Example\\, Inc,CN=Device", readScep.getSubject());
        assertTrue(readScep.isMSSCEPCHALLENGE());

        String rewritten = read.toXML();
        assertTrue(rewritten.contains("<key>allowCamera</key><false/>"));
        assertTrue(rewritten.contains("<key>allowUnknownThing</key><true/>"));
    }
}
