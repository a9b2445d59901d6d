/*
 * Contract for a file the download servlet can serve: an access check, the content stream with its
 * type and name, and a completion hook.
 */
package com.pelreren.jss.frontend.download;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

public interface Downloadable
{
	public boolean isValid(HttpServletRequest request);
	public void downloadFinished(HttpServletRequest request);
	public InputStream getContent(String version) throws IOException;
	public String getContentType();
	public String getFileName();
}
