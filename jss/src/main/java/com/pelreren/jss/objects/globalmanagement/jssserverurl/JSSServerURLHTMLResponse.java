/*
 * Serves the settings page for editing the server URLs. The list view redirects straight to the
 * read view, so only the single-object page is shown. On save, readObjectChangesFromRequest copies
 * the form fields onto the JSSServerURL that castObject exposes as url, and performSaveComplete
 * then refreshes the SSO configuration.
 */
package com.pelreren.jss.objects.globalmanagement.jssserverurl;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.utils.SSOUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JSSServerURLHTMLResponse extends HTMLResponse<JSSServerURL>
{
    private static Logger jamfLog = Logger.getLogger( JSSServerURLHTMLResponse.class );

    public static final String FIELD_SAVE_POPUP = "FIELD_SAVE_POPUP";
    public static final String FIELD_SAVE_POPUP_WARNING = "FIELD_SAVE_POPUP_WARNING";

    public static final String FIELD_HTTPS = "https";
    public static final String FIELD_HTTP = "http";

    JSSServerURL url;

    public JSSServerURLHTMLResponse()
    {
        this.respondToURI = "jssServerURL.html";
        this.redirectParentURI = "view/settings/global";
        this.includePageListObjects = "";
        this.includePageCRUDForObject = "jssServerURL.jsp";
        this.targetObject = new JSSServerURL();
        this.parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        // readObjectChangesFromRequest writes through url, so it depends on this cast having set
        // the field first.
        url = ( JSSServerURL ) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // There is no list page for this single object, and REDIRECT_ALREADY_SENT tells the caller
        // the response has already been written.
        redirectRequestToRead();
        // HTTP 307 Temporary Redirect
        return REDIRECT_ALREADY_SENT;

    }

    @Override
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;

    }

    @Override
    public boolean isHideInCloud()
    {
        return true;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug( "Updating object from request..." );
        boolean ok = true;
        String https = request.getParameter( FIELD_HTTPS );
        // HTTPS is required: a blank value records an error on that field, makes the method return
        // false and leaves the current https value unchanged.
        if ( StringUtils.isBlank( https ) )
        {
            ok = false;
            addErrorToRequest( FIELD_HTTPS, "" );
        }
        else
        {
            url.setHttps( https.trim() );
        }
        // HTTP has no blank check and is stored trimmed, so an empty field is saved as an empty
        // string.
        url.setHttp( request.getParameter( FIELD_HTTP ).trim() );
        return ok;

    }

    @Override
    public void performSaveComplete( boolean success )
    {
        // Runs whether or not the save succeeded, and before the base class finishes its own save
        // handling.
        SSOUtils.refreshSsoConfiguration( SSOSettingsHelper.getSsoSettings() );
        super.performSaveComplete( success );
    }

}
