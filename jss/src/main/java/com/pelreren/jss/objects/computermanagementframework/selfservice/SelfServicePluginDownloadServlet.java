/*
 * Serves a Self Service plugin to a client. The last segment of the request URI is parsed as a
 * plugin ID and looked up in SelfServicePluginHelper's cache, and any failure there ends in a 404
 * with no body. URL-type plugins are sent as a zip holding one "<id>.plist" entry built from the
 * plugin's XML. Other plugins have their stored bundle bytes written as they are, also labelled
 * application/zip.
 */
package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SelfServicePluginDownloadServlet extends HttpServlet
{
    private static Logger jamfLog = Logger.getLogger(SelfServicePluginDownloadServlet.class);
    
    private static final long serialVersionUID = 1L;

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {

        SelfServicePlugin plugin = null;

        try
        {
            // For "/plugins/7" the last element is "7", giving ID 7. String.split drops trailing
            // empty strings, so "/plugins/7/" also yields "7".
            String[] splitURL = request.getRequestURI().split("/");
            String requestIDString = splitURL[splitURL.length - 1];
            int requestID = Integer.parseInt(requestIDString);
            plugin = SelfServicePluginHelper.getSelfServicePluginByID(requestID);
        }
        catch (Exception e)
        {
            // Don't care, plugin will be null and properly handled downstream
        }

        if(plugin == null)
        {
            jamfLog.warn("Unable to find requested Self Service plugin");
            jamfLog.debug("Requested URI: " + request.getRequestURI());
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        response.setContentType("application/zip");

        // Only the exact type "url" gets the generated archive; every other type value falls to
        // the stored-bundle branch.
        if(plugin.getType().equals("url"))
        {
            byte[] xmlData = plugin.toXML().getBytes(EncodingUtils.DEFAULT_CHARSET);

            ZipOutputStream zos = new ZipOutputStream(response.getOutputStream());
            ZipEntry entry = new ZipEntry(plugin.getID() + ".plist");

            // The entry's uncompressed size is declared up front from the encoded XML bytes,
            // encoded with EncodingUtils.DEFAULT_CHARSET.
            entry.setSize(xmlData.length);
            zos.putNextEntry(entry);
            zos.write(xmlData);
            zos.closeEntry();
            zos.close();
        }
        else
        {
            // The stored bytes are sent unwrapped under the zip content type set above, so the
            // bundle contents are expected to already be an archive.
            byte[] xmlData = plugin.getBundleContents();
            ServletOutputStream os = response.getOutputStream();
            os.write(xmlData);
            os.close();
        }
    }
}
