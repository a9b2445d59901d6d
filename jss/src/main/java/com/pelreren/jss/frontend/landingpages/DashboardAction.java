/*
 * Builds the dashboard page for the logged-in account. It reads the account's stored "dashboard"
 * set of UID strings, resolves each one to its object and sorts the results into one list per
 * type. It then publishes every list as a request attribute for index.jsp. The constructor fixes
 * the URI, the JSP, the page title and hides side navigation. The object-view and edit hooks do no
 * work: castObject is empty and readObjectChangesFromRequest always returns true.
 */
package com.pelreren.jss.frontend.landingpages;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.JamfUID;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.group.usergroup.UserGroup;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DashboardAction extends HTMLResponse<CRUDObject>
{
    private static Logger jamfLog = Logger.getLogger( DashboardAction.class );

    public DashboardAction()
    {
        respondToURI = "index.html";
        includePageListObjects = "index.jsp";
        showSideNavigation = false;
        pageTitle = "JSS Dashboard";
    }

    /**
     * Each stored UID lands in at most one list. The instanceof chain is checked in order and the
     * first match wins. UIDs whose object matches no listed type and is not a software title are
     * dropped without a log entry.
     */
    @Override
    public int prepareListView()
    {
        jamfLog.debug( "Preparing dashboard for " + user.getName() );

        List<Policy> policies = new ArrayList<>();
        List<IOSConfigurationProfile> iosProfiles = new ArrayList<>();
        List<OSXConfigurationProfile> osxProfiles = new ArrayList<>();
        List<LicensedSoftware> licenses = new ArrayList<>();
        List<ComputerGroup> computerGroups = new ArrayList<>();
        List<MobileDeviceGroup> mobileDeviceGroups = new ArrayList<>();
        List<UserGroup> userGroups = new ArrayList<>();
        List<Integer> patchReports = new ArrayList<>();

        // The set comes from the account's saved preference under the key "dashboard", so each
        // account sees only its own pinned objects.
        Set<String> uids = DefaultsCommand.defaultsReadHashSet( user, "dashboard" );
        for ( String s : uids )
        {
            JamfUID uid = JamfUID.parse( s );
            // The object is resolved with the current account passed in. If resolution gives back
            // null, no instanceof test matches, and only the software-title branch below can still
            // claim the UID.
            CRUDObject object = ObjectConstants.getObjectForUID( uid, user );

            if ( object instanceof Policy )
            {
                policies.add( ( Policy ) object );
            }
            else if ( object instanceof IOSConfigurationProfile )
            {
                iosProfiles.add( ( IOSConfigurationProfile ) object );
            }
            else if ( object instanceof OSXConfigurationProfile )
            {
                osxProfiles.add( ( OSXConfigurationProfile ) object );
            }
            else if ( object instanceof LicensedSoftware )
            {
                licenses.add( ( LicensedSoftware ) object );
            }
            else if ( object instanceof ComputerGroup )
            {
                computerGroups.add( ( ComputerGroup ) object );
            }
            else if ( object instanceof MobileDeviceGroup )
            {
                mobileDeviceGroups.add( ( MobileDeviceGroup ) object );
            }
            else if ( object instanceof UserGroup )
            {
                userGroups.add( ( UserGroup ) object );
            }
            else if ( uid.objectType == ObjectConstants.TYPE_SOFTWARE_TITLE )
            {
                patchReports.add( Integer.valueOf( uid.objectId ) );
            }
        }

        // All eight attributes are set even when their lists are empty, so the JSP always finds a
        // list under each name.
        request.setAttribute( "policies", policies );
        request.setAttribute( "iosProfiles", iosProfiles );
        request.setAttribute( "osxProfiles", osxProfiles );
        request.setAttribute( "licenses", licenses );
        request.setAttribute( "computerGroups", computerGroups );
        request.setAttribute( "mobileDeviceGroups", mobileDeviceGroups );
        request.setAttribute( "userGroups", userGroups );
        request.setAttribute( "patchReports", patchReports );

        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    /**
     * No object is loaded here; the include-page code is returned as it is.
     */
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
