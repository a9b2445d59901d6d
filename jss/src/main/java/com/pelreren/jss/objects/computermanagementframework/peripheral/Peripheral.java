/*
 * Holds one peripheral record and feeds it to persistence, file upload and XML-style API input.
 * The record holds a type name, seven generic string slots, two bar codes, purchasing and location
 * data, an optional parent computer and a user. Records come either from a SQL row through the
 * ResultSet constructor or from an API payload of nested XMLObjectPair lists. set_peripheral walks
 * that payload and hands its sections to set_general, set_fields/set_field, set_attachments and an
 * APIScopeSiteUtils helper; each returns an empty string on success or the first error message.
 * Storage goes through a new PeripheralHelper per call, and public Comparator fields with matching
 * sortBy methods order lists of peripherals in place.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.UserCapable;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.Pair;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Site-aware CRUD object whose privileges follow those of Computer (set in init). Here -1 marks an
 * unset id, location or parent computer, and empty strings are the defaults for text.
 */
public class Peripheral extends CRUDObject implements Cloneable, UserCapable {

    /**
     * Only getCopy writes to this logger, when cloning fails.
     */
    private static Logger jamfLog = Logger.getLogger(Peripheral.class);
    
    /**
     * Stays -1 until set from a database row or by setID; read() passes this value to the helper.
     */
    private int                             id                      = -1;
    /**
     * getName does not read this field, since it returns field_0; this value is what
     * getObjectDescription prints as Name.
     */
    private String                          name                    = "";
    /**
     * Type name; getPeripheralType matches it case-sensitively against PeripheralType names, while
     * CompareType sorts on it ignoring case.
     */
    private String                          type                    = "";
    /**
     * Not filled by the ResultSet constructor; only setPeripheralTypeID changes it.
     */
    private int                             peripheralTypeID        = -1;
    /**
     * Seven generic slots, reachable by index through getField/setField; field_0 is also the value
     * getName returns.
     */
    private String                          field_0                 = "";
    private String                          field_1                 = "";
    private String                          field_2                 = "";
    private String                          field_3                 = "";
    private String                          field_4                 = "";
    private String                          field_5                 = "";
    private String                          field_6                 = "";
    private String                          barCode1                = "";
    private String                          barCode2                = "";
    /**
     * Replaced as a whole by setPurchasingInformation, whereas set_peripheral edits this existing
     * instance in place through dsu.
     */
    private PurchasingInformation           purchasingInformation   = new PurchasingInformation();
    private int                             locationID              = -1;
    private LocationInformation             locationInformation     = new LocationInformation();
    /**
     * -1 means no parent computer, which hasComputer reports as false; set_general accepts "-1"
     * explicitly to set it.
     */
    private int                             parentComputerID        = -1;
    private User                            user                    = new User();
    private String                          parentComputerName      = "";

    public Peripheral() {
        init();
    }

    /**
     * Maps one row by column name, reading only the id, type, the seven field columns and both bar
     * codes. Peripheral type ID, location, purchasing, parent computer and user keep their
     * defaults. A SQL NULL column comes back from getString as null and is stored as null, not as
     * the empty default.
     */
    public Peripheral(ResultSet rs) throws SQLException {
        init();

        setID(rs.getInt("peripheral_id"));
        // The name is cleared rather than read from a column; getName still reports field_0.
        setName("");
        setType(rs.getString("type"));
        setField_0(rs.getString("field_0"));
        setField_1(rs.getString("field_1"));
        setField_2(rs.getString("field_2"));
        setField_3(rs.getString("field_3"));
        setField_4(rs.getString("field_4"));
        setField_5(rs.getString("field_5"));
        setField_6(rs.getString("field_6"));
        setBarCode1(rs.getString("bar_code_1"));
        setBarCode2(rs.getString("bar_code_2"));
    }

