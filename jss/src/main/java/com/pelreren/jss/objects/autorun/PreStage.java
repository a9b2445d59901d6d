/*
 * Holds one PreStage record: how computers get names, which computers fall in its scope, when it
 * is active, and the default department, building and purchasing data to apply. An instance is
 * built either empty, with defaults, or from one database row, where department and building IDs
 * are resolved through helpers obtained from SpringBridge. Both constructors call init first,
 * which sets the privilege names and site awareness used by CRUDObject and moves the expiration
 * date one month ahead. Create, read, update and delete each hand off to a new PreStageHelper.
 * hasComputer tests scope membership, and getRemainingRunCount measures use against the attached
 * logs.
 */
package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

public class PreStage extends CRUDObject
{

    //consts

    public static final String ASSIGN_NAMES_USING_LIST = "List of Names";
    public static final String ASSIGN_NAMES_USING_MAC_ADDRESS = "MAC Addresses";
    public static final String ASSIGN_NAMES_USING_SERIAL_NUMBER = "Serial Numbers";
    public static final String SCOPE_USING_NETWORK_SEGMENTS = "Network Segments";
    /**
     * The scope constants reuse the same strings as the naming constants, so "MAC Addresses" and
     * "Serial Numbers" mean the same thing whether they are stored in assignNamesUsing or in
     * manageScopeUsing.
     */
    public static final String SCOPE_USING_MAC_ADDRESSES = ASSIGN_NAMES_USING_MAC_ADDRESS;
    public static final String SCOPE_USING_SERIAL_NUMBERS = ASSIGN_NAMES_USING_SERIAL_NUMBER;
    //private fields
    private int id = -1;
    private String name = "";
    private boolean enabled = true;
    private String assignNamesUsing = ASSIGN_NAMES_USING_SERIAL_NUMBER;
    private String manageScopeUsing = SCOPE_USING_NETWORK_SEGMENTS;
    /**
     * Both dates start at the moment of construction; init then pushes only the expiration date
     * forward by one month.
     */
    private GregorianCalendar activationDate = new GregorianCalendar();
    private GregorianCalendar expirationDate = new GregorianCalendar();
    private boolean runAutomaticallyDurningInitialImaging = false;
    private Department department = new Department();
    private Building building = new Building();
    private PurchasingInformation purchasingInformation = new PurchasingInformation();
    private List<FileAttachment> attachments = new ArrayList<FileAttachment>();
    private List<String> computerNames = new ArrayList<String>();
    private String computerNamePrefix = "";
    private String computerNameSuffix = "";
    /**
     * The cap on runs that getRemainingRunCount uses whenever names are not taken from
     * computerNames.
     */
    private int limitToCount = 10;
    /**
     * One list serves two scope modes: its entries are read as serial numbers or as MAC addresses,
     * depending on manageScopeUsing.
     */
    private List<String> macAddressesSerialNumbers = new ArrayList<String>();
    private List<NetworkSegment> networkSegments = new ArrayList<NetworkSegment>();
    /**
     * Each log entry counts as one used run in getRemainingRunCount.
     */
    private List<PreStageLog> preStageLogs = new ArrayList<PreStageLog>();
    private AutoRunData autorunData = new AutoRunData();
    private boolean storeAutorunData = false;
    private boolean keepExistingSiteMembership = false;

    public PreStage()
    {
        init();
    }

    /**
     * init runs before the columns are read, so the one-month default expiration is replaced by
     * the stored epoch value. Flag columns count as true only when they equal 1, so 0 or any other
     * number reads as false.
     */
    public PreStage(ResultSet rs) throws SQLException
    {
        init();

        id = rs.getInt("pre_stage_id");
        name = rs.getString("display_name");
        enabled = (rs.getInt("enabled") == 1);
        assignNamesUsing = rs.getString("assign_names_using");
        manageScopeUsing = rs.getString("limit_scope_by");
        activationDate = DateUtils.getGCFromEpoch(rs.getLong("activation_date_epoch"));
        expirationDate = DateUtils.getGCFromEpoch(rs.getLong("expiration_date_epoch"));
        computerNamePrefix = rs.getString("prefix_mac_address_with");
        computerNameSuffix = rs.getString("suffix_mac_address_with");
        limitToCount = rs.getInt("limit_run_count");
        storeAutorunData = (rs.getInt("store_autorun_data") == 1);
        keepExistingSiteMembership = (rs.getInt("keep_existing_site_membership") == 1);
        runAutomaticallyDurningInitialImaging = (rs.getInt("run_automatically") == 1);

        // Only the IDs are stored in the row; the full Department and Building objects come from
        // the helpers. The getters below swap a null result for an empty instance.
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        department = departmentHelper.getDepartmentByID(rs.getInt("default_department"));
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        building = buildingHelper.getBuildingByID(rs.getInt("default_building"));

        // Purchasing fields are read from the same row by the PurchasingInformation constructor.
        purchasingInformation = new PurchasingInformation(rs);
    }

