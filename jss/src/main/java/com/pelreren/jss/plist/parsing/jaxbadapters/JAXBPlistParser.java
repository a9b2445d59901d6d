/*
 * Each load method wraps its input in a SAX InputSource and funnels into parse. parse builds a DOM
 * with external DTDs and entities switched off, checks for the plist root and takes the first
 * element child as the top dict, converting values recursively through parseValue and parseDict.
 * Writing goes the other way: save wraps a stream in a UTF-8 writer, and marshallPlist builds the
 * whole document in a StringBuilder through writeValue before a single write. Parse, number, date
 * and I/O failures all surface as JAXBException, and dates use one UTC pattern in both directions.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads and writes XML property lists as Plist objects of this package. Parsed values become plain
 * Java objects: string as String, integer as Long, real as Double, true and false as Boolean, date
 * as Date, data as byte[], dict as LinkedHashMapDict and array as ArrayListArray.
 */
public class JAXBPlistParser {

    /**
     * Written in front of every document. parse accepts such a header but does not load the DTD it
     * names.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n";

    /**
     * The trailing Z is a quoted literal, not a zone pattern, and the zone comes from dateFormat
     * setting UTC. A date must therefore end in a literal Z, with no offset and no fractional
     * seconds.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // ----------------------------------------------------
    // Reading

    public static Plist load(InputStream is) throws JAXBException {
        // The stream is read but not closed; the caller keeps ownership of it.
        return parse(new InputSource(is));
    }

    /**
     * Parses the plist XML held in the string (not a file path).
     */
    public static Plist load(String plistXML) throws JAXBException {
        return parse(new InputSource(new StringReader(plistXML)));
    }

    public static Plist load(File file) throws JAXBException {
        // try-with-resources closes the file stream whether parsing succeeds or fails. A failure
        // to open or close the file is wrapped as a JAXBException that names the file.
        try (InputStream in = new FileInputStream(file)) {
            return load(in);
        } catch (IOException e) {
            throw new JAXBException("Unable to read plist file " + file, e);
        }
    }

