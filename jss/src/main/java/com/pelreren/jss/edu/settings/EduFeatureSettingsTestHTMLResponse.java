/*
 * Backs a settings test page whose AJAX action checks a student photo server URL. It first fetches
 * the image without a client certificate; if that works, it reports that client auth is not
 * enabled. Otherwise it fetches again with client auth and returns that result. The page has no
 * list view and cannot be edited, cloned or deleted.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.edu.EducationStudentPhotoRepository;
import com.pelreren.jss.edu.EducationStudentPhotoRepositoryImpl;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.XMLUtils;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EduFeatureSettingsTestHTMLResponse extends HTMLResponse<EduFeatureSettings>
{
    private final Logger jamfLog = Logger.getLogger(EduFeatureSettingsTestHTMLResponse.class);

    public static final String ACTION_AJAX_REQUEST_PHOTO  = "ACTION_AJAX_REQUEST_PHOTO";

    private EduFeatureSettings settings;

    public EduFeatureSettingsTestHTMLResponse()
    {
        respondToURI = "eduFeatureSettingsTest.html";
        // Points back to the settings page's read view of the single record with id 0.
        redirectParentURI = new EduFeatureSettingsHTMLResponse().getRespondToURI() + "?id=0&o=r";
        includePageListObjects = "";
        includePageCRUDForObject = "eduFeatureSettingsTest.jsp";
        targetObject = new EduFeatureSettings();
        parentTabURI = "settings.html";
        selectedSideNavigationURI = "settings.html?mobileDevice";
        primaryResponderForCrudObject = false;
    }

    @Override
    protected void castObject()
    {
        settings = (EduFeatureSettings)targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // There is no list for this page, so a list request is redirected to the read view.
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
        // Nothing from the request is applied to the settings object.
        return false;
    }

    @Override
    public boolean isCloneable()
    {
        return false;
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    @Override
    public boolean isDeleteable()
    {
        return false;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        // The imageUrl parameter is the endpoint for both fetch attempts; any other AJAX action
        // gets BAD_REQUEST.
        if (ACTION_AJAX_REQUEST_PHOTO.equals(ajaxAction))
        {
            EducationStudentPhotoRepositoryImpl photoRepo = new EducationStudentPhotoRepositoryImpl();
            String sslEndpoint = request.getParameter("imageUrl");

            EducationStudentPhotoRepository.ImageRetrievalData data = photoRepo.getBase64EncodedImageWithoutClientAuth(sslEndpoint);
            if (data.retrievedImageWithoutError())
            {
                // The image could be fetched without client auth, so the server does not require it; report an error.
                XMLUtils.addErrorToXML(xmldoc, root, "base64Image", EducationStudentPhotoRepositoryImpl.UIErrorMessage.CLIENT_AUTH_NOT_ENABLED.getMessage());
            }
            else
            {
                data = photoRepo.getBase64EncodedImage(sslEndpoint);
            }
            // The image and errors written into the XML come from the later attempt, or from the
            // first attempt if it succeeded.
            data.addImageAndErrors(xmldoc, root);
            return 0;
        }
        return BAD_REQUEST;
    }

    @Override
    public boolean isHistoryEnabled()
    {
        return false;
    }
}
