/*
 * Serves the self service settings page. It binds a MobileDeviceSelfService object to the CRUD
 * page and sends list requests straight to the object view, because no list page exists. It also
 * copies submitted form fields into the object. Checkbox fields become true when the parameter is
 * present at all, whatever its value. The install type comes from the numeric installWebClip
 * field, and the WebClip type forces web clip access on.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.utils.NumberUtils;

import org.apache.log4j.Logger;

public class MobileDeviceSelfServiceHTMLResponse extends HTMLResponse<MobileDeviceSelfService>
{
    private static Logger jamfLog = Logger.getLogger(MobileDeviceSelfServiceHTMLResponse.class);

    // ***** RESPONSE PARAMETERS *****
    public static final String FIELD_INSTALL_WEB_CLIP = "installWebClip";
    public static final String FIELD_REQUIRE_USERS_TO_LOG_IN = "requireUsersToLogin";
    public static final String FIELD_SHOW_INSTALL_ALL_BUTTON = "showInstallAllButton";
    public static final String FIELD_UPDATES_HEADING = "FIELD_UPDATES_HEADING";
    public static final String FIELD_PROMPT_TO_UPDATE_MDM_PROFILE = "promptToUpdateMDMProfile";
    public static final String FIELD_ALLOW_EXTERNAL_APP_UPDATES = "allowExternalAppUpdates";
    public static final String FIELD_ALLOW_INTERNAL_APP_UPDATES = "allowInternalAppUpdates";
    public static final String FIELD_NETWORK_USER_LOGIN = "FIELD_NETWORK_USER_LOGIN";
    public static final String FIELD_ALWAYS_ALLOW_WEBCLIP_ACCESS = "FIELD_ALWAYS_ALLOW_WEBCLIP_ACCESS";

    // ***** TABS *****
    public static final String TAB_GENERAL = "TAB_GENERAL";
    public static final String TAB_WEB_CLIP = "TAB_WEB_CLIP";
    public static final String TAB_APP = "TAB_APP";

    // ***** OBJECT *****
    private MobileDeviceSelfService mobileDeviceSelfService;

    /**
     * targetObject starts as a default MobileDeviceSelfService; castObject exposes it through the
     * typed field.
     */
    public MobileDeviceSelfServiceHTMLResponse()
    {
        respondToURI = "mobileDeviceSelfService.html";
        redirectParentURI = "view/settings/mobileDevice";
        includePageListObjects = ""; // The empty list results in not including jsp for section.
        includePageCRUDForObject = "mobileDeviceSelfService.jsp";
        targetObject = new MobileDeviceSelfService();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        // readObjectChangesFromRequest writes through this typed field, so it depends on this cast
        // having been made.
        mobileDeviceSelfService = (MobileDeviceSelfService)targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // convert request to object view since we don't have a list page
        redirectRequestToRead();
        // This tells the base class that the redirect was already sent and no page should be
        // included.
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
        jamfLog.debug("Updating self service web clip object from request...");
        boolean ok = true;

        // Integer.parseInt throws NumberFormatException when installWebClip is missing or not a
        // number. A value such as "2" becomes the type whose DB value is 2.
        mobileDeviceSelfService.setSelfServiceType(MobileDeviceSelfService.MobileDeviceSelfServiceType.fromDBValue(Integer.parseInt(request.getParameter(FIELD_INSTALL_WEB_CLIP))));
        mobileDeviceSelfService.setRequireUsersToLogin(request.getParameter(FIELD_REQUIRE_USERS_TO_LOG_IN) != null);
        mobileDeviceSelfService.setShowInstallAllButton(request.getParameter(FIELD_SHOW_INSTALL_ALL_BUTTON) != null);
        mobileDeviceSelfService.setPromptToUpdateMDMProfile(request.getParameter(FIELD_PROMPT_TO_UPDATE_MDM_PROFILE) != null);
        mobileDeviceSelfService.setAllowExternalAppUpdates(request.getParameter(FIELD_ALLOW_EXTERNAL_APP_UPDATES) != null);
        mobileDeviceSelfService.setAllowInternalAppUpdates(request.getParameter(FIELD_ALLOW_INTERNAL_APP_UPDATES) != null);
        
        // Always set allow web clip access if web clip type is webclip. If not set the field from value in request.
        if(mobileDeviceSelfService.getSelfServiceType() == MobileDeviceSelfService.MobileDeviceSelfServiceType.WebClip)
            mobileDeviceSelfService.setAllowWebclipAccess(true);
        else
            mobileDeviceSelfService.setAllowWebclipAccess(request.getParameter(FIELD_ALWAYS_ALLOW_WEBCLIP_ACCESS) != null);
        
        // The login level changes only when its field is submitted; otherwise the object keeps its
        // previous level.
        if(request.getParameter(FIELD_NETWORK_USER_LOGIN) != null) {
            mobileDeviceSelfService.setUserLoginLevel(MobileDeviceSelfServiceLoginLevel.getSelfServiceLoginLevelFromDBValue(NumberUtils.toInt(request.getParameter(FIELD_NETWORK_USER_LOGIN))));
        }

        // ok is never set to false, so the method returns true whenever no exception is thrown.
        return ok;
    }

    public static InputField.SelectOptions getSelfServiceOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // Each option pairs a type's DB value with its display value. The DB value is what comes
        // back in installWebClip and is parsed by fromDBValue.
        for(MobileDeviceSelfService.MobileDeviceSelfServiceType type : MobileDeviceSelfService.MobileDeviceSelfServiceType.getTypes())
        {
            options.addOption(type.getDBValue(), type.getValue());
        }

        return options;
    }
}
