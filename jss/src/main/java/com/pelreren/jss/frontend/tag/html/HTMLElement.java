/*
 * Builds a tree of HTML nodes in memory and renders it as a string, or writes it through the
 * owning tag. Each create method builds a child through the overridable createElement, appends it
 * to this node's children and returns the child, so callers can nest further. Every child built
 * this way gets this node's tag support. toHTML recurses through the children in insertion order:
 * TEXT nodes output escaped text, EMPTY nodes output only their children with no tag of their own,
 * and ELEMENT nodes output a tag with escaped attribute values.
 */
package com.pelreren.jss.frontend.tag.html;

import com.pelreren.jss.frontend.tag.JAMFTagSupport;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HTMLElement<T extends JAMFTagSupport>
{
	private List<HTMLElement<?>> elements = new LinkedList<HTMLElement<?>>();
	private T tagSupport = null;
	private String name = "";
	private HTMLElementType type = null;
	private String text = "";
	/**
	 * Attributes are iterated from a HashMap, so their output order does not follow insertion
	 * order.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();
	
	protected HTMLElement()
	{
		
	}
	
	/**
	 * For TEXT nodes the name argument becomes the text. An attribute row with one entry becomes
	 * an attribute whose value repeats its name, e.g. {"checked"} gives checked="checked". A row
	 * with two entries gives a name and a value, and rows of any other length are skipped.
	 */
	@SuppressWarnings("unchecked")
	public HTMLElement(T tagSupport, String name, HTMLElementType type, Object[][] attributes, HTMLElement<?>... elements)
	{
		this.tagSupport = tagSupport;
		
		if(type == HTMLElementType.TEXT)
		{
			text = name;
		}
		else
		{
			this.name = name;
		}
		
		this.type = type;
		
		if(attributes != null)
		{
			for(Object[] attribute : attributes)
			{
				if(attribute.length == 1)
				{
					this.attributes.put(String.valueOf(attribute[0]), String.valueOf(attribute[0]));
				}
				else if(attribute.length == 2)
				{
					this.attributes.put(String.valueOf(attribute[0]), String.valueOf(attribute[1]));
				}
			}
		}
		
		if(elements != null)
		{
			for(HTMLElement<?> element : elements)
			{
				this.elements.add(element);
			}
		}
	}
	
	public HTMLElement<T> createHTMLElement(String name)
	{
		// The cast makes the varargs parameter itself null rather than an array holding null, and
		// the constructor skips a null children array.
		return doCreateElement(name, HTMLElementType.ELEMENT, null, (HTMLElement[]) null);
	}
	
	public HTMLElement<T> createHTMLElement(String name, Object[][] attributes)
	{
		return doCreateElement(name, HTMLElementType.ELEMENT, attributes, (HTMLElement[]) null);
	}
	
	public HTMLElement<T> createHTMLElement(String name, Object[][] attributes, HTMLElement<?>... elements)
	{
		return doCreateElement(name, HTMLElementType.ELEMENT, attributes, elements);
	}
	
	public HTMLElement<T> createHTMLElement(String name, HTMLElement<?>... elements)
	{
		return doCreateElement(name, HTMLElementType.ELEMENT, null, elements);
	}
	
	public HTMLElement<T> createTextElement(String text)
	{
		return doCreateElement(text, HTMLElementType.TEXT, null, (HTMLElement[]) null);
	}
	
	private HTMLElement<T> doCreateElement(String name, HTMLElementType type, Object[][] attributes, HTMLElement<?>... elements)
	{
		HTMLElement<T> element = createElement(name, type, attributes, elements);
		
		this.elements.add(element);
		
		return element;
	}
	
	/**
	 * Subclasses can override this to return their own node type.
	 */
	protected HTMLElement<T> createElement(String name, HTMLElementType type, Object[][] attributes, HTMLElement<?>... elements)
	{
		return new HTMLElement<T>(getTagSupport(), name, type, attributes, elements);
	}
	
	public T getTagSupport()
	{
		return tagSupport;
	}
	
	public String getName()
	{
		return name;
	}
	
	public HTMLElementType getType()
	{
		return type;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	
	/**
	 * Sets an attribute whose value is its own name, like disabled="disabled".
	 */
	public String setAttribute(String name)
	{
		return setAttribute(name, name);
	}
	
	/**
	 * Passes the given values to StringUtils.concat with a space separator, and returns the value
	 * previously stored under the name, or null.
	 */
	public String setAttribute(String name, String... value)
	{
		return attributes.put(name, StringUtils.concat(" ", value));
	}
	
	public String removeAttribute(String name)
	{
		return attributes.remove(name);
	}
	
	public String toHTML()
	{
		StringBuilder html = new StringBuilder();
		
		if(type == HTMLElementType.TEXT)
		{
			// Text is escaped, so markup inside a text node appears literally on the page.
			html.append(escapeHTML(text));
		}
		else if(type == HTMLElementType.EMPTY)
		{
			for(HTMLElement<?> element : elements)
			{
				html.append(element.toHTML());
			}
		}
		else
		{
			html.append("<");
			html.append(name);
			
			for(String attribute : attributes.keySet())
			{
				html.append(" ");
				html.append(attribute);
				html.append("=\"");
				html.append(escapeHTML(attributes.get(attribute)));
				html.append("\"");
			}
			
			// Void elements without children are written self-closing, e.g. <br/>.
			if(elements.isEmpty() && isVoidElement(name))
			{
				html.append("/>");
			}
			else
			{
				html.append(">");
				
				for(HTMLElement<?> element : elements)
				{
					html.append(element.toHTML());
				}
				
				html.append("</");
				html.append(name);
				html.append(">");
			}
		}
		
		return html.toString();
	}
	
	/**
	 * Needs a non-null tag support whose writer was already assigned by doStartTag.
	 */
	public void write()
		throws IOException
	{
		tagSupport.write(toHTML());
	}
	
	/**
	 * Matched case-insensitively by isVoidElement. Only these tags render self-closing when they
	 * have no children; any other empty element gets an explicit close tag, e.g. <div></div>.
	 */
	private static final String[] VOID_ELEMENTS = {"area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"};
	
	private static boolean isVoidElement(String name)
	{
		for(String voidName : VOID_ELEMENTS)
		{
			if(voidName.equalsIgnoreCase(name))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private static String escapeHTML(String value)
	{
		if(value == null)
		{
			return null;
		}
		
		StringBuilder escaped = new StringBuilder(value.length());
		
		// Replaces the five characters that matter in markup and quoted attributes; a null value
		// is returned as null.
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			
			switch(c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		
		return escaped.toString();
	}
}
