/*
 * Serves an app install manifest for HTTP GET. It reads a device UDID and an app ID from the
 * request path, looks both up, and fills an AppManifest with the app's bundle data and the
 * device-specific package URL. It then writes the manifest as XML. When the app's deployment
 * status for that device is Prompting or Queued, it also queues commands to fetch the device's
 * installed and managed application lists.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class AppManifestController extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger jamfLog = Logger.getLogger(AppManifestController.class);

	/**
	 * Deployment statuses for which serving the manifest triggers the two inventory commands.
	 */
	private static final List<String> appInstallStatuses = Arrays.asList("Prompting", "Queued");
	
	public AppManifestController() {
		super();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}
	
	private void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Reads path segments counted from the end, and never reads the last segment itself. For
		// example, /x/y/UDID123/42/manifest.plist gives udid UDID123 and appId 42. A path with too
		// few segments throws ArrayIndexOutOfBoundsException.
		String[] parts = request.getRequestURI().split("/");
		String udid = parts[parts.length-3];
		String appId = parts[parts.length-2];
		jamfLog.debug("Request parameters - UDID: "+udid+", appId: "+appId);

		MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByUDID(udid);
		MobileDeviceApp app = MobileDeviceAppHelper.getMobileDeviceAppByID(appId);
		
		// The package URL depends on the device, so the device must be looked up before this call.
		String ipaUrl = app.getMobileDeviceAppURL(md);
		jamfLog.debug("ipa URL: "+ipaUrl);
		
		AppManifest manifest = new AppManifest();
		manifest.setBundleId(app.getBundleID());
		manifest.setBundleVersion(app.getVersion());
		manifest.setDisplayImageUrl(app.getIconURL());
		manifest.setImagesNeedShine(true);
		manifest.setIpaUrl(ipaUrl);
		manifest.setSubtitle("");
		manifest.setTitle(app.getName());
		
		Plist plist = manifest.buildPlist();
		
		// The plist is already built, so queuing commands here does not change what is returned.
		String status = MobileDeviceAppDeployment.getInstance().getStatusForAppDeploymentQueue(md.getId(), app.getID());
		if(status != null && appInstallStatuses.contains(status)) {
			MDMHelper.addToQueue(md, new MDMCommandRequest(MDMCommand.InstalledApplicationList, app), new MDMCommandRequest(MDMCommand.ManagedApplicationList, app));
		}
		
		// Marshalling errors are only logged, not rethrown, so no error status is raised to the
		// client by this method.
		response.setContentType("application/xml;");
		try {
			JAXBPlistParser.save(plist, response.getOutputStream());
		} catch(JAXBException e) {
			jamfLog.error("Error marshalling app deployment manifest", e);
		}
	}	
}