    /**
     * Called by both constructors. It makes access checks use Computer's privileges, marks the
     * object as site-aware and sets the singular and plural display labels.
     */
    @Override
    protected void init() {
        setInheritPrivilegesFromObject(new Computer());
        siteAware = true;
        humanReadableName = "Peripheral";
        humanReadableNamePlural = "Peripherals";
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    /**
     * Returns field_0, not the name field, so setName has no effect on this result.
     */
    @Override
    public String getName() {
        return field_0;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_PERIPHERAL;
    }

    public void setPeripheralTypeID(int value) {
        peripheralTypeID = value;
    }

    public void setType(String value) {
        type = value;
    }

    public void setField_0(String value) {
        field_0 = value;
    }

    public void setField_1(String value) {
        field_1 = value;
    }

    public void setField_2(String value) {
        field_2 = value;
    }

    public void setField_3(String value) {
        field_3 = value;
    }

    public void setField_4(String value) {
        field_4 = value;
    }

    public void setField_5(String value) {
        field_5 = value;
    }

    public void setField_6(String value) {
        field_6 = value;
    }
    
    public void setPurchasingInformation(PurchasingInformation purchasingInformation) {
        this.purchasingInformation = purchasingInformation;
    }

    public void setBarCode1(String value) {
        barCode1 = value;
    }

    public void setBarCode2(String value) {
        barCode2 = value;
    }

    public void setParentComputerID(int value) {
        parentComputerID = value;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    public void setParentComputerName(String value) {
        parentComputerName = value;
    }

    public int getPeripheralTypeID() { 
        return peripheralTypeID;
    }
    
    
    
    /**
     * Linear scan for the first type whose name equals this.type exactly, with case mattering.
     * With no match, or a null type, it returns a new default PeripheralType, so callers never
     * receive null.
     */
    public PeripheralType getPeripheralType(List<PeripheralType> peripheralTypes) {  
        for (int cnt = 0; cnt < peripheralTypes.size(); cnt++) {
            if (peripheralTypes.get(cnt).getName().equals(type)) {
                return peripheralTypes.get(cnt);
            }
        }
        return new PeripheralType();
    }
    
    
    
    public String getType() { 
        return type;
    }
    
    public String getField_0() { 
        return field_0;
    }
    
    public String getField_1() { 
        return field_1;
    }
    
    public String getField_2() { 
        return field_2;
    }
    
    public String getField_3() { 
        return field_3;
    }
    
    public String getField_4() { 
        return field_4;
    }
    
    public String getField_5() { 
        return field_5;
    }
    
    public String getField_6() { 
        return field_6;
    }
    
    /**
     * Maps index 0..6 to field_0..field_6; any other index, such as -1 or 7, yields an empty
     * string rather than an exception.
     */
    public String getField(int index) {
        if (index == 0) return field_0;
        if (index == 1) return field_1;
        if (index == 2) return field_2;
        if (index == 3) return field_3;
        if (index == 4) return field_4;
        if (index == 5) return field_5;
        if (index == 6) return field_6;
        return "";
    }
    
    /**
     * Out-of-range indexes are ignored without error; for example setField(7, "x") changes
     * nothing.
     */
    public void setField(int index, String value) {
        if (index == 0) field_0 = value; else
        if (index == 1) field_1 = value; else
        if (index == 2) field_2 = value; else
        if (index == 3) field_3 = value; else
        if (index == 4) field_4 = value; else
        if (index == 5) field_5 = value; else
        if (index == 6) field_6 = value; 
    }
    
    public int getLocationID() { 
        return locationID;
    }
    
    public void setLocationID(int locationID) { 
        this.locationID = locationID;
    }    
    
    public LocationInformation getLocationInformation() {
        return locationInformation;
    }

    public void setLocationInformation(LocationInformation locationInformation) {
        this.locationInformation = locationInformation;
    }
    
    public PurchasingInformation getPurchasingInformation() {
        return purchasingInformation;
    }
    
    public String getBarCode1() {
        return barCode1;
    }
        
    public String getBarCode2() {
        return barCode2;
    }
    
    public int getParentComputerID() {
        return parentComputerID;
    }
        
    @Override
    public User getUser() {
        return user;
    }
    
    /**
     * Tests only the -1 sentinel, so any other value counts as having a computer, whether or not
     * such a computer is stored.
     */
    public boolean hasComputer() {
        if (parentComputerID == -1) return false;
        return true;
    }

    public String getParentComputerName() {
        return parentComputerName;
    }
    
    
    /**
     * Name/value pairs from an API payload. set_fields swaps in a new list before filling it, so
     * earlier entries are dropped, not merged.
     */
    private List<Pair<String, String>>      peripheralTypeFields    = new ArrayList<>();
    
    public List<Pair<String, String>> getPeripheralTypeFields() {
        return peripheralTypeFields;
    }

    public void setPeripheralTypeFields(List<Pair<String, String>> peripheralTypeFields) {
        this.peripheralTypeFields = peripheralTypeFields;
    }

    /**
     * Installs a new list instead of clearing in place, so a list obtained earlier through
     * getPeripheralTypeFields keeps its old contents.
     */
    public void clearPeripheralTypeFields() {
        setPeripheralTypeFields(new ArrayList<>());
    }        
    
    

    
    /**
     * The comparators are public instance fields that ignore their own instance and only cast
     * their arguments, so any Peripheral can sort any list. A non-Peripheral element throws
     * ClassCastException, and a null key, such as one loaded from a SQL NULL column, makes
     * compareToIgnoreCase throw NullPointerException.
     */
    public Comparator<Object> CompareType = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral p1 = (Peripheral) element1;
            Peripheral p2 = (Peripheral) element2;
            return p1.getType().compareToIgnoreCase(p2.getType());
        }
    };
    
