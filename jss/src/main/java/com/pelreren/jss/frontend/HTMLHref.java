/*
 * Holds a link target and its text, and renders them as an HTML anchor with both values
 * HTML-encoded.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.utils.HTMLEncoding;

public class HTMLHref
{

    private String href;
    private String displayText;

    public HTMLHref(String href, String displayText)
    {
        this.href = href;
        this.displayText = displayText;
    }

    public String getHref()
    {
        return href;
    }

    public String getDisplayText()
    {
        return displayText;
    }

    public String getEncodedAnchor()
    {
        return "<a href=\"" + HTMLEncoding.encodeHTML(href) + "\">" + HTMLEncoding.encodeHTML(displayText) + "</a>";
    }
}
