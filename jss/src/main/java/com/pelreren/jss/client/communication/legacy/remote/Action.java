/*
 * Base for legacy remote actions: process handles a servlet request, and success and failWhale
 * write a reply to an output stream. The getXml overloads turn int, long and boolean values into
 * text, with booleans as Yes or No, and wrap that text unescaped in one tag.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Action {

    public abstract boolean process(HttpServletRequest request, HttpServletResponse response);

    public abstract boolean success(HttpServletRequest request, OutputStream out);

    public abstract boolean failWhale(HttpServletRequest request, OutputStream out);

    public String getXml(String tag, int value) {
        return getXml(tag, Integer.toString(value));
    }

    public String getXml(String tag, long value) {
        return getXml(tag, Long.toString(value));
    }

    public String getXml(String tag, boolean value) {
        return getXml(tag, (value ? "Yes" : "No"));
    }

    public String getXml(String tag, String value) {
        return ("<" + tag + ">" + value + "</" + tag + ">");
    }
}
