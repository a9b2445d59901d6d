/*
 * Serves file downloads to distribution servers over HTTP GET. A request goes ahead only if the
 * Server-UUID header names a known server and the Auth-Token header carries a signature over a
 * reported hash that checks out against that server's device certificate. The fileId parameter
 * then picks a DownloadableFile, whose contents are streamed into the response through a
 * DownloadCallback while this thread waits for the stream to end. Lookup and token failures answer
 * 403. Bad IDs, incomplete files and read errors answer 404, and read errors also send a failure
 * email.
 */
package com.pelreren.jss.objects.distributionserver;

import com.pelreren.jss.exceptions.downloadablefiles.DatabaseReadException;
import com.pelreren.jss.exceptions.downloadablefiles.InvalidFileID;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologyFileUploader;
import com.pelreren.jss.objects.downloadablefile.DownloadableFile;
import com.pelreren.jss.security.JAMFCommunicationSignature;
import com.pelreren.jss.security.SignatureAlgorithm;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DistributionServerFileDownload extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final Logger jamfLog = Logger.getLogger(DistributionServerFileDownload.class);
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        DistributionServer distServer;
        
        try
        {
            // A missing header still goes to the lookup; anything it throws becomes a 403 below,
            // as does a null result.
            String udid = request.getHeader("Server-UUID");
            
            distServer = DistributionServerHelper.getDistributionServerByUDID(udid);
        }
        catch (Exception t)
        {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            jamfLog.error("Error looking up distribution server - " + t.toString());
            jamfLog.debug("Error looking up distribution server", t);
            
            return;
        }
        
        if (distServer == null)
        {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            jamfLog.error("Could not find distribution server");
            
            return;
        }
        
        try
        {
            String authToken = request.getHeader("Auth-Token");
            
            // The token has the form hash:base64Signature. A missing header makes split throw, and
            // the catch below turns that into 403. For "abc:" split drops the trailing empty
            // string and gives one element, while "a:b:c" gives three, so both are rejected here.
            String [] token = authToken.split(":");
            
            if (token.length != 2 || token[0].length() <= 0)
            {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                jamfLog.error("Bad token data");
                
                return;
            }
                        
            String reportedHash = token[0];
            byte [] sigData = EncodingUtils.base64Decode(token[1]);

            // The signature is checked as SHA-256 with RSA against the certificate stored for this
            // server, over the reported hash's bytes in the platform default charset.
            SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.SHA256withRSA;  
            JAMFCommunicationSignature jsig = new JAMFCommunicationSignature(signatureAlgorithm, sigData);
            
            X509Certificate deviceCertificate = distServer.getDeviceCertificate();
            
            if (!jsig.verify(deviceCertificate, reportedHash.getBytes()))
            {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                jamfLog.error("Not authorized");
                
                return;
            }
        }
        catch (Exception t)
        {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            jamfLog.error("Error parsing token - " + t.toString());
            jamfLog.debug("Error parsing token", t);
            
            return;
        }
        
        int fileId;
        try
        {
            // A missing parameter hands parseInt a null and an unparsable one fails the same way;
            // both answer 404 with no email.
            fileId = Integer.parseInt(request.getParameter("fileId"));
        }
        catch (Exception e)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            jamfLog.error("Invalid fileId parameter" + e.toString(), e);
            
            return;
        }
        
        OutputStream os = response.getOutputStream();

        try
        {
            DownloadableFile file = new DownloadableFile(fileId);
            
            // A file with no stored MD5 hash is treated as incomplete; it answers 404 and, unlike
            // the failures below, sends no email.
            if (file.getMd5Hash() == null || file.getMd5Hash().length == 0)
            {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                jamfLog.debug("File " + fileId + " is not complete");
                
                return;
            }
            
            long fileLength = file.getLength();
            
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Length", String.valueOf(fileLength));
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            
            // Progress is set back to zero before each streaming run starts.
            file.setPercentStreamed(0);
            
            DownloadCallback callback = new DownloadCallback(file);
            file.load(os, callback);
            
            // The thread waits on the callback's monitor until isDone is true. Each wait is capped
            // at 30 seconds, so isDone is checked again even if no notification arrives.
            synchronized (callback)
            {
                while (!callback.isDone())
                {
                    callback.wait(TimeUnit.SECONDS.toMillis(30));
                }
            }
            
            // An error recorded by the callback is rethrown so it reaches the catch blocks below.
            if (callback.getError() != null)
                throw callback.getError();
        }
        catch (InvalidFileID e)
        {
            // The three catches differ only in log text; each answers 404 and sends a failure
            // email with the exception's localized message.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            jamfLog.error("Could not find file with ID " + fileId + " - " + e.toString(), e);
            DistributionTechnologyFileUploader.sendFailureEmail("Unknown", e.getLocalizedMessage());
            
            return;
        }
        catch (DatabaseReadException e)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            jamfLog.error("Error reading file with ID " + fileId + " - " + e.toString(), e);
            DistributionTechnologyFileUploader.sendFailureEmail("Unknown", e.getLocalizedMessage());
            
            return;
        }
        catch (Exception e)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            jamfLog.error("Error reading file with ID " + fileId + " - " + e.toString(), e);
            DistributionTechnologyFileUploader.sendFailureEmail("Unknown", e.getLocalizedMessage());
            
            return;
        }
    }
}
