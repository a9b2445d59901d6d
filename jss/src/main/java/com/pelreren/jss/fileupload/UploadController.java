/*
 * Accepts multipart file uploads and routes each uploaded file to the object it belongs to,
 * reporting the outcome only through a FileUploadStats object kept in the HTTP session. doGet and
 * doPost both lead to doFileUpload, which requires an Account under "user" in the session and then
 * builds a FileUploadListener sized from the request length. It publishes the listener's stats
 * under a key built from the two identifiers, parses the body into files and form fields, and
 * checks each file's content against its declared type. It then picks a target from
 * sessionIdentifier: an object already in the session, a computer, mobile device or peripheral
 * looked up by id, a wallpaper, or a new object built from the file. The UPLOAD_IN_PROGRESS
 * session flag brackets the whole run.
 */
package com.pelreren.jss.fileupload;

import com.pelreren.jss.exceptions.UnsupportedImageExtension;
import com.pelreren.jss.frontend.HTMLController;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.advancedsearch.MobileDeviceSearchAction;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHTMLResponse;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHTMLResponse;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHTMLResponse;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicegroup.SmartMobileDeviceGroup;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class UploadController extends HttpServlet
{
	/**
	 * Set to true in the session at the start of doFileUpload and removed both on the early return
	 * for a missing user and after the main try/catch.
	 */
	public static final String UPLOAD_IN_PROGRESS = "UPLOAD_IN_PROGRESS";
	private static final long serialVersionUID = -6859087944680658961L;
	private static Logger jamfLog = Logger.getLogger( UploadController.class );

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// GET requests take exactly the POST path, so they are parsed as multipart too.
		doPost( request, response );
	}

	protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// getSession() creates a session when none exists; such a session has no "user" attribute,
		// so the upload stops at the user check.
		HttpSession session = request.getSession();
		doFileUpload( session, request, response );
	}

	/**
	 * Nothing is written to the response here; every result (error text, file name, redirect,
	 * JavaScript callback, processed flag) goes into the stats stored under "FILE_UPLOAD_STATS_" +
	 * sessionIdentifier + "_" + fileIdentifier.
	 */
	private void doFileUpload( HttpSession session, HttpServletRequest request, HttpServletResponse response ) throws IOException
	{
		session.setAttribute( UPLOAD_IN_PROGRESS, true );
		jamfLog.debug( "FileUploadURI: " + request.getRequestURI() );
		// Both identifiers are read through getParameter, separately from the multipart form
		// fields gathered into parameters; a null identifier appears as "null" in the stats key.
		String sessionIdentifier = request.getParameter( "sessionIdentifier" );
		String fileIdentifier = request.getParameter( "fileIdentifier" );
		jamfLog.debug( "sessionIdentifier: " + sessionIdentifier );
		jamfLog.debug( "fileIdentifier: " + fileIdentifier );

		List<FileItem> fileItems = new ArrayList<FileItem>();

		//hold all the Params
		Map<String, String> parameters = new HashMap<String,String>();

		// Without an Account in the session no stats are registered, so no failure is recorded
		// anywhere.
		if ( session.getAttribute( "user" ) == null )
		{
			session.removeAttribute( UPLOAD_IN_PROGRESS );
			return;
		}
		Account user = (Account) session.getAttribute( "user" );
		FileUploadListener listener = null;

		try
		{
			long requestSize = 0;
			try
			{
				// The header is parsed as a long, while getContentLength returns an int that is -1
				// when unknown, so a body over about 2 GB is sized correctly only through this
				// path.
				requestSize = Long.parseLong( request.getHeader( "Content-Length" ) );
			}
			catch ( Exception e )
			{
				//the header may be missing or malformed
				jamfLog.debug( "Error getting content length from header" );
				requestSize = request.getContentLength();
			}
			// The stats are put in the session before parseRequest runs, so they exist under their
			// key for the whole time the body is being read.
			listener = new FileUploadListener( requestSize, session );
			session.setAttribute( "FILE_UPLOAD_STATS_" + sessionIdentifier + "_" + fileIdentifier, listener.getFileUploadStats() );
			// The listener is passed to the factory so that reading the body is tied to these
			// stats; the size threshold and temporary directory come from FileUtils.
			FileItemFactory factory = new MonitoredDiskFileItemFactory( FileUtils.DEFAULT_SIZE_THRESHOLD, FileUtils.TMP_DIR, listener );
			ServletFileUpload upload = new ServletFileUpload( factory );
			// The whole body is parsed before any file is handled, so every form field is in
			// parameters even when it follows the file in the body.
			List<?> items = upload.parseRequest( request );
			Iterator<?> i = items.iterator();
			while ( i.hasNext() )
			{
				// Form fields with the same name keep only the last value, because put replaces
				// the earlier entry.
				FileItem fileItem = (FileItem) i.next();
				if ( !fileItem.isFormField() )
				{
					//this is the file
					fileItems.add( fileItem );
				}
				else
				{
					// this is a param
					parameters.put( fileItem.getFieldName(), fileItem.getString() );
				}
			}

			// One stats object serves every file, so a file name, error or redirect set for a
			// later file replaces the one set for an earlier file, and setProcessed is called once
			// per file.
			for ( FileItem fileItem : fileItems )
			{
				// On a mismatch the file is marked processed with an error and skipped, and the
				// remaining files are still handled.
				if ( !FileUtils.validateFileContentType( fileItem.getInputStream(), fileItem.getContentType(), fileItem.getName() ) )
				{
					listener.getFileUploadStats().setErrorMessage( "Unable to complete file upload.  File contents does not match file type." );
					listener.getFileUploadStats().setProcessed();
					continue;
				}
				// An object stored in the session under the exact sessionIdentifier takes
				// precedence over all the class-name prefix checks below.
				if ( session.getAttribute( sessionIdentifier ) != null )
				{
					CRUDObject object = (CRUDObject) session.getAttribute( sessionIdentifier );
					listener.getFileUploadStats().setFileName( fileItem.getName() );
					object.uploadFile( fileIdentifier, fileItem, listener.getFileUploadStats(), parameters );
					listener.getFileUploadStats().setProcessed();
					// For smart mobile device groups the file is also stored as the session
					// wallpaper after the object's own uploadFile.
					if ( sessionIdentifier.startsWith( SmartMobileDeviceGroup.class.getName() ) )
					{
						addIconToSession( session, sessionIdentifier, fileItem, listener.getFileUploadStats() );
					}
				}
				else if ( sessionIdentifier.startsWith( Computer.class.getName() ) )
				{
					//this is a computer, get it from the database
					int id = Integer.parseInt( sessionIdentifier.substring( sessionIdentifier.indexOf( ":" ) + 1 ).trim() );
					// The id is the text after the first colon, e.g. "…Computer: 42" gives 42;
					// without a colon indexOf returns -1, the whole string is parsed and the
					// NumberFormatException ends in the generic message of the outer catch.
					Computer c = ComputerHelper.lookupComputerOverview( id );
					// A denied user still reaches setProcessed below, so the stats carry the
					// access error rather than staying unfinished.
					if ( user.isPrivileged( c.getPrivilegeUpdate() ) )
					{
						listener.getFileUploadStats().setFileName( fileItem.getName() );
						c.uploadFile( fileIdentifier, fileItem, listener.getFileUploadStats(), parameters );
						listener.getFileUploadStats().setRedirectWhenDone( new ComputerHTMLResponse().getRespondToURI() + "?id=" + c.getID() + "&" + "o" + "=r" );
						session.setAttribute( "lastSideTab", "Attachments" );
					}
					else
					{
						listener.getFileUploadStats().setErrorMessage( "Access Denied.  This operation requires computer update privileges." );
					}
					listener.getFileUploadStats().setProcessed();
				}
				else if ( sessionIdentifier.startsWith( MobileDevice.class.getName() ) || sessionIdentifier.startsWith( AppleTV.class.getName() ) || sessionIdentifier.startsWith( MobileIOSDevice.class.getName() ) )
				{
					//this is a mobile object, get it from the db
					if ( fileIdentifier.equals( "Attachment" ) )
					{
						// Apple TV and iOS identifiers are also looked up through the mobile
						// device helper, using the same colon-separated id format.
						int id = Integer.parseInt( sessionIdentifier.substring( sessionIdentifier.indexOf( ":" ) + 1 ).trim() );
						jamfLog.debug( "MO id:" + id );
						MobileDevice md = MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverview( id );
						if ( user.isPrivileged( md.getPrivilegeUpdate() ) )
						{
							listener.getFileUploadStats().setFileName( fileItem.getName() );
							md.uploadFile( fileIdentifier, fileItem, listener.getFileUploadStats(), parameters );
							listener.getFileUploadStats().setRedirectWhenDone( new MobileDeviceHTMLResponse().getRespondToURI() + "?id=" + md.getID() + "&" + "o" + "=r" );
							session.setAttribute( "lastSideTab", "Attachments" );
						}
						else
						{
							listener.getFileUploadStats().setErrorMessage( "Access Denied.  This operation requires mobile device update privileges." );
						}
					}
					else if ( fileIdentifier.equals( "FIELD_WALLPAPER_FILE" ) )
					{
						// Wallpaper uploads are stored in the session through addIconToSession
						// instead of being attached to a looked-up device.
						addIconToSession( session, sessionIdentifier, fileItem, listener.getFileUploadStats() );
					}
					// Reached for every fileIdentifier; any value other than the two above sets no
					// file name and no error.
					listener.getFileUploadStats().setProcessed();
				}
				else if ( sessionIdentifier.startsWith( Peripheral.class.getName() ) )
				{
					//this is a peripheral, get it from the database
					int id = Integer.parseInt( sessionIdentifier.substring( sessionIdentifier.indexOf( ":" ) + 1 ).trim() );
					Peripheral p = PeripheralHelper.getPeripheralByID( id );
					// Permission comes from the update privilege reported by a new Computer, which
					// matches the computer wording of the denial message.
					if ( user.isPrivileged( new Computer().getPrivilegeUpdate() ) )
					{
						listener.getFileUploadStats().setFileName( fileItem.getName() );
						p.uploadFile( fileIdentifier, fileItem, listener.getFileUploadStats(), parameters );
						listener.getFileUploadStats().setRedirectWhenDone( new PeripheralHTMLResponse().getRespondToURI() + "?id=" + p.getID() + "&" + "o" + "=r" );
						session.setAttribute( "lastSideTab", "Attachments" );
					}
					else
					{
						listener.getFileUploadStats().setErrorMessage( "Access Denied.  This operation requires computer update privileges." );
					}
					listener.getFileUploadStats().setProcessed();
				}
				else if ( sessionIdentifier.startsWith( MobileDeviceSearchAction.class.getName() ) )
				{
					//this is for a wallpaper
					addIconToSession( session, sessionIdentifier, fileItem, listener.getFileUploadStats() );
					// The search action has no stored object, so the file only becomes the session
					// wallpaper.
					listener.getFileUploadStats().setProcessed();
				}
				else if ( sessionIdentifier.equals( "UPLOAD_FROM_LIST" ) )
				{
					// -1 remains when fileIdentifier is not an integer and is passed to the lookup
					// as it stands.
					int identifer = -1;
					try
					{
						identifer = Integer.parseInt( fileIdentifier );
					}
					catch ( Exception e )
					{
					}
					// A null result stores an error, and the redirect loop below then sets no
					// redirect because it requires a non-null object.
					CRUDObject object = ObjectConstants.getCRUDObjectForID( identifer );
					if ( object == null )
					{
						listener.getFileUploadStats().setErrorMessage( "The target object could not be resolved" );
					}
					else if ( object.initFromFile( fileItem, listener.getFileUploadStats() ) )
					{
						// The built object is stored under its own session identifier plus
						// ":uploaded"; when initFromFile returns false nothing is stored, but a
						// redirect may still be set.
						String identifier = object.getSessionIdentifier() + ":uploaded";
						session.setAttribute( identifier, object );
					}
					listener.getFileUploadStats().setFileName( fileItem.getName() );

					// A redirect is set for each responder whose target has the same class as the
					// object, so when several match, the last one visited is kept.
					for ( HTMLResponse<? extends CRUDObject> responder : HTMLController.htmlResponders.values() )
					{
						if ( object != null && responder.getTargetObject() != null && responder.getTargetObject().getClass().equals( object.getClass() ) )
						{
							listener.getFileUploadStats().setRedirectWhenDone( responder.getRespondToURI() + "?id=-1&" + "o" + "=cup" );
						}
					}
					jamfLog.debug( "Redirect: " + listener.getFileUploadStats().getRedirectWhenDone() );
					listener.getFileUploadStats().setProcessed();
				}
				else
				{
					// The stats keep the error and are flagged as processed.
					listener.getFileUploadStats().setErrorMessage( "The target object could not be found" );
					// Used when sessionIdentifier matches no session object and no known prefix.
					jamfLog.error( "The target object could not be found in the session." );
					listener.getFileUploadStats().setProcessed();
				}
			}
		}
		catch ( Exception e )
		{
			// Any exception, including parse failures, bad ids or failed lookups, ends with the
			// generic message; if it is thrown before the listener exists, nothing is recorded in
			// the stats.
			jamfLog.error( "Exception: ", e );
			if ( listener != null )
			{
				listener.getFileUploadStats().setErrorMessage( "Unable to complete file upload." );
				listener.getFileUploadStats().setProcessed();
			}
		}
		// Runs after both normal completion and a caught exception.
		session.removeAttribute( UPLOAD_IN_PROGRESS );
	}

	/**
	 * Stores the uploaded file as the wallpaper icon in the session
	 */
	private void addIconToSession( HttpSession session, String sessionIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation )
	{
		try
		{
			// fileItem.get() loads the entire file into memory; if the Icon constructor throws
			// UnsupportedImageExtension, none of the settings below are applied and only the error
			// message is set.
			Icon wallpaper = new Icon( fileItem.getName(), fileItem.get(), Icon.Extension.UNSUPPORTED_FOR_WALLPAPER );
			// When the upload is finished the stats ask for the wallpaperSelectedEvent callback,
			// passing "-1" as its parameter.
			fileUploadInformation.setRunJavaScriptWhenDone( "wallpaperSelectedEvent" );
			fileUploadInformation.setJavascriptParameter( "-1" );
			fileUploadInformation.setFileName( fileItem.getName() );
			session.setAttribute( "UPLOADED_WALLPAPER", wallpaper );
		}
		catch ( UnsupportedImageExtension e )
		{
			fileUploadInformation.setErrorMessage( "File format not supported" );
		}
	}
}
