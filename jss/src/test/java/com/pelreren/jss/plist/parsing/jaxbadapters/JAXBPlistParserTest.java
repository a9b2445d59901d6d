/*
 * Writes an MDM-style plist through JAXBPlistParser.save and reads it back with load, as a device
 * reply is read, checking that each value keeps its plist type and that keys keep their order. A
 * second case feeds load a malformed document and expects a JAXBException that names the offending
 * key.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.xml.bind.JAXBException;

import org.junit.Test;

/**
 * An MDM command plist written by the server and read back (as a device reply is read), and a
 * malformed reply refused.
 */
public class JAXBPlistParserTest
{
    @Test
    public void writtenPlistReadsBackWithItsTypes() throws Exception
    {
        JAXBPlist plist = new JAXBPlist();
        Dict dict = new LinkedHashMapDict();
        // The dict must be attached to the plist before save, because save writes only what the
        // plist holds.
        plist.setDict(dict);
        // The characters < and & must be escaped on write and restored on read.
        dict.setString("CommandUUID", "a<b&c");
        dict.setInteger("Count", 7);
        dict.setDouble("Ratio", 0.25);
        dict.setBool("Enabled", true);
        // The date is a whole second (1500000000000 ms = 1500000000 s), so the equality holds even
        // if the written form keeps only seconds.
        dict.setDate("When", new Date(1500000000000L));
        // The bytes 0, 1 and 255 (stored as -1 in a signed byte) cover the ends of the byte range
        // in the data encoding.
        dict.setData("Token", new byte[] { 0, 1, (byte) 255 });
        // getOrCreateAndSetDict returns the nested dict already attached under "Command", so the
        // array added to it is saved with the parent.
        Dict command = dict.getOrCreateAndSetDict("Command");
        command.getOrCreateAndSetArray("Queries").addString("UDID");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JAXBPlistParser.save(plist, out);
        String xml = out.toString("UTF-8");
        assertTrue(xml.contains("<!DOCTYPE plist"));

        Dict read = JAXBPlistParser.load(new ByteArrayInputStream(out.toByteArray())).getDict();
        assertEquals("a<b&c", read.getString("CommandUUID"));
        assertEquals(Long.valueOf(7), read.getInteger("Count"));
        assertEquals(0.25, read.getDouble("Ratio"), 0);
        assertEquals(Boolean.TRUE, read.getBool("Enabled"));
        assertEquals(new Date(1500000000000L), read.getDate("When"));
        assertArrayEquals(new byte[] { 0, 1, (byte) 255 }, read.getData("Token"));
        Array queries = read.getDict("Command").getArray("Queries");
        assertEquals("UDID", queries.get(0));
        // the same keys come back in the order they were written
        assertEquals("[CommandUUID, Count, Ratio, Enabled, When, Token, Command]", read.keySet().toString());
    }

    @Test
    public void keyWithoutValueIsRefused()
    {
        try
        {
            // A key with no value after it must be refused instead of being read as a null entry.
            Plist plist = JAXBPlistParser.load("<plist version=\"1.0\"><dict><key>Status</key></dict></plist>");
            fail("parsed " + plist.getDict());
        }
        catch (JAXBException e)
        {
            // The error message must name the key so a bad device reply can be traced.
            assertTrue(e.getMessage().contains("Status"));
        }
    }
}
