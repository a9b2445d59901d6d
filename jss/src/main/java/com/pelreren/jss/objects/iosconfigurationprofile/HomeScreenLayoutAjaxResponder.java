/*
 * Routes home screen layout AJAX requests to the matching handler on a HomeScreenLayout payload.
 * There are four operations (edit, delete, read and reorder) for each of three kinds of setting:
 * dock, page and folder. Each handler writes its reply into the given XML document under root.
 * Most handlers read their inputs from the request. The read actions get only the document, plus
 * the pageNbr and folderNbr parameters where needed. A payload of any other type, or an
 * unrecognized action name, leaves the document untouched here.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.HomeScreenLayout;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HomeScreenLayoutAjaxResponder implements PayloadAjaxResponder
{
    public void respond(HttpServletRequest request, String ajaxAction, Document xmldoc, Element root, Payload payload)
    {
        // Anything other than a HomeScreenLayout, including null, skips every branch and no reply
        // is written.
        if (payload != null && payload instanceof HomeScreenLayout)
        {
            HomeScreenLayout homeScreenLayout = (HomeScreenLayout) payload;
            // ajaxAction is the receiver of equals, so a null action throws NullPointerException
            // once the payload qualifies.
            if (ajaxAction.equals("AJAX_HSL_EDIT_DOCK_SETTING"))
            {
                homeScreenLayout.ajaxEditDockSetting(xmldoc, root, request);
            }
            else if (ajaxAction.equals("AJAX_HSL_DELETE_DOCK_SETTING"))
            {
                homeScreenLayout.ajaxDeleteDockSetting(xmldoc, root, request);
            }
            else if (ajaxAction.equals("AJAX_HSL_READ_DOCK_SETTING"))
            {
                // The dock read takes no request, unlike the other dock actions.
                homeScreenLayout.ajaxReadDockSetting(xmldoc, root);
            }
            else if (ajaxAction.equals("AJAX_HSL_REORDER_DOCK_SETTING"))
            {
                homeScreenLayout.ajaxReorderDockSetting(xmldoc, root, request);
            }
            else if (ajaxAction.equals("AJAX_HSL_EDIT_PAGE_SETTING"))
            {
                homeScreenLayout.ajaxEditPageSetting(xmldoc, root, request);
            }
            else if (ajaxAction.equals("AJAX_HSL_DELETE_PAGE_SETTING"))
            {
                homeScreenLayout.ajaxDeletePageSetting(xmldoc, root, request);
            }
            else if (ajaxAction.equals("AJAX_HSL_READ_PAGE_SETTING"))
            {
                // Passed as the raw parameter string, which is null if absent, and parsing is left
                // to HomeScreenLayout.
                String pageNbr = request.getParameter("pageNbr");
                homeScreenLayout.ajaxReadPageSetting(xmldoc, root, pageNbr);
            }
            else if (ajaxAction.equals("AJAX_HSL_REORDER_PAGE_SETTING"))
            {
                homeScreenLayout.ajaxReorderPageSetting(xmldoc, root, request);
            }
            else if (ajaxAction.equals("AJAX_HSL_EDIT_FOLDER_SETTING"))
            {
                homeScreenLayout.ajaxEditFolderSetting(xmldoc, root, request);
            }
            else if (ajaxAction.equals("AJAX_HSL_DELETE_FOLDER_SETTING"))
            {
                homeScreenLayout.ajaxDeleteFolderSetting(xmldoc, root, request);
            }
            else if (ajaxAction.equals("AJAX_HSL_READ_FOLDER_SETTING"))
            {
                // Reading a folder needs both the page number and the folder number.
                String pageNbr = request.getParameter("pageNbr");
                String folderNbr = request.getParameter("folderNbr");
                homeScreenLayout.ajaxReadFolderSetting(xmldoc, root, pageNbr, folderNbr);
            }
            else if (ajaxAction.equals("AJAX_HSL_REORDER_FOLDER_SETTING"))
            {
                // An action name that matches none of these branches falls through without writing
                // anything.
                homeScreenLayout.ajaxReorderFolderSetting(xmldoc, root, request);
            }
        }
    }
}
