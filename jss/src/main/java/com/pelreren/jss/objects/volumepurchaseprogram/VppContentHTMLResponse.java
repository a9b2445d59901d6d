/*
 * Serves a read-only listing page for VPP content and answers an AJAX "load" request with JSON
 * describing who holds a content item's licenses. Both AJAX entry points share one dispatcher, and
 * any action other than load goes to the base class. The load path reads the contentId parameter
 * and fetches the license record. It then gathers the assigned users and, depending on the product
 * type, either mobile devices or computers matched by license serial number. Each item becomes a
 * row of HTML-encoded cells, and the rows are written together with count headers.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VppContentHTMLResponse extends HTMLResponse<VppContent> {

	private static final Logger jamfLog = Logger.getLogger(VppContentHTMLResponse.class);
	/**
	 * Compared against the content's product type to pick which device kind to look up; any other
	 * value produces no device rows at all.
	 */
	private static final String PRODUCT_TYPE_MOBILE_APP = "software";
	private static final String PRODUCT_TYPE_OSX_APP = "mac-software";
	public static final String PARAM_CONTENT_ID = "contentId";
	public static final String TAB_USERS = "Users";
	public static final String TAB_MOBILE_DEVICES = "Mobile Devices";
	public static final String TAB_COMPUTERS = "Computers";
	public static final String AJAX_ACTION_LOAD = "AJAX_ACTION_LOAD";

	/**
	 * The list and CRUD include pages are the same JSP, and targetObject is an empty VppContent
	 * because this page never edits an object.
	 */
	public VppContentHTMLResponse() {
		respondToURI = "contents.html";
		redirectParentURI = "contents.html";
		includePageListObjects = "contentSearchResults.jsp";
		includePageCRUDForObject = "contentSearchResults.jsp";
		targetObject = new VppContent();
	}

	@Override
	protected void castObject() {
		// No-op here
	}

	/**
	 * Always chooses the list include page, whatever the request holds.
	 */
	@Override
	protected int prepareListView() {
		return INCLUDE_PAGE_LIST_OBJECTS;
	}

	/**
	 * Any request that would open a single object ends here with UnsupportedOperationException.
	 */
	@Override
	protected int prepareObjectView() {
		// Not supported, read-only
		throw new UnsupportedOperationException("Only list view is supported");
	}

	/**
	 * Returning false means nothing in the request is ever applied as a change.
	 */
	@Override
	protected boolean readObjectChangesFromRequest() {
		return false;
	}

	@Override
	public int respondToAJAXRequest(Document xmldoc, Element root) {
		return respondToAnyAJAXRequest(xmldoc, root);
	}

	@Override
	public int respondToListAJAXRequest(Document xmldoc, Element root) {
		return respondToAnyAJAXRequest(xmldoc, root);
	}

	/**
	 * List and non-list AJAX calls land here, so both handle the load action the same way; the
	 * fallback always uses the base class's non-list handler.
	 */
	private int respondToAnyAJAXRequest(Document xmldoc, Element root) {
		if (ajaxAction.equals(AJAX_ACTION_LOAD)) {
			return respondToGetLoad();
		}
		return super.respondToAJAXRequest(xmldoc, root);
	}

	/**
	 * Returns 1 once a response body is written, including the not-found case. Returns 500
	 * (SC_INTERNAL_SERVER_ERROR) if writing the response or building the JSON throws.
	 */
	private int respondToGetLoad() {
		try {
			List<MobileDeviceShell> mobileDevices = new ArrayList<MobileDeviceShell>();
			List<ComputerShell> computers = new ArrayList<ComputerShell>();
			JSONObject json = new JSONObject();
			int contentId = NumberUtils.toInt(request.getParameter(PARAM_CONTENT_ID));

			VPPProgramLicense content = VPPProgramLicenseHelper.getById(contentId);
			// An unknown id produces a 404 JSON body with an "error" key naming the id, and no
			// user or device lookups run.
			if (content == null) {
				String errorMessage = "No VPP Content found for Content ID " + contentId;
				jamfLog.debug(errorMessage);
				json.put("error", errorMessage);
				writeJsonErrorResponse(json, HttpServletResponse.SC_NOT_FOUND);
				return 1;
			}

			// Licenses are looked up by the content's Adam ID within its admin account, while
			// users are looked up by admin account and content ID.
			List<VPPAssociatedLicense> licenses = VPPLicenseHelper.getLicensesForAdamId(content.getAdamID(), content.getAdminAccountID());
			List<User> users = getUsers(content);

			// Only one device list is filled. For example, "software" fills mobileDevices, so
			// computers stays empty and computersHeader reads "0 computers have 'X' assigned to
			// them".
			String productType = content.getProductType();
			if (productType.equals(PRODUCT_TYPE_MOBILE_APP)) {
				mobileDevices.addAll(addMobileDeviceAssignments(licenses));
			} else if (productType.equals(PRODUCT_TYPE_OSX_APP)) {
				computers.addAll(addComputerDeviceAssignments(licenses));
			}

			Vector<JSONArray> mobileDeviceResponse = new Vector<JSONArray>();
			for (MobileDeviceShell device : mobileDevices) {
				appendMobileDevice(device, mobileDeviceResponse);
			}

			Vector<JSONArray> computerResponse = new Vector<JSONArray>();
			for (ComputerShell device : computers) {
				appendComputerDevice(device, computerResponse);
			}

			Vector<JSONArray> userResponse = new Vector<JSONArray>();
			for (User user : users) {
				appendUser(user, userResponse);
			}

			String contentName = content.getName();
			// contentHeader uses the stored used-license count rather than any list size. The
			// other headers count rows, so three users give "3 users have 'X' assigned to them".
			json.put("contentHeader", content.getUsedLicenseCount() + " VPP licenses are being used for '" + contentName + "'");
			json.put("usersHeader", users.size() + " users have '" + contentName + "' assigned to them");
			json.put("mobileDevicesHeader", mobileDevices.size() + " mobile devices have '" + contentName + "' assigned to them");
			json.put("computersHeader", computers.size() + " computers have '" + contentName + "' assigned to them");
			// Each Vector of row arrays is emitted as a JSON array of arrays, in the same order
			// the rows were appended.
			json.put("users", userResponse);
			json.put("mobileDevices", mobileDeviceResponse);
			json.put("computers", computerResponse);
			writeJsonResponse(json);
			return 1;
		} catch (IOException e) {
			jamfLog.debug("Problem writing response", e);
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		} catch (JSONException e) {
			jamfLog.debug("Problem writing response", e);
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
	}

	private List<User> getUsers(VPPProgramLicense content) {
		List<User> associatedUsers = UserHelper.getUsers(VPPLicenseHelper.getUserIdsForContentId(content.getAdminAccountID(), content.getID()));
		return associatedUsers;
	}

	/**
	 * Null and empty serial numbers are skipped, and the remaining ones are resolved in a single
	 * lookup. Rows come from the returned map's values, so a license whose serial matches no
	 * device adds nothing.
	 */
	private List<MobileDeviceShell> addMobileDeviceAssignments(List<VPPAssociatedLicense> licenses) {
		List<MobileDeviceShell> mobileDevices = new ArrayList<MobileDeviceShell>();
		List<String> serialNumbers = new ArrayList<String>();
		for(VPPAssociatedLicense license : licenses) {
			if (null != license.getSerialNumber() && !license.getSerialNumber().isEmpty()) {
				serialNumbers.add(license.getSerialNumber());
			}
		}
		mobileDevices.addAll(MobileDeviceHelper.getDefaultInstance().getMobileDevicesBySerialNumber(serialNumbers).values());
		return mobileDevices;
	}

	/**
	 * Same serial-number filtering as the mobile path, resolved against computers instead.
	 */
	private List<ComputerShell> addComputerDeviceAssignments(List<VPPAssociatedLicense> licenses) {
		List<ComputerShell> computerDevices = new ArrayList<ComputerShell>();
		List<String> serialNumbers = new ArrayList<String>();
		for(VPPAssociatedLicense license : licenses) {
			if (null != license.getSerialNumber() && !license.getSerialNumber().isEmpty()) {
				serialNumbers.add(license.getSerialNumber());
			}
		}
		computerDevices.addAll(ComputerHelper.getComputersBySerialNumber(serialNumbers).values());
		return computerDevices;
	}

	/**
	 * Builds one user row of nine cells: ID, a username link, name, email, the computer,
	 * peripheral and mobile-device counts, then the VPP license and code counts. Only the visible
	 * link text is encoded, not the href.
	 */
	private void appendUser(User user, List<JSONArray> userResponse) {
		JSONArray array = new JSONArray();
		array.put(HTMLEncoding.encodeHTML(user.getID()));
		array.put("<a href='" + user.getHyperlink() + "'>" + HTMLEncoding.encodeHTML(user.getUsername()) + "</a>");
		array.put(HTMLEncoding.encodeHTML(user.getName()));
		array.put(HTMLEncoding.encodeHTML(user.getEmail()));
		array.put(HTMLEncoding.encodeHTML(user.getComputerCount()));
		array.put(HTMLEncoding.encodeHTML(user.getPeripheralCount()));
		array.put(HTMLEncoding.encodeHTML(user.getMobileDeviceCount()));
		array.put(HTMLEncoding.encodeHTML(user.getVppLicenseCount()));
		array.put(HTMLEncoding.encodeHTML(user.getVppCodeCount()));
		userResponse.add(array);
	}

	/**
	 * Builds a five-cell row: ID, a linked name, model, the OS version prefixed with "iOS ", and
	 * the username from the device's location information.
	 */
	private void appendMobileDevice(MobileDeviceShell mobileDevice, List<JSONArray> deviceResponse) {
		JSONArray array = new JSONArray();
		array.put(HTMLEncoding.encodeHTML(mobileDevice.getID()));
		array.put("<a href='" + mobileDevice.getHyperlink() + "'>" + HTMLEncoding.encodeHTML(mobileDevice.getName()) + "</a>");
		array.put(HTMLEncoding.encodeHTML(mobileDevice.getModel()));
		array.put(HTMLEncoding.encodeHTML("iOS " + mobileDevice.getOperatingSystemVersion()));
		array.put(HTMLEncoding.encodeHTML(mobileDevice.getLocationInformation().getUsername()));
		deviceResponse.add(array);
	}

	/**
	 * Uses the same five-cell layout as mobile devices, with the OS version prefixed by "OS X ".
	 */
	private void appendComputerDevice(ComputerShell computerDevice, List<JSONArray> deviceResponse) {
		JSONArray array = new JSONArray();
		array.put(HTMLEncoding.encodeHTML(computerDevice.getID()));
		array.put("<a href='" + computerDevice.getHyperlink() + "'>" + HTMLEncoding.encodeHTML(computerDevice.getName()) + "</a>");
		array.put(HTMLEncoding.encodeHTML(computerDevice.getModel()));
		array.put(HTMLEncoding.encodeHTML("OS X " + computerDevice.getOperatingSystemVersion()));
		array.put(HTMLEncoding.encodeHTML(computerDevice.getLocationInformation().getUsername()));
		deviceResponse.add(array);
	}

}
