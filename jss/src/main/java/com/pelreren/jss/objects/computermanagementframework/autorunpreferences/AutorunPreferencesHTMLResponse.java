/*
 * Handles the autorun imaging settings page. There is no list of these settings, so a list request
 * is sent on to the read view, and the object view only picks the edit JSP. On submit,
 * readObjectChangesFromRequest checks the three numeric fields one by one and copies the
 * comparison mode, returning false if any check failed.
 */
package com.pelreren.jss.objects.computermanagementframework.autorunpreferences;

import com.pelreren.jss.frontend.HTMLResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AutorunPreferencesHTMLResponse extends HTMLResponse<AutorunPreferences>
{
    private static Logger jamfLog = Logger.getLogger(AutorunPreferencesHTMLResponse.class);


    public static final String FIELD_DELAY = "delay";
    public static final String FIELD_DELAY_RANDOM = "delayRandom";
    public static final String FIELD_FREE_SPACE = "freeSpace";
    public static final String FIELD_COMPARE_CACHED_FILES = "compareCachedFiles";

    /**
     * Typed view of targetObject set by castObject; readObjectChangesFromRequest writes into it.
     */
    AutorunPreferences autorunPreferences;

    public AutorunPreferencesHTMLResponse()
    {
        respondToURI = "autorunPreference.html";
        redirectParentURI = "view/settings/computer";
        // Left empty because prepareListView never shows a list.
        includePageListObjects = "";
        includePageCRUDForObject = "autorunPreferences.jsp";
        targetObject = new AutorunPreferences();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        this.autorunPreferences = (AutorunPreferences) targetObject;
    }


    @Override
    protected int prepareListView()
	{
        redirectRequestToRead();
		return REDIRECT_ALREADY_SENT;
    }



    @Override
    protected int prepareObjectView()
	{
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }



    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating autorun imaging preferences object from request...");

	// Each field is checked even after an earlier one fails, so all errors reach the page
	// together.
	boolean ok = true;


	String delay = request.getParameter(FIELD_DELAY);
        // Blank input raises an error with an empty message; otherwise the trimmed text must parse
        // as an int: " 90 " gives 90, while "1.5" or "abc" give "Must be an integer".
        if (StringUtils.isBlank(delay))
        {
            ok = false;
            addErrorToRequest(FIELD_DELAY, "");
        }
        else
        {
            try
            {
                // Any int passes, negatives and zero included; the setter runs only on a good
                // parse, so a bad field keeps its old value.
                autorunPreferences.setDelay(Integer.parseInt(delay.trim()));
            }
            catch(Exception e)
            {
                ok = false;
                addErrorToRequest(FIELD_DELAY, "Must be an integer");
            }

        }

        // Same blank and integer checks as the delay.
        String delayRandom = request.getParameter(FIELD_DELAY_RANDOM);
        if (StringUtils.isBlank(delayRandom))
        {
            ok = false;
            addErrorToRequest(FIELD_DELAY_RANDOM, "");
        }
        else
        {
            try
            {
                autorunPreferences.setDelayRandom(Integer.parseInt(delayRandom.trim()));
            }
            catch(Exception e)
            {
                ok = false;
                addErrorToRequest(FIELD_DELAY_RANDOM, "Must be an integer");
            }

        }

        // Same blank and integer checks as the delay.
        String freeSpace = request.getParameter(FIELD_FREE_SPACE);
        if (StringUtils.isBlank(freeSpace))
        {
            ok = false;
            addErrorToRequest(FIELD_FREE_SPACE, "");
        }
        else
        {
            try
            {
                autorunPreferences.setFreeSpace(Integer.parseInt(freeSpace.trim()));
            }
            catch(Exception e)
            {
                ok = false;
                addErrorToRequest(FIELD_FREE_SPACE, "Must be an integer");
            }
        }

	// Copied with no check; a missing parameter stores null.
	autorunPreferences.setCompareCachedFiles(request.getParameter(FIELD_COMPARE_CACHED_FILES));
	
        return ok;
    }

}
