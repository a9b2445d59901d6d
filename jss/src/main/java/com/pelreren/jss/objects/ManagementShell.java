package com.pelreren.jss.objects;

import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.ibeacon.IBeacon;
import com.pelreren.jss.objects.ibeacon.IBeaconDeviceProximity;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevice.ApplicationCertificateHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.networksegment.IpAddressable;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.site.Sites;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CertificateUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.MethodSelector;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base for managed devices. Holds identity, location, certificate and iBeacon state, and reports
 * each setter change through fireChangeEvent with the old and new values.
 */
public abstract class ManagementShell extends CRUDObject implements LocationCapable, UserCapable, IpAddressable
{
    private static Logger jamfLog = Logger.getLogger(ManagementShell.class);
    /**
     * Holds at most one certificate per CertificateType. A missing key means no certificate of
     * that type.
     */
    private Map<CertificateType, X509Certificate> certificates;
    /**
     * Created with the first listener.
     */
    private PropertyChangeSupport changeSupport = null;
    protected int id = -1;
    private String ipAddress = "";
    private LocationInformation locationInformation = new LocationInformation();
    private User user = new User();
    private String modelIdentifier = "";
    protected String name = "";
    private String serialNumber = "";
    private String udid = "";
    private int locationID = -1;
    /**
     * Defaults to the epoch (millisecond 0), so an enrollment date that was never read is not
     * null.
     */
    private GregorianCalendar lastEnrolledDate = DateUtils.getGCFromEpoch(0L);
    private Object enrollmentObject;
    private List<IBeaconDeviceProximity> iBeaconDeviceProximities;

    public enum CertificateType
    {
        DEVICE, MDM, IOS_SELF_SERVICE;

        public String changeEventName()
        {
            // Builds the change event name from the constant, e.g. IOS_SELF_SERVICE gives
            // "ios_self_serviceCertificate".
            return name().toLowerCase() + "Certificate";
        }
    }

    public ManagementShell()
    {
        certificates = new HashMap<>();
        iBeaconDeviceProximities = new ArrayList<>();

        // init() runs after both collections exist, so anything it does can use them.
        init();

    }

    public ManagementShell(ResultSet rs) throws SQLException
    {
        // Delegates to this() first, so the collections and init() are ready before any setter
        // fires a change event.
        this();
        setUdid(rs.getString("udid"));
        try
        {
            // Reading the device_certificate column may fail; the failure is only logged.
            byte[] deviceCertificate = rs.getBytes("device_certificate");
            setCertificate(CertificateType.DEVICE, deviceCertificate);
        }
        catch (Exception e)
        {
            jamfLog.debug("Exception reading device certificate: " + e);
        }

    }

    public void addDetails(ResultSet rs) throws SQLException
    {
        setSerialNumber(rs.getString("serial_number"));

        // A blank name falls back to the serial number just read. That is why setSerialNumber must
        // come first. The field is assigned directly, so no "name" change event fires.
        if (StringUtils.isBlank(getName()))
        {
            this.name = serialNumber;
        }
        getLocationInformation().setUsername(rs.getString("username"));
        getLocationInformation().setRealname(rs.getString("realname"));
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        // The building and department columns are looked up through helper beans by integer ID.
        // What an unknown ID returns depends on the helpers.
        getLocationInformation().setBuilding(buildingHelper.getBuildingByID(rs.getInt("building_id")));
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        getLocationInformation().setDepartment(departmentHelper.getDepartmentByID(rs.getInt("department_id")));
        getLocationInformation().setPhone(rs.getString("phone"));
        getLocationInformation().setEmail(rs.getString("email"));
        getLocationInformation().setRoom(rs.getString("room"));
        getLocationInformation().setPosition(rs.getString("position"));

        setModelIdentifier(rs.getString("model_identifier"));
        // The epoch value is read as milliseconds. If the column is SQL NULL, getLong returns 0,
        // which gives the epoch date.
        setLastEnrolledDate(rs.getLong("last_enrolled_date_epoch"));
    }

    /**
     * This gets the CertificateType.DEVICE certificate
     *
     * @return CertificateType.DEVICE certificate
     * @see CertificateType
     */
    public X509Certificate getDeviceCertificate()
    {
        return getCertificate(CertificateType.DEVICE);
    }

