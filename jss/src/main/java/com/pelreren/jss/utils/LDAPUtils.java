package com.pelreren.jss.utils;

import com.pelreren.jss.objects.system.ldap.LDAPServer;
import com.pelreren.jss.objects.system.ldap.LDAPServerHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Various LDAP utils, including conversions for Active Directory and Apple GUIDs.
 */
public class LDAPUtils {

    /**
     * Builds the backslash-hex octet form of a GUID for an LDAP filter. Only the 32 hex digits
     * after removing dashes and braces count, and any other count yields an empty string.
     */
    public static String ConvertStringGUIDToLDAPHexStringGUID(String strGUID) {
        String tmpGUID = "";

        //  Strip dashes and braces
        for (int i = 0; i < strGUID.length(); i++) {
            char t = strGUID.charAt(i);
            switch (t) {
            case '-':
            case '}':
            case '{':
                break;
            default:
                tmpGUID += t;
                break;
            }
        }

        //  make sure the GUID is the correct length
        if (tmpGUID.length() != 32)
            return "";

        //  reverse the byte order of the first three groups
        String octetStr = "\\" + tmpGUID.substring(6, 8);
        // The first group is written byte-reversed, so "00112233-..." gives \33\22\11\00 at the
        // start.
        octetStr += "\\" + tmpGUID.substring(4, 6);
        octetStr += "\\" + tmpGUID.substring(2, 4);
        octetStr += "\\" + tmpGUID.substring(0, 2);

        // The second and third groups are each two bytes and are swapped the same way.
        octetStr += "\\" + tmpGUID.substring(10, 12);
        octetStr += "\\" + tmpGUID.substring(8, 10);

        octetStr += "\\" + tmpGUID.substring(14, 16);
        octetStr += "\\" + tmpGUID.substring(12, 14);

        // The last eight bytes keep their written order.
        octetStr += "\\" + tmpGUID.substring(16, 18);
        octetStr += "\\" + tmpGUID.substring(18, 20);
        octetStr += "\\" + tmpGUID.substring(20, 22);
        octetStr += "\\" + tmpGUID.substring(22, 24);
        octetStr += "\\" + tmpGUID.substring(24, 26);
        octetStr += "\\" + tmpGUID.substring(26, 28);
        octetStr += "\\" + tmpGUID.substring(28, 30);
        octetStr += "\\" + tmpGUID.substring(30, 32);

        return octetStr;
    }

    /**
     * Collects the distinct attribute names mapped to UUIDs on every server's user and group
     * objects, plus objectGUID, joined by single spaces. The map removes duplicates, and its
     * iteration order decides the order of the names.
     */
    static String getLDAPBinaryEncodings() {
        String encodings = "";
        List<LDAPServer> ldapServers = LDAPServerHelper.getLDAPServers();

        Map<String, String> objectUuids = new HashMap<>();
        objectUuids.put("objectGUID", "objectGUID");

        for (LDAPServer server : ldapServers) {
            String uuid = server.getUserObject().getMapUUIDTo();
            // Blank mappings are skipped, so a server without a UUID mapping adds nothing.
            if (org.apache.commons.lang.StringUtils.isNotBlank(uuid)) {
                objectUuids.put(uuid, uuid);
            }
            uuid = server.getUserGroupObject().getMapUUIDTo();

            if (org.apache.commons.lang.StringUtils.isNotBlank(uuid)) {
                objectUuids.put(uuid, uuid);
            }
        }

        for (Iterator<String> keys = objectUuids.keySet().iterator(); keys.hasNext(); ) {
            String uuid = keys.next();

            encodings += " " + uuid;
        }
        // Drops the leading space. The map always holds objectGUID, so the string is never empty
        // here.
        return encodings.substring(1);
    }

    /**
     * Renders a 16-byte binary GUID as a dashed uppercase string. The first three groups are
     * byte-reversed to match ConvertStringGUIDToLDAPHexStringGUID.
     */
    public static String getGUID(Object obj) {
        String byteGUID = "";
        String strGUID = "";

        try {
            byte[] GUID = (byte[]) obj;

            for (int c = 0; c < GUID.length; c++)
                byteGUID += "\\" + AddLeadingZero(GUID[c] & 0xff);

            // Bytes 03 02 01 00 are emitted as "03020100", which is the reverse of their stored
            // order.
            strGUID += AddLeadingZero(GUID[3] & 0xff);
            strGUID += AddLeadingZero(GUID[2] & 0xff);
            strGUID += AddLeadingZero(GUID[1] & 0xff);
            strGUID += AddLeadingZero(GUID[0] & 0xff);
            strGUID += "-";
            strGUID += AddLeadingZero(GUID[5] & 0xff);
            strGUID += AddLeadingZero(GUID[4] & 0xff);
            strGUID += "-";
            strGUID += AddLeadingZero(GUID[7] & 0xff);
            strGUID += AddLeadingZero(GUID[6] & 0xff);
            strGUID += "-";
            // From the fourth group on, bytes keep their stored order.
            strGUID += AddLeadingZero(GUID[8] & 0xff);
            strGUID += AddLeadingZero(GUID[9] & 0xff);
            strGUID += "-";
            strGUID += AddLeadingZero(GUID[10] & 0xff);
            strGUID += AddLeadingZero(GUID[11] & 0xff);
            strGUID += AddLeadingZero(GUID[12] & 0xff);
            strGUID += AddLeadingZero(GUID[13] & 0xff);
            strGUID += AddLeadingZero(GUID[14] & 0xff);
            strGUID += AddLeadingZero(GUID[15] & 0xff);

        } catch (Exception e) {
            // invalid input yields whatever part of the GUID was built so far
        }

        return strGUID.toUpperCase();
    }

