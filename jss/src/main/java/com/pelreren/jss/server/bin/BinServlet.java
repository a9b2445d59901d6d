/*
 * Serves agent binaries and related archives by forwarding each GET to the container's servlet
 * named "default", after possibly rewriting the path info. The request's path info is mapped to a
 * VersionedArtifactType through a static table. The User-Agent header is turned into an OS X
 * version string by OSXVersionDetector. When ArtifactVersionManager.shouldServeLegacyArtifact
 * accepts that pair, the request is wrapped so the default servlet sees the same path under
 * /legacy. isLegacyFolderPresent separately reports whether a bin/legacy directory exists.
 */
package com.pelreren.jss.server.bin;

import com.pelreren.jss.server.ArtifactVersionManager;
import com.pelreren.jss.server.VersionedArtifactType;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class BinServlet extends HttpServlet {

	private static final Logger jamfLog = Logger.getLogger(BinServlet.class);
	private static final long serialVersionUID = 3577673086469637160L;
	/**
	 * Keys are paths as FilenameUtils.normalize returns them, which uses the platform separator,
	 * so each name is listed both bare and after File.separator. For example, a request path of
	 * /jamf.gz reaches the lookup as File.separator + "jamf.gz" and maps to JAMF_BINARY.
	 */
	private static HashMap<String, VersionedArtifactType> pathToArtifactMapping = new HashMap<>();
	
	static {
		pathToArtifactMapping.put("jamf", VersionedArtifactType.JAMF_BINARY);
		pathToArtifactMapping.put(File.separator + "jamf", VersionedArtifactType.JAMF_BINARY);
		pathToArtifactMapping.put("jamf.gz", VersionedArtifactType.JAMF_BINARY);
		pathToArtifactMapping.put(File.separator + "jamf.gz", VersionedArtifactType.JAMF_BINARY);
		pathToArtifactMapping.put("jamfAgent", VersionedArtifactType.JAMF_AGENT);
		pathToArtifactMapping.put(File.separator + "jamfAgent", VersionedArtifactType.JAMF_AGENT);
		pathToArtifactMapping.put("jamfAgent.gz", VersionedArtifactType.JAMF_AGENT);
		pathToArtifactMapping.put(File.separator + "jamfAgent.gz", VersionedArtifactType.JAMF_AGENT);
		pathToArtifactMapping.put("jamfHelper.tar.gz", VersionedArtifactType.JAMF_HELPER);
		pathToArtifactMapping.put(File.separator + "jamfHelper.tar.gz", VersionedArtifactType.JAMF_HELPER);
		pathToArtifactMapping.put("jamfNotificationService.tar.gz", VersionedArtifactType.JAMF_NOTIFICATION_SERVICE);
		pathToArtifactMapping.put(File.separator + "jamfNotificationService.tar.gz", VersionedArtifactType.JAMF_NOTIFICATION_SERVICE);
		pathToArtifactMapping.put("SelfService.tar.gz", VersionedArtifactType.OSX_SELF_SERVICE);
		pathToArtifactMapping.put(File.separator + "SelfService.tar.gz", VersionedArtifactType.OSX_SELF_SERVICE);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		// Only the path info can differ from the incoming request; headers, query string and the
		// response reach the default servlet unchanged.
		RequestDispatcher rd = getServletContext().getNamedDispatcher("default");
		rd.forward(configureRequestForLegacySupport(req), resp);
	}
	
	/**
	 * Build out a wrapper around the original request if we need to point our
	 * current request to the legacy artifact path.  Otherwise, return the
	 * original request object.
	 * 
	 * @param originalRequest - the original request object
	 * @return the original request object or the legacy-support-modified request object
	 */
	HttpServletRequest configureRequestForLegacySupport(HttpServletRequest originalRequest) {
		HttpServletRequest wrappedRequest = originalRequest;
		
		String clientOS = getOperatingSystemVersionFromRequest(originalRequest);
		if (ArtifactVersionManager.shouldServeLegacyArtifact(mapRequestToArtifactType(originalRequest), clientOS)) {
			// Example: path info /jamf gives /legacy//jamf, which normalize collapses to
			// /legacy/jamf with the platform separator.
			final String legacyPath = FilenameUtils.normalize("/legacy/" + originalRequest.getPathInfo());
			
			// Only getPathInfo is overridden; every other call on the wrapper delegates to the
			// original request.
			wrappedRequest = new HttpServletRequestWrapper(originalRequest) {
				public String getPathInfo() {
					return legacyPath;
				}
			};
		}
		
		return wrappedRequest;
	}
    
    String getOperatingSystemVersionFromRequest(HttpServletRequest req) {
    	OSXVersionDetector osDetector = new OSXVersionDetector();
		return osDetector.osxVersionFromUserAgentString(req.getHeader("User-Agent"));
    }
    
    /**
     * Whitespace is trimmed before the lookup. A null path info maps to OTHER, as does a path that
     * normalize rejects by returning null, such as one climbing above its root, and any name not
     * in the table.
     */
    VersionedArtifactType mapRequestToArtifactType(HttpServletRequest req) {
    	String path = req.getPathInfo();
    	VersionedArtifactType mappedType = null;
    	
    	if (path != null) {
    		path = path.trim();
        	path = FilenameUtils.normalize(path);
            mappedType = pathToArtifactMapping.get(path);
    	}
    	
		return mappedType == null ? VersionedArtifactType.OTHER : mappedType;
    }

	/**
	 * Resolves bin/legacy through ServerUtils.getPathOfFile and requires it to exist and be a
	 * directory; any exception is logged at debug level and reported as false.
	 */
	public static boolean isLegacyFolderPresent() {
		try {
			String legacyDirPath = ServerUtils.getPathOfFile("bin/legacy");
			File legacyDir = new File(legacyDirPath);
			return legacyDir.exists() && legacyDir.isDirectory();
		} catch (Exception e) {
			jamfLog.debug("Error checking for the existence of the bin/legacy folder", e);
			return false;
		}
	}

}
