/*
 * Moves PurchasingInformation between inventory objects and the purchasing_information table, and
 * into XML output. Both database methods map the target object's runtime type to the id column
 * that links a row to it, then delete that target's rows. enterPurchasingInformation follows the
 * delete with an insert of the given values, so saving replaces rows rather than adding to them.
 * Both skip a target whose id is -1, and both log any exception instead of throwing it.
 * addPurchasingToXML writes the same values as display strings under fixed FIELD_ element names.
 */
package com.pelreren.jss.objects.inventory;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computermanagementframework.peripheral.Peripheral;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareLicense;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.EnrollmentProfile;
import com.pelreren.jss.objects.streamlinedenrollment.computer.ComputerPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.sql.PreparedStatement;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PurchasingInformationHelper {
    private static Logger jamfLog = Logger.getLogger(PurchasingInformationHelper.class);

    /**
     * Example: a Computer with id 42 runs the delete with computer_id=42, then the insert with 42
     * in the first placeholder, so after both succeed that computer has only the new row.
     */
    public static void enterPurchasingInformation(PurchasingInformation pi, CRUDObject targetObject) {
        // if there's no id, just quit
        if (targetObject.getID() == -1)
            return;
        jamfLog.debug("Entering Purchasing Information...");

        PreparedStatement ps = null;
        try {
            String target_field = "";
            // The instanceof chain picks the foreign-key column, and the first type that matches
            // decides it.
            if (targetObject instanceof Computer) {
                target_field = "computer_id";
            } else if (targetObject instanceof MobileDevice) {
                target_field = "mobile_device_id";
            } else if (targetObject instanceof LicensedSoftwareLicense) {
                target_field = "software_license_id";
            } else if (targetObject instanceof Peripheral) {
                target_field = "peripheral_id";
            } else if (targetObject instanceof EnrollmentProfile) {
                target_field = "enrollment_profile_id";
            } else if (targetObject instanceof MobileDevicePrestage) {
                target_field = "mobile_device_prestage_id";
            } else if (targetObject instanceof ComputerPrestage) {
                target_field = "computer_dep_prestage_id";
            }

            // Only the column name is joined into the SQL text, and it comes from the fixed list
            // above; the id goes through a placeholder.
            String STATEMENT_DELETE = "DELETE FROM purchasing_information WHERE " + target_field + "=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, targetObject.getID());
            DataSource.execute(ps);

            // The column list follows the order in which the thirteen placeholders are filled
            // below, so reordering it means changing the setter indexes too.
            String STATEMENT_INSERT = new StringBuilder().append("INSERT INTO purchasing_information (")
                    .append(target_field).append(", purchased, leased, po_number, ")
                    .append("po_date_epoch, vendor, warranty_date_epoch, applecare_id, ")
                    .append("lease_date_epoch, purchase_price,")
                    .append("life_expectancy, purchasing_account, purchasing_contact) ")
                    .append("VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();
            ps = DataSource.prepareStatementForExecute(STATEMENT_INSERT);
            ps.setInt(1, targetObject.getID());
            // Flags are stored as 1 or 0, which the ResultSet constructor reads back with == 1.
            ps.setInt(2, pi.isPurchased() ? 1 : 0);
            ps.setInt(3, pi.isLeased() ? 1 : 0);
            ps.setString(4, pi.getPoNumber());
            // Calendar.getTime gives a Date, and Date.getTime gives its epoch milliseconds, the
            // unit the *_epoch columns are read back in.
            ps.setLong(5, pi.getPoDate().getTime().getTime());
            ps.setString(6, pi.getVendor());
            ps.setLong(7, pi.getWarrantyDate().getTime().getTime());
            ps.setString(8, pi.getAppleCareID());
            ps.setLong(9, pi.getLeaseDate().getTime().getTime());
            ps.setString(10, pi.getPurchasePrice());
            ps.setInt(11, pi.getLifeExpectancy());
            ps.setString(12, pi.getPurchasingAccount());
            ps.setString(13, pi.getPurchasingContact());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            // Closes the statement held in ps at this point, whether or not execution threw.
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Runs the same type-to-column mapping and delete as enterPurchasingInformation but no insert,
     * so the target ends with no purchasing row.
     */
    public static void clearPurchasingInformation(CRUDObject targetObject) {
        // if there's no id, just quit
        if (targetObject.getID() == -1)
            return;
        jamfLog.debug("Clearing Purchasing Information...");

        PreparedStatement ps = null;
        try {
            String target_field = "";
            if (targetObject instanceof Computer) {
                target_field = "computer_id";
            } else if (targetObject instanceof MobileDevice) {
                target_field = "mobile_device_id";
            } else if (targetObject instanceof LicensedSoftwareLicense) {
                target_field = "software_license_id";
            } else if (targetObject instanceof Peripheral) {
                target_field = "peripheral_id";
            } else if (targetObject instanceof EnrollmentProfile) {
                target_field = "enrollment_profile_id";
            } else if (targetObject instanceof MobileDevicePrestage) {
                target_field = "mobile_device_prestage_id";
            } else if (targetObject instanceof ComputerPrestage) {
                target_field = "computer_dep_prestage_id";
            }

            String STATEMENT_DELETE = "DELETE FROM purchasing_information WHERE " + target_field + "=?";
            ps = DataSource.prepareStatementForExecute(STATEMENT_DELETE);
            ps.setInt(1, targetObject.getID());
            DataSource.execute(ps);
        } catch (Exception e) {
            jamfLog.error(e, e);
        } finally {
            DataSource.closeStatement(ps);
        }
    }

    /**
     * Appends eleven child elements to root in fixed order. Only isPurchased chooses the first
     * label, and the three dates are formatted by DateUtils.getDisplayDate, which receives the
     * request.
     */
    public static void addPurchasingToXML(PurchasingInformation pi, Document xmldoc, Element root,
            HttpServletRequest request) {
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PURCHASED_OR_LEASED",
                pi.isPurchased() ? "Purchased" : "Leased");
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PO_NUMBER", pi.getPoNumber());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PO_DATE", DateUtils.getDisplayDate(pi.getPoDate(), request));
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_VENDOR", pi.getVendor());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_WARRANTY_EXPIRES",
                DateUtils.getDisplayDate(pi.getWarrantyDate(), request));
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_APPLE_CARE_ID", pi.getAppleCareID());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_LEASE_EXPIRES",
                DateUtils.getDisplayDate(pi.getLeaseDate(), request));
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PURCHASE_PRICE", pi.getPurchasePrice());
        // Uses the display form, so a life expectancy of 0 gives an empty element and 3 gives "3
        // years".
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_LIFE_EXPECTANCY", pi.getLifeExpectancyDisplay());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PURCHASING_ACCOUNT", pi.getPurchasingAccount());
        XMLUtils.addElementToDocument(xmldoc, root, "FIELD_PURCHASING_CONTACT", pi.getPurchasingContact());
    }
}
