/*
 * Rewrites the stored configuration profile bytes of a given table in place, skipping any profile
 * whose setting parses as CMS signed data. fixit collects every ID first, then for each profile
 * isSigned decides whether replaceLoop runs. replaceLoop has three steps: it unescapes XML
 * entities in the raw bytes, collapses UTF-8 sequences for characters 0x80 to 0xFF back to single
 * bytes in the database, and then widens each byte to its UTF-8 encoding and stores the result.
 */
package com.pelreren.jss.database.schema.changeactions._9_2_2;

import com.google.common.base.Charsets;
import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class UpdateConfigProfileEncoding
{

    private final static Logger jamfLog = Logger.getLogger(UpdateConfigProfileEncoding.class);

    public static void fixit(String table, String idColumn)
    {
        // get config profile IDs
        String sql = "SELECT " + idColumn + " FROM " + table;
        ResultSet rs = null;
        PreparedStatement ps = null;

        // A set is used, so an ID returned twice is processed once, and if the query fails
        // partway, only the IDs read so far are fixed.
        Set<Integer> ids = new HashSet<>();
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            rs = DataSource.executeQuery(ps);
            while (rs.next()) {
                ids.add(rs.getInt(idColumn));
            }
        } catch (Throwable t) {
            jamfLog.error("Error selecting config profile IDs", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // fix 'em
        int id;
        boolean isSigned;
        for (Integer profileId : ids) {
            id = profileId;
            isSigned = isSigned(id, table, idColumn);
            if (!isSigned) {
                replaceLoop(id, table, idColumn);
            } else {
                jamfLog.debug("profile " + id + " is signed. skipping update");
            }
        }

    }

    private static boolean isSigned(int id, String table, String idColumn)
    {
        boolean signed = false;
        String sql = "SELECT setting FROM " + table + " WHERE " + idColumn + " = ?";
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                try {
                    // Parsing succeeds only for CMS signed content, so a CMSException means
                    // unsigned. No row, or any other error, also returns false, and the profile is
                    // then rewritten.
                    new CMSSignedData(rs.getBytes("setting"));
                    signed = true;
                } catch (CMSException e) {
                    signed = false;
                }
            }
        } catch (Throwable t) {
            jamfLog.error("Error detecting if profile is signed", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }
        return signed;
    }

    private static void replaceLoop(int id, String table, String idColumn)
    {
        jamfLog.debug("updating profile " + id);
        // clean up ampersands that would have double escaped on string selection
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sql = "SELECT setting FROM " + table + " WHERE " + idColumn + "=?";

        byte[] origBytes = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                origBytes = rs.getBytes("setting");
            }
        } catch (Throwable t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        sql = "UPDATE " + table + " SET setting=? WHERE " + idColumn + "=?";
        try {
            ps = DataSource.prepareStatementForExecute(sql);
            // ISO-8859-1 maps each byte to one char and back, so every byte survives except XML
            // entities, which unescapeXml turns into characters; for example, &amp; becomes &.
            ps.setBytes(1, StringEscapeUtils.unescapeXml(new String(origBytes, Charsets.ISO_8859_1)).getBytes(Charsets.ISO_8859_1));
            ps.setInt(2, id);
            DataSource.execute(ps);
        } catch (Throwable t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        // build a nested REPLACE expression covering every byte from 0x80 to 0xFF
        String fromStr = "setting";
        String chr = "";
        String replace = "";
        // Each of the 128 passes wraps the previous expression, so 0x80 is replaced innermost and
        // 0xFF outermost. For 0xE9 the search text is the UTF-8 pair C3 A9 and the replacement is
        // the single byte E9.
        for (int i = 0x80; i < 0x100; i++) {
            // toHex gives two uppercase digits, so (byte) 0x80 yields "80" and chr becomes 0x80.
            chr = "0x" + toHex((byte) i);
            replace = "REPLACE(BINARY " + fromStr + ", CONVERT(CHAR(" + chr + " USING latin1) USING utf8), CHAR(" + chr + "))";
            fromStr = replace;
        }

        // select the binary
        sql = "SELECT BINARY " + replace + " FROM " + table + " WHERE " + idColumn + " = ?";
        ps = null;
        rs = null;
        byte[] bytes = null;
        try {
            ps = DataSource.prepareStatementForExecuteQuery(sql);
            ps.setInt(1, id);
            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                bytes = rs.getBytes(1);
            }
        } catch (Throwable t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeResultSet(ps, rs);
        }

        String test = new String(new String(bytes, Charsets.ISO_8859_1).getBytes(Charsets.UTF_8), Charsets.UTF_8);
        // This is only a warning, and the profile is still written below.
        if (test.contains("\uFFFD")) {
            jamfLog.warn("config profile " + id + " contained one or more characters that could not be converted to UTF8");
        }

        // re-write it
        try {
            sql = "UPDATE " + table + " SET setting=? WHERE " + idColumn + "=?";
            ps = DataSource.prepareStatementForExecute(sql);
            // Each byte becomes one Latin-1 char, and UTF-8 encoding then keeps bytes under 0x80
            // as one byte and turns bytes 0x80 to 0xFF into two; for example, E9 becomes C3 A9.
            ps.setBytes(1, new String(bytes, Charsets.ISO_8859_1).getBytes(Charsets.UTF_8));
            ps.setInt(2, id);
            DataSource.execute(ps);
        } catch (Throwable t) {
            jamfLog.error("", t);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    private static String toHex(byte b)
    {
        return DatatypeConverter.printHexBinary(new byte[]{b});
    }
}
