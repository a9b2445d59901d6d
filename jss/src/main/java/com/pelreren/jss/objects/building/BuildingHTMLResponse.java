package com.pelreren.jss.objects.building;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.spring.SpringBridge;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BuildingHTMLResponse extends HTMLResponse<Building>
{

	/** The jamf log. */
	private static Logger jamfLog = Logger.getLogger(BuildingHTMLResponse.class);

	/** Field name constants */
	public static final String FIELD_DISPLAY_NAME = "name";
	public static final String FIELD_STREET_ADDRESS_1 = "streetAddress1";
	public static final String FIELD_STREET_ADDRESS_2 = "streetAddress2";
	public static final String FIELD_CITY = "city";
	public static final String FIELD_STATE_PROVINCE = "stateProvince";
	public static final String FIELD_ZIP_POSTAL_CODE = "zipPostalCode";
	public static final String FIELD_COUNTRY = "country";

	/** The building. */
	Building building;

	/** Helper for persistence operations on Building objects. */
	private final BuildingHelper buildingHelper;

	/**
	 * Default constructor.
	 */
	public BuildingHTMLResponse()
	{
		super();
		buildingHelper = SpringBridge.beans().getBuildingHelper();
		respondToURI = "buildings.html";
		redirectParentURI = "buildings.html";
		includePageListObjects = "building.jsp";
		includePageCRUDForObject = "building.jsp";
		targetObject = new Building();

		parentTabURI = "view/settings/all";
	}

	/**
	 * Cast the object to the appropriate type.
	 * 
	 * @see com.pelreren.jss.frontend.HTMLResponse#castObject
	 */
	@Override
	protected void castObject()
	{
		building = (Building) targetObject;
	}

	/**
	 * Prepare list view.
	 * 
	 * @return the int
	 * 
	 * @see com.pelreren.jss.frontend.HTMLResponse#prepareListView
	 */
	@Override
	protected int prepareListView()
	{
		try
		{
			response.sendRedirect("view/settings/network/buildings");
			// Signals that the redirect has been sent. If the redirect throws, 1 is returned and
			// the normal list view is used.
			return REDIRECT_ALREADY_SENT;
		}
		catch (Exception e)
		{
			jamfLog.error("redirect failed", e);
		}

		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	/**
	 * Prepare object view.
	 * 
	 * @return the int
	 * 
	 * @see com.pelreren.jss.frontend.HTMLResponse#prepareObjectView
	 */
	@Override
	protected int prepareObjectView()
	{

		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	/**
	 * Read the changes from an HTTP request. Return false if there is a problem.
	 * 
	 * @return true, if successful
	 * 
	 * @see com.pelreren.jss.frontend.HTMLResponse#readObjectChangesFromRequest
	 */
	@Override
	protected boolean readObjectChangesFromRequest()
	{
		jamfLog.debug("Updating object from request...");

		boolean ok = true;

		String name = request.getParameter("name");
		if (StringUtils.isBlank(name))
		{
			ok = false;
			// The empty message only flags the field. Address fields are left untouched when the
			// name is blank.
			addErrorToRequest("name", ""); // only highlight the name
		}
		else
		{
			// The name is trimmed before storage and before the duplicate check, so names that
			// differ only in surrounding spaces count as duplicates.
			building.setName(name.trim());
			String streetAddress1 = request.getParameter("streetAddress1");
			building.setStreetAddress1(streetAddress1);
			String streetAddress2 = request.getParameter("streetAddress2");
			building.setStreetAddress2(streetAddress2);
			String city = request.getParameter("city");
			building.setCity(city);
			String stateProvince = request.getParameter("stateProvince");
			building.setStateProvince(stateProvince);
			String zipPostalCode = request.getParameter("zipPostalCode");
			building.setZipPostalCode(zipPostalCode);
			String country = request.getParameter("country");
			building.setCountry(country);
		}

		// make sure the building name does not match another building in the jss
		if (buildingHelper.nameExists(building))
		{
			ok = false;
			addErrorToRequest("name", "Duplicate");
		}

		return ok;
	}

}
