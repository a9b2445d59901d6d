/*
 * Provides an input tag whose start-tag handling passes straight through to JAMFInputTagSupport,
 * adding no markup or checks of its own.
 */
package com.pelreren.jss.frontend.tag.input;

import com.pelreren.jss.frontend.tag.JAMFInputTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspException;

public class FileTagSupport extends JAMFInputTagSupport
{
	private static final long serialVersionUID = 1L;
	
	@Override
	public int processStartTag()
		throws IOException, JspException
	{
		return super.processStartTag();
	}
}
