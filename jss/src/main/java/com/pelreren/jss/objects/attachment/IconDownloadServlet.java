/*
 * Serves icon bytes for HTTP GET. The icon is chosen by id, else by name, else as the icon of the
 * policy given by policyID. An optional scale code resizes the image before it is written with its
 * MIME type and a one-day cache header. When no icon is found, the reply is 404.
 */
package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.objects.jamf.JAMFImage;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class IconDownloadServlet extends HttpServlet
{
    private static Logger jamfLog = Logger.getLogger(IconDownloadServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Codes accepted in the scale request parameter. Each value other than NONE hands resizing to
     * a method of the image class.
     */
    public static enum ScalingSize
    {
        NONE(0),
        IOSSELFSERIVCEWEBCLIP(1),
        IOSSELFSERVICEAPP(2),
        CASPERFOCUS(3);

        private int value;

        private ScalingSize(int i)
        {
            value = i;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Unknown codes fall back to NONE, so scale=9 sends the original bytes.
         */
        public static ScalingSize getSizeForValue(int i)
        {
            for (ScalingSize s : ScalingSize.values())
            {
                if (s.getValue() == i)
                    return s;
            }
            return NONE;
        }

        public byte[] scale(byte[] imageBytes)
        {
            if (this == IOSSELFSERIVCEWEBCLIP)
                return new JAMFImage(imageBytes).getIOSSelfServiceIconForWebClip();
            else if (this == IOSSELFSERVICEAPP)
                return new JAMFImage(imageBytes).getIOSSelfServiceIconForNativeApp();
            else if (this == CASPERFOCUS)
                return new JAMFImage(imageBytes).getCasperFocusIcon();
            // NONE, and any size not tested above, returns the input array unchanged.
            return imageBytes;
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
    {
        // -1 means "not given". parseInt throws NumberFormatException for a missing (null) or
        // non-numeric parameter, and the default is kept.
        int iconID = -1;
        int policyID = -1;
        ScalingSize scale = ScalingSize.NONE;

        try
        {
            iconID = Integer.parseInt(request.getParameter("id"));
        }
        catch (NumberFormatException e)
        {
            // missing or invalid, keep the default
        }

        try
        {
            scale = ScalingSize.getSizeForValue(Integer.parseInt(request.getParameter("scale")));
        }
        catch (NumberFormatException e)
        {
            // missing or invalid, keep the default
        }

        String name = request.getParameter("name");
        try
        {
            policyID = Integer.parseInt(request.getParameter("policyID"));
        }
        catch (NumberFormatException e)
        {
            // missing or invalid, keep the default
        }

        Icon icon = null;
        // Lookup order is id, then a non-blank name (matched ignoring case by IconHelper), then
        // policyID. So ?id=3&name=x uses only ID 3, and a policy with no icon leaves icon null.
        if (iconID != -1)
            icon = IconHelper.getIconByID(iconID);
        else
            if (StringUtils.isNotBlank(name))
                icon = IconHelper.getIconByName(name);
            else
                if (policyID != -1)
                {
                    Policy p = PolicyHelper.getPolicyById(policyID);
                    if (p != null)
                    {
                        icon = p.getIcon();
                    }
                }

        if (icon != null)
        {
            byte[] iconBytes = icon.getContents();
            // A scaling failure is swallowed, and the unscaled bytes are sent instead.
            try
            {
                iconBytes = scale.scale(iconBytes);
            }
            catch (Exception e)
            {
                // ignore
            }
            response.setContentType(icon.getMimeType());
            // The length is taken after scaling, so it matches the bytes actually written.
            response.setContentLength(iconBytes.length);
            // Set a cache control age to 86400 so that they get cached on the client for one day
            response.setHeader("Cache-Control", "max-age=86400");
            ServletOutputStream sos = response.getOutputStream();
            sos.write(iconBytes);
            sos.close();
        }
        else
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            jamfLog.debug("Unable to find icon");
        }
    }
}
