/*
 * A servlet that sends the FileVault 2 certificate tied to a computer key whose id comes in the
 * keyID request parameter. It takes the session's user, requires read privilege on both
 * DiskEncryption and FileVault2Certificate, loads the key, then the certificate the key
 * references, and writes it with writeToResponse. Failures are logged, and the method returns
 * without writing anything.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.objects.user.Account;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FileVault2InstitutionalKeyDownload extends HttpServlet
{

    private static Logger  jamfLog = Logger.getLogger(FileVault2InstitutionalKeyDownload.class);
    private static final long serialVersionUID = 4773363154694542626L;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        Account user = (Account) request.getSession().getAttribute("user");
        
        // Privilege check
        if ( !user.isPrivileged(new DiskEncryption().getPrivilegeRead()) ||
             !user.isPrivileged(new FileVault2Certificate().getPrivilegeRead()) )
        {
            // A denied request gets no body from this method.
            jamfLog.error("Access denied downloading FV2 certificate for: " + user.getName());
            return;
        }
        
        FileVault2Certificate fv2c = null;
       
        if (user != null && request.getParameter("keyID")!= null)
        {
            try
            {
                // A non-numeric keyID throws NumberFormatException, which is caught and logged and
                // leaves fv2c null.
                int id = Integer.parseInt(request.getParameter("keyID"));
                FileVault2ComputerKey key = new FileVault2ComputerKeyHelper().read(id, user);
                if (key!=null)
                {
                    int certificateID = key.getFileVault2CertificateId();
                    // The certificate is found through the key's stored certificate id, never
                    // directly from the request.
                    fv2c = FileVault2CertificateHelper.getCertificateForID(certificateID); 
                }
            }
            catch (Exception e)
            {
                jamfLog.error("Unable to read FV2 Key", e);
            }
        }
                
        if (fv2c != null)
        {
            fv2c.writeToResponse(response);
        }
        else
        {
            // Reached when keyID is missing, the key can't be read, or the certificate lookup
            // returned null.
            jamfLog.error("Could not find FileVault 2 instance for ID: " + request.getParameter("keyID") );
        }
    }

}
