/*
 * Handles settings.html by redirecting instead of rendering. prepareListView looks for seven
 * section parameter names in a fixed order and redirects to view/settings/<section> for the first
 * one present. With none present it goes to view/settings/all. For example, a request carrying
 * both "global" and "user" goes to view/settings/global.
 */
package com.pelreren.jss.frontend.landingpages;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;

import org.apache.log4j.Logger;

public class SettingsHTMLResponse extends HTMLResponse<CRUDObject>
{

    private static final Logger jamfLog = Logger.getLogger( SettingsHTMLResponse.class );
    private boolean systemIsEmpty;

    public SettingsHTMLResponse()
    {
        respondToURI = "settings.html";
        includePageListObjects = "settings.jsp";
        pageTitle = "Settings";
    }

    private int redirectToSection( String section )
    {
        try
        {
            response.sendRedirect( "view/settings/" + section );
        }
        catch ( Exception e )
        {
            jamfLog.error( "redirect failed", e );
        }

        // REDIRECT_ALREADY_SENT is returned even when sendRedirect threw; that failure is only
        // logged.
        return REDIRECT_ALREADY_SENT;
    }

    @Override
    public int prepareListView()
    {
        String[] sections = { "system", "global", "computer", "mobileDevice", "user", "network", "information" };
        for ( String section : sections )
        {
            if ( request.getParameter( section ) != null )
            {
                return redirectToSection( section );
            }
        }
        return redirectToSection( "all" );
    }

    @Override
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected void castObject()
    {
    }

    @Override
    public boolean readObjectChangesFromRequest()
    {
        return true;
    }

}
