/*
 * Serves the HTML pages for removable MAC addresses. The list view fills its single column from
 * the helper's cached list, and the edit form reads the address from the request, validates and
 * formats it, and rejects duplicates. castObject sets rma from targetObject, so it must run before
 * readObjectChangesFromRequest uses rma.
 */
package com.pelreren.jss.objects.computermanagementframework.removablemacaddress;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.StringUtils;

import org.apache.log4j.Logger;

public class RemovableMACAddressHTMLResponse extends HTMLResponse<RemovableMACAddress> {

	private static Logger jamfLog = Logger.getLogger(RemovableMACAddressHTMLResponse.class);

	public static final String FIELD_DISPLAY_NAME = "name";

	RemovableMACAddress rma;

	public RemovableMACAddressHTMLResponse() {
		respondToURI = "removableMACAddresses.html";
		redirectParentURI = "removableMACAddresses.html";

		includePageListObjects = "removableMACAddresses.jsp";
		includePageCRUDForObject = "removableMACAddress.jsp";

		targetObject = new RemovableMACAddress();
		parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject() {
		rma = (RemovableMACAddress) targetObject;
	}

	@Override
	protected int prepareListView() {
		listHeadings.add("MAC Address");

		listObjects.addAll(RemovableMACAddressHelper.getRemovableMACAddresses());

		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView() {
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		jamfLog.debug("Updating network segment from request...");

		boolean ok = true;

		// On invalid input the name is left unchanged, but the duplicate check below still runs
		// against the name rma already holds, so one request can record two errors on the same
		// field.
		String tmp = request.getParameter(FIELD_DISPLAY_NAME);
		if (StringUtils.isValidMACAddress(tmp) == false) {
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "Invalid Address");
		} else {
			String name = StringUtils.formatMACAddress(tmp);
			rma.setName(name.trim());
		}

		if (RemovableMACAddressHelper.nameExists(rma)) {
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate");
		}

		return ok;
	}
}