    /**
     * This will set a device certificate.
     *
     * @param deviceCertificate certificate
     */
    public void setDeviceCertificate(X509Certificate deviceCertificate)
    {
        setCertificate(CertificateType.DEVICE, deviceCertificate);
    }

    /**
     * This gets the CertificateType.MDM certificate
     *
     * @return CertificateType.MDM certificate
     * @see CertificateType
     */
    public X509Certificate getMDMCertificate()
    {
        return getCertificate(CertificateType.MDM);
    }

    /**
     * This will set an MDM certificate.
     *
     * @param certificate certificate
     */
    public void setMDMCertificate(X509Certificate certificate)
    {
        setCertificate(CertificateType.MDM, certificate);
    }

    /**
     * Set a specified certificate type using a byte array. The byte array will be converted into an X509Certificate
     * and will fire a change event on the type's change event name.
     *
     * @param type        type
     * @param certificate certificate bytes
     * @see CertificateType
     * @see CertificateType#changeEventName()
     */
    public void setCertificate(CertificateType type, byte[] certificate)
    {
        // Converts the bytes with CertificateUtils before storing, so the map only ever holds
        // X509Certificate values.
        X509Certificate cert = CertificateUtils.byteToCert(certificate);
        setCertificate(type, cert);
    }

    /**
     * Set a specified certificate type and fire a change event on the type's change event name.
     * Self Service certificates are also added or updated through the ApplicationCertificateHelper.
     *
     * @param type        type
     * @param certificate certificate
     * @see CertificateType
     * @see CertificateType#changeEventName()
     */
    public void setCertificate(CertificateType type, X509Certificate certificate)
    {
        // Stores the certificate locally for every type, including IOS_SELF_SERVICE.
        X509Certificate oldCertificate = certificates.put(type, certificate);

        if (type.equals(CertificateType.IOS_SELF_SERVICE))
        {
            // For self service, the old value reported in the change event is replaced with the
            // stored certificate looked up by getID(). It also decides between update and add, so
            // the ID should be set before this call.
            oldCertificate = ApplicationCertificateHelper.getSelfServiceCertificate(getID());
            if (oldCertificate != null)
            {
                ApplicationCertificateHelper.updateApplicationCertificate(this, type, certificate);
            }
            else
            {
                ApplicationCertificateHelper.addApplicationCertificate(this, type, certificate);
            }
        }

        // Fires for every type, even when the old and new certificates are the same.
        fireChangeEvent(type.changeEventName(), oldCertificate, certificate);
    }

    /**
     * Retrieve a X509Certificate of a type
     *
     * @param type type
     * @return A X509Certificate or null if a certificate of that type is not referenced for this object
     * @see CertificateType
     */
    public X509Certificate getCertificate(CertificateType type)
    {
        return certificates.get(type);
    }

    public X509Certificate deleteCertificate(CertificateType type)
    {
        // Removes without firing a change event. Returns the removed certificate, or null if none
        // of that type was held.
        return certificates.remove(type);
    }

    @Override
    public String getIpAddress()
    {
        return ipAddress;
    }

    @Override
    public abstract String getReportedIpAddress();

    public void setIpAddress(String ipAddress)
    {
        // Fires before the assignment so listeners get the previous value. Every setter below
        // follows the same order.
        fireChangeEvent("ipAddress", this.ipAddress, ipAddress);
        this.ipAddress = ipAddress;
    }

    public List<IBeaconDeviceProximity> getIBeaconDeviceProximities()
    {
        return iBeaconDeviceProximities;
    }

    public void setIBeaconDeviceProximities(List<IBeaconDeviceProximity> iBeaconDeviceProximities)
    {
        // Stores the given list reference as is. Passing null would make getIBeaconsInRange fail
        // when it iterates.
        this.iBeaconDeviceProximities = iBeaconDeviceProximities;
    }

    public List<IBeacon> getIBeaconsInRange()
    {
        List<IBeacon> inRange = new ArrayList<>();
        for (IBeaconDeviceProximity proximity : getIBeaconDeviceProximities())
        {
            if (proximity.getProximity().isInRange())
            {
                // Resolves each in-range proximity to its IBeacon by ID through the helper bean,
                // one lookup per entry.
                inRange.add(SpringBridge.beans().getIBeaconHelper().getIBeaconById(proximity.getiBeaconId()));
            }
        }
        return inRange;
    }

