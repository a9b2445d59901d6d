package com.pelreren.jss.frontend.tag.html;

import static org.junit.Assert.assertEquals;

import com.pelreren.jss.frontend.tag.JAMFTagSupport;

import org.junit.Test;

/**
 * Elements that the tags write: an empty element is closed, so the page after it stays outside;
 * only void elements close themselves.
 */
public class HTMLElementTest
{
    @Test
    public void emptyElementsAreClosed()
    {
        HTMLElement<JAMFTagSupport> div = new HTMLElement<JAMFTagSupport>(null, "div", HTMLElementType.ELEMENT, null);
        div.createHTMLElement("textarea");
        div.createHTMLElement("br");
        assertEquals("<div><textarea></textarea><br/></div>", div.toHTML());
    }
}
