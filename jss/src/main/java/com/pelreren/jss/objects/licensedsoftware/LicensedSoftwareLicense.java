/*
 * Holds one software license record (serial numbers, organization, registered owner, seat count,
 * type, notes, purchasing data, parent software and file attachments) and hands persistence to
 * LicensedSoftwareLicenseHelper. Each of create, read, update and delete builds a fresh helper and
 * passes it this object or its ID along with the acting account. The ResultSet constructor fills
 * the columns when the helper reads a row. uploadFile stores an uploaded file as an attachment
 * linked to this license and prepares a JSON payload for a browser-side callback. Equality and
 * hashing depend on the numeric ID alone.
 */
package com.pelreren.jss.objects.licensedsoftware;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.SizeUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.json.JSONException;
import org.json.JSONObject;

public class LicensedSoftwareLicense extends CRUDObject implements Cloneable {
	public static final String LICENSE_TYPE_STANDARD = "Standard";
	public static final String LICENSE_TYPE_CONCURRENT = "Concurrent";
	public static final String LICENSE_TYPE_SITE_LICENSE = "Site License";
	public static final String LICENSE_TYPE_PERPETUAL = "Perpetual License";
	public static final String LICENSE_TYPE_ANNUAL = "Annual License";

	/* Object Properties */
	private int id = -1;
	private String name = "";
	private String serialNumber1 = "";
	private String serialNumber2 = "";
	private String organizationName = "";
	private String registeredTo = "";
	private int licenseCount = 0;
	private String notes = "";
	/**
	 * This default is not one of the LICENSE_TYPE constants, so a license built without a type
	 * shows a value outside the select options.
	 */
	private String licenseType = "License";
	private PurchasingInformation purchasingInformation = new PurchasingInformation();
	private LicensedSoftware parent = null;
	private int parentID = -1;
	
	private List<FileAttachment> attachments = new ArrayList<FileAttachment>();
	
	/* Init Object */
	@Override
	protected void init() {
		// Access rights for licenses follow those of the parent software object type.
		setInheritPrivilegesFromObject(new LicensedSoftware());
		humanReadableName = "Software License";
		humanReadableNamePlural = "Software Licenses";
	}
	
	/** Constructor initializes this object */
	public LicensedSoftwareLicense() {
		init();
	}
	
	/** Constructor initializes this object and fills it with SQL data
	 * 
	 * @param rs
	 * @throws java.sql.SQLException
	 */
	public LicensedSoftwareLicense(ResultSet rs) throws SQLException {
		init();
		// Only these columns are copied; name, parentID and purchasingInformation keep their
		// defaults here, and the helper's read fills purchasing information afterwards.
		id = rs.getInt("software_license_id");
		serialNumber1 = rs.getString("serial_number_1");
		serialNumber2 = rs.getString("serial_number_2");
		organizationName = rs.getString("organization_name");
		registeredTo = rs.getString("registered_to");
		licenseCount = rs.getInt("license_count");
		licenseType = rs.getString("license_type");
		notes = rs.getString("notes");
	}
	
