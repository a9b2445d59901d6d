/*
 * Specialises DeviceEnrollmentPrestage for computers: CRUD goes to ComputerPrestageHelper,
 * profiles come from OSXConfigurationProfileHelper, and getDeviceType reports Computer. toGsonBean
 * copies the prestage settings into the ProfileBean sent to the device enrollment service and sets
 * await_device_configured from the account settings. uploadFile handles the page's uploads in one
 * of two ways. Anchor certificates are merged into the prestage; any other file is stored as an
 * attachment, and the browser is sent back to the edit page.
 */
package com.pelreren.jss.objects.streamlinedenrollment.computer;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileHelper;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramDevice;
import com.pelreren.jss.objects.streamlinedenrollment.service.DEPDeviceType;
import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.ProfileBean;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;

import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

/**
 * A PreStage enrollment for computers: the profile the device enrollment service hands to the
 * computers assigned to it, plus the local accounts, directory bindings and passcode payloads
 * sent to them once they enroll.
 */
public class ComputerPrestage extends DeviceEnrollmentPrestage
{
	public ComputerPrestage()
	{
		// init runs after the superclass constructor, so these values replace any that constructor
		// set.
		super();
		init();
	}

	public ComputerPrestage(ResultSet rs) throws SQLException
	{
		super(rs);
	}

	@Override
	protected void init()
	{
		privilegeCreate = "Create Computer PreStage Enrollments";
		privilegeRead = "Read Computer PreStage Enrollments";
		privilegeUpdate = "Update Computer PreStage Enrollments";
		privilegeDelete = "Delete Computer PreStage Enrollments";
		humanReadableName = "Computer PreStage Enrollment";
		humanReadableNamePlural = "Computer PreStage Enrollments";
		siteAware = true;
	}

	@Override
	protected String getIDColumnName()
	{
		return "computer_dep_prestage_id";
	}

	@Override
	public boolean create(Account user)
	{
		return new ComputerPrestageHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user)
	{
		return new ComputerPrestageHelper().read(getID(), user);
	}

	@Override
	public boolean update(Account user)
	{
		return new ComputerPrestageHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user)
	{
		return new ComputerPrestageHelper().delete(this, user);
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_COMPUTER_DEP_PRESTAGE;
	}

	/**
	 * The profile sent to the device enrollment service; the keys only iOS devices know are left
	 * out when it is written (see ComputerExclusionStrategy).
	 */
	@Override
	public ProfileBean toGsonBean()
	{
		ProfileBean bean = new ProfileBean();
		bean.setAnchor_certs(getAnchorCertificateArray());
		bean.setDepartment(getDepartment());
		bean.setDevices(getDevicesSerialNumbers());
		bean.setIs_mandatory(isMandatory());
		bean.setIs_mdm_removable(isMdmRemovable());
		bean.setOrg_magic(getOrgMagic());
		bean.setProfile_name(getProfileName());
		bean.setSkip_setup_items(skipSetupItemsStringsOnly());
		bean.setSupport_phone_number(getSupportPhoneNumber());
		bean.setUrl(getUrlForMDMServer());
		// This is worked out each time the bean is built, so it follows the account settings held
		// at that moment.
		bean.setAwait_device_configured(shouldAwaitDeviceConfigured());
		return bean;
	}

	@Override
	public DEPDeviceType getDeviceType()
	{
		return DEPDeviceType.Computer;
	}

	/**
	 * A computer waits in Setup Assistant for its accounts to be configured when the prestage
	 * sends account settings (see SetupConfigurationResponse).
	 */
	@Override
	public boolean shouldAwaitDeviceConfigured()
	{
		// Null settings mean there is no account payload and so nothing to wait for.
		return getAccountSettings() != null && getAccountSettings().shouldSendAccountSettings();
	}

	@Override
	public Collection<String> getDevices()
	{
		// The devices are read once, on first call. Only null triggers the read, so an empty
		// collection returned by the helper is kept and not read again.
		if (devices == null)
		{
			setDevices(new ComputerPrestageHelper().readDevicesForPrestage(this));
		}
		return devices;
	}

	@Override
	protected ConfigurationProfileHelper getConfigurationProfileHelper()
	{
		return new OSXConfigurationProfileHelper();
	}

	@Override
	protected int getDeviceCount()
	{
		return ComputerPrestageHelper.getDeviceCount(this);
	}

	@Override
	public void deleteDeviceAssignment(DeviceEnrollmentProgramDevice device)
	{
		new ComputerPrestageHelper().deleteDeviceAssignment(this, device);
	}

	/**
	 * Anchor certificates are merged into the list, skipping ones already in it; any other file
	 * is an attachment of the prestage.
	 */
	@Override
	public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
	{
		// fileIdentifier must not be null, since equals is called on it.
		if (fileIdentifier.equals(ComputerPrestageHTMLResponse.FIELD_UPLOAD_ANCHOR_CERTS))
		{
			List<X509Certificate> anchorCertificates = getAnchorCertificates();
			// Duplicates are judged by X509Certificate.equals, which compares encoded forms. For
			// example, a file with two certificates, one already listed, adds one and sets the
			// changed flag; a file holding only known certificates changes nothing.
			for (X509Certificate cert : CertificateUtils.createCertificates(fileItem.get()))
			{
				if (!anchorCertificates.contains(cert))
				{
					setAnchorCertsChanged(true);
					addAnchorCertificate(cert);
				}
			}
			fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
		}
		else
		{
			FileAttachment attachment = new FileAttachment(fileItem);
			FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
			// The attachment is created with no account and then linked to this prestage; whatever
			// error it reports is passed to the upload result below.
			fileAttachmentHelper.create(attachment, null);
			fileAttachmentHelper.assignAttachmentToObject(attachment, this);

			fileUploadInformation.setErrorMessage(attachment.getError());
			// Sends the browser back to this prestage's page with o=u, with the attachments tab
			// selected.
			fileUploadInformation.setRedirectWhenDone(new ComputerPrestageHTMLResponse().getRespondToURI() + "?id=" + getID() + "&o=u");
			fileUploadInformation.getSession().setAttribute("lastSideTab", ComputerPrestageHTMLResponse.TAB_ATTACHMENTS);
			// Adding the attachment to the held list keeps this object in step without reading it
			// again.
			getAttachments().add(attachment);
		}
	}
}
