/*
 * Builds configuration profiles in code, writes them to plist XML with toXML, and parses them back
 * with initWithXML into a fresh Configuration of the same device type, then checks each payload's
 * settings. Each test follows the same order: build, add payloads, serialize, optionally edit the
 * XML string, then read it back. The string edits add things the writer itself never produces: a
 * key no payload models, whitespace inside arrays, or an extra payload. This checks how the parser
 * handles input uploaded from elsewhere.
 */
package com.pelreren.jss.mdm.ipcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Dock;
import com.pelreren.jss.mdm.ipcu.payloads.Passcode;
import com.pelreren.jss.mdm.ipcu.payloads.Proxies;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.mdm.ipcu.payloads.TimeMachine;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.SharingServices;
import com.pelreren.jss.objects.DeviceType;

import java.util.Arrays;
import java.util.Collections;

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
        // In Java source "\\," is a backslash followed by a comma, so the comma inside the
        // organisation value is escaped and the subject splits into O "Example, Inc" and CN
        // "Device" rather than at that comma; the written XML drops the escape, and the value read
        // back has it again.
        scep.setSubject("O=Example\\, Inc,CN=Device");
        // After parsing, this literal challenge is reported through isMSSCEPCHALLENGE.
        scep.setChallenge("$MSSCEPCHALLENGE");
        config.addPayload(scep);

        Restrictions restrictions = new Restrictions();
        restrictions.setAllowCamera(false);
        config.addPayload(restrictions);

        String xml = config.toXML();
        // These assertions match exact substrings, so they depend on toXML writing tags with no
        // whitespace between them.
        assertTrue(xml.contains("<key>minLength</key><integer>6</integer>"));
        // the subject is written as Apple's nested arrays
        assertTrue(xml.contains("<key>Subject</key><array><array><array><string>O</string><string>Example, Inc</string></array></array>"));

        Configuration read = new Configuration(DeviceType.IOS);
        // The unknown key is inserted just before allowCamera, so it lands inside the Restrictions
        // payload's dict; both keys are expected again when the parsed profile is rewritten.
        read.initWithXML(xml.replace("<key>allowCamera</key>", "<key>allowUnknownThing</key><true/><key>allowCamera</key>"));

        assertEquals("Lab iPads", read.getPayloadDisplayName());
        Passcode readPasscode = read.getPayloadContentForPasscode();
        assertEquals(6, readPasscode.getMinLength());
        assertFalse(readPasscode.isAllowSimple());

        // SCEP has no getter of its own here, so it is looked up by its payload type string and
        // cast; get(0) takes the only SCEP payload the profile holds.
        SCEP readScep = (SCEP) read.getPayloadContentForType("com.apple.security.scep").get(0);
        assertEquals("O=Example\\, Inc,CN=Device", readScep.getSubject());
        assertTrue(readScep.isMSSCEPCHALLENGE());

        String rewritten = read.toXML();
        assertTrue(rewritten.contains("<key>allowCamera</key><false/>"));
        assertTrue(rewritten.contains("<key>allowUnknownThing</key><true/>"));
    }

    /** A variable takes the device's value as it is, a domain user's backslash included. */
    @Test
    public void variablesTakeTheValueAsItIs() throws Exception
    {
        Configuration config = new Configuration(DeviceType.IOS);
        config.setPayloadDisplayName("Mail for $USERNAME");

        // The map key is a regex with its dollar escaped, and the value carries a literal
        // backslash that must come through unchanged rather than being read as a replacement
        // escape.
        String xml = config.toXML(Collections.singletonMap("\\$USERNAME", "CORP\\jdoe"));
        // Passing xml as the message shows the whole output if the substring is missing.
        assertTrue(xml, xml.contains("<string>Mail for CORP\\jdoe</string>"));
    }

    /** An uploaded profile indented with spaces gives no blank entries in its arrays. */
    @Test
    public void indentedArraysGiveNoBlankEntries() throws Exception
    {
        Configuration config = new Configuration(DeviceType.COMPUTER);
        SharingServices sharing = new SharingServices();
        sharing.addSHKAllowedShareServices("com.apple.share.Mail.compose");
        config.addPayload(sharing);
        TimeMachine timeMachine = new TimeMachine();
        timeMachine.addBasePaths("/Users");
        config.addPayload(timeMachine);

        // Each array of strings gets a space after its opening tag and before its closing tag; for
        // example, the sharing list becomes "<array> <string>com.apple.share.Mail.compose</string>
        // </array>", and each list must still read back with exactly one entry.
        String xml = config.toXML().replace("<array><string>", "<array> <string>").replace("</string></array>", "</string> </array>");
        Configuration read = new Configuration(DeviceType.COMPUTER);
        read.initWithXML(xml);

        SharingServices readSharing = (SharingServices) read.getPayloadContentForType(SharingServices.PayloadType).get(0);
        assertEquals(Arrays.asList("com.apple.share.Mail.compose"), readSharing.getSHKAllowedShareServices());
        TimeMachine readTimeMachine = (TimeMachine) read.getPayloadContentForType(TimeMachine.PayloadType).get(0);
        assertEquals(Arrays.asList("/Users"), readTimeMachine.getBasePaths());
    }

    /** The Dock size is the tile size, and a SOCKS proxy's port is read from Apple's SOCKSPort key. */
    @Test
    public void dockSizeAndSocksPortUseApplesKeys() throws Exception
    {
        Configuration config = new Configuration(DeviceType.COMPUTER);
        Dock dock = new Dock();
        // A dock size of 50 is written as a tilesize of 64, and the assertion below pins that
        // mapping.
        dock.setDockSize(50);
        config.addPayload(dock);
        String xml = config.toXML();
        assertTrue(xml.contains("<key>tilesize</key><integer>64</integer>"));

        Configuration read = new Configuration(DeviceType.COMPUTER);
        // The replace puts a hand-written Proxies payload dict before the first dict that directly
        // follows an array opening, with SOCKSEnable given as the integer 1 and the port under
        // SOCKSPort.
        read.initWithXML(xml.replace("<array><dict>", "<array><dict><key>PayloadType</key><string>" + Proxies.PayloadType
                + "</string><key>Proxies</key><dict><key>SOCKSEnable</key><integer>1</integer><key>SOCKSPort</key><integer>1080</integer></dict></dict><dict>"));
        assertEquals(1080, ((Proxies) read.getPayloadContentForType(Proxies.PayloadType).get(0)).getSocksPort());
    }
}
