package com.pelreren.jss.mdm.ipcu;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes and reads the values of a profile's plist dict in the DOM: a keyed value is a key element
 * followed by its value element, both appended to the same parent. The forms with a trailing
 * excludeIfEmpty flag leave the key out when the value is empty: a null or empty string, an empty
 * collection or data, false, or a number below 1.
 */
public class XMLFormatUtility
{

    // ----------------------------------------------------
    // Writing

    private static void appendKey(String name, Document doc, Node parent)
    {
        Element key = doc.createElement("key");
        key.appendChild(doc.createTextNode(name));
        parent.appendChild(key);
    }

    /**
     * A null text gives an empty element with no child, while an empty string adds an empty text
     * node. Both serialize to an element without content.
     */
    private static void appendElement(String elementName, String text, Document doc, Node parent)
    {
        Element valueElement = doc.createElement(elementName);
        if (text != null)
        {
            valueElement.appendChild(doc.createTextNode(text));
        }
        parent.appendChild(valueElement);
    }

    /**
     * A null string is written as an empty string element.
     */
    public static void appendValue(String value, String name, Document doc, Node parent)
    {
        appendKey(name, doc, parent);
        appendElement("string", value == null ? "" : value, doc, parent);
    }

    public static void appendValue(String value, String name, Document doc, Node parent, boolean excludeIfEmpty)
    {
        if (excludeIfEmpty && (value == null || value.isEmpty()))
        {
            return;
        }
        appendValue(value, name, doc, parent);
    }

    public static void appendValue(boolean value, String name, Document doc, Node parent)
    {
        appendKey(name, doc, parent);
        parent.appendChild(doc.createElement(value ? "true" : "false"));
    }

    public static void appendValue(boolean value, String name, Document doc, Node parent, boolean excludeIfEmpty)
    {
        // With the flag set, false and an absent key look the same to a reader, so only true is
        // ever written.
        if (excludeIfEmpty && !value)
        {
            return;
        }
        appendValue(value, name, doc, parent);
    }

    /**
     * A null Boolean writes nothing.
     */
    public static void appendValue(Boolean value, String name, Document doc, Node parent)
    {
        if (value != null)
        {
            appendValue(value.booleanValue(), name, doc, parent);
        }
    }

    public static void appendValue(Boolean value, String name, Document doc, Node parent, boolean excludeIfEmpty)
    {
        if (value != null)
        {
            appendValue(value.booleanValue(), name, doc, parent, excludeIfEmpty);
        }
    }

    public static void appendValue(int value, String name, Document doc, Node parent)
    {
        appendKey(name, doc, parent);
        appendElement("integer", Integer.toString(value), doc, parent);
    }

    public static void appendValue(int value, String name, Document doc, Node parent, boolean excludeIfEmpty)
    {
        // Both zero and negatives are dropped. With the flag set, -1 and 0 are left out, while 1
        // is written as "<integer>1</integer>".
        if (excludeIfEmpty && value < 1)
        {
            return;
        }
        appendValue(value, name, doc, parent);
    }

    /**
     * A null Integer writes nothing.
     */
    public static void appendValue(Integer value, String name, Document doc, Node parent)
    {
        if (value != null)
        {
            appendValue(value.intValue(), name, doc, parent);
        }
    }

    public static void appendValue(Integer value, String name, Document doc, Node parent, boolean excludeIfEmpty)
    {
        if (value != null)
        {
            appendValue(value.intValue(), name, doc, parent, excludeIfEmpty);
        }
    }

    public static void appendValue(double value, String name, Document doc, Node parent, boolean excludeIfEmpty)
    {
        // Only exactly zero is dropped, and that includes -0.0 because -0.0 == 0 is true. Unlike
        // the int form, negative values are still written.
        if (excludeIfEmpty && value == 0)
        {
            return;
        }
        appendKey(name, doc, parent);
        // Double.toString writes 0.5 as "0.5", but 1.0e7 as "1.0E7". Double.valueOf in
        // safeCastNextElement reads both forms back.
        appendElement("real", Double.toString(value), doc, parent);
    }