    /**
     * SID bits:
     * rev/#subauths      6bytes authid       4 bytes * (max 15 times)
     * -------- --------   -------- --------   -------- -- ...
     * 00000101   00000101 00000000 00000000   00000000 00000101
     * <p/>
     * Result: S-rev-authid-subauth1-subauth2-subauth3...
     *
     * @param SID the binary objectSid value
     * @return the SID in string form
     */
    static public String getObjectSid(byte[] SID) {

        StringBuilder strSID = new StringBuilder("S-");

        // add SID revision level
        strSID.append(SID[0]).append('-');

        StringBuilder tmpBuff = new StringBuilder();

        // next 6 bytes are the authid
        for (int t = 2; t <= 7; t++) {
            // toHexString is not padded, so a byte below 0x10 gives one digit. For bytes 00 00 00
            // 00 00 05 this gives "000005", which parses to 5.
            String hexString = Integer.toHexString(SID[t] & 0xFF);
            tmpBuff.append(hexString);
        }
        // For example, S-1-5-21-... comes from revision byte 1 and authority bytes ending in 05.
        strSID.append(Long.parseLong(tmpBuff.toString(), 16));

        // add SID subauthorities
        // byte[1] tells us how many subauthorities there are
        int count = SID[1];

        // The count byte is signed, so a value above 127 turns negative and the loop does not run.
        for (int i = 0; i < count; i++) {
            // 4 bytes for each subauthority
            int currSubAuthOffset = i * 4;
            // reverse byte order, convert to hex and pad with 0 if needed

            tmpBuff.setLength(0);

            // Each subauthority is a little-endian 32-bit value. Bytes 15 00 00 00 give
            // "00000015", which is 21. Long.parseLong keeps values above 2^31 positive.
            tmpBuff.append(String.format(
                    "%02X%02X%02X%02X",
                    (SID[11 + currSubAuthOffset] & 0xFF),
                    (SID[10 + currSubAuthOffset] & 0xFF),
                    (SID[9 + currSubAuthOffset] & 0xFF),
                    (SID[8 + currSubAuthOffset] & 0xFF)));

            strSID.append('-').append(Long.parseLong(tmpBuff.toString(), 16));
        }

        // return string formatted SID
        return strSID.toString();
    }

    /**
     * Each byte is cast straight to a char, which suits only single-byte text such as ASCII hex
     * digits.
     */
    public static String getAppleGUID(Object obj) {
        String strGUID = "";

        try {
            // each byte is one character of the GUID
            byte[] GUID = (byte[]) obj;
            for (int i = 0; i < GUID.length; i++) {
                strGUID += (char) GUID[i];
            }
        } catch (Exception e) {
            // invalid input yields an empty GUID
        }
        return strGUID;
    }

    /**
     * Pads to two hex digits, so 10 gives "0a". The result is lowercase.
     */
    private static String AddLeadingZero(int value) {
        if (value <= 15) {
            return "0" + Integer.toHexString(value);
        } else {
            return Integer.toHexString(value);
        }
    }

    /**
     * A backslash becomes two \5c sequences. The distinguished-name specials get one \5c and then
     * fall through, so they are also appended as themselves.
     */
    public static final String escapeLDAPFilterValue(final String filter) {
        StringBuilder sb = new StringBuilder();
        for (char c : filter.toCharArray()) {
            switch (c) {
            case '\\':
                sb.append("\\5c");
                sb.append("\\5c");
                break;
            case ',':
            case '=':
            case '+':
            case '<':
            case '>':
            case '#':
            case ';':
            case '"':
                sb.append("\\5c");
            default:
                sb.append(c);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Get safe LDAP values for any/all LDAP query filters
     * Prevents LDAP Injection.
     * <p/>
     * Escapes the special characters of rfc2254, including the NULL character.
     * <p/>
     * A null filter yields an empty string.
     *
     * @param filter the String for the LDAP search filter
     * @return String (LDAP filter)
     */
    public static final String escapeLDAPSearchFilter(String filter) {
        // A null filter gives "" rather than throwing.
        if (filter == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < filter.length(); i++) {
            char curChar = filter.charAt(i);
            switch (curChar) {
            // The backslash must map to \5c, because an unescaped one would start a hex escape of
            // its own.
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(curChar);
            }
        }
        return sb.toString();
    }
}
