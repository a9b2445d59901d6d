/*
 * Stores, loads and deletes attachments through FileAttachmentRepository, using the two
 * transformers to convert between FileAttachment and FileAttachmentEntity. It also manages,
 * through AttachmentAssignmentHelper, the links between an attachment and the records it belongs
 * to. Each link records the attachment id, the target's type code as a string, and the target id.
 * lookupAssignedAssets turns those links back into id-only stubs in the attachment's lists, and
 * getObjectType maps a target's class to its code. Removing the last link of an attachment deletes
 * the attachment itself.
 */
package com.pelreren.jss.objects.attachment;

import com.google.common.collect.Collections2;
import com.pelreren.jss.dal.entity.FileAttachmentEntity;
import com.pelreren.jss.dal.repository.FileAttachmentRepository;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.appletv.AppleTV;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignmentHelper;
import com.pelreren.jss.objects.autorun.PreStage;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareLicense;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.MobileDeviceEnrollmentProfile;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FileAttachmentHelper extends CRUDHelper<FileAttachment>
{
    private static Logger jamfLog = Logger.getLogger( FileAttachmentHelper.class );

	@Autowired
	private FileAttachmentRepository fileAttachmentRepository;

	@Autowired
	private AttachmentAssignmentHelper attachmentAssignmentHelper;

	@Autowired
	private FileAttachmentEntityToFileAttachmentTransformer fileAttachmentEntityToFileAttachmentTransformer;

	@Autowired
	private FileAttachmentToFileAttachmentEntityTransformer fileAttachmentToFileAttachmentEntityTransformer;

	public FileAttachmentHelper()
	{
		super( new FileAttachment() );
	}
	
	/**
	 * On success the generated id of the saved entity is written back, so the object no longer
	 * reads as unsaved. Any exception, including one raised while reading the bytes during
	 * conversion, is logged and becomes an error message on the attachment with a false result.
	 */
	protected boolean create( FileAttachment attachment )
	{
		try
		{
			FileAttachmentEntity attachmentEntity = fileAttachmentToFileAttachmentEntityTransformer.apply( attachment );
			FileAttachmentEntity savedAttachmentEntity = fileAttachmentRepository.save( attachmentEntity );
			attachment.setID( savedAttachmentEntity.getId() );
			return true;
		}
		catch( Exception e )
		{
			attachment.setError( "An error occurred. Your attachment is probably too large." );
			jamfLog.error( e, e );
			return false;
		}
	}

	/**
	 * A missing row yields a null entity, which the transformer passes through as null.
	 */
	protected FileAttachment read( int id )
    {
        FileAttachmentEntity attachmentEntity = fileAttachmentRepository.findOne( id );
        return fileAttachmentEntityToFileAttachmentTransformer.apply( attachmentEntity );
	}

	protected boolean update( FileAttachment attachment )
	{
		return false;
	}

	/**
	 * Conversion calls getFileContents, so deleting an attachment whose bytes were never loaded
	 * first reads them from the repository.
	 */
	@Transactional
	protected boolean delete( FileAttachment attachment )
	{
		fileAttachmentRepository.delete( fileAttachmentToFileAttachmentEntityTransformer.apply( attachment ));
		return true;
	}
	
	public FileAttachment getFileAttachmentFromAssignment( AttachmentAssignment attachmentAssignment )
	{
		FileAttachmentEntity entity = fileAttachmentRepository.findOne( attachmentAssignment.getID() );
		return fileAttachmentEntityToFileAttachmentTransformer.apply( entity );
	}
	
	/**
	 * Type codes come back as strings and are parsed, so a non-numeric code throws
	 * NumberFormatException and an unknown code is skipped. Each match adds a new object with only
	 * its id set. Apple TV and mobile device links both land in the mobile device list, each built
	 * by its own helper. Entries are appended without clearing the lists, so a second call on the
	 * same object lists each asset twice.
	 */
	public void lookupAssignedAssets( FileAttachment attachment )
	{
		AttachmentAssignment[] attachmentAssignments = attachmentAssignmentHelper.lookupAttachmentAssignmentsByAttachmentId( attachment.getID() );
		for( AttachmentAssignment assignment : attachmentAssignments )
		{
			switch( Integer.parseInt( assignment.getObjectType() ) )
			{
				case ObjectConstants.TYPE_COMPUTER:
					Computer c = new Computer();
					c.setID(assignment.getObjectId() );
					attachment.getComputers().add(c);
					break;
				case ObjectConstants.TYPE_PERIPHERAL:
					Peripheral p = new Peripheral();
					p.setID(assignment.getObjectId() );
					attachment.getPeripherals().add(p);
					break;
				case ObjectConstants.TYPE_PRESTAGE:
					PreStage prestage = new PreStage();
					prestage.setID(assignment.getObjectId( ));
					attachment.getPrestages().add(prestage);
					break;
				case ObjectConstants.TYPE_LICENSED_SOFTWARE_LICENSE:
					LicensedSoftwareLicense l = new LicensedSoftwareLicense();
					l.setID(assignment.getObjectId( ));
					attachment.getSoftwareLicenses().add(l);
					break;
				case ObjectConstants.TYPE_MOBILE_DEVICE:
					MobileDevice tv = getMobileIOSDeviceHelper().createNewObject( );
					tv.setID(assignment.getObjectId( ));
					attachment.getMobileDevices().add(tv);
					break;
				case ObjectConstants.TYPE_MOBILE_DEVICE_ENROLLMENT_PROFILE:
					MobileDeviceEnrollmentProfile ep = new MobileDeviceEnrollmentProfile( );
					ep.setID(assignment.getObjectId( ));
					attachment.getEnrollmentProfiles().add( ep );
					break;
				case ObjectConstants.TYPE_APPLE_TV:
					MobileDevice md = getAppleTVHelper().createNewObject( );
					md.setID(assignment.getObjectId( ));
					attachment.getMobileDevices().add(md);
					break;
				case ObjectConstants.TYPE_MOBILE_DEVICE_PRESTAGE:
					MobileDevicePrestage md_prestage = new MobileDevicePrestage();
					md_prestage.setID( assignment.getObjectId( ));
					attachment.getMobileDevicePrestages().add( md_prestage );
					break;
				case ObjectConstants.TYPE_COMPUTER_DEP_PRESTAGE:
					ComputerPrestage c_prestage = new ComputerPrestage();
					c_prestage.setID( assignment.getObjectId( ));
					attachment.getComputerPrestages().add(c_prestage);
					break;
			}
		}
	}

	protected AppleTVHelper getAppleTVHelper( )
	{ 
		return AppleTVHelper.getInstance( );
	}
	
	protected MobileIOSDeviceHelper getMobileIOSDeviceHelper( )
	{
		return MobileIOSDeviceHelper.getInstance( );
	}

	/**
	 * Links only a stored attachment; with id -1 nothing is created. A target whose class is not
	 * mapped is stored with type code -1.
	 */
	public void assignAttachmentToObject( FileAttachment attachment, CRUDObject object )
	{
		int id = attachment.getID();
		if( id != -1 )
		{
			AttachmentAssignment assignment = new AttachmentAssignment( id, Integer.toString( getObjectType( object ) ), object.getID() );
			attachmentAssignmentHelper.createWithoutUsername( assignment );
    	}
    }

	/**
	 * Order matters: AppleTV is tested before MobileDevice, so an object matching both is coded as
	 * an Apple TV. Returns -1 when no class matches.
	 */
	private static int getObjectType(CRUDObject object)
	{
		int objectType = -1;
		if( object instanceof Computer )
		{
			objectType = ObjectConstants.TYPE_COMPUTER; 
		}
		else if( object instanceof AppleTV )
		{
			objectType = ObjectConstants.TYPE_APPLE_TV;
		}
		else if( object instanceof MobileDevice )
		{
			objectType = ObjectConstants.TYPE_MOBILE_DEVICE;
		}
		else if( object instanceof LicensedSoftwareLicense )
		{
			objectType = ObjectConstants.TYPE_LICENSED_SOFTWARE_LICENSE;
		}
		else if( object instanceof Peripheral )
		{
			objectType = ObjectConstants.TYPE_PERIPHERAL;
		}
		else if( object instanceof PreStage )
		{
			objectType = ObjectConstants.TYPE_PRESTAGE;
		}
		else if( object instanceof EnrollmentProfile )
		{
			objectType = ObjectConstants.TYPE_MOBILE_DEVICE_ENROLLMENT_PROFILE;
		}
		else if( object instanceof MobileDevicePrestage )
		{
			objectType = ObjectConstants.TYPE_MOBILE_DEVICE_PRESTAGE;
		}
		else if( object instanceof ComputerPrestage )
		{
			objectType = ObjectConstants.TYPE_COMPUTER_DEP_PRESTAGE;
		}
		
		return objectType;
	}
	
	/**
	 * Removes the link built from the same three values used to create it, then counts the links
	 * left for the attachment. When none remain, the attachment is deleted too: a file linked to
	 * two assets survives the first unassign and is removed on the second.
	 */
	public void unassignAttachmentToObject( FileAttachment attachment, CRUDObject object )
	{
		AttachmentAssignment assignment = new AttachmentAssignment( attachment.getID(), Integer.toString( getObjectType( object ) ), object.getID() );
		attachmentAssignmentHelper.deleteWithoutUsername( assignment );
		
		/* return the attachment assignments and delete the attachment if there are none left */
		AttachmentAssignment[] shouldBeEmpty = attachmentAssignmentHelper.lookupAttachmentAssignmentsByAttachmentId( attachment.getID() );
		boolean stillAssigned = false; 
		if( shouldBeEmpty.length != 0 )
		{
			stillAssigned = true;
		}
		
		if( !stillAssigned )
		{
			// Called on the bean from SpringBridge rather than on this, so the call goes through
			// the container-managed instance.
			SpringBridge.beans().getFileAttachmentHelper().delete( attachment );
		}
	}

	/**
	 * Used by FileAttachment for lazy loading. It reads the whole entity by id and returns only
	 * its bytes.
	 */
	public byte[] getFileContents( int fileAttachmentId )
	{
		FileAttachmentEntity returnedFileAttachment = fileAttachmentRepository.findOne(fileAttachmentId);
		return returnedFileAttachment.getContents();
	}

	/**
	 * Each row holds a subtype in column 0 and a count in column 1. The count is parsed from its
	 * text form, so a row whose second column is the long 7 becomes a FreqWrapper with main type
	 * FileAttachment and count 7.
	 */
	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric()
	{
		String fileAttachmentMainType = FileAttachment.class.getSimpleName();
		List<FreqWrapper> fileAttachmentFreqWrappers = new ArrayList<>();
		List<Object[]> fileAttachmentFrequency = fileAttachmentRepository.findFrequencyDistributionMetrics();
		for (Object[] objects : fileAttachmentFrequency)
		{
			String fileAttachmentSubType = objects[0].toString();
			int fileAttachmentCount = Integer.parseInt(objects[1].toString());
			FreqWrapper freqWrapper = new FreqWrapper(fileAttachmentMainType, fileAttachmentSubType, fileAttachmentCount);
			fileAttachmentFreqWrappers.add(freqWrapper);
		}
		return fileAttachmentFreqWrappers;
	}

	public void batchSave(@Nonnull  Collection<FileAttachment> fileAttachments)
	{
		// Collections2.transform returns a lazy view. Each attachment is converted, and its bytes
		// possibly loaded, only when the repository iterates the collection.
		Collection<FileAttachmentEntity> entities = Collections2.transform(fileAttachments, fileAttachmentToFileAttachmentEntityTransformer);
		fileAttachmentRepository.batchSave(entities);
	}
}
