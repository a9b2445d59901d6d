/*
 * Streams a chosen downloadable file to the browser as an attachment and lets the page poll by
 * AJAX whether that download is still running. A plain request names a type parameter that maps to
 * a Downloadable. The servlet marks the session status DOWNLOADING, copies the content, marks it
 * FINISHED, then calls downloadFinished. A request whose URI contains "ajax" reads that status
 * back as JSON. Both paths find the status under a session key built from the request's
 * parameters, so a poll must carry the same parameters as the download it tracks.
 */
package com.pelreren.jss.frontend.download;

import com.google.common.base.Joiner;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Servlet implementation class ContentDownloadServlet
 */
public class ContentDownloadServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Progress states kept in the session; UNKNOWN is only reported when nothing is stored under
	 * the key.
	 */
	public static enum DownloadStatus {
		DOWNLOADING,FINISHED,UNKNOWN;
		public String getStatus() {return this.toString();}
	};
	
	public static final String TYPE = "type";
	public static final String VERSION = "version";
	public static final String ANDROID_MANAGEMENT_APP = "android_management_app";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		process(req, resp);
	}
	
	/**
	 * Process the request
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String type = request.getParameter(TYPE);
		String version = request.getParameter(VERSION);
		
		// The AJAX check comes before type validation, so a poll needs no type parameter, though
		// its parameters still decide which status key is read.
		if (request.getRequestURI().toLowerCase().contains("ajax"))
		{
			processAjax(request, response);
			return;
		}
		
		if (type == null)
		{
			response.getOutputStream().write("Invalid Request".getBytes(EncodingUtils.DEFAULT_CHARSET));
			response.getOutputStream().close();
			return;
		}

		Downloadable download = getDownloadableForType(type);
		
		if ((download != null) && download.isValid(request))
		{
			// If writing throws, the status stays DOWNLOADING and downloadFinished is not called,
			// because the exception leaves the method.
			setStatus(request, DownloadStatus.DOWNLOADING);
			writeDownloadable(download, version, response);
			setStatus(request, DownloadStatus.FINISHED);
			download.downloadFinished(request);
		}
		else
		{
			response.getOutputStream().write("Invalid Request".getBytes(EncodingUtils.DEFAULT_CHARSET));
			response.getOutputStream().close();
			return;
		}
	}
	
	/**
	 * Write the downloadable content to the response as an attachment
	 * 
	 * @param download
	 * @param response
	 * @throws IOException
	 */
	private void writeDownloadable(Downloadable download, String version, HttpServletResponse response) throws IOException
	{
		// The stream is opened before the try block, so a failure here leaves nothing to close.
		// Once it is open, the finally block closes it even if copying fails.
		InputStream content = download.getContent(version);
		try
		{
			String contentType = download.getContentType();
			String attachment = String.format("attachment; filename=\"%s\"", download.getFileName());
			
			// Headers are set before any body bytes are written, since they must be in place
			// before the response is committed.
			response.setContentType(contentType);
			response.setHeader("Content-Disposition", attachment);
			
			OutputStream output = response.getOutputStream();
			IOUtils.copy(content, output);

			output.close();
		}
		finally
		{
			IOUtils.closeQuietly(content);
		}
	}
	
	/**
	 * Process an AJAX request
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void processAjax(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		DownloadStatus status = getStatus(request);
		
		// A FINISHED status is reported once and then removed, so the next poll with the same
		// parameters answers UNKNOWN.
		if (status == DownloadStatus.FINISHED)
		{
			clearStatus(request);
		}
		
		// The bean-style JSONObject constructor reads the enum's public getters, so getStatus
		// yields a status field holding the state name.
		JSONObject json = new JSONObject(status);
		
		response.setContentType("application/json");
		// no-store keeps each poll from being answered out of a cache.
		response.setHeader("Cache-Control", "no-store");
		
		response.getOutputStream().write(json.toString().getBytes(EncodingUtils.DEFAULT_CHARSET));
	}
	
	
	private void setStatus(HttpServletRequest request, DownloadStatus status)
	{
		String progressVariable = getProgressVariable(request);
		request.getSession().setAttribute(progressVariable, status);
	}
	
	private DownloadStatus getStatus(HttpServletRequest request)
	{
		String progressVariable = getProgressVariable(request);
		DownloadStatus status = (DownloadStatus)(request.getSession().getAttribute(progressVariable));
		return (status != null) ? status : DownloadStatus.UNKNOWN;
	}
	
	private void clearStatus(HttpServletRequest request)
	{
		String progressVariable = getProgressVariable(request);
		request.getSession().removeAttribute(progressVariable);
	}
	
	private static Downloadable getDownloadableForType(String type)
	{
		if (ANDROID_MANAGEMENT_APP.equals(type))
		{
			return new AndroidManagementAppDownloadable();
		}
		return null;
	}
	
	private static String getProgressVariable(HttpServletRequest request)
	{
		// Builds the key from every request parameter sorted by name, so parameter order in the
		// URL does not matter. For type=android_management_app&version=2 the key is
		// DOWNLOAD_type=android_management_app_version=2. Repeated values are joined with commas,
		// so a=1&a=2 gives _a=1,2.
		StringBuilder progress = new StringBuilder("DOWNLOAD");
		
		Map<String, String[]> parameters = request.getParameterMap();
		// map entries are not comparable themselves, so order them by parameter name
		SortedSet<Map.Entry<String, String[]>> entries = new TreeSet<Map.Entry<String,String[]>>(Map.Entry.<String, String[]>comparingByKey());
		entries.addAll(parameters.entrySet());
		Joiner joiner = Joiner.on(",").useForNull("null");
		
		for (Map.Entry<String, String[]> entry : entries)
		{
			progress.append("_").append(entry.getKey()).append('=').append(joiner.join(entry.getValue()));
		}
		
		return progress.toString();
	}
	
	public static String getAndroidManagementAppURL()
	{
		// Builds the HTTPS address of the Android download with only the type parameter, so
		// getContent receives a null version from getParameter.
		return new StringBuilder()
				.append(SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps())
				.append("/contentDownload?")
				.append(ContentDownloadServlet.TYPE)
				.append("=")
				.append(ContentDownloadServlet.ANDROID_MANAGEMENT_APP)
				.toString();
	}
}
