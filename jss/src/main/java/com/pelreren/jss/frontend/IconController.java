/*
 * Sends a stored icon's bytes to the client, handling GET and POST the same way. processRequest
 * reads the id parameter, loads the icon through IconHelper when the id is not blank, and writes
 * its contents with the icon's MIME type as the content type. A blank id or an unknown icon
 * produces no body from this code, and an icon with null contents produces only an error log
 * entry. Any exception is logged, and the output stream is flushed and closed if it was already
 * obtained.
 */
package com.pelreren.jss.frontend;

import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.utils.ControllerUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IconController extends HttpServlet
{

    private static final long serialVersionUID = -6312671754986906328L;
    private static Logger jamfLog = Logger.getLogger(IconController.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }

    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        jamfLog.debug("Requested URI: " + request.getRequestURI() + ControllerUtils.getRequestParameters(request));

        String id = request.getParameter("id");
        Icon icon = null;
        OutputStream out = null;

        try
        {
            boolean forceDownload = false;

            if (StringUtils.isNotBlank(id))
            {
                icon = IconHelper.getIconByID(id);
            }

            if (icon != null)
            {
                if (icon.getContents() != null)
                {
                    // This will display contents in the browser
                    response.setContentType(icon.getMimeType());

                    // This will force a download
                    if (forceDownload)
                    {
                        response.setHeader("Content-Disposition", "attachment;filename=\"" + icon.getName() + "\"");
                    }

                    // The stream is kept in the outer variable so the catch block can close it if
                    // the write fails part way through.
                    out = response.getOutputStream();
                    out.write(icon.getContents());
                    out.flush();
                    out.close();
                }
                else
                {
                    jamfLog.error("Icon " + id + " exists but contents are null");
                }
            }

        }
        catch (Exception e)
        {
            jamfLog.error("Icon controller exception:" + e);
            // out is non-null only after getOutputStream succeeded. Errors while closing are
            // ignored, so the method returns normally.
            if (out != null)
            {
                try
                {
                    jamfLog.debug("Closing OutputStream...");
                    out.flush();
                    out.close();
                }
                catch (Exception e2)
                {
                    // Do Nothing
                }
            }
        }
    }

    /**
     * Only delegates to HttpServlet.init, which stores the config.
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }
}
