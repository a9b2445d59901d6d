package com.pelreren.jss.frontend;

import java.io.IOException;

/**
 * Work a page does for a request that names it in the INTERNAL_AJAX_REQUEST parameter instead of
 * drawing the page. It writes its own response and returns the code the page returns.
 */
public interface InternalAJAXResponse
{
	/**
	 * May throw IOException while writing its own response.
	 */
	int process() throws IOException;
}
