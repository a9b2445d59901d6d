/*
 * Declares one name/value query parameter for the enclosing include tag and hands it over when the
 * start tag runs. It throws a tag exception when it is used anywhere else.
 */
package com.pelreren.jss.frontend.tag.page;

import com.pelreren.jss.frontend.tag.JAMFTagSupport;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;

public class ParamTagSupport extends JAMFTagSupport {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String value = "";
	private boolean enabled = true;

	@Override
	public int processStartTag() throws IOException, JspException {
		Tag parentTag = getParent();
		// Only the direct parent is checked, so a param nested in another tag inside the include
		// is rejected.
		if (!(parentTag instanceof IncludeTagSupport)) {
			throw new JspTagException("The param tag must be used in the context of an enclosing include tag.");
		}

		IncludeTagSupport parent = (IncludeTagSupport) parentTag;
		// The include tag drops the parameter when enabled is false. With the defaults, an empty
		// name and value are added.
		parent.addParameter(name, value, enabled);

		return super.processStartTag();
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