    /**
     * The bytes are written unchanged as the text of the data element, so the caller passes them
     * already Base64 encoded. Null writes nothing.
     */
    public static void appendValue(byte[] value, String name, Document doc, Node parent)
    {
        if (value != null)
        {
            appendKey(name, doc, parent);
            // This is the reverse of the reader's asymmetry. Writing expects bytes that are
            // already encoded, while safeCastNextElement decodes Base64 when reading.
            appendElement("data", new String(value, StandardCharsets.UTF_8), doc, parent);
        }
    }

    public static void appendValue(byte[] value, String name, Document doc, Node parent, boolean excludeIfEmpty)
    {
        if (excludeIfEmpty && (value == null || value.length == 0))
        {
            return;
        }
        appendValue(value, name, doc, parent);
    }

    /**
     * Writes an array: DefaultData members as dicts (through their own appendXML), collections as
     * arrays, numbers as integers or reals, booleans, and any other member as the string of its
     * toString. A null collection writes nothing.
     */
    public static void appendValue(Collection<?> values, String name, Document doc, Node parent)
    {
        if (values == null)
        {
            return;
        }
        appendKey(name, doc, parent);
        Element array = doc.createElement("array");
        parent.appendChild(array);
        for (Object o : values)
        {
            appendArrayMember(o, doc, array);
        }
    }

    public static void appendValue(Collection<?> values, String name, Document doc, Node parent, boolean excludeIfEmpty)
    {
        if (excludeIfEmpty && (values == null || values.isEmpty()))
        {
            return;
        }
        appendValue(values, name, doc, parent);
    }

    static void appendArrayMember(Object o, Document doc, Node array)
    {
        // Null members are skipped, so a collection of three with one null gives an array of two
        // elements.
        if (o == null)
        {
            return;
        }
        // DefaultData is tested first, so an object that is also XMLAppendable is written through
        // the DefaultData call.
        if (o instanceof DefaultData)
        {
            ((DefaultData) o).appendXML(doc, array);
        }
        else if (o instanceof XMLAppendable)
        {
            ((XMLAppendable) o).appendXML(doc, array);
        }
        else if (o instanceof Collection)
        {
            Element inner = doc.createElement("array");
            array.appendChild(inner);
            for (Object member : (Collection<?>) o)
            {
                appendArrayMember(member, doc, inner);
            }
        }
        else if (o instanceof Boolean)
        {
            array.appendChild(doc.createElement(((Boolean) o) ? "true" : "false"));
        }
        else if (o instanceof Double || o instanceof Float)
        {
            appendElement("real", o.toString(), doc, array);
        }
        else if (o instanceof Number)
        {
            // Any other Number, including BigDecimal, goes through longValue, which truncates the
            // fraction. A BigDecimal of 2.7 is written as "<integer>2</integer>".
            appendElement("integer", Long.toString(((Number) o).longValue()), doc, array);
        }
        else
        {
            appendElement("string", o.toString(), doc, array);
        }
    }

    // ----------------------------------------------------
    // Reading

    /**
     * Reads the value that follows the node at index i: strings as String, integers as Integer,
     * integers too large for an int as Long, reals as Double, true and false as Boolean, data as its decoded bytes, and dicts
     * and arrays as their DOM node. Anything else there, such as a whitespace text node or the next
     * key, gives null.
     */
    public static Object safeCastNextElement(int i, NodeList nl)
    {
        // NodeList.item returns null past the end, so the last index gives null rather than
        // throwing. The value must be the very next sibling, with no whitespace text node in
        // between.
        Node n = nl.item(i + 1);
        if (n == null || n.getNodeType() != Node.ELEMENT_NODE)
        {
            return null;
        }
        String type = n.getNodeName();
        String value = n.getTextContent();
        switch (type)
        {
            case "string":
            // A date is returned as its raw text and is not parsed.
            case "date":
                return value;
            case "integer":
                // A value that is not numeric or is beyond the long range throws
                // NumberFormatException to the caller. For example, "3000000000" is too large for
                // an int and comes back as a Long.
                long l = Long.parseLong(value.trim());
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                {
                    return Integer.valueOf((int) l);
                }
                return Long.valueOf(l);
            case "real":
                return Double.valueOf(value.trim());
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "data":
                // The commons-codec decoder skips characters that are not Base64, such as the line
                // breaks inside a formatted data element.
                return Base64.decodeBase64(value);
            case "dict":
            case "array":
                // The node itself is returned, and the caller walks its children.
                return n;
            default:
                return null;
        }
    }
}