    private static Plist parse(InputSource source) throws JAXBException {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The DOCTYPE names Apple's DTD by URL; it is never fetched.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Together with the following settings, these stop the parser from expanding entities
            // drawn from other files or URLs. Secure processing turns on the parser's built-in
            // processing limits.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setXIncludeAware(false);
            dbf.setValidating(false);
            dbf.setNamespaceAware(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(source);
        } catch (Exception e) {
            // Any failure in factory setup or parsing is wrapped with its message, including an
            // unsupported feature name.
            throw new JAXBException("Unable to parse plist: " + e.getMessage(), e);
        }

        Element root = doc.getDocumentElement();
        // The root is checked by exact node name. Namespace awareness is off, so a prefixed root
        // such as p:plist is rejected.
        if (!"plist".equals(root.getNodeName())) {
            throw new JAXBException("Not a plist: root element is " + root.getNodeName());
        }
        JAXBPlist plist = new JAXBPlist();
        // Without the attribute, the plist keeps JAXBPlist's default of "1.0".
        if (root.hasAttribute("version")) {
            plist.setVersion(root.getAttribute("version"));
        }
        // Text and comment nodes are skipped, and only the first element child is used; later
        // elements are ignored. If there is no element child, the dict stays null.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Object value = parseValue((Element) n);
                if (!(value instanceof Dict)) {
                    throw new JAXBException("The top level value of the plist is not a dict: " + n.getNodeName());
                }
                plist.setDict((Dict) value);
                break;
            }
        }
        return plist;
    }

    private static Object parseValue(Element e) throws JAXBException {
        String name = e.getNodeName();
        // Text content is read for every element but only the leaf kinds use it. A string's text
        // is returned untrimmed, so surrounding whitespace is kept.
        String text = e.getTextContent();
        try {
            switch (name) {
                case "string":
                    return text;
                case "integer":
                    // The text is trimmed first, so " 42 " becomes 42L. A value beyond the long
                    // range throws NumberFormatException, which is reported by the catch below.
                    return Long.valueOf(text.trim());
                case "real":
                    return Double.valueOf(text.trim());
                // true and false are empty elements, and any text inside them is ignored.
                case "true":
                    return Boolean.TRUE;
                case "false":
                    return Boolean.FALSE;
                case "date":
                    return parseDate(text.trim());
                case "data":
                    // All whitespace is removed before decoding, since data content is often
                    // wrapped across several lines.
                    return Base64.decodeBase64(text.replaceAll("\\s", ""));
                case "dict":
                    return parseDict(e);
                case "array":
                    // Children are parsed recursively in document order, and the whitespace text
                    // between them is skipped.
                    Array array = new ArrayListArray();
                    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n.getNodeType() == Node.ELEMENT_NODE) {
                            array.add(parseValue((Element) n));
                        }
                    }
                    return array;
                default:
                    // This JAXBException is not caught by the catch below, which handles only
                    // number and date errors.
                    throw new JAXBException("Unknown plist element: " + name);
            }
        } catch (NumberFormatException | ParseException ex) {
            // For example, <integer>4x</integer> fails in Long.valueOf and is reported as "Invalid
            // integer value: 4x".
            throw new JAXBException("Invalid " + name + " value: " + text, ex);
        }
    }

    private static Dict parseDict(Element e) throws JAXBException {
        Dict dict = new LinkedHashMapDict();
        // Holds the pending key: a key element sets it and storing the value clears it, so keys
        // and values must strictly alternate.
        String key = null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if ("key".equals(n.getNodeName())) {
                // Two key elements in a row mean the first key has no value.
                if (key != null) {
                    throw new JAXBException("Key " + key + " has no value");
                }
                // Keys are taken as written, without trimming.
                key = n.getTextContent();
            } else {
                if (key == null) {
                    throw new JAXBException("Value " + n.getNodeName() + " in a dict has no key");
                }
                dict.put(key, parseValue((Element) n));
                key = null;
            }
        }
        // For example, <key>a</key><string>x</string><key>b</key> stores a and then fails here,
        // because b has no value.
        if (key != null) {
            throw new JAXBException("Key " + key + " has no value");
        }
        return dict;
    }

    /**
     * Throws ParseException rather than JAXBException, so parseValue reports the failure with the
     * element name.
     */
    static Date parseDate(String s) throws ParseException {
        return dateFormat().parse(s);
    }

    private static SimpleDateFormat dateFormat() {
        // A new formatter is made for every call. SimpleDateFormat keeps mutable state, so these
        // static methods share no instance between threads.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    // ----------------------------------------------------
    // Writing

    public static void save(PlistInterface plistObject, OutputStream os) throws JAXBException {
        // buildPlist converts the object to a Plist first; the rest is the same as saving a Plist.
        save(plistObject.buildPlist(), os);
    }

    /**
     * Writes the plist as UTF-8 XML; the stream is flushed, not closed.
     */
    public static void save(Plist plist, OutputStream os) throws JAXBException {
        try {
            // The writer is flushed but not closed, because closing it would also close the
            // caller's stream.
            Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            marshallPlist(plist, w);
            w.flush();
        } catch (IOException e) {
            throw new JAXBException("Unable to write plist", e);
        }
    }

    public static void marshallPlist(Plist plist, Writer writer) throws JAXBException {
        // The document is assembled in memory first, so an unsupported value throws before any
        // text reaches the writer.
        StringBuilder sb = new StringBuilder(HEADER);
        // A null version is written as "1.0". The version is escaped because it sits inside an
        // attribute value.
        sb.append("<plist version=\"").append(escape(plist.getVersion() == null ? "1.0" : plist.getVersion())).append("\">\n");
        // With no dict, the output is the header followed by an empty plist element.
        if (plist.getDict() != null) {
            writeValue(sb, plist.getDict(), 0);
        }
        sb.append("</plist>\n");
        try {
            writer.write(sb.toString());
        } catch (IOException e) {
            throw new JAXBException("Unable to write plist", e);
        }
    }

    private static void writeValue(StringBuilder sb, Object value, int depth) throws JAXBException {
        // The indent is written before the type branch, so each value starts on its own line at
        // its depth; the top dict is at depth 0.
        indent(sb, depth);
        if (value instanceof String) {
            sb.append("<string>").append(escape((String) value)).append("</string>\n");
        } else if (value instanceof Boolean) {
            sb.append(((Boolean) value) ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Double || value instanceof Float || value instanceof java.math.BigDecimal) {
            sb.append("<real>").append(value).append("</real>\n");
        } else if (value instanceof Number) {
            sb.append("<integer>").append(((Number) value).longValue()).append("</integer>\n");
        } else if (value instanceof Date) {
            sb.append("<date>").append(dateFormat().format((Date) value)).append("</date>\n");
        } else if (value instanceof byte[]) {
            sb.append("<data>").append(Base64.encodeBase64String((byte[]) value)).append("</data>\n");
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // An empty map is written as a self-closing dict element, so no closing tag follows.
            if (map.isEmpty()) {
                sb.append("<dict/>\n");
                return;
            }
            sb.append("<dict>\n");
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // An entry with a null value is dropped together with its key, so writeValue never
                // receives null from here.
                if (entry.getValue() == null) {
                    continue;
                }
                indent(sb, depth + 1);
                sb.append("<key>").append(escape(String.valueOf(entry.getKey()))).append("</key>\n");
                writeValue(sb, entry.getValue(), depth + 1);
            }
            indent(sb, depth);
            sb.append("</dict>\n");
        } else if (value instanceof Collection) {
            Collection<?> c = (Collection<?>) value;
            if (c.isEmpty()) {
                sb.append("<array/>\n");
                return;
            }
            sb.append("<array>\n");
            for (Object o : c) {
                // Null elements are skipped the same way, so the written array can be shorter than
                // the collection.
                if (o != null) {
                    writeValue(sb, o, depth + 1);
                }
            }
            indent(sb, depth);
            sb.append("</array>\n");
        } else {
            // Any other type stops the whole write, for example a Character or a Joda Instant.
            throw new JAXBException("A plist cannot hold a value of " + value.getClass().getName());
        }
    }

    /**
     * Writes one tab per level of depth.
     */
    private static void indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append('\t');
        }
    }

    private static String escape(String s) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
