/*
 * Answers the AJAX action for choosing a wallpaper. It reads the iconId request parameter and
 * finds the icon in IconHelper's ID snapshot. It then stores the icon in the session as
 * UPLOADED_WALLPAPER and writes its file name and ID into the XML reply.
 */
package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.utils.XMLUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IconAjaxResponder
{
    private final Logger jamfLog = Logger.getLogger(IconAjaxResponder.class);

    public static final String AJAX_ACTION_WALLPAPER_SELECTED = "AJAX_ACTION_WALLPAPER_SELECTED";

    public static final String FIELD_WALLPAPER_FILE = "FIELD_WALLPAPER_FILE";
    public static final String FIELD_WALLPAPER_OPTIONS = "FIELD_WALLPAPER_OPTIONS";

    public boolean respondsTo(String ajaxAction)
    {
        return AJAX_ACTION_WALLPAPER_SELECTED.equals(ajaxAction);
    }

    public int respondToAjaxRequest(String ajaxAction, Document xmldoc, Element root, HttpServletRequest request)
    {
        // The status is 500 for any other action, 0 on success and 400 when anything in the try
        // block throws. A missing or non-numeric iconId fails the parse. An ID absent from the
        // snapshot gives a null icon, which throws at getName; both cases end as 400.
        int status = 500;
        if (AJAX_ACTION_WALLPAPER_SELECTED.equals(ajaxAction))
        {
            try
            {
                String idString = request.getParameter("iconId");
                jamfLog.debug("responding to icon selection for id = [" + idString + "]");

                int id = Integer.parseInt(idString);
                Icon icon = IconHelper.getIconByID(id);
                request.getSession().setAttribute("UPLOADED_WALLPAPER", icon);

                XMLUtils.addElementToDocument(xmldoc, root, "fileName", icon.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "iconId", icon.getID());
                status = 0;
            }
            catch (Exception e)
            {
                jamfLog.error(e);
                status = 400;
            }
        }
        return status;
    }
}