    /**
     * Sets inherited CRUDObject fields that name the privileges for each operation and mark the
     * object as site-aware.
     */
    protected void init()
    {
        privilegeCreate = "Create PreStages";
        privilegeRead = "Read PreStages";
        privilegeUpdate = "Update PreStages";
        privilegeDelete = "Delete PreStages";
        siteAware = true;

        humanReadableName = "PreStage";
        humanReadableNamePlural = "PreStages";

        //expiration date defaults to one month from now
        expirationDate.add(Calendar.MONTH, 1);
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Each operation passes this object, or for read only its id, to a fresh PreStageHelper. An
     * unsaved instance still has id -1.
     */
    public boolean create(Account user)
    {
        return new PreStageHelper().create(this, user);
    }

    public CRUDObject read(Account user)
    {
        return new PreStageHelper().read(id, user);
    }

    public boolean update(Account user)
    {
        return new PreStageHelper().update(this, user);
    }

    public boolean delete(Account user)
    {
        return new PreStageHelper().delete(this, user);
    }

    public int getObjectID()
    {
        return ObjectConstants.TYPE_PRESTAGE;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getAssignNamesUsing()
    {
        return assignNamesUsing;
    }

    public void setAssignNamesUsing(String assignNamesUsing)
    {
        this.assignNamesUsing = assignNamesUsing;
    }

    public String getManageScopeUsing()
    {
        return manageScopeUsing;
    }

    public void setManageScopeUsing(String manageScopeUsing)
    {
        this.manageScopeUsing = manageScopeUsing;
    }

    public GregorianCalendar getActivationDate()
    {
        return activationDate;
    }

    public void setActivationDate(GregorianCalendar activationDate)
    {
        this.activationDate = activationDate;
    }

    public GregorianCalendar getExpirationDate()
    {
        return expirationDate;
    }

    public void setExpirationDate(GregorianCalendar expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public boolean isRunAutomaticallyDurningInitialImaging()
    {
        return runAutomaticallyDurningInitialImaging;
    }

    public void setRunAutomaticallyDurningInitialImaging(boolean runAutomaticallyDurningInitialImaging)
    {
        this.runAutomaticallyDurningInitialImaging = runAutomaticallyDurningInitialImaging;
    }

    /**
     * Replaces a null department with an empty one, so callers always get an object back.
     * getBuilding and getAutorunData follow the same pattern.
     */
    public Department getDepartment()
    {
        if(department == null)
        {
            department = new Department();
        }
        return department;
    }

    public void setDepartment(Department department)
    {
        this.department = department;
    }
    public Building getBuilding()
    {
        if(building == null)
        {
            building = new Building();
        }
        return building;
    }

    public void setBuilding(Building building)
    {
        this.building = building;
    }

    public PurchasingInformation getPurchasingInformation()
    {
        return purchasingInformation;
    }

    public void setPurchasingInformation(PurchasingInformation purchasingInformation)
    {
        this.purchasingInformation = purchasingInformation;
    }

    public String getComputerNamePrefix()
    {
        return computerNamePrefix;
    }

    public void setComputerNamePrefix(String computerNamePrefix)
    {
        this.computerNamePrefix = computerNamePrefix;
    }

    public String getComputerNameSuffix()
    {
        return computerNameSuffix;
    }

    public void setComputerNameSuffix(String computerNameSuffix)
    {
        this.computerNameSuffix = computerNameSuffix;
    }

    public int getLimitToCount()
    {
        return limitToCount;
    }

    public void setLimitToCount(int limitToCount)
    {
        this.limitToCount = limitToCount;
    }

    public AutoRunData getAutorunData()
    {
        if(autorunData == null)
        {
            autorunData = new AutoRunData();
        }
        return autorunData;
    }

    public void setAutorunData(AutoRunData autorunData)
    {
        this.autorunData = autorunData;
    }

    public boolean isStoreAutorunData()
    {
        return storeAutorunData;
    }

    public void setStoreAutorunData(boolean storeAutorunData)
    {
        this.storeAutorunData = storeAutorunData;
    }

    public boolean isKeepExistingSiteMembership()
    {
        return keepExistingSiteMembership;
    }

    public void setKeepExistingSiteMembership(boolean keepExistingSiteMembership)
    {
        this.keepExistingSiteMembership = keepExistingSiteMembership;
    }

    public List<FileAttachment> getAttachments()
    {
        return attachments;
    }
    
    
    public List<String> getComputerNames()
    {
        return computerNames;
    }

    /**
     * Writes each name followed by a newline, including the last one. For example, ["lab1","lab2"]
     * gives "lab1\nlab2\n", and an empty list gives "".
     */
    public String getComputerNamesForTextArea()
    {
        StringBuffer sb = new StringBuffer();

        Iterator<String> i = computerNames.iterator();
        
        while(i.hasNext())
        {
            String name =  i.next();
            sb.append(name + "\n");
        }

        return sb.toString();
    }

    public List<String> getMacAddressesSerialNumbers()
    {
        return macAddressesSerialNumbers;
    }

    /**
     * Built the same way as getComputerNamesForTextArea, with one MAC address or serial number per
     * line and a trailing newline.
     */
    public String getMacAddressesSerialNumbersTextArea()
    {
        StringBuffer sb = new StringBuffer();

        Iterator<String> i = macAddressesSerialNumbers.iterator();

        while(i.hasNext())
        {
            String name =  i.next();
            sb.append(name + "\n");
        }

        return sb.toString();
    }
    public List<NetworkSegment> getNetworkSegments()
    {
        return networkSegments;
    }

    /**
     * Matches by getID rather than by object identity, so a separately loaded copy of a segment in
     * the list still counts as present.
     */
    public boolean hasNetworkSegment(NetworkSegment segment)
    {
        for (Iterator i = networkSegments.iterator(); i.hasNext();)
        {
            NetworkSegment ns = (NetworkSegment) i.next();

            if (segment.getID() == ns.getID())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the test from manageScopeUsing. Any value other than the network-segment and
     * serial-number strings, including "MAC Addresses", falls through to the MAC comparison.
     */
    public boolean hasComputer(ComputerShell c)
    {

        //check network segments
        if (manageScopeUsing.equals(SCOPE_USING_NETWORK_SEGMENTS))
        {
            // In network-segment mode the computer is in scope as soon as any listed segment's
            // contains check accepts it.
            for (int i = 0; i < networkSegments.size(); i++)
            {
                NetworkSegment ns = networkSegments.get(i);
                if (ns.contains(c))
                {
                    return true;
                }
            }
        }
        else if (manageScopeUsing.equals(SCOPE_USING_SERIAL_NUMBERS))
        {

            for (int i = 0; i < macAddressesSerialNumbers.size(); i++)
            {
                String m = macAddressesSerialNumbers.get(i).toString();
                // Serial numbers match regardless of case, so "c02abc" equals "C02ABC".
                if (c.getSerialNumber().equalsIgnoreCase(m))
                {
                    return true;
                }
            }

        }
        else
        {
            // Only the computer's two addresses pass through StringUtils.formatMACAddress; the
            // list entries are compared exactly as stored, apart from case. Entries therefore
            // match only if they are already in the same format that formatMACAddress produces.
            String mac = StringUtils.formatMACAddress(c.getMacAddress());
            String altMac = StringUtils.formatMACAddress(c.getAltMacAddress());

            for (int i = 0; i < macAddressesSerialNumbers.size(); i++)
            {
                String m = macAddressesSerialNumbers.get(i).toString();
                // A match on either the primary or the alternate MAC address is enough.
                if (mac.equalsIgnoreCase(m) || altMac.equalsIgnoreCase(m))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The result is not clamped. With 5 names on the list and 2 logs it returns 3; in the other
     * modes, with limitToCount 10 and 3 logs it returns 7. More logs than the available count
     * gives a negative number.
     */
    public int getRemainingRunCount()
    {
        //if assigned names using list of names, then subtract the nunber of used names
        // from the number of available names on the list
        if(assignNamesUsing.equals(ASSIGN_NAMES_USING_LIST))
        {
           return computerNames.size() - preStageLogs.size();
        }

        //if not, then subtract the number of log entries
        //from the specified maximum
        return limitToCount - preStageLogs.size();
    }

    public List<PreStageLog> getPreStageLogs()
    {
        return preStageLogs;
    }

    public void setPreStageLogs(List<PreStageLog> preStageLogs)
    {
        this.preStageLogs = preStageLogs;
    }

    /**
     * Wraps the uploaded item as a FileAttachment and adds it only to the in-memory attachments
     * list. The listener is told to call submitFormAsIs in the page's JavaScript once the upload
     * finishes.
     */
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters)
    {
        FileAttachment attachment = new FileAttachment(fileItem);
        attachments.add(attachment);
        fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
    }

    /**
     * Builds a readable summary, as HTML or plain text, of the core settings and the site.
     * Computer names, scope entries, attachments, purchasing data and keepExistingSiteMembership
     * are not included.
     */
    public String getObjectDescription(boolean html)
    {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Enabled", enabled);
        // The site comes from the inherited getSite, not from a field of this class.
        description.addAttribute("Site", getSite());
        description.addAttribute("Assign names using", assignNamesUsing, false);
        description.addAttribute("Manage scope using", manageScopeUsing, false);
        description.addAttribute("Active after", activationDate);
        description.addAttribute("Disable after", expirationDate);
        description.addAttribute("Run Automatically", runAutomaticallyDurningInitialImaging);
        description.addAttribute("Department", department);
        description.addAttribute("Building", building);
        description.addAttribute("Store Autorun Data", storeAutorunData);
        
        return description.toString();
    }
}
