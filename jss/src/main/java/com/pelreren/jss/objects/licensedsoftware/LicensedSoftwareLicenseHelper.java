package com.pelreren.jss.objects.licensedsoftware;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachmentassignment.AttachmentAssignment;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformationHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.spring.SpringBridge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Database access for software licenses. Every failure is logged and not thrown.
 */
public class LicensedSoftwareLicenseHelper extends CRUDHelper<LicensedSoftwareLicense> {
	private static Logger jamfLog = Logger.getLogger(LicensedSoftwareLicenseHelper.class);
	
	public LicensedSoftwareLicenseHelper() {
		super(new LicensedSoftwareLicense());
	}
	
	/* Database Methods */
	
	/** Creates a new licensed software license in the SQL database with the specified parent object.
	 * 
	 * @param ls licensed software license to create
	 * @return True if the object has been created
	 */
	@Override
	protected boolean create(LicensedSoftwareLicense ls) { // Insert the record
		
		PreparedStatement ps = null;
		try {
			// compose sql STATEMENT_INSERT
			String STATEMENT_INSERT = "INSERT INTO software_licenses () VALUES ()";
			ps = DataSource.prepareStatementForAutoID(STATEMENT_INSERT);
			ls.setID(DataSource.executeInsertAndReturnAutoID(ps));
			
			if (!update(ls))
				return false;
			
			// Attachments uploaded before the license had an id were assigned with object_id -1;
			// these are moved to the new id. Any other unsaved license of type 10 with pending
			// uploads is picked up too.
			String SQL_STRING = "UPDATE attachment_assignments SET object_id = ? WHERE object_type = 10 AND object_id = -1";
			ps = DataSource.prepareStatementForExecute(SQL_STRING);
			ps.setInt(1, ls.getID());
			DataSource.execute(ps);
			
		} catch (Exception e) {
			jamfLog.error(e, e);
			// Returns false when the insert or update fails.
			return false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return true;
	}
	
	/** Retrieves a Licensed Software License from the SQL database.
	 * 
	 * @param id ID of the license
	 * @return null if the license cannot be retrieved; a LicensedSoftwareLicense object otherwise
	 */
	@Override
	protected LicensedSoftwareLicense read(int id) {
		// Check, and then load, the given license
		// If this is unable to load the license, return 'null'.
		
		LicensedSoftwareLicense lsl = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			// compose sql
			String STATEMENT_SELECT = "SELECT * FROM software_licenses WHERE software_license_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			ps.setInt(1, id);
			rs = DataSource.executeQuery(ps);
			// got any results?
			if (rs.next()) {
				// A missing id leaves lsl null, which is returned. An exception gives null as
				// well.
				lsl = new LicensedSoftwareLicense(rs);
			}
		} catch (Exception e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
		// and look up the purchasing information
		if (lsl != null) {
			// Attachments are not loaded here; lookupAttachments must be called on its own.
			lookupPurchasingInformation(lsl);
		}
		
		return lsl;
	}
	
	/** Retrieves all FileAttachments assigned to this LicensedSoftwareLicense.
	 *
	 * @param lsl LicensedSoftwareLicense
	 */
	protected static void lookupAttachments(LicensedSoftwareLicense lsl) {
		AttachmentAssignment[] attachmentAssignments = SpringBridge.beans().getAttachmentAssignmentHelper()
				.lookupAttachmentAssignmentsByObjectIdAndObjectType(lsl.getID(), "10");
		for (AttachmentAssignment attachmentAssignment : attachmentAssignments) {
			FileAttachment fileAttachment = SpringBridge.beans().getFileAttachmentHelper().getFileAttachmentFromAssignment(attachmentAssignment);
			lsl.getAttachments().add(fileAttachment);
		}
	}
	
	/** Retrieves the purchasing information for this LicensedSoftwareLicense.
	 * 
	 * @param lsl
	 */
	protected static void lookupPurchasingInformation(LicensedSoftwareLicense lsl) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// compose sql STATEMENT_SELECT
			String STATEMENT_SELECT = "SELECT * FROM purchasing_information WHERE software_license_id=?";
			ps = DataSource.prepareStatementForExecuteQuery(STATEMENT_SELECT);
			ps.setInt(1, lsl.getID());
			rs = DataSource.executeQuery(ps);
			
			// got any results?
			if (rs.next())
				lsl.setPurchasingInformation(new PurchasingInformation(rs));
		} catch (Exception e) {
			jamfLog.error(e, e);
		} finally {
			DataSource.closeResultSet(ps, rs);
		}
	}
	
	/** Updates a LicensedSoftwareLicense in the SQL database.
	 *
	 * @param lsl LicensedSoftwareLicense to update
	 * @return True if the object was updated
	 */
	@Override
	protected boolean update(LicensedSoftwareLicense lsl) {
		PreparedStatement ps = null;
		try {
			// compose sql STATEMENT_UPDATE nicely
			String STATEMENT_UPDATE = "UPDATE software_licenses SET licensed_software_id=?, serial_number_1=?, serial_number_2=?, " +
					"organization_name=?, registered_to=?, license_type=?, license_count=?, notes=? " +
					"WHERE software_license_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_UPDATE);
			// Writes the parent id as it stands; an unset parent stores -1.
			ps.setInt(1, lsl.getParentID());
			ps.setString(2, lsl.getSerialNumber1());
			ps.setString(3, lsl.getSerialNumber2());
			ps.setString(4, lsl.getOrganizationName());
			ps.setString(5, lsl.getRegisteredTo());
			ps.setString(6, lsl.getLicenseType());
			ps.setInt(7, lsl.getLicenseCount());
			ps.setString(8, lsl.getNotes());
			ps.setInt(9, lsl.getID());
			
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error(e, e);
			return false;
		} finally {
			DataSource.closeStatement(ps);
		}
		
		// attach the purchasing information
		PurchasingInformationHelper.enterPurchasingInformation(lsl.getPurchasingInformation(), lsl);
		return true;
	}
	
	/** Deletes a license.
	 * 
	 * @param lsl LicensedSoftwareLicense to delete
	 * @return True if the object was deleted
	 */
	@Override
	protected boolean delete(LicensedSoftwareLicense lsl) {
		PreparedStatement ps = null;
		try {
			// compose sql STATEMENT_DELETE nicely
			String STATEMENT_DELETE = "DELETE FROM software_licenses WHERE software_license_id=?";
			ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
			ps.setInt(1, lsl.getID());
			// Only the license row is removed here; this method does not touch purchasing
			// information or attachment assignments.
			DataSource.execute(ps);
		} catch (Exception e) {
			jamfLog.error(e, e);
			return false;
		} finally {
			DataSource.closeStatement(ps);
		}
		return true;
	}
	
	/** Returns a list of select options for the license types.
	 * 
	 * @return SelectOptions for this list.
	 */
	public static InputField.SelectOptions getLicenseTypeAsSelectOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		// Perpetual and Annual are left out; they are offered by the purchasing list below.
		options.addOption(LicensedSoftwareLicense.LICENSE_TYPE_STANDARD);
		options.addOption(LicensedSoftwareLicense.LICENSE_TYPE_CONCURRENT);
		options.addOption(LicensedSoftwareLicense.LICENSE_TYPE_SITE_LICENSE);
		return options;
	}
	
	/** Returns a list of select options for the purchasing license types.
	 * 
	 * @return SelectOptions for this list of purchasing types.
	 */
	public static InputField.SelectOptions getLicenseTypePurchasingAsSelectOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(LicensedSoftwareLicense.LICENSE_TYPE_PERPETUAL);
		options.addOption(LicensedSoftwareLicense.LICENSE_TYPE_ANNUAL);
		return options;
	}
	
	@Override
	public List<FreqWrapper> getFrequencyDistributionMetric() {
		// Returns null, not an empty list, so callers must check for null.
		return null;
	}
}
