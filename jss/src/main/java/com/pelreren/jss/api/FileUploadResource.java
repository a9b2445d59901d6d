/*
 * Accepts a multipart file upload over REST and attaches it to one stored object, chosen by the
 * resource, idType and id request attributes. doInit runs first: it reads those attributes and the
 * calling account, then sets 401 when the client's roles lack the "Create ..." privilege that
 * getPrivilege derives from the resource. createAttachment then parses the upload and checks the
 * first file's bytes against its declared type. It finds the target object by id or name and
 * checks its site with isSitePrivileged, then hands the file to the object's uploadFile and, for
 * most kinds, saves the object through its helper. On success getReturnRep answers 201 with an XML
 * element holding the object's id; a failure in any branch leaves a 4xx status and a null body.
 */
package com.pelreren.jss.api;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.computermanagementframework.peripheral.PeripheralHelper;
import com.pelreren.jss.objects.diskencryption.DiskEncryption;
import com.pelreren.jss.objects.diskencryption.DiskEncryptionHelper;
import com.pelreren.jss.objects.diskencryption.FileVault2Certificate;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfileHelper;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.data.ClientInfo;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.Post;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Fields hold per-request values that doInit sets before either upload method reads them.
 */
public class FileUploadResource extends ServerResource
{

	private static final Logger jamfLog = Logger.getLogger( FileUploadResource.class );
	/**
	 * Read from the response attributes under "user"; isSitePrivileged and the helper update calls
	 * use it.
	 */
	private Account user;
	private Request request = null;
	/**
	 * Route value naming the object kind. createAttachment matches it case-insensitively, while
	 * getPrivilege matches it exactly.
	 */
	private String resource = "";
	/**
	 * "id" or "name" in any case tells how to read id; any other value leaves both jssId and name
	 * empty in the upload methods.
	 */
	private String idType = "";
	private String id = "";

	@Override
	protected void doInit() throws ResourceException
	{

		getVariants().add( new Variant( MediaType.MULTIPART_ALL ) );
		request = getRequest();
		ClientInfo cli = request.getClientInfo();
		// The account comes from the response attributes, not from the request's.
		user = (Account) getResponse().getAttributes().get( "user" );
		resource = (String) request.getAttributes().get( "resource" );
		idType = (String) request.getAttributes().get( "idType" );
		id = (String) request.getAttributes().get( "id" );

		jamfLog.debug( "resource:" + resource + " id:" + id + " idType:" + idType + " request:" + request.getMethod() );

		Status status = Status.SUCCESS_OK;

		// For POST the required privilege is "Create <kind>", e.g. "policies" needs "Create
		// Policies". Any other method, or a blank resource, yields an empty string, which is then
		// judged by APIUtils.isInRole.
		if( !APIUtils.isInRole( cli.getRoles(), getPrivilege( resource, request.getMethod().getName() ) ) )
		{
			status = Status.CLIENT_ERROR_UNAUTHORIZED;
		}
		setStatus( status );
	}

