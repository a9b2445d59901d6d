/*
 * Serves the page that lists the titles offered by the patch server and turns a chosen summary
 * into an unsaved title for the title form. The list view fetches all summaries on each request
 * and hands the page a name-sorted collection plus a map of display dates. The object view fetches
 * full details, builds the new title and stores it in the session before redirecting to the title
 * page. On a security failure during that fetch, the message is parked in the session and the
 * browser is sent back to this list, which shows it once in place of the list.
 */
package com.pelreren.jss.patch;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.patch.security.PatchSecurityException;
import com.pelreren.jss.utils.DateUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.springframework.web.client.RestClientException;

/*
 * Lists the software titles available from the patch server. Selecting a title loads its full details
 * into a new SoftwareTitle kept in the session and redirects to the software title form.
 */
public class SoftwareTitleSummaryHTMLResponse extends HTMLResponse<SoftwareTitle> {
    /**
     * Key used both in the session, where a security error waits across a redirect, and in the
     * request, where the page reads the message to show.
     */
    public static final String SERVER_ERROR = "patchServerError";
    private static Logger jamfLog = Logger.getLogger(SoftwareTitleSummaryHTMLResponse.class);
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String PATCH_SERVER_ERROR = "PATCH_SERVER_ERROR";
    public static final String PATCH_SECURITY_CONTACT_SUPPORT = "PATCH_SECURITY_CONTACT_SUPPORT";
    private SoftwareTitleSummary softwareTitleSummary;

    public SoftwareTitleSummaryHTMLResponse() {

        respondToURI = "softwareTitles.html";
        redirectParentURI = "patch.html";
        includePageListObjects = "softwareTitleSummaries.jsp";
        includePageCRUDForObject = "patch.jsp";

        // The target is a summary, not a title; castObject narrows it into softwareTitleSummary
        // for prepareObjectView.
        targetObject = new SoftwareTitleSummary();
    }

    @Override
    protected void castObject() {
        softwareTitleSummary = (SoftwareTitleSummary) targetObject;
    }

    @Override
    protected int prepareListView() {
        // The TreeMap is keyed by title name, so the page gets the titles sorted by name, and a
        // later title with the same name replaces an earlier one here, though listObjects keeps
        // both.
        Map<String, SoftwareTitleSummary> softwareTitlesById = new TreeMap<String, SoftwareTitleSummary>();
        Map<String, String> formatedLastUpdatedById = new HashMap<String, String>();

        // A message left by processSecurityError is shown once: it is removed from the session and
        // copied to the request, and the server is not queried on this pass.
        Object patchServerError = session.getAttribute(SERVER_ERROR);

        //server error
        if (patchServerError != null) {
            session.removeAttribute(SERVER_ERROR);
            request.setAttribute(SERVER_ERROR, patchServerError);
            return INCLUDE_PAGE_LIST_OBJECTS;
        }

        //if unsafe data warning
        if (PatchNationService.getDefaultInstance().isUnsafe()) {
            request.setAttribute("SERVER_UNSAFE_WARNING", "The PatchNationServer has been set to allow unsafe data via Knobs");
        }

        //get all software titles
        try {
            //set the array of the list of the software titles
            for (SoftwareTitleSummary title : PatchNationService.getDefaultInstance().getAllSoftwareTitlesAvailable()) {
                listObjects.add(title);
                softwareTitlesById.put(title.getName(), title);
                formatedLastUpdatedById.put(title.getName(), DateUtils.getDisplayDateTime(title.getLastUpdated().toDate(), request));
            }
        } catch (RestClientException rce) {
            //PatchServer error
            request.setAttribute(SERVER_ERROR, new InputField().getField(new SoftwareTitle(), PATCH_SERVER_ERROR, request).getTitle());

            // On this failure the page still gets both attributes, holding whatever was added
            // before the exception.
            jamfLog.error("An error has occurred trying to retrieve software titles from the patch server", rce);
        }


        //attribute a sorted list of software titles
        this.request.setAttribute("softwareTitles", softwareTitlesById.values());
        this.request.setAttribute("formatedLastUpdatedById", formatedLastUpdatedById);

        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {

        SoftwareTitleSummary softwareSummary = softwareTitleSummary;
        SoftwareTitle softwareTitle = new SoftwareTitle();
        // ID -1 marks an unsaved title; the redirect below passes the same -1 so the title page
        // takes it from the session.
        softwareTitle.setID(-1);

        SoftwareDetailsResponse softwareDetailsResponse = null;
        try {
            softwareDetailsResponse = PatchNationService.getDefaultInstance().getFullSoftwareDetails(softwareSummary.getNameId());
        } catch (PatchSecurityException e) {
            processSecurityError(e);
            return REDIRECT_ALREADY_SENT;
        } catch (RestClientException e) {
            jamfLog.error("Error with the patch json file", e);
            // Fetch failures other than security errors return 506 directly, with no redirect and
            // no session message.
            return 506;
        }

        Software software = softwareDetailsResponse.getSoftware();

        softwareTitle.setSoftwareTitleSummary(software.getSoftwareTitleSummary());
        softwareTitle.setPatches(software.getPatches());
        softwareTitle.setRequirements(softwareDetailsResponse.getRequirements());

        softwareTitle.setExtensionAttributes(softwareDetailsResponse.getExtensionAttributes());

        // Must be stored before the redirect, since the next request reads the title back under
        // this session identifier.
        session.setAttribute(softwareTitle.getSessionIdentifier(), softwareTitle);

        try {
            //Tell this page to find the object in the session specifically;
            response.sendRedirect(new SoftwareTitleHTMLResponse().getRespondToURI() + "?id=-1&o=c&rfs");
        } catch (Exception e) {
            jamfLog.error("An error has occurred on the SoftwareTitleSummary to Patch HTML redirect", e);
        }

        return REDIRECT_ALREADY_SENT;
    }

    private void processSecurityError(PatchSecurityException e) {
        try {
            jamfLog.error("Patch Nation Security Error: " + e.getError().getHardErrorMsg(), e);

            // Kept in the session rather than the request because the redirect starts a new
            // request.
            session.setAttribute(SERVER_ERROR, constructErrorMsg(e));

            response.sendRedirect(respondToURI);
        } catch (IOException e1) {
            jamfLog.error("An error has occurred on the SoftwareTitleSummary error redirect", e1);
        }
    }

    //construct an error message to display
    private String constructErrorMsg(PatchSecurityException e) {
        // Joins the localized text for the error's code and the contact-support text, separated by
        // two line breaks.
        String msg = "";
        msg += new InputField().getField(new SoftwareTitle(), e.getError().getLocalizedCode(), request).getTitle();
        msg += "<br/><br/>";
        msg += new InputField().getField(new SoftwareTitle(), PATCH_SECURITY_CONTACT_SUPPORT, request).getTitle();
        return msg;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        // No fields are read from the request; summaries only come from the patch server.
        return false;
    }


    @Override
    public boolean isCreateable() {
        // Titles are added only by selecting a listed summary, never created from this page.
        return false;
    }
}
