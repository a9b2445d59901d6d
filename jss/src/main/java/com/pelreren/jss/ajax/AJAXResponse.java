package com.pelreren.jss.ajax;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An ajax response. Extended if a responder wants to interface batch processing.
 */
public abstract class AJAXResponse
{
	/**
	 * Processes the batch request.
	 * 
	 * @param request the {@link HttpServletRequest} object with the URI.
	 * @param response the {@link HttpServletResponse} object used to send the
	 *        response.
	 * @return the {@link AJAXController} response.
	 */
	public abstract int process(HttpServletRequest request, HttpServletResponse response);
}
