/*
 * Declares an input tag type that takes every behaviour from JAMFInputTagSupport and adds none of
 * its own.
 */
package com.pelreren.jss.frontend.tag.input;

import com.pelreren.jss.frontend.tag.JAMFInputTagSupport;

public class CheckboxSeriesTagSupport extends JAMFInputTagSupport
{
	private static final long serialVersionUID = 1L;
}
