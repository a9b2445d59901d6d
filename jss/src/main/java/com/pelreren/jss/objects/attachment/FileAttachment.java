/*
 * Holds one uploaded file (its name, type and bytes) and the lists of records it is attached to,
 * and passes create, read, update and delete on to FileAttachmentHelper. The helper is fetched
 * from SpringBridge on first use and kept in a field. The file bytes are also loaded lazily
 * through the helper by id the first time they are asked for. An id of -1 marks an attachment not
 * yet stored. The asset lists start empty and are filled only when the helper's
 * lookupAssignedAssets runs on this object.
 */
package com.pelreren.jss.objects.attachment;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.autorun.PreStage;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareLicense;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.fileupload.FileItem;

public class FileAttachment extends CRUDObject
{
	
	/**
	 * Resolved lazily by getFileAttachmentHelper, because instances are built with new and nothing
	 * injects it.
	 */
	private FileAttachmentHelper fileAttachmentHelper;
	
	/**
	 * These lists hold stubs that carry only an id. The helper's lookupAssignedAssets appends to
	 * them, and the getters return these live lists rather than copies.
	 */
	private List<Computer> computers = new ArrayList<Computer>( );
	private List<MobileDevice> mobileDevices = new ArrayList<MobileDevice>( );
	private List<LicensedSoftwareLicense> softwareLicenses = new ArrayList<LicensedSoftwareLicense>( );
	private List<Peripheral> peripherals = new ArrayList<Peripheral>( );
	private List<PreStage> prestages = new ArrayList<PreStage>( );
	private List<EnrollmentProfile> enrollmentProfiles = new ArrayList<EnrollmentProfile>( );
	private List<MobileDevicePrestage> mobileDevicePrestages = new ArrayList<MobileDevicePrestage>( );
	private List<ComputerPrestage> computerPrestages = new ArrayList<ComputerPrestage>( );
	
	/**
	 * -1 means not yet stored. The entity transformer turns it into a null id, and
	 * assignAttachmentToObject creates no link while it is still -1.
	 */
	private int id = -1;
	private String name = "";
	private String fileType = "";
	private String mimeType = "";
	/**
	 * Null means the bytes are not loaded yet, and getFileContents then fetches them by id.
	 */
	private byte[] fileContents;
	
	/**
	 * Holds a user-facing message that the helper sets when saving fails; it is empty otherwise.
	 */
	private String error = "";
	
	private boolean deleted = false;
	
	public FileAttachment()
	{
		init();
	}
	
	/**
	 * Copies the given array, so later changes by the caller do not reach this object. A null
	 * array throws NullPointerException at the clone call.
	 */
	public FileAttachment( String name, byte[] fileContents, String fileType)
	{
		init();
		this.name = name;
		this.fileContents = fileContents.clone();
		this.fileType = fileType;
	}
	
	/**
	 * Takes the name, content type and bytes from a multipart upload item. The bytes are kept as
	 * get() returns them, without cloning here.
	 */
	public FileAttachment( FileItem fileItem )
	{
		init();
		this.fileContents = fileItem.get();
		this.name = fileItem.getName();
		this.fileType = fileItem.getContentType();
	}

	/**
	 * Sets the privilege and display names inherited from CRUDObject. Each constructor runs this
	 * before assigning any other field.
	 */
	@Override
	protected void init()
	{
		privilegeCreate = "Create File Attachments";
		privilegeRead = "Read File Attachments";
		privilegeUpdate = "Update File Attachments";
		privilegeDelete = "Delete File Attachments";
		
		humanReadableName = "File Attachment";
		humanReadableNamePlural = "File Attachments";
	}

	@Override
	public boolean create(Account user)
	{
		return getFileAttachmentHelper().create(this, user);
		
	}

	/**
	 * Passes only the id field; no other field of this instance is sent to the helper.
	 */
	@Override
	public CRUDObject read(Account user)
	{
		return getFileAttachmentHelper().read(id, user);
	}

	@Override
	public boolean update(Account user)
	{
		return getFileAttachmentHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user)
	{
		return getFileAttachmentHelper().delete(this, user);
		
	}
	
	/**
	 * The description carries only the id and the name, not the type or the contents.
	 */
	public String getObjectDescription( boolean html )
	{
		ObjectDescriptionWriter description = new ObjectDescriptionWriter( html );
		description.addAttribute( "ID", id );
		description.addAttribute( "Name", this.name, false );
		return description.toString();
	}

	public int getID()
	{
		return id;
	}

	public int getObjectID()
	{
		return ObjectConstants.TYPE_FILE_ATTACHMENT;
	}
	
	public String getName()
	{
		return name;
	}

	public void setID( int id )
	{
		this.id = id;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getFileType()
	{
		return fileType;
	}

	public void setFileType( String fileType )
	{
		this.fileType = fileType;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType( String mimeType )
	{
		this.mimeType = mimeType;
	}
	
	/**
	 * Returns a fresh copy on every call, so callers cannot alter the cached bytes. When nothing
	 * is loaded yet, the bytes are read through the helper by id and cached, so later calls skip
	 * the lookup.
	 */
	public byte[] getFileContents( )
	{
		if( fileContents == null )
		{
			fileContents = getFileAttachmentHelper().getFileContents(this.getID());
		}
		return fileContents.clone();
	}
	
	public void setFileContents( byte[] fileContents )
	{
		this.fileContents = fileContents.clone();
	}

	public List<Computer> getComputers()
	{
		return computers;
	}

	public List<MobileDevice> getMobileDevices()
	{
		return mobileDevices;
	}

	public List<LicensedSoftwareLicense> getSoftwareLicenses()
	{
		return softwareLicenses;
	}

	public List<Peripheral> getPeripherals()
	{
		return peripherals;
	}

	public List<PreStage> getPrestages()
	{
		return prestages;
	}

	public List<MobileDevicePrestage> getMobileDevicePrestages()
	{
		return mobileDevicePrestages;
	}
	
	public List<ComputerPrestage> getComputerPrestages()
	{
		return computerPrestages;
	}
	
	/**
	 * Gathers the computer, mobile device, license, peripheral, prestage and enrollment profile
	 * lists, in that order, into a new linked list. FileAttachmentHTMLResponse decides download
	 * access from the objects in this list.
	 */
	public List<CRUDObject> getCRUDObjects()
	{
		List<CRUDObject> objects = new LinkedList<CRUDObject>( );
		objects.addAll(getComputers());
		objects.addAll(getMobileDevices());
		objects.addAll(getSoftwareLicenses());
		objects.addAll(getPeripherals());
		objects.addAll(getPrestages());
		objects.addAll(getEnrollmentProfiles());
		return objects;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void setDeleted( boolean deleted )
	{
		this.deleted = deleted;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}

	public List<EnrollmentProfile> getEnrollmentProfiles() 
	{
		return enrollmentProfiles;
	}	
	
    /**
     * Fetched once from SpringBridge and reused. Every CRUD call and the lazy content load go
     * through this.
     */
    private FileAttachmentHelper getFileAttachmentHelper(){
    	if(fileAttachmentHelper == null)
    	{
    		fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
    	}
    	return fileAttachmentHelper;
    }
}