	@Post
	public Representation createAttachment( Representation entity ) throws IOException
	{
		Representation returnRep = null;
		// Filled in by uploadFile; the branches read isFailed and, for some kinds,
		// getErrorMessage.
		FileUploadListener.FileUploadStats fileUploadStats = new FileUploadListener.FileUploadStats();
		CRUDObject o = null;
		boolean successful = false;
		String jssId = "";
		String name = "";

		// The lookups below use jssId when it is not blank and fall back to name otherwise. So an
		// idType other than "id" or "name" looks up by an empty name.
		if( "id".equalsIgnoreCase( idType ) )
		{
			jssId = id;
		}
		else if( "name".equalsIgnoreCase( idType ) )
		{
			name = id;
		}


		try
		{
			// A DiskFileItemFactory with default settings keeps small parts in memory and writes
			// larger ones to temporary files.
			FileItemFactory factory = new DiskFileItemFactory();
			RestletFileUpload fileUpload = new RestletFileUpload( factory );

			List<FileItem> items = fileUpload.parseRequest( getRequest() );
			// Only the first part is used, whatever else the request carries. An upload with no
			// parts throws here and ends as the 409 in the catch below.
			FileItem fileItem = items.get( 0 );

			// The check runs before any object is looked up, so a content mismatch answers 409
			// without touching any stored object.
			if( !FileUtils.validateFileContentType( fileItem.getInputStream(), fileItem.getContentType(), fileItem.getName() ) )
			{
				successful = false;
				setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to complete file upload.  File contents does not match file type." );
			}

			else if( "computers".equalsIgnoreCase( resource ) )
			{
				if( StringUtils.isNotBlank( jssId ) )
				{
					o = ComputerHelper.getComputerByID( jssId );
				}
				else
				{
					o = ComputerHelper.getComputerByName( name );
				}

				if( o != null )
				{
					// Refusal sets 403 but leaves successful false, so no body is returned.
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						// The lookup yields a shell, and the overview loaded by that shell's id is
						// the object that receives the file.
						Computer computer = ComputerHelper.lookupComputerOverview( ( (ComputerShell) o ).getID() );

						// No helper update follows, unlike most other kinds; success is read only
						// from the upload stats.
						computer.uploadFile( "Attachment", fileItem, fileUploadStats, new HashMap<String, String>() );
						successful = !fileUploadStats.isFailed();
						if( fileUploadStats.isFailed() )
						{
							setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to upload the computer attachment" );
						}
					}
				}
				else
				{
					// Neither the id nor the name matched a stored object.
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "mobiledevices".equalsIgnoreCase( resource ) )
			{
				if( StringUtils.isNotBlank( jssId ) )
				{
					o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID( jssId );
				}
				else
				{
					o = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByName( name );
				}

				if( o != null )
				{
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						// Same shell-then-overview pattern as computers, again with no helper
						// update afterwards.
						MobileDevice mobileDevice = MobileDeviceHelper.getDefaultInstance().lookupMobileDeviceOverview( ( (MobileDeviceShell) o ).getID() );
						mobileDevice.uploadFile( "Attachment", fileItem, fileUploadStats, new HashMap<String, String>() );
						successful = !fileUploadStats.isFailed();
						if( fileUploadStats.isFailed() )
						{
							setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to upload the mobile device attachment" );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "ebooks".equalsIgnoreCase( resource ) )
			{
				if( StringUtils.isNotBlank( jssId ) )
				{
					o = EBookHelper.getEBookByID( jssId );
				}
				else
				{
					o = EBookHelper.getEBookByName( name );
				}
				if( o != null )
				{
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						// Default message, replaced by the upload's own error message when that
						// one is not blank.
						String errorMessage = "Unable to update ebook with an icon.  It is recommended that you use a file with the GIF, ICO, or PNG format";
						EBook ebook = (EBook) o;
						// The file goes into the ebook's icon field, and the changed ebook is then
						// saved under the current account.
						ebook.uploadFile( "FIELD_ICON", fileItem, fileUploadStats, new HashMap<String, String>() );
						if( !fileUploadStats.isFailed() )
						{
							try
							{
								// The boolean from update decides success, and an exception from
								// it turns into 409 with the default message.
								successful = new EBookHelper().update( ebook, user );
							}
							catch( Exception e )
							{
								successful = false;
								setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
							}
						}
						else
						{
							successful = false;
							if( StringUtils.isNotBlank( fileUploadStats.getErrorMessage() ) )
							{
								errorMessage = fileUploadStats.getErrorMessage();
							}
							setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "policies".equalsIgnoreCase( resource ) )
			{
				if( StringUtils.isNotBlank( jssId ) )
				{
					o = PolicyHelper.getPolicyByID( jssId );
				}
				else
				{
					o = PolicyHelper.getPolicyByName( name );
				}
				if( o != null )
				{

					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						String errorMessage = "Unable to update policy with attachment.  It is recommended that you use a file with the GIF or PNG format";

						Policy policy = (Policy) o;
						// Same save-after-upload pattern as ebooks; here the file goes into the
						// policy's icon field.
						policy.uploadFile( "FIELD_ICON", fileItem, fileUploadStats, new HashMap<String, String>() );
						if( !fileUploadStats.isFailed() )
						{
							try
							{
								successful = new PolicyHelper().update( policy, user );
							}
							catch( Exception e )
							{
								successful = false;
								setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
							}
						}
						else
						{
							successful = false;
							if( StringUtils.isNotBlank( fileUploadStats.getErrorMessage() ) )
							{
								errorMessage = fileUploadStats.getErrorMessage();
							}
							setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "peripherals".equalsIgnoreCase( resource ) )
			{
				// Only lookup by id is done for peripherals, so with idType "name" o stays null
				// and the branch answers 404.
				if( StringUtils.isNotBlank( jssId ) )
				{
					o = PeripheralHelper.getPeripheralByID( jssId );
				}
				if( o != null )
				{
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						Peripheral peripheral = (Peripheral) o;
						// Failure messages here are fixed and do not use the stats' error message.
						peripheral.uploadFile( "FIELD_UPLOAD_ATTACHMENT", fileItem, fileUploadStats, new HashMap<String, String>() );
						if( !fileUploadStats.isFailed() )
						{
							try
							{
								successful = new PeripheralHelper().update( peripheral, user );
							}
							catch( Exception e )
							{
								successful = false;
								setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to update peripheral with attachment" );
							}
						}
						else
						{
							successful = false;
							setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to upload the peripheral attachment" );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "printers".equalsIgnoreCase( resource ) )
			{
				if( StringUtils.isNotBlank( jssId ) )
				{
					// The printer is looked up through the Spring bean, while the save below uses
					// a newly constructed PrinterHelper. Like peripherals, only lookup by id is
					// done.
					PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
					o = printerHelper.getPrinterByID( jssId );
				}
				if( o != null )
				{
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						Printer printer = (Printer) o;
						// The file is stored in the printer's PPD field.
						printer.uploadFile( "PPD", fileItem, fileUploadStats, new HashMap<String, String>() );

						if( !fileUploadStats.isFailed() )
						{
							try
							{
								successful = new PrinterHelper().update( printer, user );
							}
							catch( Exception e )
							{
								successful = false;
								setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to update printer with ppd file" );
							}
						}
						else
						{
							successful = false;
							setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to upload the printer ppd file" );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "mobiledeviceapplicationsicon".equalsIgnoreCase( resource ) )
			{

				if( StringUtils.isNotBlank( jssId ) )
				{
					o = MobileDeviceAppHelper.getMobileDeviceAppByID( jssId );
				}
				else
				{
					o = MobileDeviceAppHelper.getMobileDeviceAppByName( name );
				}
				if( o != null )
				{
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						String errorMessage = "Unable to update mobile device application with an icon.  It is recommended that you use a file with the GIF, ICO, or PNG format";

						MobileDeviceApp mobileDeviceApp = (MobileDeviceApp) o;
						// The file goes into the app's icon field; the ipa branch below shares the
						// lookup and differs only in field and message.
						mobileDeviceApp.uploadFile( "Icon", fileItem, fileUploadStats, new HashMap<String, String>() );

						if( !fileUploadStats.isFailed() )
						{
							try
							{
								successful = new MobileDeviceAppHelper().update( mobileDeviceApp, user );
							}
							catch( Exception e )
							{
								successful = false;
								setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
							}
						}
						else
						{
							successful = false;
							if( StringUtils.isNotBlank( fileUploadStats.getErrorMessage() ) )
							{
								errorMessage = fileUploadStats.getErrorMessage();
							}
							setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "mobiledeviceapplicationsipa".equalsIgnoreCase( resource ) )
			{

				if( StringUtils.isNotBlank( jssId ) )
				{
					o = MobileDeviceAppHelper.getMobileDeviceAppByID( jssId );
				}
				else
				{
					o = MobileDeviceAppHelper.getMobileDeviceAppByName( name );
				}
				if( o != null )
				{
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						String errorMessage = "Unable to update mobile device application with an ipa.  You must use an archived app file (.ipa) for the app";

						MobileDeviceApp mobileDeviceApp = (MobileDeviceApp) o;
						// The file goes into the app's "App" field, and the save and error
						// handling match the icon branch.
						mobileDeviceApp.uploadFile( "App", fileItem, fileUploadStats, new HashMap<String, String>() );

						if( !fileUploadStats.isFailed() )
						{
							try
							{
								successful = new MobileDeviceAppHelper().update( mobileDeviceApp, user );
							}
							catch( Exception e )
							{
								successful = false;
								setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
							}
						}
						else
						{
							successful = false;
							if( StringUtils.isNotBlank( fileUploadStats.getErrorMessage() ) )
							{
								errorMessage = fileUploadStats.getErrorMessage();
							}
							setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "mobiledeviceenrollmentprofiles".equalsIgnoreCase( resource ) )
			{
				if( StringUtils.isNotBlank( jssId ) )
				{
					o = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByID( jssId );
				}
				else
				{
					o = MobileDeviceEnrollmentProfileHelper.getInstance().getEnrollmentProfileByName( name );
				}
				if( o != null )
				{
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						String errorMessage = "Unable to update enrollment profile with attachment";

						MobileDeviceEnrollmentProfile profile = (MobileDeviceEnrollmentProfile) o;
						profile.uploadFile( "FIELD_UPLOAD_ATTACHMENT", fileItem, fileUploadStats, new HashMap<String, String>() );
						if( !fileUploadStats.isFailed() )
						{
							try
							{
								// This helper is reached through getInstance, and its update takes
								// no account, unlike the other kinds.
								successful = MobileDeviceEnrollmentProfileHelper.getInstance().update( profile );
							}
							catch( Exception e )
							{
								successful = false;
								setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to update enrollment profile with attachment" );
							}
						}
						else
						{
							successful = false;
							if( StringUtils.isNotBlank( fileUploadStats.getErrorMessage() ) )
							{
								errorMessage = fileUploadStats.getErrorMessage();
							}
							setStatus( Status.CLIENT_ERROR_CONFLICT, errorMessage );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			else if( "diskencryptions".equalsIgnoreCase( resource ) || "diskencryptionconfigurations".equalsIgnoreCase( resource ) )
			{
				// Both resource spellings lead to the same disk encryption lookup.
				if( StringUtils.isNotBlank( jssId ) )
				{
					o = DiskEncryptionHelper.getDiskEncryptionByID( jssId );
				}
				else
				{
					o = DiskEncryptionHelper.getDiskEncryptionByName( name );
				}
				if( o != null )
				{
					if( !isSitePrivileged( o ) )
					{
						setStatus( Status.CLIENT_ERROR_FORBIDDEN );
					}
					else
					{
						DiskEncryption diskEncryption = (DiskEncryption) o;
						FileVault2Certificate fv2Certificate = diskEncryption.getFv2Certificate();

						// Stays null when no certificate existed before the upload. In that case
						// the restore below is skipped, and the new certificate keeps whatever
						// password the upload gave it.
						String password = null;

						if( fv2Certificate != null )
						{
							password = fv2Certificate.getKeystorePassword();
						}

						diskEncryption.uploadFile( "FIELD_INSTITUTIONAL_RECOVERY_KEY", fileItem, fileUploadStats, new HashMap() );
						
						if( !fileUploadStats.isFailed() )
						{
							try
							{
								// The certificate is read again because the upload may have
								// changed it. A null certificate or public certificate throws here
								// and ends as the 409 below.
								fv2Certificate = diskEncryption.getFv2Certificate();
								
								// keep the keystore password of the certificate that was replaced
								if( StringUtils.isNotBlank( password ) )
								{
									fv2Certificate.setKeystorePassword( password );
								}
								
								// The certificate's name is taken from the subject distinguished
								// name of its public certificate.
								fv2Certificate.setName( fv2Certificate.getPublicCertificate().getSubjectDN().getName() );

								// The code is chosen from the declared type first, then from the
								// file name, and all matches are case-sensitive. "PKCS12" or "DER"
								// types or a ".p12" name give 0, while ".cer" or ".pem" give 1;
								// anything else leaves the code as the upload set it. Example:
								// type "application/octet-stream" with name "key.cer" gives 1.
								String fileName = fileItem.getName();
								if( "PKCS12".equals( fileItem.getContentType() ) )
								{
									fv2Certificate.setContentType( 0 );
								}
								else if( "DER".equals( fileItem.getContentType() ) )
								{
									fv2Certificate.setContentType( 0 );
								}
								else if( fileName != null && fileName.endsWith( ".p12" ) )
								{
									fv2Certificate.setContentType( 0 );
								}
								else if( fileName != null && ( fileName.endsWith( ".cer" ) || fileName.endsWith( ".pem" ) ) )
								{
									fv2Certificate.setContentType( 1 );
								}

								successful = new DiskEncryptionHelper().update( diskEncryption, user );
							}
							catch( Exception e )
							{
								successful = false;
								setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to update the institutional recovery key" );
							}
						}
						else
						{
							successful = false;
							setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to upload the institutional recovery key" );
						}
					}
				}
				else
				{
					successful = false;
					setStatus( Status.CLIENT_ERROR_NOT_FOUND );
				}
			}
			// A resource matching no branch leaves successful false, so the status from doInit
			// stands and the body stays null. The object's readable name, lowercased and turned
			// into an XML label, names the response element.
			if( successful )
			{
				returnRep = getReturnRep( APIUtils.getXMLLabel( o.getHumanReadableName().toLowerCase() ), Integer.toString( o.getID() ) );
				setStatus( Status.SUCCESS_CREATED );
			}
		}
		catch( Exception e )
		{
			// Any exception, including parse errors and failed casts, becomes 409 with the
			// exception text in the status description.
			jamfLog.error( "API file upload exception:" + e );
			setStatus( Status.CLIENT_ERROR_CONFLICT, "API file upload exception:" + e );
		}
		return returnRep;
	}


	/**
	 * Grants access unless sites are in use and the account lacks full access; in that case the
	 * object's site id must equal the account's current site id. Example: an account working in
	 * site 3 uploading to an object in site 5 is refused. A null object is always allowed.
	 */
	private boolean isSitePrivileged( CRUDObject o )
	{
		boolean isPrivileged = true;
		if( SiteHelper.isSiteAware() && user.getAccessLevel() != Account.FULL_ACCESS )
		{
			if( o != null )
			{
				Site currentSite = SiteHelper.getSiteForObject( o );
				if( user.getCurrentSiteID() != currentSite.getID() )
				{
					isPrivileged = false;
				}
			}
		}
		return isPrivileged;
	}

	/**
	 * Disk-encryption-only variant that streams the multipart items instead of parsing them all.
	 * It reads the first item, if it is a file, into a byte array, passes the name and bytes to
	 * the three-argument uploadFile, then saves through DiskEncryptionHelper. The status starts at
	 * 202 and becomes 201 with the id body on a successful save, or 409 when the object is missing
	 * or the save returns false. Exceptions are only logged, so whatever status was set last
	 * stands.
	 */
	public Representation createAttachmentByByteArray( Representation entity ) throws IOException
	{
		Representation returnRep = null;
		String filename = "";
		InputStream in = null;
		CRUDHelper<?> crudHelper = null;
		CRUDObject o = null;
		setStatus( Status.SUCCESS_ACCEPTED );
		try
		{
			FileItemFactory factory = new DiskFileItemFactory();
			RestletFileUpload fileUpload = new RestletFileUpload( factory );

			// Reads the given entity rather than the request, unlike createAttachment.
			FileItemIterator iter = fileUpload.getItemIterator( entity );

			// Only the first item is considered. If it is a form field, filename stays empty and
			// in stays null.
			if( iter.hasNext() )
			{
				FileItemStream item = iter.next();
				if( !item.isFormField() )
				{
					filename = item.getName();
					in = item.openStream();
				}
			}

			if( "diskencryptions".equalsIgnoreCase( resource ) || "diskencryptionconfigurations".equalsIgnoreCase( resource ) )
			{
				String jssId = "";
				String name = "";


				// Same mapping of idType to jssId or name as in createAttachment.
				if( "id".equalsIgnoreCase( idType ) )
				{
					jssId = id;
				}
				else if( "name".equalsIgnoreCase( idType ) )
				{
					name = id;
				}

				if( StringUtils.isNotBlank( jssId ) )
				{
					o = DiskEncryptionHelper.getDiskEncryptionByID( jssId );
				}
				else
				{
					o = DiskEncryptionHelper.getDiskEncryptionByName( name );
				}
				// The whole stream is read into memory before uploadFile receives it, with an
				// empty string as the middle argument.
				if( o != null )
				{
					( (DiskEncryption) o ).uploadFile( filename, "", IOUtils.toByteArray( in ) );
				}
				else
				{
					setStatus( Status.CLIENT_ERROR_CONFLICT );
				}
				crudHelper = new DiskEncryptionHelper();
			}
			// The boolean from update selects between 201 with the id body and 409 with a database
			// message.
			boolean successful = ( (DiskEncryptionHelper) crudHelper ).update( (DiskEncryption) o, user );
			if( successful )
			{
				returnRep = getReturnRep( APIUtils.getXMLLabel( o.getHumanReadableName().toLowerCase() ), Integer.toString( o.getID() ) );
				setStatus( Status.SUCCESS_CREATED );
			}
			else
			{
				setStatus( Status.CLIENT_ERROR_CONFLICT, "Unable to update the database" );
			}
		}
		catch( Exception e )
		{
			jamfLog.error( "API file upload exception:" + e );
		}
		return returnRep;
	}

	/**
	 * Builds the privilege name a client must hold. The resource value is mapped to a display
	 * name, then "Create " is prefixed for POST only. Peripherals map to "Computers", and any
	 * unmapped non-blank value is used unchanged, e.g. "printers" with POST gives "Create
	 * printers". Any other method, or a null or blank object, gives the empty string. Matching
	 * here is case-sensitive.
	 */
	public static String getPrivilege( String object, String privilege )
	{
		String s = "";
		if( "diskencryptionconfigurations".equals( object ) || "diskencryptions".equals( object ) )
		{
			object = "Disk Encryption Configurations";
		}
		else if( "mobiledeviceenrollmentprofiles".equals( object ) )
		{
			object = "Enrollment Profiles";
		}
		else if( "mobiledeviceapplicationsicon".equals( object ) || "mobiledeviceapplicationsipa".equals(object) )
		{
			object = "Mobile Device Applications";
		}
		else if( "computers".equals( object ) )
		{
			object = "Computers";
		}
		else if( "mobiledevices".equals( object ) )
		{
			object = "Mobile Devices";
		}
		else if( "peripherals".equals( object ) )
		{
			object = "Computers";
		}
		else if( "policies".equals( object ) )
		{
			object = "Policies";
		}
		else if( "ebooks".equals( object ) )
		{
			object = "EBooks";
		}

		if( StringUtils.isNotBlank( object ) && "POST".equals( privilege ) )
		{
			s = "Create " + object;
		}
		return s;
	}

	/**
	 * Builds a text/xml document with one root element named elementName, holding an id child made
	 * by APIUtils.getValue, e.g. root "policy" with id "12". If building fails with IOException,
	 * the error is logged and whatever representation exists is returned, which may be null.
	 */
	private Representation getReturnRep( String elementName, String returnVal )
	{
		DomRepresentation representation = null;

		try
		{
			representation = new DomRepresentation( MediaType.TEXT_XML );
			Document d = representation.getDocument();
			// A null namespace URI gives an element in no namespace.
			Element element = d.createElementNS( null, elementName );
			d.appendChild( element );
			element.appendChild( APIUtils.getValue( "id", returnVal, d ) );
			d.normalizeDocument();
		}
		catch( IOException e )
		{
			jamfLog.error( "Return Representation Exception:" + e );
		}
		return representation;
	}
}
