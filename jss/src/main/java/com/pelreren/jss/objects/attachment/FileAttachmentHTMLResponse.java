/*
 * Serves a stored attachment as a file download for attachment.html, once it has checked that the
 * logged-in account may see at least one asset the attachment is linked to. prepareObjectView
 * first fills the attachment's asset lists through the helper. It then walks them looking for a
 * permitted object, and on success streams the bytes with a Content-Disposition header. List views
 * are answered with BAD_REQUEST.
 */
package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class FileAttachmentHTMLResponse extends HTMLResponse<FileAttachment>
{
    private static Logger jamfLog = Logger.getLogger(FileAttachmentHTMLResponse.class);
    
    public static final String FIELD_DISPLAY_NAME = "name";

    private FileAttachment attachment;

    public FileAttachmentHTMLResponse()
    {
        respondToURI = "attachment.html";
        redirectParentURI = "";
        includePageListObjects = "";
        includePageCRUDForObject = "";
        targetObject = new FileAttachment();
        parentTabURI = "";
    }

    /**
     * prepareObjectView reads the typed attachment field, so this cast must have run before it.
     */
    protected void castObject()
    {
        attachment = (FileAttachment)targetObject;
    }

    protected int prepareListView()
    {
        //list not used in this response.
        return BAD_REQUEST;
    }
    
    /**
     * Access is granted by the first attached object whose read privilege the account holds,
     * provided the account has full access or its current site contains that object. With no
     * account, or no attached objects, the flag is never set and the request is denied. Example:
     * an account without full access that has read rights on one computer outside its current site
     * gets ACCESS_DENIED_OUT_OF_SCOPE.
     */
    protected int prepareObjectView()
    {
        jamfLog.debug( "Writing attachment." );
        boolean isPrivileged = false;
        SpringBridge.beans().getFileAttachmentHelper().lookupAssignedAssets(attachment);
        List<CRUDObject> objects = attachment.getCRUDObjects();
        // The site is looked up once, outside the loop, and stays null when there is no account.
        Site site = user != null ? SiteHelper.getSiteByID( user.getCurrentSiteID( ) ) : null;
        if( user != null )
        {
        	for( CRUDObject attached : objects )
            {
        		if( user.isPrivileged( attached.getPrivilegeRead( ) ) )
        	    {
        			if( user.getAccessLevel( ) == Account.FULL_ACCESS )
                    {
        				isPrivileged = true;
        				break;
                    }
        			else if( site != null && site.containsObject( attached ) )
        			{
        				isPrivileged = true;
        				break;
        			}
        		}  
        	}
        }
        //Verify that the currently logged in user has permission to download the attachment
        if( !isPrivileged )
        {
        	return ACCESS_DENIED_OUT_OF_SCOPE;
        }
        else
        {
	        try 
	        {
	            // Clears anything already buffered, so the file bytes make up the whole body.
	            response.reset();
	            response.setContentType( attachment.getMimeType() );
	            response.setHeader( "Content-Disposition", "attachment;filename=\"" + attachment.getName() + "\"" );
	            OutputStream out = response.getOutputStream();
	            // getFileContents may load the bytes from the repository at this point if they
	            // were not loaded yet.
	            out.write( attachment.getFileContents() );
	            out.flush();
	            out.close();
	        } 
	        catch ( Exception e ) 
	        {
	            // Failures are only logged; REDIRECT_ALREADY_SENT is still returned because the
	            // response may be partly written.
	            jamfLog.error( "Could not write attachment: " + e.toString(), e );
	        }
	        return REDIRECT_ALREADY_SENT;
        }
    }

    protected boolean readObjectChangesFromRequest()
    {
        //read does not require changing other fields on object
        return true;
    }
}