    @Override
    public LocationInformation getLocationInformation()
    {
        return locationInformation;
    }

    @Override
    public void setLocationInformation(LocationInformation locationInformation)
    {
        fireChangeEvent("locationInformation", this.locationInformation, locationInformation);
        this.locationInformation = locationInformation;
    }

    @Override
    public User getUser()
    {
        return user;
    }

    @Override
    public void setUser(User user)
    {
        // Unlike the other setters, this one fires no change event.
        this.user = user;
    }

    public String getModelIdentifier()
    {
        return modelIdentifier;
    }

    public void setModelIdentifier(String modelIdentifier)
    {
        fireChangeEvent("modelIdentifier", this.modelIdentifier, modelIdentifier);
        this.modelIdentifier = modelIdentifier;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        fireChangeEvent("serialNumber", this.serialNumber, serialNumber);
        this.serialNumber = serialNumber;
    }

    public String getUdid()
    {
        return udid;
    }

    /**
     * Returns the same field as getUdid.
     */
    public String getUDID()
    {
        return udid;
    }

    public void setUdid(String udid)
    {
        fireChangeEvent("udid", this.udid, udid);
        this.udid = udid;
    }

    public int getLocationID()
    {
        return locationID;
    }

    public void setLocationID(int locationID)
    {
        fireChangeEvent("locationID", this.locationID, locationID);
        this.locationID = locationID;
    }

    public abstract boolean isManaged();

    /**
     * @return the lastEnrolledDate
     */
    public GregorianCalendar getLastEnrolledDate()
    {
        return lastEnrolledDate;
    }

    /**
     * @param date the lastEnrolledDate to set
     */
    public void setLastEnrolledDate(Date date)
    {
        GregorianCalendar lastEnrolledDate = new GregorianCalendar();
        lastEnrolledDate.setTime(date);
        setLastEnrolledDate(lastEnrolledDate);
    }

    public void setLastEnrolledDate(GregorianCalendar lastEnrolledDate)
    {
        fireChangeEvent("lastEnrolledDate", this.lastEnrolledDate, lastEnrolledDate);

        this.lastEnrolledDate = lastEnrolledDate;
    }

    public void setLastEnrolledDate(Long millis)
    {
        GregorianCalendar lastEnrolledDate = new GregorianCalendar();
        // A null Long here throws NullPointerException when it is unboxed.
        lastEnrolledDate.setTimeInMillis(millis);
        setLastEnrolledDate(lastEnrolledDate);
    }

