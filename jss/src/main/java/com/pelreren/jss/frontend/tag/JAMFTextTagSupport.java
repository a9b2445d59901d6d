/*
 * Abstract tag base that adds nothing to the inherited attribute and lifecycle handling.
 */
package com.pelreren.jss.frontend.tag;

public abstract class JAMFTextTagSupport
	extends JAMFTagSupport
{
	private static final long serialVersionUID = 1L;
}
