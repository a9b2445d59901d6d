/*
 * Holds the purchase or lease record for an inventory item: two opposite flags for purchased
 * versus leased, order, vendor, warranty and contact strings, a price kept as text, a life
 * expectancy in whole years and three calendar dates. A row of the purchasing_information table
 * fills it through the ResultSet constructor, which turns epoch-millisecond columns into
 * calendars. The no-argument constructor keeps the field defaults instead, and isEmpty compares
 * against such an instance. The leased and purchased setters each write both flags, so the two
 * always stay opposite. Static builders supply the select choices a form uses for life expectancy
 * and for purchased or leased.
 */
package com.pelreren.jss.objects.inventory;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;

public class PurchasingInformation {
    public PurchasingInformation() {}

    /**
     * Reads the current row of rs by column name, so the cursor must already sit on a row, and a
     * missing column throws SQLException out of the constructor. getString returns null for SQL
     * NULL, so string fields can hold null after this, which is why equals and hashCode check for
     * null.
     */
    public PurchasingInformation(ResultSet rs) throws SQLException {
        this.setAppleCareID(rs.getString("applecare_id"));
        this.setPoNumber(rs.getString("po_number"));
        this.setVendor(rs.getString("vendor"));
        this.setAppleCareID(rs.getString("applecare_id"));
        this.setLeased(rs.getInt("leased") == 1);
        // setLeased and setPurchased each overwrite both flags, so this later call decides. With
        // leased=1 and purchased=0 the record ends up leased, but with leased=1 and purchased=1 it
        // ends up purchased and not leased. getInt returns 0 for SQL NULL, so a NULL column counts
        // as false.
        this.setPurchased(rs.getInt("purchased") == 1);
        // getLong returns 0 for SQL NULL, so a missing date is built from the same 0L argument the
        // field defaults use.
        this.setLeaseDate(DateUtils.getGCFromEpoch(rs.getLong("lease_date_epoch")));
        this.setPoDate(DateUtils.getGCFromEpoch(rs.getLong("po_date_epoch")));
        this.setWarrantyDate(DateUtils.getGCFromEpoch(rs.getLong("warranty_date_epoch")));
        this.setPurchasePrice(rs.getString("purchase_price"));
        // A NULL column reads as 0, which getLifeExpectancyDisplay shows as blank.
        this.setLifeExpectancy(rs.getInt("life_expectancy"));
        this.setPurchasingAccount(rs.getString("purchasing_account"));
        this.setPurchasingContact(rs.getString("purchasing_contact"));
    }

    /**
     * These defaults describe an unset record, and isEmpty compares against them, so changing any
     * default changes which objects count as empty. isPurchased starts true and isLeased false, so
     * the flags start out opposite.
     */
    private boolean isLeased = false;
    private boolean isPurchased = true;
    private String appleCareID = "";
    private String poNumber = "";
    private String vendor = "";
    private String purchasePrice = "";
    private int lifeExpectancy = 0;
    private String purchasingAccount = "";
    private String purchasingContact = "";
    private GregorianCalendar leaseDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar poDate = DateUtils.getGCFromEpoch(0L);
    private GregorianCalendar warrantyDate = DateUtils.getGCFromEpoch(0L);

    public boolean isLeased() {
        return isLeased;
    }

