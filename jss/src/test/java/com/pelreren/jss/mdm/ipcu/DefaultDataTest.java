/*
 * Checks DefaultData in both directions: it parses a binary plist held as Base64 and checks each
 * value type it yields, then builds a dict in code, writes it with toXML and parses that XML back
 * through the String constructor.
 */
package com.pelreren.jss.mdm.ipcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

/**
 * The plist dict behind profiles and app metadata: a binary Info.plist (as inside an app) is read,
 * and a dict written as XML reads back the same.
 */
public class DefaultDataTest
{
    /** A binary plist as an app's Info.plist holds it. */
    private static final String BINARY_PLIST = "YnBsaXN0MDDZAQIDBAUGBwgJCgsMDQ4PEhcYU0JpZ18QEkNGQnVuZGxlSWRlbnRpZmllcl8QD0NGQnVuZGxlVmVyc2lvblVDb3VudFdFbmFibGVkVUljb25zVk5lc3RlZFVSYXRpb1dVbmljb2RlEwAAAQAAAAAAXxAPY29tLmV4YW1wbGUuYXBwUzEuMhAqCaIQEVVhLnBuZ1ViLnBuZ9ITFBUWVERhdGFUV2hlbkMAAf8zQb63WsAAAAAjP+AAAAAAAABkAGMAYQBmAOkIGx80RkxUWmFnb3iKjpCRlJqgpaqvs7zFAAAAAAAAAQEAAAAAAAAAGQAAAAAAAAAAAAAAAAAAAM4=";

    @Test
    public void binaryPlistIsRead()
    {
        // Base64.decodeBase64 turns the constant into the raw bytes that initWithBinaryData
        // expects. The assertions below show how values come back: integers as Long, reals as
        // Double, arrays as List and nested dicts as DefaultData.
        DefaultData data = DefaultData.initWithBinaryData(Base64.decodeBase64(BINARY_PLIST));
        assertEquals("com.example.app", data.get("CFBundleIdentifier"));
        assertEquals(42L, data.get("Count"));
        // 1L << 40 is 1099511627776, which is past the int range, so this checks that wide
        // integers are not truncated.
        assertEquals(1L << 40, data.get("Big"));
        assertEquals(0.5, data.get("Ratio"));
        assertEquals(Boolean.TRUE, data.get("Enabled"));
        assertEquals("caf\u00e9", data.get("Unicode"));
        assertEquals(Arrays.asList("a.png", "b.png"), data.get("Icons"));
        DefaultData nested = (DefaultData) data.get("Nested");
        // (byte) 255 is -1 in Java's signed byte, so the check covers data bytes above 127.
        assertArrayEquals(new byte[] { 0, 1, (byte) 255 }, (byte[]) nested.get("Data"));
        // The date is compared as epoch milliseconds from getTime, so the time zone of the test
        // machine plays no part.
        assertEquals(1493640000000L, ((Date) nested.get("When")).getTime());
    }

    @Test
    public void writtenDictReadsBack()
    {
        DefaultData data = new DefaultData();
        data.put("ClientCertificate", new byte[] { 1, 2, 3 });
        data.put("CreateAccount", Boolean.FALSE);
        data.put("Port", 8443);
        data.put("Modes", Arrays.asList("System", "Loginwindow"));
        DefaultData inner = new DefaultData();
        inner.put("Name", "a & b");
        data.put("Inner", inner);

        String xml = data.toXML();
        // AQID is the Base64 of the bytes 1, 2, 3, so a byte[] value is written as a <data>
        // element holding Base64 text.
        assertTrue(xml.contains("<data>AQID</data>"));

        DefaultData read = new DefaultData(xml);
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) read.get("ClientCertificate"));
        assertEquals(Boolean.FALSE, read.get("CreateAccount"));
        // The Integer 8443 put above reads back as the Long 8443L, so an integer does not keep its
        // original Java type through XML.
        assertEquals(8443L, read.get("Port"));
        assertEquals(Arrays.asList("System", "Loginwindow"), read.get("Modes"));
        // This only matches if the ampersand is escaped when written and unescaped when read.
        assertEquals("a & b", ((DefaultData) read.get("Inner")).get("Name"));
    }
}
