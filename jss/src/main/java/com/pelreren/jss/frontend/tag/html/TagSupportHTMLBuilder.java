/*
 * Pairs a tag with the root of an HTML tree that subclasses fill in. write renders the whole tree
 * from the root, through the root's own tag support.
 */
package com.pelreren.jss.frontend.tag.html;

import com.pelreren.jss.frontend.tag.JAMFTagSupport;

import java.io.IOException;

public abstract class TagSupportHTMLBuilder<T extends JAMFTagSupport, U extends HTMLElement<T>>
{
	protected final T tagSupport;
	protected final U root;
	
	public TagSupportHTMLBuilder(T tagSupport, U root)
	{
		this.tagSupport = tagSupport;
		this.root = root;
	}
	
	public U getRoot()
	{
		return root;
	}
	
	public void write()
		throws IOException
	{
		getRoot().write();
	}
}
