package com.pelreren.jss.ajax.ajaxactions.mdm;

import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationLastAction;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsage;
import com.pelreren.jss.objects.volumepurchaseprograminvitation.VPPInvitationUsageHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This AjaxUpdater is for sending status updates about actions taken by the user
 * in regards to the VPP Invitation related to their device.  It does not actually
 * retrieve matching status updates from the browser for the JSS, but does update
 * the DB with that information
 */
public class VPPInvitationStatusAjaxUpdater
{

    public static void process(HttpServletRequest request,
                               HttpServletResponse response) throws IOException
    {
        String invitationString = request.getParameter("invitation");

        // A null or empty invitation string means nothing is looked up or recorded.
        if (invitationString != null &&
                !invitationString.isEmpty())
        {
            VPPInvitationUsage invitationUsage = VPPInvitationUsageHelper.getInvitationByInvitationString(invitationString);
            
            String clickediTunesLink = request.getParameter("iTunesLinkClicked");
            
            // Only the parameter's presence matters; any value, even empty, records
            // UserClickedVPPAssociationURL. Nothing is written to the response.
            if (clickediTunesLink != null)
            {
                VPPInvitationUsageHelper.updateInvitationLastAction(invitationUsage, VPPInvitationLastAction.UserClickedVPPAssociationURL);
            }
        }
    }

}
