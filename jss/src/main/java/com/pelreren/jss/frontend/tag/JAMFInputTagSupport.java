/*
 * Base for JSP input tags: setters store attribute values in the inherited attribute map, and
 * getters combine those values into id, name, onchange script and indent class strings for
 * rendering. Field metadata comes from InputField, looked up with the request's "object" attribute
 * and the IDENTIFIER value. The request is only assigned in the inherited doStartTag, so the
 * request-based getters work only after that call.
 */
package com.pelreren.jss.frontend.tag;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;

public abstract class JAMFInputTagSupport
	extends JAMFTagSupport
{
	private static final long serialVersionUID = 1L;
	
	public enum TagAttribute
	{
		IDENTIFIER("identifier"),
		UNIQUE_ID("uniqueId"),
		UNIQUE_NAME("uniqueName"),
		REQUIRED("required"),
		DISABLED("disabled"),
		VALUE("value"),
		STYLE_CLASS("styleClass"),
		ON_CHANGE("onchange"),
		ON_CHANGE_PARAMETER("onchangeParameter"),
		HARDCODED_LABEL("hardcodedLabel"),
		INDENT("indent");
		
		private String name = "";
		private TagAttribute(String name) { this.name = name; }
		public String getAttributeName() { return name; }
	}
	
	protected JAMFInputTagSupport()
	{
		super();
	}
	
	public void setIdentifier(String identifier)
	{
		setValue(TagAttribute.IDENTIFIER, identifier);
	}
	
	public void setRequired(boolean required)
	{
		setValue(TagAttribute.REQUIRED, required);
	}
	
	public void setUniqueID(String uniqueId)
	{
		setValue(TagAttribute.UNIQUE_ID, uniqueId);
	}
	
	public void setUniqueName(String uniqueName)
	{
		setValue(TagAttribute.UNIQUE_NAME, uniqueName);
	}
	
	public void setValue(Object value)
	{
		setValue(TagAttribute.VALUE, value);
	}
	
	public void setStyleClass(String styleClass)
	{
		setValue(TagAttribute.STYLE_CLASS, styleClass);
	}
	
	public void setIndent(Integer indent)
	{
		setValue(TagAttribute.INDENT, indent);
	}
	
	public CRUDObject getObject()
	{
		return (CRUDObject) request.getAttribute("object");
	}
	
	public InputField.Field getField()
	{
		return new InputField().getField(getObject(), getString(TagAttribute.IDENTIFIER), request);
	}
	
	/**
	 * The unique id is appended after an underscore, e.g. identifier "city" with uniqueId "2"
	 * gives "city_2".
	 */
	public String getIdentifier()
	{
		String identifier = getString(TagAttribute.IDENTIFIER);
		
		if(hasAttribute(TagAttribute.UNIQUE_ID))
		{
			identifier += "_" + getString(TagAttribute.UNIQUE_ID);
		}
		
		return identifier;
	}
	
	/**
	 * Uses the same scheme as getIdentifier but with UNIQUE_NAME, so a tag's id and name can
	 * differ.
	 */
	public String getName()
	{
		String name = getString(TagAttribute.IDENTIFIER);
		
		if(hasAttribute(TagAttribute.UNIQUE_NAME))
		{
			name += "_" + getString(TagAttribute.UNIQUE_NAME);
		}
		
		return name;
	}
	
	/**
	 * With onchange "save" and parameter "x" this yields javascript:save('x'), and without a
	 * parameter javascript:save().
	 */
	public String getOnChange()
	{
		String onChange = "javascript:" + getString(TagAttribute.ON_CHANGE);
		
		if(hasAttribute(TagAttribute.ON_CHANGE_PARAMETER))
		{
			onChange += "('" + getString(TagAttribute.ON_CHANGE_PARAMETER) + "')";
		}
		else
		{
			onChange += "()";
		}
		
		return onChange;
	}
	
	/**
	 * Indent 2 gives the class "indent2", and a missing INDENT gives an empty string.
	 */
	public String getIndent()
	{
		if(hasAttribute(TagAttribute.INDENT))
		{
			return "indent" + getInteger(TagAttribute.INDENT);
		}
		
		return "";
	}
	
	public boolean isRequired()
	{
		return getBoolean(TagAttribute.REQUIRED);
	}
	
	public boolean isDisabled()
	{
		// The field is disabled when neither the editingEnabled nor the formEnabled request
		// attribute is set, or when the tag's own DISABLED attribute is true.
		return request.getAttribute("editingEnabled") == null && request.getAttribute("formEnabled") == null || (hasAttribute(TagAttribute.DISABLED) && getBoolean(TagAttribute.DISABLED));
	}
	
	public String getLabel()
	{
		String label = null;
		
		// A hardcoded label overrides the field title and skips the InputField lookup.
		if((label = getString(TagAttribute.HARDCODED_LABEL)) == null)
		{
			label = getField().getTitle();
		}
		
		return label;
	}
	
	public String getDescription()
	{
		return getField().getDescription();
	}
}
