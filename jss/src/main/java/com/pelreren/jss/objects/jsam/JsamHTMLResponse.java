/*
 * Drives the web pages for infrastructure managers: listing them and editing an existing one, with
 * creation and cloning turned off. castObject keeps a typed reference to targetObject in jsam,
 * which the field handlers write into. readObjectChangesFromRequest reads the display name and
 * check-in interval from request parameters, records per-field errors on the request, and reports
 * whether both were accepted.
 */
package com.pelreren.jss.objects.jsam;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.spring.SpringBridge;

import java.util.List;

import org.apache.commons.lang3.Range;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JsamHTMLResponse extends HTMLResponse<Jsam> {
	private static Logger jamfLog = Logger.getLogger(JsamHTMLResponse.class);
	public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
	public static final String FIELD_HOSTNAME = "FIELD_HOSTNAME";
	public static final String FIELD_INVENTORY_INFORMATION = "FIELD_INVENTORY_INFORMATION";
	public static final String FIELD_RECURRING_CHECK_IN_FREQUENCY = "FIELD_RECURRING_CHECK_IN_FREQUENCY";
	public static final String INVENTORY_LAST_CHECKIN = "INVENTORY_LAST_CHECKIN";
	public static final String INVENTORY_IP_ADDRESS = "INVENTORY_IP_ADDRESS";
	public static final String INVENTORY_OS = "INVENTORY_OS";
	public static final String INVENTORY_OS_VERSION = "INVENTORY_OS_VERSION";

	/**
	 * The message repeats the bounds 1 and 900 from Jsam's constants and must change together with
	 * them.
	 */
	public static final String ERROR_CHECK_IN_OUT_OF_RANGE = "Enter the check-in interval, in seconds, with a value between 1 and 900";
	public static final String ERROR_DUPLICATE = "Duplicate";
	/**
	 * Range.between is inclusive at both ends, so 1 and 900 are valid while 0 and 901 are not.
	 */
	public static final Range<Integer> VALID_CHECKIN_SECONDS_RANGE = Range.between(Jsam.MINIMUM_CHECKIN_INTERVAL_SECONDS, Jsam.MAXIMUM_CHECKIN_INTERVAL_SECONDS);

	private Jsam jsam;

	public JsamHTMLResponse() {
		respondToURI = "infrastructureManagers.html";
		redirectParentURI = "infrastructureManagers.html";
		includePageCRUDForObject = "infrastructureManager.jsp";
		targetObject = new Jsam();
		parentTabURI = "view/settings/all";
	}

	@Override
    protected void castObject() {
		jsam = (Jsam) targetObject;
    }

	@Override
	protected int prepareListView() {
		JsamHelper jsamHelper = getJsamHelper();
		listHeadings.add("Name");
		// The list view has a single Name column; a null list from the helper leaves the list
		// empty.
		addJsamsToListObjects(jsamHelper.getJsamServers());

		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	protected void addJsamsToListObjects(List<Jsam> jsams) {
		if(jsams != null)
			listObjects.addAll(jsams);
	}

	@Override
	protected int prepareObjectView() {
    	return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	public boolean isCreateable() {
		return false;
	}

	@Override
	public boolean isCloneable() {
		return false;
	}

	@Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating object from request...");
		boolean ok = true;

        //update the jsam's name
        ok &= handleDisplayNameField();
        // The non-short-circuit &= runs both handlers even after a failure, so errors for both
        // fields are added in one submit.
        ok &= handleRequestIntervalCheckinField();

		return ok;
    }

	protected boolean handleDisplayNameField() {
		boolean ok = true;
		String name = request.getParameter(FIELD_DISPLAY_NAME);
		if (StringUtils.isBlank(name)) {
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "");
		} else {
			// The trimmed name is set before the duplicate check because nameExists reads the name
			// from jsam itself.
			jsam.setName(name.trim());
			JsamHelper jsamHelper = getJsamHelper();
			if (jsamHelper.nameExists(jsam)) {
				ok = false;
				addErrorToRequest(FIELD_DISPLAY_NAME, ERROR_DUPLICATE);
			}
		}
		return ok;
	}

	protected boolean handleRequestIntervalCheckinField() {
		boolean ok = true;
		String requestIntervalCheckin = request.getParameter(FIELD_RECURRING_CHECK_IN_FREQUENCY);
		if (StringUtils.isBlank(requestIntervalCheckin)) {
			ok = false;
			addErrorToRequest(FIELD_RECURRING_CHECK_IN_FREQUENCY, "");
		} else {
			try {
				// Example: 45 is stored; 0 or 901 adds the range error; abc throws
				// NumberFormatException. Both failures reset the interval to 30 and return false.
				Integer intervalCheckin = Integer.parseInt(requestIntervalCheckin);
				if (isCheckinIntervalValid(intervalCheckin)) {
					jsam.setCheckinIntervalSeconds(intervalCheckin);
				} else {
					ok = false;
					addErrorToRequest(FIELD_RECURRING_CHECK_IN_FREQUENCY, ERROR_CHECK_IN_OUT_OF_RANGE);
					jsam.setCheckinIntervalSeconds(Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS);
				}
			} catch (NumberFormatException e) {
				ok = false;
				jsam.setCheckinIntervalSeconds(Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS);
			}
		}
		return ok;
	}

	protected boolean isCheckinIntervalValid(Integer interval){
		return VALID_CHECKIN_SECONDS_RANGE.contains(interval);
	}

	protected JsamHelper getJsamHelper() {
		// The helper is fetched from Spring on each call instead of being cached.
		return SpringBridge.beans().getJsamHelper();
	}
}