	/* Equality Checks */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With id 5 the hash is 31 * 1 + 5 = 36, so every unsaved license (id -1) hashes and
		// compares alike.
		result = prime * result + id;
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof LicensedSoftwareLicense))
			return false;
		LicensedSoftwareLicense other = (LicensedSoftwareLicense) o;
		// Only the ID is compared, so two unsaved licenses with different fields count as equal.
		return (other.id == id);
	}
	
	/* Database Methods */
	
	@Override
	public boolean create(Account user) {
		return new LicensedSoftwareLicenseHelper().create(this, user);
	}
	
	@Override
	public CRUDObject read(Account user) {
		// Returns a new object loaded by ID rather than refreshing this one, and it may be null
		// when no row matches.
		return new LicensedSoftwareLicenseHelper().read(this.getID(), user);
	}
	
	@Override
	public boolean update(Account user) {
		return new LicensedSoftwareLicenseHelper().update(this, user);
	}
	
	@Override
	public boolean delete(Account user) {
		return new LicensedSoftwareLicenseHelper().delete(this, user);
	}
	
	/* Getters */
	@Override
	public int getID() {
		return id;
	}
	
	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_LICENSED_SOFTWARE_LICENSE;
	}
	
	/** Returns this license's name, not the software. */
	@Override
	public String getName() {
		return name;
	}
	
	/* Setters */
	@Override
	public void setID(int i) {
		this.id = i;
	}
	
	@Override
	public void setName(String s) {
		this.name = s;
	}
	
	public String getSerialNumber1() {
		return serialNumber1;
	}
	
	public void setSerialNumber1(String serialNumber1) {
		this.serialNumber1 = serialNumber1;
	}
	
	public String getSerialNumber2() {
		return serialNumber2;
	}
	
	public void setSerialNumber2(String serialNumber2) {
		this.serialNumber2 = serialNumber2;
	}
	
	public String getOrganizationName() {
		return organizationName;
	}
	
	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}
	
	public String getRegisteredTo() {
		return registeredTo;
	}
	
	public void setRegisteredTo(String registeredTo) {
		this.registeredTo = registeredTo;
	}
	
	public int getLicenseCount() {
		return licenseCount;
	}
	
	public void setLicenseCount(int licenseCount) {
		this.licenseCount = licenseCount;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}
	
	public String getLicenseType() {
		return licenseType;
	}
	
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	
	public LicensedSoftware getParent() {
		return parent;
	}
	
	public void setParent(LicensedSoftware parent) {
		this.parent = parent;
		// The parent must not be null, because its ID is read here to keep parentID in step with
		// it.
		this.parentID = parent.getID();
	}
	
	public int getParentID() {
		return parentID;
	}
	
	public void setParentID(int parentID) {
		this.parentID = parentID;
	}
	
	public PurchasingInformation getPurchasingInformation() {
		return purchasingInformation;
	}
	
	public void setPurchasingInformation(PurchasingInformation purchasingInformation) {
		this.purchasingInformation = purchasingInformation;
	}
	
	/* Attachments */
	public List<FileAttachment> getAttachments() {
		// Returns the live list, so callers' additions change this object's attachments.
		return attachments;
	}
	
	/* UI-level callback */
	@Override
	public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
		FileAttachment attachment = new FileAttachment(fileItem);
		FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
		// The attachment is stored with no acting account before it is linked to this license.
		fileAttachmentHelper.create(attachment, null);
		fileAttachmentHelper.assignAttachmentToObject(attachment, this);
		// Any error recorded on the attachment is passed on to the upload status for the UI.
		fileUploadInformation.setErrorMessage(attachment.getError());
		getAttachments().add(attachment);
		
		// setting up the javascript call
		JSONObject jsObj = new JSONObject();
		try {
			// org.json's append wraps each value in an array, so the script receives one-element
			// arrays rather than plain values.
			jsObj.append("attachmentName", HTMLEncoding.encodeJavaScript(attachment.getName()));
			jsObj.append("attachmentUrl", HTMLEncoding.encodeHTMLIgnore(attachment.getHyperlink()));
			jsObj.append("attachmentSize", SizeUtils.bytesToDisplaySize(attachment.getFileContents().length));
			jsObj.append("attachmentUid", attachment.getUID());
			jsObj.append("attachmentId", attachment.getID());
		} catch (JSONException e) {}
		String jsParam = jsObj.toString();
		
		// The UI runs this script function once the upload ends, passing it the JSON text below.
		fileUploadInformation.setRunJavaScriptWhenDone("updateLicensedSoftwareLicenseAttachments");
		fileUploadInformation.setJavascriptParameter(jsParam);
	}
	
	/* View Support */
	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", id);
		// Only the ID and this license's own name go into the description.
		description.addAttribute("Name", name, false);
		return description.toString();
	}
}
