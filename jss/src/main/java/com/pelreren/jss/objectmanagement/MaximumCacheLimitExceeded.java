/*
 * Raised when an object is added to a cache that is already at its maximum size, with a fixed
 * title.
 */
package com.pelreren.jss.objectmanagement;

import com.pelreren.jss.exceptions.JSSException;

public class MaximumCacheLimitExceeded extends JSSException
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getLocalizedTitle()
	{
		return "The maximum size of the internal cache was exceeded";
	}
}
