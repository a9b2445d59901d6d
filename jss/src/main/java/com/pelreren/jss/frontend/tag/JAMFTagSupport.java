package com.pelreren.jss.frontend.tag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

import com.pelreren.jss.frontend.tag.JAMFInputTagSupport.TagAttribute;

/**
 * Template base for tags: the final do* methods capture the request, response and writer, then
 * delegate to the overridable process* hooks.
 */
public abstract class JAMFTagSupport
	extends BodyTagSupport
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Values set through setters; these override the same-named JSP attribute read via
	 * getValue(String).
	 */
	private Map<TagAttribute, Object> values = new HashMap<TagAttribute, Object>();
	protected Logger log = Logger.getLogger(getClass());
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	protected JspWriter out = null;
	
	protected JAMFTagSupport()
	{
	}
	
	/**
	 * The request, response and writer must be set before processStartTag runs, since subclasses
	 * read them there.
	 */
	@Override
	public final int doStartTag()
		throws JspException
	{
		request = (HttpServletRequest) pageContext.getRequest();
		response = (HttpServletResponse) pageContext.getResponse();
		out = pageContext.getOut();
		
		try
		{
			return processStartTag();
		}
		catch(IOException e)
		{
			this.log.error(e, e);
		}
		
		return SKIP_BODY;
	}

	@Override
	public final int doAfterBody()
		throws JspException
	{
		try
		{
			return processBody();
		}
		catch(IOException e)
		{
			this.log.error(e, e);
		}
		
		return SKIP_BODY;
	}

	@Override
	public final int doEndTag()
		throws JspException
	{
		try
		{
			return processEndTag();
		}
		catch(IOException e)
		{
			// write failures at the end of the tag are ignored
		}
		
		return SKIP_BODY;
	}
	
	/**
	 * Flushes after every write, so output reaches the client immediately.
	 */
	public void write(String str)
		throws IOException
	{
		out.append(str);
		out.flush();
	}
	
	/**
	 * LifeCycle: First stage of processing of a tag. 
	 * @return int 
	 * @throws javax.servlet.jsp.JspException
	 **/
	public int processStartTag()
		throws IOException, JspException
	{
		return SKIP_BODY;
	}
	
	/**
	 * LifeCycle: Second stage of processing of a tag. Only processed if {@link #processStartTag()} returned {@link Tag#EVAL_BODY_INCLUDE} or {@link BodyTag#EVAL_BODY_BUFFERED}.
	 * @return int
	 * @throws javax.servlet.jsp.JspException
	 */
	public int processBody()
		throws IOException, JspException
	{
		return SKIP_BODY;
	}
		
	/**
	 * LifeCycle: Last stage of processing of a tag. 
	 * @return int
	 * @throws javax.servlet.jsp.JspException
	 **/
	public int processEndTag()
		throws IOException, JspException
	{
		return EVAL_PAGE;
	}
	
	public boolean hasAttribute(TagAttribute attribute)
	{
		// True if a setter stored a non-null value or the named attribute is non-null.
		return getValue(attribute) != null;
	}
	
	public Object getValue(TagAttribute attribute)
	{
		Object value = null;
		
		// A null stored value falls through to the attribute lookup by name.
		if((value = values.get(attribute)) == null)
		{
			value = getValue(attribute.getAttributeName());
		}
		
		return value;
	}
	
	public Object setValue(TagAttribute attribute, Object value)
	{
		return values.put(attribute, value);
	}
	
	public String getString(TagAttribute attribute)
	{
		return getValue(attribute) == null ? null : String.valueOf(getValue(attribute));
	}
	
	public Integer getInteger(TagAttribute attribute)
	{
		// Throws NumberFormatException if the value is not an integer string.
		return getValue(attribute) == null ? null : Integer.valueOf(String.valueOf(getValue(attribute)));
	}
	
	public boolean getBoolean(TagAttribute attribute)
	{
		// Any value other than a case-insensitive "true" reads as false; absent also reads as
		// false.
		return getValue(attribute) == null ? false : Boolean.valueOf(String.valueOf(getValue(attribute)));
	}
}
