/*
 * Provides charset selection, Base64, hex, URL, MySQL escaping and XML cleanup helpers over
 * Commons Codec, ESAPI and java.net, all defaulting to UTF-8. Most Base64 helpers return null for
 * null input and otherwise encode without line breaks. SQL encoding runs ESAPI's MySQL codec and
 * then restores % and _ from encoded forms cached at class load.
 */
package com.pelreren.jss.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.MySQLCodec;

public class EncodingUtils {
    private final static Logger jamfLog = Logger.getLogger(EncodingUtils.class);


    public final static String DEFAULT_CHARSET_STRING = "UTF-8";
    public final static Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_CHARSET_STRING);

    /**
     * UTF-8 wins if it is listed, or if no entry names a known charset; otherwise the first
     * recognised entry wins. For example, ISO-8859-1, utf-8 gives UTF-8, and ISO-8859-1, US-ASCII
     * gives ISO-8859-1.
     */
    public static Charset getFavoredCharset(String acceptCharset) {

        if (acceptCharset == null) {
            return DEFAULT_CHARSET;
        }
        List<Charset> charsets = new ArrayList<Charset>();
        for (String charsetName : acceptCharset.split(",")) {
            Charset charset = null;
            try {
                // Unknown or illegal names throw and are skipped. That includes * and entries with
                // parameters such as utf-8;q=0.5.
                charset = Charset.forName(charsetName.trim());
            } catch (Exception anyException) {
            }

            if (charset != null) {
                charsets.add(charset);
            }
        }

        if (charsets.isEmpty()) {
            return DEFAULT_CHARSET;
        } else if (!charsets.contains(DEFAULT_CHARSET)) {
            return charsets.get(0);
        } else {
            return DEFAULT_CHARSET;
        }
    }

    public static String encodeBase64URLSafeString(byte[] bytes) {
        // Uses the URL-safe alphabet (- and _) with no padding and no line breaks.
        return Base64.encodeBase64URLSafeString(bytes);
    }

    /*
        Base64 Dependent Encoders
     */

    public static byte[] base64Encode(String text) {
        if (text == null) {
            return null;
        }
        return base64Encode(text.getBytes(DEFAULT_CHARSET));
    }

    public static byte[] base64Encode(String text, Charset charset) {
        if (text == null) {
            return null;
        }
        if (charset == null) {
            charset = DEFAULT_CHARSET;
        }
        return base64Encode(text.getBytes(charset));
    }

    public static byte[] base64Encode(byte[] bytes) {
        // A line length of -1 turns off line splitting, so the output is one line in the standard
        // alphabet.
        return base64Encode(bytes, -1, null, false);
    }

    public static byte[] base64Encode(byte[] bytes, int lineLength, byte[] lineSeperator, boolean urlSafe) {
        if (bytes == null) {
            return null;
        }
        // Builds a new codec on each call. With a positive lineLength, the output is split into
        // lines that end with lineSeperator.
        Base64 base64Encoder = new Base64(lineLength, lineSeperator, urlSafe);
        return base64Encoder.encode(bytes);
    }

    public static byte[] base64Encode(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        // Reads the whole stream into memory first and does not close it.
        return base64Encode(org.apache.commons.io.IOUtils.toByteArray(input));
    }

    public static byte[] base64Decode(String text) {
        if (text == null) {
            return null;
        }
        return base64Decode(text.getBytes(DEFAULT_CHARSET));
    }

    public static byte[] base64Decode(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Characters outside the Base64 alphabet, such as line breaks, are skipped while decoding.
        return Base64.decodeBase64(bytes);
    }

    public static byte[] base64Decode(InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        return base64Decode(org.apache.commons.io.IOUtils.toByteArray(input));
    }

    public static OutputStream getBase64OutputStream(OutputStream output, int lineLength, byte[] lineSeparator) {
        // Encodes as bytes are written. Closing it writes the final padded block to output.
        Base64OutputStream outputStream = new Base64OutputStream(output, true, lineLength, lineSeparator);
        return outputStream;
    }

    public static OutputStream getBase64OutputStream(OutputStream output) {
        Base64OutputStream outputStream = new Base64OutputStream(output, true, -1, null);
        return outputStream;
    }

    public static InputStream getBase64InputStream(InputStream input, int lineLength, byte[] lineSeparator) {
        // With doEncode false, this stream decodes Base64 from input as it is read.
        Base64InputStream bis = new Base64InputStream(input, false, lineLength, lineSeparator);
        return bis;
    }

    public static InputStream getBase64InputStream(InputStream input) {
        Base64InputStream bis = new Base64InputStream(input, false, -1, null);
        return bis;
    }


    /*
        Strange Encoders
     */

    public static String convertNSDataToString(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 gives three hex digits, and substring(1) keeps the last two, so each
            // byte becomes two lowercase digits with a leading zero. For example, 0x0a becomes 0a.
            result += Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1);
        }

        String hexString = result;
        // Inserts a space wherever the index, counting earlier spaces, is a multiple of 9, and i++
        // steps past it. This gives groups of eight digits: 00112233445566778899 becomes "
        // 00112233 44556677 8899".
        for (int i = 0; i < hexString.length(); i++) {
            if (i % 9 == 0) {
                hexString = hexString.substring(0, i) + " " + hexString.substring(i);
                i++;
            }
        }
        // Drops the space inserted at index 0. For an empty array the string is still empty here,
        // so substring(1, 0) throws StringIndexOutOfBoundsException.
        return hexString.substring(1, hexString.length());
    }

    public static String hexEncode(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    public static byte[] hexDecode(String text) throws DecoderException {
        // Throws DecoderException for an odd length or a character that is not hex.
        return Hex.decodeHex(text.toCharArray());
    }

    public static String encodeForBasicAuth(String username, String password) {
        // Joins the two values with a colon and Base64-encodes the UTF-8 bytes. For example, user
        // and pass give Basic dXNlcjpwYXNz.
        return "Basic " + new String(base64Encode(username + ":" + password));
    }


    /*
        MySQL Encoders
     */

    static Codec MYSQL_CODEC = new MySQLCodec(MySQLCodec.Mode.STANDARD);

    // ESAPI-encoded forms of the characters that encodeSql leaves unescaped
    static Map<Character, String> immuneMap = new HashMap<Character, String>();
    static {
        // MYSQL_CODEC is declared above this block, so it is already set when these calls run.
        // Placed below the block, it would still be null here.
        immuneMap.put('_', encodeSqlESAPI("_"));
        immuneMap.put('%', encodeSqlESAPI("%"));
    }
    private static String encodeSqlESAPI(String text){
        return ESAPI.encoder().encodeForSQL(MYSQL_CODEC, text);
    }

    public static String encodeSql(String text) {
        String encoded = encodeSqlESAPI(text);

        // undo the ESAPI encoding of the immune characters (e.g. "\%" goes back to '%')
        for (Character c : immuneMap.keySet()) {
            // Only these two encoded forms are reverted; every other character stays as ESAPI
            // encoded it.
            encoded = encoded.replace(immuneMap.get(c), "" + c);
        }
        return encoded;
    }

    // Escapes LIKE wildcards: '%' becomes "\%" and '_' becomes "\_"
    public static String encodeSqlLikeWildcards(String text) {
        return text.replace("%", "\\%").replace("_", "\\_");
    }

    public static String decodeSql(String text) {
        return MYSQL_CODEC.decode(text);
    }

    /*
        URL Encoders
     */

    public static String urlEncode(String text) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(text, DEFAULT_CHARSET_STRING);
            // Form encoding turns a space into +. A literal + has already become %2B, so this swap
            // affects only spaces. For example, a b+c gives a%20b%2Bc.
            encoded = encoded.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            jamfLog.error("Error URL encoding string", e);
        }
        // Null only if UTF-8 were unsupported, and the Java platform requires UTF-8 support.
        return encoded;
    }

    public static String urlDecode(String text) {
        String encoded = null;
        try {
            // Also turns + into a space. A malformed % sequence throws IllegalArgumentException,
            // which is not caught here.
            encoded = URLDecoder.decode(text, DEFAULT_CHARSET_STRING);
        } catch (UnsupportedEncodingException e) {
            jamfLog.error("Error URL encoding string", e);
        }
        return encoded;
    }

    /**
     * Removes numeric character references to control characters that are illegal in XML 1.0 documents.
     * @param source UTF-8 byte array representation of the XML file.
     * @return UTF-8 bytes with the invalid references replaced by an empty string.
     */
    public static byte[] stripControlCharactersFromUtf8Xml(byte[] source) {
        String s = new String(source, EncodingUtils.DEFAULT_CHARSET);
        // Matches only decimal references without leading zeros, so &#x1; and &#01; are kept. Tab,
        // line feed and carriage return (9, 10, 13), which XML 1.0 allows, are not in the list.
        // For example, a&#8;b becomes ab.
        String fixed = s.replaceAll("&#(0|1|2|3|4|5|6|7|8|11|12|14|15|16|17|18|19|20|21|22|23|24|25|26|27|28);", "");
        // Logs the warning once, and only when something was removed.
        if( !s.equals(fixed) ) {
            jamfLog.warn("Invalid chars found in xml. Replaced with empty string");
        }

        return fixed.getBytes(EncodingUtils.DEFAULT_CHARSET);
    }

    //Decodes the whole input to check it, so should only be used lightly...
    public static boolean isValidUTF8(byte[] input) {
        // A new decoder reports malformed or unmappable input by throwing rather than
        // substituting, and that is what makes this check work. An empty array counts as valid.
        CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
        try {
            decoder.decode(ByteBuffer.wrap(input));
            return true;
        } catch (final CharacterCodingException e) {
            return false;
        }
    }
}