    /**
     * Sorts the given list in place and returns the same list object; every sortBy method follows
     * this pattern. Collections.sort is stable, so peripherals with equal keys keep their prior
     * relative order.
     */
    public List<Peripheral> sortByType(List<Peripheral> peripherals) {        
        Collections.sort(peripherals, CompareType);
        return peripherals;
    }
    
    
    /**
     * Each field-slot comparator compares one slot case-insensitively, so "abc" and "ABC" tie and
     * keep their input order.
     */
    public Comparator<Object> CompareField0 = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral p1 = (Peripheral) element1;
            Peripheral p2 = (Peripheral) element2;
            return p1.getField_0().compareToIgnoreCase(p2.getField_0());
        }
    };
    
    public List<Peripheral> sortByField0(List<Peripheral> peripherals) {        
        Collections.sort(peripherals, CompareField0);
        return peripherals;
    }
    
    public Comparator<Object> CompareField1 = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral p1 = (Peripheral) element1;
            Peripheral p2 = (Peripheral) element2;
            return p1.getField_1().compareToIgnoreCase(p2.getField_1());
        }
    };
    
    public List<Peripheral> sortByField1(List<Peripheral> peripherals) {        
        Collections.sort(peripherals, CompareField1);
        return peripherals;
    }
    
    public Comparator<Object> CompareField2 = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral p1 = (Peripheral) element1;
            Peripheral p2 = (Peripheral) element2;
            return p1.getField_2().compareToIgnoreCase(p2.getField_2());
        }
    };
    
    public List<Peripheral> sortByField2(List<Peripheral> peripherals) {        
        Collections.sort(peripherals, CompareField2);
        return peripherals;
    }
    
    
    
    public Comparator<Object> CompareField3 = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral p1 = (Peripheral) element1;
            Peripheral p2 = (Peripheral) element2;
            return p1.getField_3().compareToIgnoreCase(p2.getField_3());
        }
    };
    
    public List<Peripheral> sortByField3(List<Peripheral> peripherals) {        
        Collections.sort(peripherals, CompareField3);
        return peripherals;
    }
    
    public Comparator<Object> CompareField4 = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral p1 = (Peripheral) element1;
            Peripheral p2 = (Peripheral) element2;
            return p1.getField_4().compareToIgnoreCase(p2.getField_4());
        }
    };
    
    public List<Peripheral> sortByField4(List<Peripheral> peripherals) {        
        Collections.sort(peripherals, CompareField4);
        return peripherals;
    }
    
    public Comparator<Object> CompareField5 = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral p1 = (Peripheral) element1;
            Peripheral p2 = (Peripheral) element2;
            return p1.getField_5().compareToIgnoreCase(p2.getField_5());
        }
    };
    
    public List<Peripheral> sortByField5(List<Peripheral> peripherals) {        
        Collections.sort(peripherals, CompareField5);
        return peripherals;
    }
    
    
    public Comparator<Object> CompareField6 = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral p1 = (Peripheral) element1;
            Peripheral p2 = (Peripheral) element2;
            return p1.getField_6().compareToIgnoreCase(p2.getField_6());
        }
    };
    
    public List<Peripheral> sortByField6(List<Peripheral> peripherals) {        
        Collections.sort(peripherals, CompareField6);
        return peripherals;
    }
    
    
    /**
     * Orders by the purchased flag alone, false before true. Two purchased items compare 0, while
     * a non-purchased one against a purchased one gives -1, so non-purchased peripherals sort
     * first.
     */
    public Comparator<Object> ComparePurchasedLeased = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            PurchasingInformation pi1 = ((Peripheral) element1).getPurchasingInformation();
            PurchasingInformation pi2 = ((Peripheral) element2).getPurchasingInformation();
            if (pi1.isPurchased() == pi2.isPurchased()) return 0;
            if (pi1.isPurchased()) return 1;
            return -1;
        }
    };

    public List<Peripheral> sortByPurchasedLeased(List<Peripheral> peripherals) {
        Collections.sort(peripherals, ComparePurchasedLeased);
        return peripherals;
    }
    
    
    /**
     * Case-insensitive on the PO number; a null PO number on either side throws
     * NullPointerException.
     */
    public Comparator<Object> ComparePoNumber = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            PurchasingInformation pi1 = ((Peripheral) element1).getPurchasingInformation();
            PurchasingInformation pi2 = ((Peripheral) element2).getPurchasingInformation();
            return pi1.getPoNumber().compareToIgnoreCase(pi2.getPoNumber());
        }
    };

    public List<Peripheral> sortByPoNumber(List<Peripheral> peripherals) {
        Collections.sort(peripherals, ComparePoNumber);
        return peripherals;
    }
    
    
    /**
     * Uses compareTo, not compareToIgnoreCase, so the order is the natural order of whatever
     * getPoDate returns; the warranty and lease comparators below work the same way.
     */
    public Comparator<Object> ComparePoDate = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            PurchasingInformation pi1 = ((Peripheral) element1).getPurchasingInformation();
            PurchasingInformation pi2 = ((Peripheral) element2).getPurchasingInformation();
            return pi1.getPoDate().compareTo(pi2.getPoDate());
        }
    };

    public List<Peripheral> sortByPoDate(List<Peripheral> peripherals) {
        Collections.sort(peripherals, ComparePoDate);
        return peripherals;
    }
    
    
    public Comparator<Object> CompareVendor = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            PurchasingInformation pi1 = ((Peripheral) element1).getPurchasingInformation();
            PurchasingInformation pi2 = ((Peripheral) element2).getPurchasingInformation();
            return pi1.getVendor().compareToIgnoreCase(pi2.getVendor());
        }
    };

    public List<Peripheral> sortByVendor(List<Peripheral> peripherals) {
        Collections.sort(peripherals, CompareVendor);
        return peripherals;
    }
    
    
    public Comparator<Object> CompareWarranty = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            PurchasingInformation pi1 = ((Peripheral) element1).getPurchasingInformation();
            PurchasingInformation pi2 = ((Peripheral) element2).getPurchasingInformation();
            return pi1.getWarrantyDate().compareTo(pi2.getWarrantyDate());
        }
    };

    public List<Peripheral> sortByWarranty(List<Peripheral> peripherals) {
        Collections.sort(peripherals, CompareWarranty);
        return peripherals;
    }
      
    
    public Comparator<Object> CompareLease = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            PurchasingInformation pi1 = ((Peripheral) element1).getPurchasingInformation();
            PurchasingInformation pi2 = ((Peripheral) element2).getPurchasingInformation();
            return pi1.getLeaseDate().compareTo(pi2.getLeaseDate());
        }
    };

    public List<Peripheral> sortByLease(List<Peripheral> peripherals) {
        Collections.sort(peripherals, CompareLease);
        return peripherals;
    }
    
    
    public Comparator<Object> CompareAppleCareID = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            PurchasingInformation pi1 = ((Peripheral) element1).getPurchasingInformation();
            PurchasingInformation pi2 = ((Peripheral) element2).getPurchasingInformation();
            return pi1.getAppleCareID().compareToIgnoreCase(pi2.getAppleCareID());
        }
    };
    
    public List<Peripheral> sortByAppleCareID(List<Peripheral> peripherals) {
        Collections.sort(peripherals, CompareAppleCareID);
        return peripherals;
    }
       
    
    
    /**
     * Reads the same getter with the same case-insensitive comparison as CompareAppleCareID, so
     * sortByOsAppleCareID and sortByAppleCareID produce the same order.
     */
    public Comparator<Object> CompareOsAppleCareID = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            PurchasingInformation pi1 = ((Peripheral) element1).getPurchasingInformation();
            PurchasingInformation pi2 = ((Peripheral) element2).getPurchasingInformation();
            return pi1.getAppleCareID().compareToIgnoreCase(pi2.getAppleCareID());
        }
    };
    
    public List<Peripheral> sortByOsAppleCareID(List<Peripheral> peripherals) {
        Collections.sort(peripherals, CompareOsAppleCareID);
        return peripherals;
    }
    
    
    /**
     * Counter raised by addMatch and never reset in this class; CompareMatches ranks peripherals
     * by it.
     */
    private int         matches                 = 0;
    
    public void addMatch() {
    matches++;
    }
    public int getMatches() {
        return matches;
    }
    
    /**
     * Descending by match count. For counts 5 and 2, c2 - c1 gives 2 - 5 = -3, so the peripheral
     * with 5 matches sorts first.
     */
    public Comparator<Object> CompareMatches = new Comparator<Object>() {

        @Override
        public int compare(Object element1, Object element2) {
            Peripheral c1 = (Peripheral) element1;
            Peripheral c2 = (Peripheral) element2;
            return c2.getMatches() - c1.getMatches();
        }
    };

    public List<Peripheral> sortByMatches(List<Peripheral> peripherals) {
        Collections.sort(peripherals, CompareMatches);
        return peripherals;
    }
    
    
 
    
    /**
     * Starts empty, and setAttachments replaces the whole list reference; uploadFile links
     * attachments through the helper rather than adding them to this list.
     */
    private List<FileAttachment> attachments = new ArrayList<FileAttachment>();

    public List<FileAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<FileAttachment> attachments) {
        this.attachments = attachments;
    }
    
    
    /**
     * Each CRUD call builds a fresh PeripheralHelper and passes this object plus the acting
     * account; the boolean is the helper's result.
     */
    @Override
    public boolean create(Account user) {
        return new PeripheralHelper().create(this, user);
    }

    /**
     * Looks up by the current id and returns the helper's object; this instance itself is not
     * filled in.
     */
    @Override
    public CRUDObject read(Account user) {
        return new PeripheralHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new PeripheralHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new PeripheralHelper().delete(this, user);
    }

    /**
     * Wraps the uploaded item in a FileAttachment and stores it through the Spring-managed helper
     * with a null account. Only then does it link the attachment to this peripheral. Failures are
     * not thrown; whatever the attachment reports from getError is copied into the upload stats
     * for the caller.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        FileAttachment attachment = new FileAttachment(fileItem);
        FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
        fileAttachmentHelper.create(attachment, null);
        fileAttachmentHelper.assignAttachmentToObject(attachment, this);

        fileUploadInformation.setErrorMessage(attachment.getError());
    }

    /**
     * Lists ID, the name field (not field_0) and site, passing the html flag to the writer to
     * choose the output form.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Site", getSite());

        return description.toString();
    }
    
    

    /**
     * Shared by set_peripheral and set_general for the location, purchasing and site sections. It
     * writes them into this object's own LocationInformation, PurchasingInformation and site.
     */
    APIScopeSiteUtils       dsu = new APIScopeSiteUtils();
    
    /**
     * Returns a clone; if cloning throws, the error is logged and a new default Peripheral is
     * returned, so callers always get a non-null object.
     */
    @Override
    public Peripheral getCopy() {
        Peripheral p = new Peripheral();
        try {
            p = (Peripheral) this.clone();
        } catch (CloneNotSupportedException e) {
            jamfLog.error("Peripheral getCopy exception: " + e);
        }
        return p;
    }    
    
 
    /**
     * Entry point for API input: walks top-level sections and ignores unknown names. The loop
     * stops at the first non-blank result, which is returned as the error, and an empty string
     * means success. Sections are applied as they arrive, so sections before a failing one stay
     * changed.
     */
    public String set_peripheral(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("general".equals(fieldName)) {
                    // The unchecked casts expect each section's value to be a nested list; a plain
                    // string makes the cast throw, which the catch below turns into a message.
                    worked = set_general((List<XMLObjectPair>) fieldValue);
                } else if ("location".equals(fieldName)) {
                    worked = dsu.set_location(getLocationInformation(), (List<XMLObjectPair>) fieldValue);
                } else if ("purchasing".equals(fieldName)) {
                    worked = dsu.set_purchasing(getPurchasingInformation(), (List<XMLObjectPair>) fieldValue);                    
                } else if ("attachments".equals(fieldName)) {
                    worked = set_attachments((List<XMLObjectPair>) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) { break; }
            } catch (Exception e) {
                // This message does not end the loop by itself. The next element's check sees it
                // and stops, unless a later recognised section first overwrites it with its own
                // result; on the last element it is returned as is.
                worked = "Problem with peripheral";
            }
        }
        return worked;
    }    
    
    
    /**
     * Applies the general section element by element. Bar codes and type are assigned directly,
     * fields and site delegate and may return an error, and any other name, including id, changes
     * nothing.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("id".equals(fieldName)) {
                    
                    // *** read-only ***;
                    
                } else if ("bar_code_1".equals(fieldName)) {
                    setBarCode1((String)fieldValue);                    
                } else if ("bar_code_2".equals(fieldName)) {
                    setBarCode2((String)fieldValue);
                } else if ("type".equals(fieldName)) {
                    setType((String)fieldValue);
                } else if ("fields".equals(fieldName)) {
                    worked = set_fields((List<XMLObjectPair>) fieldValue);
                } else if ("site".equals(fieldName)) {
                    worked = dsu.set_site(this, (List<XMLObjectPair>) fieldValue);
                } else if ("computer_id".equals(fieldName)) {
                    // A blank computer_id is skipped; the general elements after it still apply.
                    if (StringUtils.isBlank((CharSequence)fieldValue)) {
                        continue;
                    } else if (ComputerHelper.getComputerByID((String)fieldValue) == null && !fieldValue.equals("-1")) {
                        worked = "computer_id must match a computer in the JSS.";
                    } else  {
                        // A value that passes the check but is not an integer makes parseInt
                        // throw, and the catch reports "Problem with general".
                        setParentComputerID(Integer.parseInt((String)fieldValue));
                    }
                }
                if (StringUtils.isNotBlank(worked)) { break; }
            } catch (Exception e) {
                worked = "Problem with general";
            }
        }
        return worked;
    }    
    
    
    /**
     * Clears the stored pairs first, then adds one pair per field element. On the first error the
     * loop stops before adding that pair, leaving the list with only the pairs parsed before it.
     */
    public String set_fields(List<XMLObjectPair> fields) {
        String worked = "";
        clearPeripheralTypeFields();
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            
            try {
                if ("field".equals(fieldName)) {
                    Pair<String, String> f = new Pair<String, String>();
                    worked = set_field(f, (List<XMLObjectPair>) fieldValue);
                    // This break keeps an invalid pair out of the list; the second check below
                    // stops on a message left by an exception in an earlier element.
                    if (StringUtils.isNotBlank(worked)) { break; }
                    peripheralTypeFields.add(f);
                }
                if (StringUtils.isNotBlank(worked)) { break; }
            } catch (Exception e) {
                worked = "Problem with fields";
            }
        }
        return worked;
    }    
    
    
    /**
     * Collects name and value from the element's children; a repeated name or value keeps the last
     * one, and value defaults to an empty string. A blank name is an error and leaves the pair
     * untouched. After a cast failure the pair is still filled when a name is present, and the
     * failure message is still returned.
     */
    public String set_field(Pair<String, String> pair, List<XMLObjectPair> fields) {
        String worked = "";
        String name = "", value = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            
            try {
                if ("name".equals(fieldName)) {
                    name = (String)fieldValue;
                } else if ("value".equals(fieldName)) {
                    value = (String)fieldValue;
                }
            } catch (Exception e) {
                worked = "Problem with field";
            }
        }

        if (StringUtils.isBlank(name)) {
            worked = "Field name must be specified";
        } else {
            pair.setFirst(name);
            pair.setSecond(value);
        }
        return worked;
    }
    
    
    
    /**
     * Walks attachment elements and stops at the first non-blank result from set_attachment; other
     * element names are ignored.
     */
    public String set_attachments(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();

            try {
                if ("attachment".equals(fieldName)) {
                    worked = set_attachment((List<XMLObjectPair>) fieldValue);
                } 
                if (StringUtils.isNotBlank(worked)) { break; }
            } catch (Exception e) {
                worked = "Problem with attachments";
            }
        }
        return worked;
    }    
    
    
    /**
     * Reads filename and uri elements without changing this object and returns an empty string
     * unless an exception is caught.
     */
    public String set_attachment(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();

            try {
                if ("filename".equals(fieldName)) {
                    // do nothing
                } else if ("uri".equals(fieldName)) {
                    // do nothing
                }
                if (StringUtils.isNotBlank(worked)) { break; }
            } catch (Exception e) {
                worked = "Problem with attachment";
            }
        }
        return worked;
    }    
    
    

}
