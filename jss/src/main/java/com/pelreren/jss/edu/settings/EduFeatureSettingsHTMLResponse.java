/*
 * Serves the education settings page for its single settings object. The constructor sets the page
 * names and include page. A list request is turned into a read of that object, and a view gets the
 * Apple School Manager instances plus, when reading a saved photos server, a Test button. Two
 * custom actions redirect to the instance page or to the test page. Saving copies the checkboxes
 * and URL from the request into the settings. The settings field is null until castObject has run,
 * so the methods that read it depend on that call coming first.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.frontend.BaseValidator;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The education settings page: education profiles, Apple School Manager and its instances, and
 * the student photo server with the certificate it is trusted by.
 */
public class EduFeatureSettingsHTMLResponse extends HTMLResponse<EduFeatureSettings>
{
    private static final Logger jamfLog = Logger.getLogger(EduFeatureSettingsHTMLResponse.class);

    /**
     * These are request parameter names; for the three enable checkboxes only the parameter's
     * presence is read, not its value.
     */
    public static final String FIELD_ENABLE_EDUCATION_PROFILE = "FIELD_ENABLE_EDUCATION_PROFILE";
    public static final String FIELD_ENABLE_APPLE_SCHOOL_MANAGER = "FIELD_ENABLE_APPLE_SCHOOL_MANAGER";
    public static final String FIELD_ENABLE_PHOTOS_SERVER = "FIELD_ENABLE_PHOTOS_SERVER";
    public static final String FIELD_PHOTOS_SERVER_URL = "FIELD_PHOTOS_SERVER_URL";
    public static final String FIELD_STUDENT_PHOTO_SERVER_TRUST = "FIELD_STUDENT_PHOTO_SERVER_TRUST";
    public static final String FIELD_STUDENT_PHOTO_SERVER_TRUST_PASSWORD = "FIELD_STUDENT_PHOTO_SERVER_TRUST_PASSWORD";
    public static final String FIELD_REMOVE_STUDENT_PHOTO_SERVER_TRUST = "FIELD_REMOVE_STUDENT_PHOTO_SERVER_TRUST";

    /**
     * Tab names passed with an error so the page can show which tab holds the failing field.
     */
    public static final String TAB_EDUCATION_PROFILE = "TAB_EDUCATION_PROFILE";
    public static final String TAB_APPLE_SCHOOL_MANAGER = "TAB_APPLE_SCHOOL_MANAGER";

    /**
     * Values of userAction handled in respondToCustomAction; TEST_ACTION_NAME is also the label
     * set on the alternative button, so pressing it sends that same action.
     */
    public static final String ACTION_ADD_ASM_LINK = "ACTION_ADD_ASM_LINK";
    public static final String TEST_ACTION_NAME = "Test";

    /**
     * Request attribute under which prepareObjectView stores the Apple School Manager instances
     * for the include page.
     */
    public static final String ASM_INSTANCES = "ASM_INSTANCES";

    /**
     * The target object typed as EduFeatureSettings, assigned by castObject.
     */
    private EduFeatureSettings settings;
    /**
     * Built on first use and then reused; HTMLController creates a new responder for each request,
     * so it never outlives one request.
     */
    private BaseValidator<CRUDObject> validator;

    public EduFeatureSettingsHTMLResponse()
    {
        respondToURI = "eduFeatureSettings.html";
        redirectParentURI = "settings.html";
        // An empty list page would be answered with 404 by HTMLController, but prepareListView
        // redirects to the read view, so that case is never reached.
        includePageListObjects = "";
        includePageCRUDForObject = "eduFeatureSettings.jsp";
        targetObject = new EduFeatureSettings();
        parentTabURI = "settings.html";
        selectedSideNavigationURI = "settings.html?mobileDevice";
    }

    @Override
    protected void castObject()
    {
        settings = (EduFeatureSettings) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // A list request becomes a read of the one settings object; REDIRECT_ALREADY_SENT tells
        // the controller to send nothing more.
        redirectRequestToRead();
        return REDIRECT_ALREADY_SENT;
    }

    @Override
    protected int prepareObjectView()
    {
        request.setAttribute(ASM_INSTANCES, AppleSchoolManagerInstanceHelper.getInstance().getASMInstances());
        // The photo test needs a saved photos server, so its button shows only while reading one.
        if (operation == 'r' && settings.isEnablePhotosServer() && StringUtils.isNotBlank(settings.getPhotosServerURL()))
        {
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", TEST_ACTION_NAME);
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected int respondToCustomAction()
    {
        try
        {
            if (ACTION_ADD_ASM_LINK.equals(userAction))
            {
                // The new responder is built only to get its page name; the query passes id -1 and
                // operation c to that page.
                response.sendRedirect(new AppleSchoolManagerInstanceHTMLResponse().getRespondToURI() + "?id=-1&o=c");
                return REDIRECT_ALREADY_SENT;
            }
            if (TEST_ACTION_NAME.equals(userAction))
            {
                // Opens the test page in read mode with id 0.
                response.sendRedirect(new EduFeatureSettingsTestHTMLResponse().getRespondToURI() + "?id=0&o=r");
                return REDIRECT_ALREADY_SENT;
            }
        }
        catch (IOException e)
        {
            // A failed redirect is only logged, and the request then falls through to the base
            // handling below.
            jamfLog.error(e, e);
        }
        // Any other action, or one whose redirect failed, goes to the base class.
        return super.respondToCustomAction();
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Stays true unless the URL check fails; every field is still read, so the form keeps what
        // the user entered.
        boolean ok = true;

        // Unchecked HTML checkboxes are not posted at all, so a missing parameter means false.
        settings.setEnableEducationProfile(request.getParameter(FIELD_ENABLE_EDUCATION_PROFILE) != null);
        settings.setEnableAppleSchoolManager(request.getParameter(FIELD_ENABLE_APPLE_SCHOOL_MANAGER) != null);
        settings.setEnablePhotosServer(request.getParameter(FIELD_ENABLE_PHOTOS_SERVER) != null);

        // With the photos server disabled, the URL is neither checked nor changed. With it
        // enabled, a blank URL returns false with an error on TAB_EDUCATION_PROFILE and leaves the
        // stored URL unchanged.
        if (settings.isEnablePhotosServer())
        {
            String url = request.getParameter(FIELD_PHOTOS_SERVER_URL);
            if (StringUtils.isBlank(url))
            {
                ok = false;
                addErrorToRequest(FIELD_PHOTOS_SERVER_URL, "", null, TAB_EDUCATION_PROFILE, null, null);
            }
            else
            {
                // Trimmed before storing, so "  host  " is saved as "host".
                settings.setPhotosServerURL(url.trim());
            }
        }

        // The trust is cleared whenever the remove field is posted, whether or not the photos
        // server is enabled.
        if (request.getParameter(FIELD_REMOVE_STUDENT_PHOTO_SERVER_TRUST) != null)
        {
            settings.setStudentPhotoServerTrust(null);
        }

        return ok;
    }

    /**
     * Errors of this page also mark the tab that holds the field.
     */
    @Override
    protected BaseValidator<CRUDObject> getValidator()
    {
        if (validator == null)
        {
            validator = new EduFeatureSettingsValidator(request, targetObject, userAction);
        }
        return validator;
    }

    @Override
    public boolean isCloneable()
    {
        // There is only one settings object, so it can be neither cloned nor deleted.
        return false;
    }

    @Override
    public boolean isDeleteable()
    {
        return false;
    }
}
