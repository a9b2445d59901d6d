/*
 * Backs the web settings page for check-in. The instance block sets the page's URI, JSP and parent
 * views and supplies a blank ClientCheckIn as the target object. castObject exposes that target as
 * cci, and readObjectChangesFromRequest copies the submitted form fields onto it. The list view is
 * never rendered; it redirects to the read view with status 307.
 */
package com.pelreren.jss.objects.computermanagementframework.clientcheckin;

import com.pelreren.jss.frontend.HTMLResponse;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ClientCheckInHTMLResponse extends HTMLResponse<ClientCheckIn> {

    private static Logger jamfLog = Logger.getLogger( ClientCheckInHTMLResponse.class );

    {
        // As an instance initializer this runs for every instance before any constructor body,
        // giving each one these routing values and its own new ClientCheckIn.
        respondToURI = "computerCheckIn.html";
        redirectParentURI = "view/settings/computer";
        includePageListObjects = "";
        includePageCRUDForObject = "computerCheckIn.jsp";
        targetObject = new ClientCheckIn();
        parentTabURI = "view/settings/all";
    }

    public static final String TAB_FREQUENCY = "Check-in Frequency";
    /**
     * readObjectChangesFromRequest looks up request parameters by exactly these FIELD_ strings.
     */
    public static final String FIELD_CHECK_IN_FREQUENCY = "checkInFrequency";

    public static final String TAB_STARTUP = "Startup Script";
    public static final String FIELD_CREATE_STARTUP_SCRIPT = "createStartupScript";
    public static final String FIELD_STARTUP_SCRIPT_LOG = "startupLog";
    public static final String FIELD_STARTUP_SCRIPT_MCX = "startupMCX";
    public static final String FIELD_STARTUP_SCRIPT_POLICIES = "startupPolicies";
    public static final String FIELD_STARTUP_SCRIPT_SSH = "startupSSH";

    public static final String TAB_LOGIN_LOGOUT = "Login/Logout Hooks";
    public static final String FIELD_CREATE_HOOK = "createHooks";
    public static final String FIELD_HOOK_LOG = "hooksLog";
    public static final String FIELD_HOOK_MCX = "hooksMCX";
    public static final String FIELD_HOOK_POLICIES = "hooksPolicies";
    public static final String FIELD_HOOK_DISPLAY_STATUS = "hooksDisplayStatus";
    public static final String FIELD_HOOK_BACKGROUND = "hooksBackground";
    public static final String FIELD_HOOK_HIDE_RESTORE = "hooksHideRestore";

    /**
     * Null until castObject runs; readObjectChangesFromRequest dereferences it, so castObject has
     * to be called first.
     */
    ClientCheckIn cci;

    @Override
    protected void castObject() {
        cci = (ClientCheckIn) targetObject;
    }

    @Override
    protected int prepareListView() {
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Read the request fields and update your objects accordingly
     *
     * @return If the object was successfully updated
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug( "Updating object from request..." );
        boolean ok = true;
        // A missing or non-numeric parameter makes parseInt throw NumberFormatException, which
        // this method does not catch; any integer is accepted, with no 5/15/30/60 check.
        cci.setCheckInFrequency( Integer.parseInt( request.getParameter( FIELD_CHECK_IN_FREQUENCY ) ) );

        // Checkbox rule: the parameter being present, with any value including empty, means true,
        // and its absence means false, so an unchecked box clears the flag.
        cci.setCreateStartupScript( request.getParameter( FIELD_CREATE_STARTUP_SCRIPT ) != null );
        cci.setStartupLog( request.getParameter( FIELD_STARTUP_SCRIPT_LOG ) != null );
        cci.setStartupMCX( request.getParameter( FIELD_STARTUP_SCRIPT_MCX ) != null );
        cci.setStartupPolicies( request.getParameter( FIELD_STARTUP_SCRIPT_POLICIES ) != null );
        cci.setStartupSSH( request.getParameter( FIELD_STARTUP_SCRIPT_SSH ) != null );

        cci.setCreateHooks( request.getParameter( FIELD_CREATE_HOOK ) != null );
        cci.setHookDisplayStatus( request.getParameter( FIELD_HOOK_DISPLAY_STATUS ) != null );
        cci.setHookHideRestore( request.getParameter( FIELD_HOOK_HIDE_RESTORE ) != null );
        cci.setHookLog( request.getParameter( FIELD_HOOK_LOG ) != null );
        cci.setHookMCX( request.getParameter( FIELD_HOOK_MCX ) != null );
        cci.setHookPolicies( request.getParameter( FIELD_HOOK_POLICIES ) != null );
        // The flush and local configuration profile flags are not read from the request, so they
        // keep whatever values cci already holds.
        cci.setBackgroundHooks( request.getParameter( FIELD_HOOK_BACKGROUND ) != null);

        // ok is never changed, so the method returns true whenever it ends without an exception.
        return ok;
    }
}
