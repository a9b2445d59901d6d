/*
 * Includes another page when the JSP tag ends, passing it query parameters collected from nested
 * param tags. The start tag clears the parameter map. The body then runs, so child tags can call
 * addParameter. The end tag builds the URL from the page and the parameters and includes it,
 * flushing first if flush is set.
 */
package com.pelreren.jss.frontend.tag.page;

import com.pelreren.jss.frontend.tag.JAMFTagSupport;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;

public class IncludeTagSupport extends JAMFTagSupport {

	private static final long serialVersionUID = 1L;

	private String page = null;
	private boolean flush = false;
	/**
	 * Maps each URL-encoded name to its encoded values in the order they were added, so a repeated
	 * name keeps all of its values.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	@Override
	public int processStartTag() throws IOException, JspException {
		// Cleared at every start because a tag instance can be reused; without this, parameters
		// from an earlier use would end up in this URL.
		parameters.clear();
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int processBody() throws IOException, JspException {
		return super.processBody();
	}

	@Override
	public int processEndTag() throws IOException, JspException {
		try {
			String url = StringUtils.toURL(page, parameters);
			pageContext.include(url, flush);
		} catch (ServletException e) {
			// A failed include is logged rather than rethrown, so the end tag still completes
			// normally.
			log.error(e, e);
		}
		return super.processEndTag();
	}

	public void setPage(String page) {
		this.page = page;
	}

	public void setFlush(boolean flush) {
		this.flush = flush;
	}

	/**
	 * Disabled parameters are dropped. A duplicate name appends its value to the list that already
	 * exists.
	 */
	public void addParameter(String name, String value, boolean enabled) {
		if (enabled) {
			String encodedName = HTMLEncoding.encodeURL(name);
			if (!parameters.containsKey(encodedName)) {
				parameters.put(encodedName, new ArrayList<String>());
			}
			parameters.get(encodedName).add(HTMLEncoding.encodeURL(value));
		}
	}
}
