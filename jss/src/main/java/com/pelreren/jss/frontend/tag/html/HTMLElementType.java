/*
 * Node kinds: a container without its own tag, a tagged element, and plain text.
 */
package com.pelreren.jss.frontend.tag.html;

public enum HTMLElementType
{
	EMPTY,
	ELEMENT,
	TEXT;
}
