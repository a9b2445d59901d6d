/*
 * An Action that answers a classroom client's startup request with one XML document. It
 * authenticates the username and password parameters, resolves the matching User and gathers the
 * user's classrooms. It then writes three sections: devices in those classrooms with their apps
 * and locks, the classrooms themselves, and every mobile device app. The DOM under construction is
 * kept in instance fields shared by process and getValue, so getValue depends on xmldoc having
 * been created by process. process returns false on every path, and errors while building or
 * writing are only logged.
 */
package com.pelreren.jss.client.communication.legacy.focus;

import com.pelreren.jss.client.communication.legacy.remote.Action;
import com.pelreren.jss.mdm.ipcu.payloads.webcontent.WhitelistedBookmark;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.attachment.IconDownloadServlet;
import com.pelreren.jss.objects.classroom.AppInstallationStatus;
import com.pelreren.jss.objects.classroom.AppLockInfo;
import com.pelreren.jss.objects.classroom.Classroom;
import com.pelreren.jss.objects.classroom.ClassroomHelper;
import com.pelreren.jss.objects.mobiledevice.InstalledApplication;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.utils.DateUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CasperFocusInit extends Action
{

	private static final Logger jamfLog = Logger.getLogger(CasperFocusInit.class);

	/**
	 * Reused cursors for the current section and nesting levels; each is reassigned before the
	 * loops that use it.
	 */
	Element section;
	Element subsection;
	Element subsection2;
	Element subsection3;
	Element value;

	/**
	 * Set by process and read by getValue for each element it creates.
	 */
	private Document xmldoc = null;
	private Node n = null;

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		Account account = AccountHelper.authenticate(request.getParameter("username"), request.getParameter("password"), request.getRemoteAddr(), AccountHelper.UserLoginType.CasperFocus, false);
		// Only presence matters: any value, even an empty one, switches icons to URLs.
		boolean shouldProvideAppIconURLs = request.getParameter("useIconUrls") != null;

		User user = null;
		if (account != null)
		{
			user = UserHelper.getUserByUsername(account.getName());
		}
		// Both the account and a user with the same name are required; otherwise the reply is 401
		// and nothing is written.
		if (account == null || user == null)
		{
			jamfLog.debug("Could not authenticate user.");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return false;
		}

		List<Classroom> classrooms = ClassroomHelper.getInstance().getClassrooms(user);
		Set<Integer> mobileDeviceIDs = new HashSet<>();
		// Every device is loaded and then filtered by the classroom ID set below.
		List<MobileIOSDevice> allMobileDevices = MobileIOSDeviceHelper.getInstance().getSimpleDevices();
		List<MobileIOSDevice> mobileDevices = new ArrayList<>();

		jamfLog.debug("All Mobile Devices: " + allMobileDevices.size());

		for (Classroom classroom : classrooms)
		{
			// The set merges IDs of a device that sits in several classrooms.
			mobileDeviceIDs.addAll(ClassroomHelper.getInstance().getMobileDeviceIDsForClassroom(classroom));
		}

		jamfLog.debug("Matching IDs: " + mobileDeviceIDs.size());

		for (MobileIOSDevice md : allMobileDevices)
		{
			if (mobileDeviceIDs.contains(md.getID()))
			{
				mobileDevices.add(md);
				// Installed applications are fetched only for matched devices, one lookup per
				// device.
				md.setApplications(MobileIOSDeviceHelper.getInstance().getInstalledApplicationsForDevice(md));
			}
		}

		// These three lookups are keyed by device ID; a missing key means no lock or eyes-up for
		// that device.
		Map<Integer, AppLockInfo> appLockAssignments = ClassroomHelper.getInstance().lookupAppLockInfo(mobileDeviceIDs);
        Map<Integer, WhitelistedBookmark> urlLockAssignments = ClassroomHelper.getInstance().lookupWhitelistedBookmarks(mobileDeviceIDs);
        Set<Integer> eyesUpAssignments = ClassroomHelper.getInstance().lookupEyesUpAssignments(mobileDeviceIDs);
        WhitelistedBookmark bookmark = null;
        AppLockInfo appLockInfo = null;

		/* THE XML */
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			DOMImplementation impl = builder.getDOMImplementation();

			// The root element is "jamfServlet", with no namespace.
			xmldoc = impl.createDocument(null, "jamfServlet", null);

			// Basic Stuff
			Element root = xmldoc.getDocumentElement();
			root.setAttribute("version", Versions.getJAMFBinaryVersion());

			root.setAttribute("server", Versions.getJssVersion());

			// Seconds since the epoch, e.g. 1700000000999 ms is written as "1700000000".
			root.appendChild(getValue("epoch", "" + System.currentTimeMillis() / 1000));

			/* Devices */
			section = xmldoc.createElementNS(null, "devices");

			for (MobileDevice md : mobileDevices)
			{
				subsection = xmldoc.createElementNS(null, "device");
				subsection.appendChild(getValue("id", md.getID()));
				subsection.appendChild(getValue("name", md.getName()));
				subsection.appendChild(getValue("last_inventory_update", DateUtils.getDisplayDate(md.getLastReportDate(), request)));
				subsection.appendChild(getValue("wifi_mac_address", md.getWifiMacAddress()));
				subsection.appendChild(getValue("username", md.getLocationInformation().getUsername()));
				subsection.appendChild(getValue("fullname", md.getLocationInformation().getRealname()));
				subsection.appendChild(getValue("supervised", String.valueOf(md.isSupervised())));
				// Written as the words "enrolled" or "not enrolled", not a boolean.
				subsection.appendChild(getValue("managed", (md.isManaged() ? "enrolled" : "not enrolled")));
				subsection.appendChild(getValue("model", md.getModel()));
				subsection.appendChild(getValue("battery_level", md.getBatteryLevel()));
				subsection.appendChild(getValue("os", md.getOperatingSystemVersion()));

				subsection2 = xmldoc.createElementNS(null, "applications");
				// Each app is a bare identifier element inside applications, with no per-app
				// wrapper.
				for (InstalledApplication app : md.getApplications())
				{
					subsection2.appendChild(getValue("identifier", app.getIdentifier()));
				}
				// The self-service app is added as one more identifier when the device reports it
				// installed.
				if (md.isSelfServiceAppInstalled())
				{
					subsection2.appendChild(getValue("identifier", MobileDeviceSelfServiceHelper.getMobileDeviceSelfServiceApp().getBundleID()));
				}
				subsection.appendChild(subsection2);

				appLockInfo = appLockAssignments.get(md.getID());
				// A lock is reported only when info exists and its status is not NOT_INSTALLED;
				// otherwise an empty element is written, so locked_to_identifier is always
				// present.
				if (appLockInfo != null && appLockInfo.getInstallationStatus() != AppInstallationStatus.NOT_INSTALLED)
				{
					subsection.appendChild(getValue("locked_to_identifier", appLockInfo.getIdentifier()));
				}
				else
				{
					subsection.appendChild(getValue("locked_to_identifier", ""));
				}

				bookmark = urlLockAssignments.get(md.getID());
				// Both bookmark elements are always written, empty when the device has no
				// whitelisted bookmark.
				if (bookmark != null)
				{
					subsection.appendChild(getValue("locked_to_bookmark_url", bookmark.getURL()));
					subsection.appendChild(getValue("locked_to_bookmark_title", bookmark.getTitle()));
				}
				else
				{
					subsection.appendChild(getValue("locked_to_bookmark_url", ""));
					subsection.appendChild(getValue("locked_to_bookmark_title", ""));
				}

				// "true" only for devices in the eyes-up set, otherwise "false".
				if(eyesUpAssignments.contains(md.getID()))
				{
					subsection.appendChild(getValue("eyes_up_enabled", "true"));
				}
				else
				{
					subsection.appendChild(getValue("eyes_up_enabled", "false"));
				}

				section.appendChild(subsection);
			}
			root.appendChild(section);
			/* End Devices */

			/* Rooms */
			section = xmldoc.createElementNS(null, "classrooms");
			for (Classroom classroom : classrooms)
			{
				subsection = xmldoc.createElementNS(null, "classroom");
				subsection.appendChild(getValue("id", classroom.getID()));
				subsection.appendChild(getValue("name", classroom.getName()));

				subsection2 = xmldoc.createElementNS(null, "device_ids");
				// Looked up again per classroom, so device_ids lists every ID, including devices
				// missing from the devices section.
				for (int id : ClassroomHelper.getInstance().getMobileDeviceIDsForClassroom(classroom))
				{
					subsection2.appendChild(getValue("id", id));
				}
				subsection.appendChild(subsection2);

				// Unlike device_ids, meeting_times is left out entirely when a classroom has no
				// meeting times.
				if (!classroom.getMeetingTimes().isEmpty())
				{
					subsection2 = xmldoc.createElementNS(null, "meeting_times");
					for (Classroom.MeetingTime mt : classroom.getMeetingTimes())
					{
						subsection3 = xmldoc.createElementNS(null, "meeting_time");
						subsection3.appendChild(getValue("start_time", mt.getStartTimeInMinutes()));
						subsection3.appendChild(getValue("end_time", mt.getEndTimeInMinutes()));
						// Each day set on the meeting time becomes an empty marker element, e.g.
						// Monday and Wednesday give monday and wednesday elements only.
						if (mt.isMonday())
						{
							subsection3.appendChild(getValue("monday", ""));
						}
						if (mt.isTuesday())
						{
							subsection3.appendChild(getValue("tuesday", ""));
						}
						if (mt.isWednesday())
						{
							subsection3.appendChild(getValue("wednesday", ""));
						}
						if (mt.isThursday())
						{
							subsection3.appendChild(getValue("thursday", ""));
						}
						if (mt.isFriday())
						{
							subsection3.appendChild(getValue("friday", ""));
						}
						if (mt.isSaturday())
						{
							subsection3.appendChild(getValue("saturday", ""));
						}
						if (mt.isSunday())
						{
							subsection3.appendChild(getValue("sunday", ""));
						}
						subsection2.appendChild(subsection3);
					}
					subsection.appendChild(subsection2);
				}

				// Whether the section appears depends on the ID list, but names and IDs come from
				// the AppleTV objects.
				if (!classroom.getAppleTVIDs().isEmpty())
				{
					subsection2 = xmldoc.createElementNS(null, "apple_tvs");
					for (AppleTV tv : classroom.getAppleTVs())
					{
						subsection3 = xmldoc.createElementNS(null, "apple_tv");
						subsection3.appendChild(getValue("apple_tv_name", tv.getName()));
						subsection3.appendChild(getValue("apple_tv_id", tv.getID()));
						subsection2.appendChild(subsection3);
					}
					subsection.appendChild(subsection2);
				}

				section.appendChild(subsection);
			}
			root.appendChild(section);
			/* End Rooms */

			/*
			 * Apps
			 * The icon is sent either as a URL or inline as a base64 string.
			 */
			section = xmldoc.createElementNS(null, "applications");
			// Every app from MobileDeviceAppHelper is listed, not only apps on the user's devices.
			for (MobileDeviceApp app : MobileDeviceAppHelper.getMobileDeviceApps())
			{
				subsection = xmldoc.createElementNS(null, "application");
				subsection.appendChild(getValue("display_name", app.getName()));
				subsection.appendChild(getValue("identifier", app.getBundleID()));

				// Apps without icon contents get no icon element; otherwise a URL at CASPERFOCUS
				// scaling is sent with useIconUrls, or else the full bytes inline as Base64.
				if (app.getIconContents() != null)
				{
					if (shouldProvideAppIconURLs)
					{
						subsection.appendChild(getValue("icon_url", app.getIconURL(IconDownloadServlet.ScalingSize.CASPERFOCUS)));
					}
					else
					{
						subsection.appendChild(getValue("icon", new String(Base64.encode(app.getIconContents()))));
					}
				}
				section.appendChild(subsection);
			}
			root.appendChild(section);
			/* End Apps */

			DOMSource domSource = new DOMSource(xmldoc);
			StreamResult streamResult = new StreamResult(response.getOutputStream());
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			// Only the presence of humanReadable matters, as with useIconUrls.
			if (request.getParameter("humanReadable") != null)
			{
				serializer.setOutputProperty(OutputKeys.INDENT, "yes");

				// This uses a non-standard indent method (by using the indent-number parameter)
				try
				{
					// Failure to set this attribute is ignored, and output continues with the
					// INDENT setting alone.
					tf.setAttribute("indent-number", 4);
				}
				catch (Exception e)
				{
					// The above didn't work.
				}
			}
			else
			{
				serializer.setOutputProperty(OutputKeys.INDENT, "no");
			}
			serializer.transform(domSource, streamResult);
		}
		catch (Exception e)
		{
			// Any failure here is logged; output written before the failure may already be on the
			// response.
			jamfLog.error("Exception: ", e);
		}

		// Success and failure both return false here.
		return false;
	}

	/**
	 * Converts via Integer.toString, e.g. 42 becomes "42".
	 */
	private Element getValue(String lab, int i)
	{
		return getValue(lab, Integer.toString(i));
	}

	/**
	 * Builds an element named lab holding one text node; the element and node are also kept in the
	 * value and n fields.
	 */
	private Element getValue(String lab, String val)
	{
		value = xmldoc.createElementNS(null, lab);
		n = xmldoc.createTextNode(val);
		value.appendChild(n);
		return value;
	}

	/**
	 * Both success and failWhale return true without writing to out.
	 */
	@Override
	public boolean success(HttpServletRequest request, OutputStream out)
	{
		return true;
	}

	@Override
	public boolean failWhale(HttpServletRequest request, OutputStream out)
	{
		return true;
	}
}