    /**
     * Keeps the rule that exactly one of isLeased and isPurchased is true. No setter can make both
     * true or both false.
     */
    public void setLeased(boolean isLeased) {
        this.isLeased = isLeased;
        this.isPurchased = !isLeased;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    public void setPurchased(boolean isPurchased) {
        this.isPurchased = isPurchased;
        this.isLeased = !isPurchased;
    }

    public String getAppleCareID() {
        return appleCareID;
    }

    public void setAppleCareID(String appleCareID) {
        this.appleCareID = appleCareID;
    }

    public String getPoNumber() {
        return poNumber;
    }

    public void setPoNumber(String poNumber) {
        this.poNumber = poNumber;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(String purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public int getLifeExpectancy() {
        return lifeExpectancy;
    }

    /**
     * Example: 0 gives an empty string so an unset value shows blank, 1 gives "1 year", and 4
     * gives "4 years". Any other value takes the plural branch, so -2 gives "-2 years".
     */
    public String getLifeExpectancyDisplay() {
        if (lifeExpectancy == 0) {
            return "";
        } else if (lifeExpectancy == 1) {
            return "1 year";
        }
        return "" + lifeExpectancy + " years";
    }

    public void setLifeExpectancy(int lifeExpectancy) {
        this.lifeExpectancy = lifeExpectancy;
    }

    public String getPurchasingAccount() {
        return purchasingAccount;
    }

    public void setPurchasingAccount(String purchasingAccount) {
        this.purchasingAccount = purchasingAccount;
    }

    public String getPurchasingContact() {
        return purchasingContact;
    }

    public void setPurchasingContact(String purchasingContact) {
        this.purchasingContact = purchasingContact;
    }

    public GregorianCalendar getLeaseDate() {
        return leaseDate;
    }

    /**
     * The Date and Long overloads build a fresh GregorianCalendar in the default time zone and
     * locale. GregorianCalendar.equals compares those settings as well as the instant. A null
     * argument throws NullPointerException; the Long is unboxed for setTimeInMillis.
     */
    public void setLeaseDate(Date date) {
        this.leaseDate = new GregorianCalendar();
        this.leaseDate.setTime(date);
    }

    /**
     * Stores the caller's calendar object itself, so later changes the caller makes to it also
     * change this record. getLeaseDate likewise hands out the stored object.
     */
    public void setLeaseDate(GregorianCalendar leaseDate) {
        this.leaseDate = leaseDate;
    }

    public void setLeaseDate(Long millis) {
        this.leaseDate = new GregorianCalendar();
        this.leaseDate.setTimeInMillis(millis);
    }

    public GregorianCalendar getPoDate() {
        return poDate;
    }

    /**
     * Same three overloads and the same sharing and null behavior as the lease date setters.
     */
    public void setPoDate(Date date) {
        this.poDate = new GregorianCalendar();
        this.poDate.setTime(date);
    }

    public void setPoDate(GregorianCalendar poDate) {
        this.poDate = poDate;
    }

    public void setPoDate(Long millis) {
        this.poDate = new GregorianCalendar();
        this.poDate.setTimeInMillis(millis);
    }

    public GregorianCalendar getWarrantyDate() {
        return warrantyDate;
    }

    /**
     * Same pattern again for the warranty date.
     */
    public void setWarrantyDate(Date date) {
        this.warrantyDate = new GregorianCalendar();
        this.warrantyDate.setTime(date);
    }

    public void setWarrantyDate(GregorianCalendar warrantyDate) {
        this.warrantyDate = warrantyDate;
    }

    public void setWarrantyDate(Long millis) {
        this.warrantyDate = new GregorianCalendar();
        this.warrantyDate.setTimeInMillis(millis);
    }

    /**
     * Compares all twelve fields, with null-safe checks for the strings and calendars, since the
     * ResultSet constructor or the calendar setters can store null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PurchasingInformation other = (PurchasingInformation) obj;
        if (appleCareID == null) {
            if (other.appleCareID != null)
                return false;
        } else if (!appleCareID.equals(other.appleCareID))
            return false;
        if (isLeased != other.isLeased)
            return false;
        if (isPurchased != other.isPurchased)
            return false;
        if (leaseDate == null) {
            if (other.leaseDate != null)
                return false;
        } else if (!leaseDate.equals(other.leaseDate))
            return false;
        if (lifeExpectancy != other.lifeExpectancy)
            return false;
        if (poDate == null) {
            if (other.poDate != null)
                return false;
        } else if (!poDate.equals(other.poDate))
            return false;
        if (poNumber == null) {
            if (other.poNumber != null)
                return false;
        } else if (!poNumber.equals(other.poNumber))
            return false;
        if (purchasePrice == null) {
            if (other.purchasePrice != null)
                return false;
        } else if (!purchasePrice.equals(other.purchasePrice))
            return false;
        if (purchasingAccount == null) {
            if (other.purchasingAccount != null)
                return false;
        } else if (!purchasingAccount.equals(other.purchasingAccount))
            return false;
        if (purchasingContact == null) {
            if (other.purchasingContact != null)
                return false;
        } else if (!purchasingContact.equals(other.purchasingContact))
            return false;
        if (vendor == null) {
            if (other.vendor != null)
                return false;
        } else if (!vendor.equals(other.vendor))
            return false;
        if (warrantyDate == null) {
            if (other.warrantyDate != null)
                return false;
        } else if (!warrantyDate.equals(other.warrantyDate))
            return false;
        return true;
    }

    /**
     * Mixes the same twelve fields as equals with the usual multiply-by-31 scheme, so equal
     * objects get equal hashes. 1231 and 1237 are the values Boolean.hashCode gives for true and
     * false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appleCareID == null) ? 0 : appleCareID.hashCode());
        result = prime * result + (isLeased ? 1231 : 1237);
        result = prime * result + (isPurchased ? 1231 : 1237);
        result = prime * result + ((leaseDate == null) ? 0 : leaseDate.hashCode());
        result = prime * result + lifeExpectancy;
        result = prime * result + ((poDate == null) ? 0 : poDate.hashCode());
        result = prime * result + ((poNumber == null) ? 0 : poNumber.hashCode());
        result = prime * result + ((purchasePrice == null) ? 0 : purchasePrice.hashCode());
        result = prime * result + ((purchasingAccount == null) ? 0 : purchasingAccount.hashCode());
        result = prime * result + ((purchasingContact == null) ? 0 : purchasingContact.hashCode());
        result = prime * result + ((vendor == null) ? 0 : vendor.hashCode());
        result = prime * result + ((warrantyDate == null) ? 0 : warrantyDate.hashCode());
        return result;
    }

    /**
     * Counts as empty only when every field equals a newly built default: purchased, blank
     * strings, life expectancy 0 and dates from getGCFromEpoch(0L). A single non-blank vendor or a
     * switch to leased makes it non-empty.
     */
    public boolean isEmpty() {
        return this.equals(new PurchasingInformation());
    }

    /**
     * Option values 0 to 6 match the integers kept in lifeExpectancy, with 0 paired with a blank
     * label for a value that is not set.
     */
    public static InputField.SelectOptions getLifeExpectancyOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(0, "");
        options.addOption(1, "1 Year");
        options.addOption(2, "2 Years");
        options.addOption(3, "3 Years");
        options.addOption(4, "4 Years");
        options.addOption(5, "5 Years");
        options.addOption(6, "6 Years");
        return options;
    }

    /**
     * Offers the two labels in this order; addPurchasingToXML writes the same two words for the
     * isPurchased flag.
     */
    public static InputField.SelectOptions getPurchasedLeasedOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("Purchased");
        options.addOption("Leased");
        return options;
    }
}
