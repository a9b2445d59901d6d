/*
 * Serves a list-only page for one piece of VPP content, chosen by the contentId request parameter.
 * prepareListView loads the license and its admin account. It gathers the VppAssignment records
 * that belong to that admin account and assign the license's adam ID, and the deployable apps that
 * hand out the content. It puts all of these in a UserContentAssignmentsModel under the request
 * attribute "model" for the list JSP. A missing parameter or an unknown license sends a redirect
 * to the content search page instead, and the object-view and change-reading hooks do no work.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignment;
import com.pelreren.jss.objects.volumepurchaseprogramassignments.VppAssignmentHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Responder for userContentAssignments.html, UserContentAssignmentsHTMLResponse, which mainly just lists assignments
 */
public class UserContentAssignmentsHTMLResponse extends HTMLResponse<UserContent> {

    private static Logger jamfLog = Logger.getLogger(UserContentAssignmentsHTMLResponse.class);

    public static final String PARAM_CONTENT_ID_FILTER = "contentId";

    /**
     * Read by the list JSP through its getters; the fields start as empty lists and new objects,
     * and prepareListView assigns or fills them directly from the enclosing class.
     */
    public class UserContentAssignmentsModel
    {
        List<VppAssignment> assignments = new ArrayList<VppAssignment>();
        List<DeployableObject> deployables = new ArrayList<DeployableObject>();
        VPPProgramLicense content = new VPPProgramLicense();
        VPPAdminAccount account = new VPPAdminAccount();

        public List<VppAssignment> getAssignments() {
            return assignments;
        }

        public List<DeployableObject> getDeployables() {
            return deployables;
        }

        public VPPProgramLicense getContent() {
            return content;
        }

        public VPPAdminAccount getAccount() {
            return account;
        }
    }

    public UserContentAssignmentsHTMLResponse() {
        respondToURI = "userContentAssignments.html";
        redirectParentURI = "userContents.html";
        includePageListObjects = "userContentAssignments.jsp";
        parentTabURI = "users.html";
        targetObject = new UserContent();

        primaryResponderForCrudObject = false;
    }

    @Override
    protected void castObject() {
        // do nothing here
    }

    @Override
    protected int prepareListView() {
        if( request.getParameter( PARAM_CONTENT_ID_FILTER ) == null )
            return redirectToSearch();

        // NumberUtils.toInt gives 0 for a non-numeric value, so contentId=abc looks up license 0
        // and redirects only if getById finds nothing.
        int contentId = NumberUtils.toInt(request.getParameter( PARAM_CONTENT_ID_FILTER ));
        VPPProgramLicense content = VPPProgramLicenseHelper.getById( contentId );
        if( content == null )
            return redirectToSearch();

        UserContentAssignmentsModel model = new UserContentAssignmentsModel();

        model.content = content;
        model.account = VPPAdminAccountHelper.getVppAdminAccount(content.getAdminAccountID());

        List<VppAssignment> assignments = new ArrayList<VppAssignment>();
        // Scans every assignment in the system and keeps one only when its admin account resolves,
        // its admin account id equals the license's, and it assigns the license's adam ID.
        for( VppAssignment va : VppAssignmentHelper.getAllVppAssignments() )
        {
            // The looked-up account is used only for the null check in the condition below.
            VPPAdminAccount adminAccount = VPPAdminAccountHelper.getVppAdminAccount(va.getVppAdminAccountId());
            if( adminAccount != null && va.getVppAdminAccountId() == content.getAdminAccountID() && va.isAssignedAdamId( content.getAdamID() ) )
                assignments.add( va );
        }
        model.getAssignments().addAll( assignments );


        List<DeployableObject> deployables = UserContentHelper.getDeployablesAssigningContent( content );
        // Scope is looked up for the deployables before they are copied into the model.
        DeployableObject.lookupScope( deployables );
        model.getDeployables().addAll( deployables );        

        request.setAttribute("model", model);

        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    /**
     * Redirects to the URI of a fresh UserContentHTMLResponse and returns REDIRECT_ALREADY_SENT;
     * if sendRedirect throws, it logs the error and returns INTERNAL_SERVER_ERROR.
     */
    private int redirectToSearch() {
        try
        {
            response.sendRedirect( new UserContentHTMLResponse().getRespondToURI() );
            return REDIRECT_ALREADY_SENT;
        }
        catch (IOException e)
        {
            jamfLog.error("Error in redirect: " + e.toString());
            return INTERNAL_SERVER_ERROR;
        }
    }

    /**
     * There is no single-object view, so any object view falls back to the list page.
     */
    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        return false;
    }
}
