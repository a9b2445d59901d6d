/*
 * Builds property-list XML with the W3C DOM and reads values back from it. Each named appendValue
 * writes a key element and then a typed value element as two adjacent children of parent, which is
 * how a dict pairs them. The unnamed variants write only the value element, as an array entry
 * does. The five-argument overloads skip null, empty or negative input and otherwise delegate to
 * the named ones. safeCast goes the other way, turning an element name and its text into a Java
 * value.
 */
package com.pelreren.jss.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class PListFormatUtility
{
	//Methods to add nodes with string keys and various variable types
	public static void appendValue(String value, String name, Document doc, Node parent)
	{
		// Both elements are created from doc, so parent must belong to the same document; DOM's
		// appendChild rejects nodes created by another document.
		Element key = doc.createElement("key");
		Text text = doc.createTextNode(name);
		key.appendChild(text);

		Element valueElement = doc.createElement("string");
		Text valueText = doc.createTextNode(value);
		valueElement.appendChild(valueText);

		// The key is appended before the value, and a reader pairs them by this order.
		parent.appendChild(key);
		parent.appendChild(valueElement);
	}

	public static void appendValue(String value, Document doc, Node parent)
	{
		Element valueElement = doc.createElement("string");
		Text valueText = doc.createTextNode(value);
		valueElement.appendChild(valueText);

		parent.appendChild(valueElement);
	}


	public static void appendValue(Integer value, String name, Document doc, Node parent)
	{
		Element key = doc.createElement("key");
		Text text = doc.createTextNode(name);
		key.appendChild(text);

		Element valueElement = doc.createElement("integer");
		Text valueText = doc.createTextNode(value.toString());
		valueElement.appendChild(valueText);

		parent.appendChild(key);
		parent.appendChild(valueElement);
	}

	public static void appendValue(Integer value, Document doc, Node parent)
	{
		Element valueElement = doc.createElement("integer");
		Text valueText = doc.createTextNode(value.toString());
		valueElement.appendChild(valueText);

		parent.appendChild(valueElement);
	}

	public static void appendValue(Float value, String name, Document doc, Node parent)
	{
		Element key = doc.createElement("key");
		Text text = doc.createTextNode(name);
		key.appendChild(text);

		Element valueElement = doc.createElement("real");
		// Float.toString gives text such as "1.5" or "1.0E10", which Float.parseFloat in safeCast
		// reads back.
		Text valueText = doc.createTextNode(value.toString());
		valueElement.appendChild(valueText);

		parent.appendChild(key);
		parent.appendChild(valueElement);
	}

	public static void appendValue(Boolean value, String name, Document doc, Node parent)
	{
		Element key = doc.createElement("key");
		Text text = doc.createTextNode(name);
		key.appendChild(text);

		// A boolean has no text: true gives an empty element named true and false an empty element
		// named false, the same names safeCast checks for.
		Element valueElement = doc.createElement(value.toString());

		parent.appendChild(key);
		parent.appendChild(valueElement);
	}
	
	public static void appendValue(byte[] value, String name, Document doc, Node parent)
	{
		Element key = doc.createElement("key");
		Text text = doc.createTextNode(name);
		key.appendChild(text);

		Element valueElement = doc.createElement("data");
		// The bytes are decoded with the platform default charset and written as that text;
		// safeCast's data branch turns the text back into bytes with getBytes.
		Text valueText = doc.createTextNode(new String(value));
		valueElement.appendChild(valueText);

		parent.appendChild(key);
		parent.appendChild(valueElement);
	}


	//Methods to add nodes that will ignore empty data
	public static void appendValue(Integer value, String name, Document doc, Node parent, boolean excludeIfNegative)
	{
		// Writes the pair only when value is zero or more: 0 and 7 are written, -1 is dropped.
		if(!value.getClass().equals(Integer.class) || value >= 0)//if it's an integer we make sure it's not negative
			appendValue(value, name, doc, parent);
	}

	public static void appendValue(Float value, String name, Document doc, Node parent, boolean excludeIfBlank)
	{
		if(value != null)
			appendValue(value, name, doc, parent);
	}

	public static void appendValue(Boolean value, String name, Document doc, Node parent, boolean excludeIfBlank)
	{
		if(value != null)
			appendValue(value, name, doc, parent);
	}

	public static void appendValue(String value, String name, Document doc, Node parent, boolean excludeIfBlank)
	{
		// Only null and the empty string are dropped; a string of spaces is still written.
		if(value != null && !value.equals(""))
			appendValue(value, name, doc, parent);
	}

	public static void appendValue(byte[] value, String name, Document doc, Node parent, boolean excludeIfBlank)
	{
		if(value != null && ! value.equals(""))
			appendValue(value, name, doc, parent);
	}


	/**
	 * Maps a plist element name back to a Java value. "real" is parsed as a float.
	 * Unknown names, including "dict" and "array", give null.
	 */
	public static Object safeCast(String value, String type)
	{
		Object returnValue = null;
		// Integer.parseInt and Float.parseFloat throw NumberFormatException on text they can't
		// read, for example "1.5" under integer.
		if(type.equals("string"))
			return value;
		else if(type.equals("integer"))
			return Integer.parseInt(value);
		else if(type.equals("real"))
			return Float.parseFloat(value);
		else if(type.equals("true"))
			return true;
		else if(type.equals("false"))
			return false;
		else if(type.equals("data"))
			return value.getBytes();

		return returnValue;
	}

	public static Object safeCast(String value, String type, Node item)
	{
		// Containers have no scalar value, so the DOM node itself is returned for the caller to
		// walk.
		if(type.equals("array") || type.equals("dict"))
			return item;

		return safeCast(value, type);//string integer boolean
	}
}