    /**
     * Registers a listener for the property changes reported through fireChangeEvent.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        if (changeSupport == null)
        {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Tells the registered listeners that a property changed; nothing is sent when the old and new
     * values are equal.
     */
    protected void fireChangeEvent(String propertyName, Object oldValue, Object newValue)
    {
        if (changeSupport != null)
        {
            changeSupport.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public void setID(int ID)
    {
        fireChangeEvent("id", this.id, ID);
        this.id = ID;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        fireChangeEvent("name", this.name, name);
        this.name = name;
    }

    protected ObjectDescriptionWriter getObjectDescriptionObject(boolean html)
    {
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        desc.addAttribute("ID", id);
        // The false flag is passed for the string attributes but not for the int attributes.
        desc.addAttribute("IP Address", ipAddress, false);
        desc.addAttribute("Model Identifier", modelIdentifier, false);
        desc.addAttribute("Name", name, false);
        desc.addAttribute("Serial Number", serialNumber, false);
        desc.addAttribute("UDID", udid, false);
        desc.addAttribute("Location ID", locationID);
        return desc;
    }

    /**
     * Describes the object the device was enrolled through.
     *
     * @param html Specifies if the value should be returned in a format intended to be shown in a browser
     * @return String if a known enrollmentObject is present otherwise null.
     * @see CRUDObject#getHyperlink()
     */
    public String getEnrollmentObjectDescription(boolean html)
    {
        if (getEnrollmentObject() == null)
        {
            return null;
        }

        // An enrollment object whose string form is "URL" means user-initiated enrollment without
        // an invitation. This check comes before the CRUDObject cast.
        if (getEnrollmentObject().toString().equals("URL"))
        {
            return "User-initiated – no invitation";
        }

        String description;
        String objectType;

        // Any other non-null enrollment object is cast to CRUDObject. A different type throws
        // ClassCastException here.
        CRUDObject enrollmentCRUD = (CRUDObject) getEnrollmentObject();

        String link = enrollmentCRUD.getHyperlink();
        // Only the name is HTML-encoded. It is also used in the plain-text format.
        String name = HTMLEncoding.encodeHTML(enrollmentCRUD.getName());
        int id = enrollmentCRUD.getID();

        // Object IDs of the known enrollment sources
        if (enrollmentCRUD.getObjectID() == 312)
        {
            objectType = "PreStage enrollment";
        }
        else if (enrollmentCRUD.getObjectID() == 110)
        {
            objectType = "User-initiated – invitation";
        }
        else if (enrollmentCRUD.getObjectID() == 27)
        {
            objectType = "Enrollment profile";
        }
        else if (enrollmentCRUD.getObjectID() == 313)
        {
            objectType = "PreStage enrollment";
        }
        else
        {
            // An object ID not in the list above gives no description.
            return null;
        }

        // An ID of -1 means the enrollment object is unsaved, so only the type label is returned,
        // with no link or ID.
        if (id == -1)
        {
            return objectType;
        }

        if (html)
        {
            description = "%s: <a href='%s'>%s</a>";
            return String.format(description, objectType, link, name);
        }

        description = "%s: %s (%d)";
        // For example, "Enrollment profile: Staff (7)".
        return String.format(description, objectType, name, id);
    }

    /**
     * @return the enrollment object, or null if none is set
     */
    public Object getEnrollmentObject()
    {
        return enrollmentObject;
    }

    /**
     * The passed object should be a CRUD object or have a useful String implementation.
     *
     * @param enrollmentObject enrollment object
     */
    public void setEnrollmentObject(Object enrollmentObject)
    {
        this.enrollmentObject = enrollmentObject;
    }

    // To sort managed objects by name
    public static <T extends ManagementShell> List<T> sortByName(List<T> items)
    {
        CRUDHelper.sortByName(items);
        return items;
    }

    public static Comparator<ManagementShell> NAME = new Comparator<ManagementShell>()
    {
        @Override
        public int compare(ManagementShell element1, ManagementShell element2)
        {
            // Case-insensitive comparison. A null name throws NullPointerException.
            return element1.getName().compareToIgnoreCase(element2.getName());
        }
    };

    private static class IdSelector<T extends ManagementShell> extends MethodSelector<T, Integer>
    {
        @Override
        public Integer performMethod(T o)
        {
            return o.getID();
        }
    }

    /**
     * This is a MethodSelector used to extract the ID from a Mobile Device.
     */
    public static final IdSelector<MobileDeviceShell> MOBILE_DEVICE_ID_SELECTOR = new IdSelector<MobileDeviceShell>();

    /**
     * This is a MethodSelector used to extract the ID from a Computer.
     */
    public static final IdSelector<ComputerShell> COMPUTER_ID_SELECTOR = new IdSelector<ComputerShell>();

    /**
     * Adds a Site to User objects associated with the provided list of devices. Users that already
     * have the site, and devices without a user, are left unchanged.
     *
     * @param devices list of devices
     * @param site    site
     * @param <T>     device type extending ManagementShell
     */
    public static <T extends ManagementShell> void addSiteToDeviceUsers(List<T> devices, Site site)
    {
        Map<User, Sites> userChangeSiteMap = new HashMap<>();
        for (ManagementShell device : devices)
        {
            User user = UserHelper.getUserForObject(device);
            if (user != null)
            {
                Sites sites = SiteHelper.getSitesForObject(user);
                // A site ID of -1 is skipped. A user is queued only when the site is not already
                // among its sites.
                if (site.getID() != -1 && !sites.containsSite(site.getID()))
                {
                    sites.add(site);
                    // Collecting into a map first updates each user only once, even when several
                    // devices share that user.
                    userChangeSiteMap.put(user, sites);
                }
            }
        }

        for (Map.Entry<User, Sites> entrySet : userChangeSiteMap.entrySet())
        {
            // Writes the whole updated site set for each user, after all devices have been
            // checked.
            SiteHelper.updateSiteForObject(entrySet.getKey(), entrySet.getValue());
        }
    }
}
