/*
 * JSP tag that prints a formatted date and time: setDate accepts a java.util.Date or Joda
 * ReadableInstant, and doTag converts the value to a Date and passes it with the current request
 * to DateUtils for formatting.
 */
package com.pelreren.jss.web;

import com.pelreren.jss.utils.DateUtils;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.joda.time.Instant;
import org.joda.time.ReadableInstant;

public class DisplayDateTimeTag extends SimpleTagSupport {

    private Object date;

    /**
     * Any other type, including an explicit null, raises IllegalArgumentException, whose message
     * for null is just "null".
     */
    public void setDate(Object date) {
        if (date instanceof Date || date instanceof ReadableInstant) {
            this.date = date;
        } else {
            throw new IllegalArgumentException(date == null ? "null" : date.getClass().getSimpleName() + " is not supported by this tag.");
        }
    }

    public void doTag() throws JspException, IOException {
        // Without a date attribute the current time is shown
        date = date == null ? Instant.now() : date;

        PageContext pageContext = (PageContext) getJspContext();
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        Date javaDate = null;
        if (date instanceof Date) {
            javaDate = (Date) date;
        } else if (date instanceof ReadableInstant) {
            // Joda values become java.util.Date because getDisplayDateTime takes a Date.
            javaDate = ((ReadableInstant) date).toInstant().toDate();
        }
        String displayDate = DateUtils.getDisplayDateTime(javaDate, request);
        // The formatted text is written to the page's output as is.
        getJspContext().getOut().write(displayDate);
    }
}
