/*
 * Provides static helpers that append to a parent node a child element named by the string
 * argument. The element's text holds an int, a boolean, a string, or a date formatted as
 * yyyy-MM-dd HH:mm:ss. The first three overloads skip when the element name is null.
 */
package com.pelreren.jss.frontend.selfservice;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class SelfServiceXMLFormatUtility {

    /**
     * SimpleDateFormat is not thread-safe, so the date overload formats while locked on this
     * shared instance; other users of it need the same lock.
     */
    public static final DateFormat DateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void appendValue(int id, String string, Document doc, Node parent) {
        if (string == null) {
            return;
        }

        Element key = doc.createElement(string);
        // For example, id 42 with name "id" appends <id>42</id>.
        Text text = doc.createTextNode("" + id);
        key.appendChild(text);
        parent.appendChild(key);
    }

    public static void appendValue(boolean value, String string, Document doc, Node parent) {
        if (string == null) {
            return;
        }

        Element key = doc.createElement(string);

        if (value) {
            Text text = doc.createTextNode("true");
            key.appendChild(text);
        } else {
            Text text = doc.createTextNode("false");
            key.appendChild(text);
        }

        parent.appendChild(key);
    }

    public static void appendValue(String name, String string, Document doc, Node parent) {
        if (string == null) {
            return;
        }

        // A null value adds no element rather than an empty one.
        if (name == null) {
            return;
        }

        Element key = doc.createElement(string);
        Text text = doc.createTextNode(name);
        key.appendChild(text);
        parent.appendChild(key);
    }

    /**
     * Unlike the other overloads, this one does no null checks on its arguments.
     */
    public static void appendValue(Date date, String string, Document doc, Node parent) {

        Element key = doc.createElement(string);
        String formatted;
        synchronized (DateTimeFormatter) {
            formatted = DateTimeFormatter.format(date);
        }
        Text text = doc.createTextNode(formatted);
        key.appendChild(text);
        parent.appendChild(key);
    }
}
