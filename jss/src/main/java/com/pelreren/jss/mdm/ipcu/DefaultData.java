/*
 * Converts between plist documents and a Java map that can be written back out. XML input goes
 * through a DOM parser into initWithXML, which pairs each key element with the next value element
 * and converts values with getObject and createArray. Binary input is recognised by its header in
 * initWithBinaryData and decoded by the nested BinaryPlistReader into the same value types. For
 * output, toXML or appendXML build DOM elements, dictlessAppendXML writes keyed entries and then
 * unkeyed values, and appendObject picks the element for each value by its Java type. Reading and
 * writing both recurse through nested dicts and arrays.
 */
package com.pelreren.jss.mdm.ipcu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A plist dict as a map: values are String, Long (integer), Double (real), Boolean, Date, byte[]
 * (data, raw bytes), DefaultData (dict) and List (array). It reads itself from XML (or binary)
 * plists and writes itself into a DOM. A name, when set, is written as the key of the dict in its
 * parent; values put without a key are written after the keyed ones as bare values.
 */
public class DefaultData extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    private static final Logger jamfLog = Logger.getLogger(DefaultData.class);

    /**
     * The Z is a literal, so formatting is UTC only because dateFormat sets that zone. Parsing
     * needs exactly this shape, so text with fractional seconds fails and getObject keeps it as a
     * String.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Seconds between 1970-01-01 and 2001-01-01, the epoch of binary plist dates. */
    private static final long BINARY_PLIST_EPOCH_SECONDS = 978307200L;

    /**
     * Neither name nor unkeyedValues takes part in equals, hashCode or size, which the inherited
     * map computes from its entries alone.
     */
    private String name;
    private List<Object> unkeyedValues = new ArrayList<Object>();

    public DefaultData()
    {
    }

    public DefaultData(Node n)
    {
        initWithXML(n);
    }

    public DefaultData(String xml)
    {
        // This goes through the byte and stream constructors, so a parse failure surfaces as the
        // same IllegalArgumentException.
        this(xml.getBytes(StandardCharsets.UTF_8));
    }

    public DefaultData(byte[] xml)
    {
        this(new ByteArrayInputStream(xml));
    }

    /**
     * Reads a plist document from the stream; throws IllegalArgumentException when it cannot be
     * parsed.
     */
    public DefaultData(InputStream in)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // The DOCTYPE names Apple's DTD by URL; it is never fetched.
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // External general and parameter entities are not resolved, and secure processing
            // applies the parser's processing limits.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setXIncludeAware(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Errors thrown while filling the map, such as a NumberFormatException from a
            // malformed integer, are caught here too and rethrown as IllegalArgumentException.
            initWithXML(db.parse(in));
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Unable to parse plist: " + e.getMessage(), e);
        }
    }

    /**
     * Reads a binary (bplist00) or XML plist whose top object is a dict.
     */
    public static DefaultData initWithBinaryData(byte[] data)
    {
        // Data no longer than the 8-byte header, or not starting with it, is parsed as XML
        // instead, and the XML constructor throws if that fails.
        if (data.length > 8 && new String(data, 0, 8, StandardCharsets.US_ASCII).equals("bplist00"))
        {
            Object top = new BinaryPlistReader(data).read();
            // A binary plist whose top object is an array or a scalar is rejected rather than
            // wrapped.
            if (!(top instanceof DefaultData))
            {
                throw new IllegalArgumentException("The top object of the plist is not a dict");
            }
            return (DefaultData) top;
        }
        return new DefaultData(data);
    }

    /**
     * Fills this map from a dict node; a document or plist node is searched for its dict first.
     */
    public void initWithXML(Node n)
    {
        if (n.getNodeType() == Node.DOCUMENT_NODE)
        {
            // A whole Document is reduced to its root element, which is then checked for the plist
            // wrapper.
            n = ((Document) n).getDocumentElement();
        }
        if ("plist".equals(n.getNodeName()))
        {
            Node dict = null;
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            {
                if ("dict".equals(c.getNodeName()))
                {
                    dict = c;
                    break;
                }
            }
            // A plist element with no dict child leaves the map empty without an error.
            if (dict == null)
            {
                return;
            }
            n = dict;
        }
        // This holds the key that is waiting for its value. Resetting it after each put means a
        // value element with no key before it is skipped. A second key before any value replaces
        // the first. A repeated key overwrites the earlier value but keeps the earlier position.
        String key = null;
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            // Whitespace text and comment nodes between elements are ignored.
            if (c.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            if ("key".equals(c.getNodeName()))
            {
                key = c.getTextContent();
            }
            else if (key != null)
            {
                put(key, getObject(c));
                key = null;
            }
        }
    }

    /**
     * Converts a plist value element to its Java value (see the class comment); an unknown element
     * gives its text.
     */
    public static Object getObject(Node n)
    {
        String type = n.getNodeName();
        String text = n.getTextContent();
        switch (type)
        {
            case "dict":
                return new DefaultData(n);
            case "array":
                return createArray(n);
            case "integer":
                // Surrounding whitespace is trimmed, so the text " 42 " gives 42L. Text that is
                // not a number, or is out of long range, throws NumberFormatException.
                return Long.valueOf(text.trim());
            case "real":
                return Double.valueOf(text.trim());
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "data":
                return Base64.decodeBase64(text);
            case "date":
                try
                {
                    // Surrounding whitespace is trimmed before parsing.
                    return dateFormat().parse(text.trim());
                }
                catch (ParseException e)
                {
                    jamfLog.debug("Unreadable plist date " + text, e);
                    // The raw text is returned as a String, so a caller expecting a Date under
                    // this key can receive a String.
                    return text;
                }
            default:
                // The string element and any unrecognised element give their text untrimmed.
                return text;
        }
    }

    public static List<Object> createArray(Node n)
    {
        List<Object> list = new ArrayList<Object>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        {
            if (c.getNodeType() == Node.ELEMENT_NODE)
            {
                // Only element children become members, so whitespace between them does not add
                // entries.
                list.add(getObject(c));
            }
        }
        return list;
    }

    private static SimpleDateFormat dateFormat()
    {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // these methods are static.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    // ----------------------------------------------------
    // Values

    /**
     * Adds a value without a key; it is written as a bare value after the keyed ones.
     */
    public void put(Object value)
    {
        unkeyedValues.add(value);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    // ----------------------------------------------------
    // Writing

    /**
     * Writes this map as a dict into parent, preceded by its name as key when it has one.
     */
    public void appendXML(Document doc, Node parent)
    {
        // The name is written only here. A DefaultData nested as a value is written by
        // appendObject, which ignores its name because the enclosing map key already names it.
        if (name != null)
        {
            Element key = doc.createElement("key");
            key.appendChild(doc.createTextNode(name));
            parent.appendChild(key);
        }
        Element dict = doc.createElement("dict");
        parent.appendChild(dict);
        dictlessAppendXML(doc, dict);
    }

    /**
     * Writes the entries straight into parent, without a dict of their own.
     */
    public void dictlessAppendXML(Document doc, Node parent)
    {
        for (Map.Entry<String, Object> entry : entrySet())
        {
            Object value = entry.getValue();
            // A null value drops its key as well, so the key and value elements stay paired.
            if (value == null)
            {
                continue;
            }
            Element key = doc.createElement("key");
            key.appendChild(doc.createTextNode(entry.getKey()));
            parent.appendChild(key);
            appendObject(value, doc, parent);
        }
        // Unkeyed values follow all keyed entries in the order they were put, and null values are
        // skipped.
        for (Object value : unkeyedValues)
        {
            if (value != null)
            {
                appendObject(value, doc, parent);
            }
        }
    }

    private static void appendObject(Object value, Document doc, Node parent)
    {
        // DefaultData is tested before Map because it is a Map; the generic Map branch would drop
        // its unkeyed values.
        if (value instanceof DefaultData)
        {
            DefaultData dd = (DefaultData) value;
            Element dict = doc.createElement("dict");
            parent.appendChild(dict);
            dd.dictlessAppendXML(doc, dict);
        }
        else if (value instanceof Map)
        {
            Element dict = doc.createElement("dict");
            parent.appendChild(dict);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                if (entry.getValue() != null)
                {
                    Element key = doc.createElement("key");
                    // Keys of any type are written through String.valueOf, so a null key becomes
                    // the text "null".
                    key.appendChild(doc.createTextNode(String.valueOf(entry.getKey())));
                    dict.appendChild(key);
                    appendObject(entry.getValue(), doc, dict);
                }
            }
        }
        else if (value instanceof Collection)
        {
            Element array = doc.createElement("array");
            parent.appendChild(array);
            for (Object o : (Collection<?>) value)
            {
                // Null members are left out, so the written array can be shorter than the
                // collection.
                if (o != null)
                {
                    appendObject(o, doc, array);
                }
            }
        }
        else if (value instanceof byte[])
        {
            appendText("data", Base64.encodeBase64String((byte[]) value), doc, parent);
        }
        else if (value instanceof Date)
        {
            appendText("date", dateFormat().format((Date) value), doc, parent);
        }
        else if (value instanceof Node)
        {
            // importNode makes a deep copy owned by doc. A DOM node from another document cannot
            // be appended directly; appendChild rejects it with a WRONG_DOCUMENT_ERR.
            parent.appendChild(doc.importNode((Node) value, true));
        }
        else
        {
            // Any other value, such as a String, number or Boolean, is handed to
            // XMLFormatUtility.appendArrayMember.
            XMLFormatUtility.appendArrayMember(value, doc, parent);
        }
    }

    private static void appendText(String element, String text, Document doc, Node parent)
    {
        Element e = doc.createElement(element);
        e.appendChild(doc.createTextNode(text));
        parent.appendChild(e);
    }

    /**
     * The whole plist document (declaration, DOCTYPE, plist and this dict) as a string.
     */
    public String toXML()
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("plist");
            root.setAttribute("version", "1.0");
            doc.appendChild(root);
            Element dict = doc.createElement("dict");
            root.appendChild(dict);
            // The root dict is filled directly, so this map's own name is not written at the top
            // level.
            dictlessAppendXML(doc, dict);

            Transformer trans = TransformerFactory.newInstance().newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Apple//DTD PLIST 1.0//EN");
            trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent width is set through the Apache serializer's own output property.
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            trans.transform(new DOMSource(doc), new StreamResult(baos));
            // The bytes are decoded as UTF-8, matching the encoding set on the transformer.
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to write plist", e);
        }
    }

    // ----------------------------------------------------
    // Binary plists

    /**
     * Reads the objects of a bplist00 document into the same Java values as the XML form.
     */
    private static class BinaryPlistReader
    {
        /**
         * All six fields are fixed from the trailer in the constructor, and every later read
         * depends on them.
         */
        private final byte[] data;
        private final int objectRefSize;
        private final int offsetIntSize;
        private final int numObjects;
        private final int topObject;
        private final int offsetTableOffset;

        BinaryPlistReader(byte[] data)
        {
            this.data = data;
            // The trailer is the last 32 bytes. Requiring at least 8 bytes before it means the
            // input must be at least 40 bytes long.
            int trailer = data.length - 32;
            if (trailer < 8)
            {
                throw new IllegalArgumentException("Binary plist too short");
            }
            // Bytes 6 and 7 of the trailer give the width of each offset-table entry and of each
            // object reference. The next three 8-byte big-endian fields give the object count, the
            // top object's reference and where the offset table starts.
            offsetIntSize = data[trailer + 6] & 0xFF;
            objectRefSize = data[trailer + 7] & 0xFF;
            numObjects = (int) readUnsigned(trailer + 8, 8);
            topObject = (int) readUnsigned(trailer + 16, 8);
            offsetTableOffset = (int) readUnsigned(trailer + 24, 8);
        }

        Object read()
        {
            return readObject(topObject, 0);
        }

        private long readUnsigned(int offset, int size)
        {
            long value = 0;
            for (int i = 0; i < size; i++)
            {
                // The bytes are read big-endian, so the two bytes 0x01 0x02 give 258.
                value = (value << 8) | (data[offset + i] & 0xFF);
            }
            return value;
        }

        private int objectOffset(int ref)
        {
            // Every reference is checked against the object count before the offset table is read.
            if (ref < 0 || ref >= numObjects)
            {
                throw new IllegalArgumentException("Binary plist object reference out of range: " + ref);
            }
            // Each reference indexes a fixed-width entry in the offset table. With 2-byte entries,
            // reference 3 reads 2 bytes at offsetTableOffset + 6.
            return (int) readUnsigned(offsetTableOffset + ref * offsetIntSize, offsetIntSize);
        }

        /** Returns {length, offset of the content}. */
        private int[] lengthAndStart(int offset, int info)
        {
            // A low nibble below 0x0F is the length itself, and the content starts right after the
            // marker. With 0x0F, an integer object follows whose low nibble gives its byte width
            // as a power of two. For example, a marker 0x5F followed by 0x10 0x14 gives length 20,
            // with the content starting at offset + 3.
            if (info != 0x0F)
            {
                return new int[] { info, offset + 1 };
            }
            int intMarker = data[offset + 1] & 0xFF;
            int intSize = 1 << (intMarker & 0x0F);
            return new int[] { (int) readUnsigned(offset + 2, intSize), offset + 2 + intSize };
        }

        private Object readObject(int ref, int depth)
        {
            // Each nested dict or array adds one level, so a reference cycle ends in this
            // exception instead of unbounded recursion.
            if (depth > 512)
            {
                throw new IllegalArgumentException("Binary plist nested too deeply");
            }
            int offset = objectOffset(ref);
            int marker = data[offset] & 0xFF;
            // The high nibble of the marker selects the object type. The low nibble is either the
            // size exponent or the length, depending on the type.
            int type = marker >> 4;
            int info = marker & 0x0F;
            switch (type)
            {
                case 0x0:
                    if (info == 0x08)
                    {
                        return Boolean.FALSE;
                    }
                    if (info == 0x09)
                    {
                        return Boolean.TRUE;
                    }
                    // Marker nibbles other than false and true give null. The dict stores that
                    // null, and dictlessAppendXML later skips it.
                    return null;
                case 0x1:
                {
                    // Low nibbles 0 to 3 give integers of 1, 2, 4 or 8 bytes, so the marker 0x11
                    // reads 2 bytes.
                    int size = 1 << info;
                    if (size == 16)
                    {
                        // 128-bit integers: the low 8 bytes hold the value
                        return Long.valueOf(readUnsigned(offset + 9, 8));
                    }
                    return Long.valueOf(readUnsigned(offset + 1, size));
                }
                case 0x2:
                {
                    int size = 1 << info;
                    long bits = readUnsigned(offset + 1, size);
                    // A 4-byte real is read as a float and widened, so both sizes come back as
                    // Double.
                    return size == 4 ? Double.valueOf(Float.intBitsToFloat((int) bits)) : Double.valueOf(Double.longBitsToDouble(bits));
                }
                case 0x3:
                {
                    double seconds = Double.longBitsToDouble(readUnsigned(offset + 1, 8));
                    // The stored value is a double count of seconds from the binary epoch. For
                    // example, 60.5 seconds gives (60.5 + 978307200) * 1000 = 978307260500
                    // milliseconds.
                    return new Date((long) ((seconds + BINARY_PLIST_EPOCH_SECONDS) * 1000));
                }
                case 0x4:
                {
                    int[] ls = lengthAndStart(offset, info);
                    byte[] bytes = new byte[ls[0]];
                    System.arraycopy(data, ls[1], bytes, 0, ls[0]);
                    return bytes;
                }
                case 0x5:
                {
                    int[] ls = lengthAndStart(offset, info);
                    return new String(data, ls[1], ls[0], StandardCharsets.US_ASCII);
                }
                case 0x6:
                {
                    int[] ls = lengthAndStart(offset, info);
                    // For this type the length counts UTF-16 code units, so twice as many bytes
                    // are read.
                    return new String(data, ls[1], ls[0] * 2, StandardCharsets.UTF_16BE);
                }
                case 0x8:
                    // The low nibble holds the byte width minus one, and the value is returned as
                    // a plain Long.
                    return Long.valueOf(readUnsigned(offset + 1, info + 1));
                case 0xA:
                // Both of these types are read the same way and come back as a List.
                case 0xC:
                {
                    int[] ls = lengthAndStart(offset, info);
                    List<Object> list = new ArrayList<Object>();
                    for (int i = 0; i < ls[0]; i++)
                    {
                        int member = (int) readUnsigned(ls[1] + i * objectRefSize, objectRefSize);
                        list.add(readObject(member, depth + 1));
                    }
                    return list;
                }
                case 0xD:
                {
                    int[] ls = lengthAndStart(offset, info);
                    DefaultData dict = new DefaultData();
                    // Keys and values are stored as two separate runs of references. With 3
                    // entries and 1-byte references, the key references start at ls[1] and the
                    // value references start at ls[1] + 3.
                    int valuesStart = ls[1] + ls[0] * objectRefSize;
                    for (int i = 0; i < ls[0]; i++)
                    {
                        int keyRef = (int) readUnsigned(ls[1] + i * objectRefSize, objectRefSize);
                        int valueRef = (int) readUnsigned(valuesStart + i * objectRefSize, objectRefSize);
                        // Each key is turned into a string with String.valueOf, whatever type of
                        // object it decodes to.
                        dict.put(String.valueOf(readObject(keyRef, depth + 1)), readObject(valueRef, depth + 1));
                    }
                    return dict;
                }
                default:
                    // The whole marker is reported in hex so the unsupported type can be
                    // identified.
                    throw new IllegalArgumentException("Unknown binary plist object type: " + Integer.toHexString(marker));
            }
        }
    }
}
