/*
 * Models an IP address range stored as two address strings, plus integer links to servers, a
 * building and a department. Create, read, update and delete are handed to a new
 * NetworkSegmentHelper on each call. Each address setter also recomputes a numeric bound with
 * ipToLong. contains and hasIP test a device's reported and ordinary addresses against those
 * bounds, and use a text-based octet comparison when the numeric test throws. Static comparators
 * order lists by name, bound or range size. set_network_segment applies XML name/value pairs
 * through the setters and the set_* resolvers, and stops at the first error message.
 */
package com.pelreren.jss.objects.networksegment;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.distributionpoint.DistributionPoint;
import com.pelreren.jss.objects.distributionpoint.DistributionPointHelper;
import com.pelreren.jss.objects.distributionserver.DistributionServer;
import com.pelreren.jss.objects.distributionserver.DistributionServerHelper;
import com.pelreren.jss.objects.netbootserver.NetbootServer;
import com.pelreren.jss.objects.netbootserver.NetbootServerHelper;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServer;
import com.pelreren.jss.objects.softwareupdateserver.SoftwareUpdateServerHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NetworkSegment
    extends CRUDObject
    implements Cloneable
{

    /**
     * Class logger: IP parsing and membership calculations are logged at debug level, clone and
     * XML assignment failures at error level.
     */
    private static Logger jamfLog = Logger.getLogger(NetworkSegment.class);

    /**
     * set_distribution_point stores this value for the input "-2" or "Cloud Distribution Point" in
     * place of a looked-up ID. distributionPointID can therefore hold it as well as real IDs and
     * -1.
     */
    public static final int CLOUD_DISTRIBUTION_POINT_SELECTION_VALUE = -2; // Indicates the cloud distribution point is selected.
    /**
     * Stays -1 until it is set from a database row or by setID. set_network_segment never changes
     * it because it skips the "id" field.
     */
    private int id = -1;
    private String name = "";
    /**
     * Address strings are kept exactly as given. Their numeric forms in startingIPLong and
     * endingIPLong are recomputed each time setStartingAddress or setEndingAddress runs.
     */
    private String startingAddress = "";
    private String endingAddress = "";
    /**
     * Related-object IDs default to -1, the same value each set_* method stores when its input is
     * blank or the matching "No ..." phrase.
     */
    private int distributionServerID = -1;
    private int distributionPointID = -1;
    private int netbootServerID = -1;
    private int softwareUpdateServerID = -1;
    private int buildingID = -1;
    private int departmentID = -1;
    /**
     * Override flags appear in the description only next to a building or department that was
     * found. Database rows hold them as integers.
     */
    private boolean overrideBuildings = false;
    private boolean overrideDepartments = false;
    /**
     * These are null until an address setter or a Long setter runs, so a blank-constructed segment
     * has no bounds. While they are null, numberOfIPs and the IP comparators throw
     * NullPointerException on unboxing, and hasIP drops to the text-based check. The Long setters
     * change only these numeric values, never the address strings.
     */
    private Long startingIPLong;
    private Long endingIPLong;

    @Override
    protected void init()
    {
        // Fills the inherited privilege and display-name fields; both constructors call this
        // before anything else.
        privilegeCreate = "Create Network Segments";
        privilegeRead = "Read Network Segments";
        privilegeUpdate = "Update Network Segments";
        privilegeDelete = "Delete Network Segments";
        humanReadableName = "Network Segment";
        humanReadableNamePlural = "Network Segments";
    }

    /*
     * blank constructor
     */
    public NetworkSegment()
    {
        init();
    }

    /*
     * resultset constructor 
     */
    public NetworkSegment(ResultSet rs)
            throws SQLException
    {
        init();
        // Columns go through the setters, so the numeric bounds are computed at load time as well.
        // ResultSet.getInt returns 0 for SQL NULL, so a NULL ID column gives 0 here rather than
        // the -1 default.
        setID(rs.getInt("network_segment_id"));
        setName(rs.getString("display_name"));
        setStartingAddress(rs.getString("starting_address"));
        setEndingAddress(rs.getString("ending_address"));
        setDistributionServerID(rs.getInt("distribution_server_id"));
        setDistributionPointID(rs.getInt("distribution_point_id"));
        setNetbootServerID(rs.getInt("net_boot_server_id"));
        setSoftwareUpdateServerID(rs.getInt("software_update_server_id"));
        setBuildingID(rs.getInt("building_id"));
        setDepartmentID(rs.getInt("department_id"));
        // The stored integer must be exactly 1 for true; any other value, including 0 from NULL,
        // gives false.
        setOverrideBuildings(rs.getInt("override_buildings") == 1);
        setOverrideDepartments(rs.getInt("override_departments") == 1);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the name is hashed, to match equals. A null name contributes 0, so every null-named
        // segment hashes to 31.
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // Equality ignores ID, range and links: two segments with the same name, or with null
        // names on both sides, are equal. Renaming a segment held in a HashSet or used as a
        // HashMap key breaks its lookup there.
        NetworkSegment other = (NetworkSegment) obj;
        if (name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!name.equals(other.name))
        {
            return false;
        }
        return true;
    }

    /*
     * create
     */
    @Override
    public boolean create(Account user)
    {
        // Each CRUD method builds a new NetworkSegmentHelper for the call and passes it this
        // segment and the acting account.
        return new NetworkSegmentHelper().create(this, user);
    }

    /*
     * read
     */
    @Override
    public CRUDObject read(Account user)
    {
        // Only this segment's ID is passed, and the helper's result is returned; this method
        // itself changes no field of this instance.
        return new NetworkSegmentHelper().read(this.getID(), user);
    }

    /*
     * update
     */
    @Override
    public boolean update(Account user)
    {
        return new NetworkSegmentHelper().update(this, user);
    }

    /*
     * delete
     */
    @Override
    public boolean delete(Account user)
    {
        return new NetworkSegmentHelper().delete(this, user);
    }

    @Override
    public int getID()
    {
        return id;
    }

    @Override
    public int getObjectID()
    {
        // Returns the shared type constant for network segments, not the record ID; getID gives
        // that.
        return ObjectConstants.TYPE_NETWORK_SEGMENT;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setID(int newId)
    {
        id = newId;
    }

    @Override
    public void setName(String newName)
    {
        name = newName;
    }

    public String getStartingAddress()
    {
        return startingAddress;
    }

    public void setStartingAddress(String address)
    {
        startingAddress = address;
        // Keeps the numeric bound in step with the string. An address that ipToLong cannot parse
        // gives 0 here rather than an exception.
        startingIPLong = NetworkSegment.ipToLong(address);
    }

    public String getEndingAddress()
    {
        return endingAddress;
    }

    public void setEndingAddress(String address)
    {
        endingAddress = address;
        // Sets the upper bound the same way. isValidAddresses and hasIP compare this numeric
        // value, not the string.
        endingIPLong = NetworkSegment.ipToLong(address);
    }

    public int getDistributionServerID()
    {
        return distributionServerID;
    }

    public void setDistributionServerID(int distributionServerID)
    {
        this.distributionServerID = distributionServerID;
    }

    public int getDistributionPointID()
    {
        return distributionPointID;
    }

    public void setDistributionPointID(int distributionPointID)
    {
        this.distributionPointID = distributionPointID;
    }

    public int getNetbootServerID()
    {
        return netbootServerID;
    }

    public void setNetbootServerID(int netbootServerID)
    {
        this.netbootServerID = netbootServerID;
    }

    public int getSoftwareUpdateServerID()
    {
        return softwareUpdateServerID;
    }

    public void setSoftwareUpdateServerID(int softwareUpdateServerID)
    {
        this.softwareUpdateServerID = softwareUpdateServerID;
    }

    public int getBuildingID()
    {
        return buildingID;
    }

    public void setBuildingID(int buildingID)
    {
        this.buildingID = buildingID;
    }

    public int getDepartmentID()
    {
        return departmentID;
    }

    public void setDepartmentID(int departmentID)
    {
        this.departmentID = departmentID;
    }

    public boolean isOverrideBuildings()
    {
        return overrideBuildings;
    }

    public void setOverrideBuildings(boolean overrideBuildings)
    {
        this.overrideBuildings = overrideBuildings;
    }

    public boolean isOverrideDepartments()
    {
        return overrideDepartments;
    }

    public void setOverrideDepartments(boolean overrideDepartments)
    {
        this.overrideDepartments = overrideDepartments;
    }

    public Long getStartingIPLong()
    {
        return startingIPLong;
    }

    public void setStartingIPLong(Long startingIPLong)
    {
        this.startingIPLong = startingIPLong;
    }

    public Long getEndingIPLong()
    {
        return endingIPLong;
    }

    public void setEndingIPLong(Long endingIPLong)
    {
        this.endingIPLong = endingIPLong;
    }

    /**
     * Convert an IP address as a String to an IP address as a long value.
     * <p>
     * @param ipAsString - ip as String, ex: 192.168.1.94    
     * <p>
     * @return an IP address as a long value
     */
    public static long ipToLong(String ipAsString)
    {
        long result = 0;
        try
        {
            // getByName accepts an address literal or a host name. A host name triggers a lookup,
            // so this call can block.
            InetAddress ip = InetAddress.getByName(ipAsString);
            byte[] octets = ip.getAddress();
            for (int i = 0; i < octets.length; i++)
            {
                // The mask turns each signed byte into 0-255 before the OR. The shift runs only
                // between bytes, so the last byte stays in the low 8 bits.
                result |= (octets[i] & 0xff);
                if (i < octets.length - 1)
                {
                    result <<= 8;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged at debug level and 0 is returned, so callers never get an
            // exception from this method.
            jamfLog.debug("Could not parse IP Address " + ipAsString + ": " + e.toString(), e);
        }
        return result;
    }

    /**
     * Checks if the addresses are dotted IP addresses whose octets have values of 0-255
     * (the first octet 1-255), and that the starting address long is not greater than
     * the ending address long.
     * <p>
     * @return true if the address are valid, otherwise false
     */
    public boolean isValidAddresses()
    {
        try
        {
            // Splits each address into four octet strings with successive indexOf('.') calls. A
            // missing dot makes indexOf return -1, substring then throws, and the catch returns
            // false. Any extra dots stay in the fourth octet, whose parseInt then fails.
            String start = startingAddress;
            String startOctet1 = start.substring(0, start.indexOf('.'));
            start = start.substring(startOctet1.length() + 1);
            String startOctet2 = start.substring(0, start.indexOf('.'));
            start = start.substring(startOctet2.length() + 1);
            String startOctet3 = start.substring(0, start.indexOf('.'));
            String startOctet4 = start.substring(startOctet3.length() + 1);
            String end = endingAddress;
            String endOctet1 = end.substring(0, end.indexOf('.'));
            end = end.substring(endOctet1.length() + 1);
            String endOctet2 = end.substring(0, end.indexOf('.'));
            end = end.substring(endOctet2.length() + 1);
            String endOctet3 = end.substring(0, end.indexOf('.'));
            String endOctet4 = end.substring(endOctet3.length() + 1);
            // The first octet must be 1-255 and the others 0-255. Text that is not a number fails
            // parseInt and returns false through the catch.
            int temp = Integer.parseInt(startOctet1);
            if ((temp <= 0) || (temp > 255))
            {
                return false;
            }
            temp = Integer.parseInt(startOctet2);
            if ((temp < 0) || (temp > 255))
            {
                return false;
            }
            temp = Integer.parseInt(startOctet3);
            if ((temp < 0) || (temp > 255))
            {
                return false;
            }
            temp = Integer.parseInt(startOctet4);
            if ((temp < 0) || (temp > 255))
            {
                return false;
            }
            temp = Integer.parseInt(endOctet1);
            if ((temp <= 0) || (temp > 255))
            {
                return false;
            }
            temp = Integer.parseInt(endOctet2);
            if ((temp < 0) || (temp > 255))
            {
                return false;
            }
            temp = Integer.parseInt(endOctet3);
            if ((temp < 0) || (temp > 255))
            {
                return false;
            }
            temp = Integer.parseInt(endOctet4);
            if ((temp < 0) || (temp > 255))
                return false;
            else
            {
                //do an IP comparison
                if (startingIPLong <= endingIPLong)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }

        }
        catch (Exception e)
        {
            return false;
        }
    }

    /*
     * returns a boolean denoting 
     * if the ip address for a computer will be hosted
     * by the data in this netseg
     */
    private boolean hasIPLegacy(String ip)
    {
        try
        {
            // Reached only when the numeric test in hasIP throws. Start, end and the tested
            // address are split into octet strings and compared as text, so "010" and "10" do not
            // match.
            String start = startingAddress;
            String startOctet1 = start.substring(0, start.indexOf('.'));
            start = start.substring(startOctet1.length() + 1);
            String startOctet2 = start.substring(0, start.indexOf('.'));
            start = start.substring(startOctet2.length() + 1);
            String startOctet3 = start.substring(0, start.indexOf('.'));
            String startOctet4 = start.substring(startOctet3.length() + 1);
            String end = endingAddress;
            String endOctet1 = end.substring(0, end.indexOf('.'));
            end = end.substring(endOctet1.length() + 1);
            String endOctet2 = end.substring(0, end.indexOf('.'));
            end = end.substring(endOctet2.length() + 1);
            String endOctet3 = end.substring(0, end.indexOf('.'));
            String endOctet4 = end.substring(endOctet3.length() + 1);
            String test = ip;
            String testOctet1 = test.substring(0, test.indexOf('.'));
            test = test.substring(testOctet1.length() + 1);
            String testOctet2 = test.substring(0, test.indexOf('.'));
            test = test.substring(testOctet2.length() + 1);
            String testOctet3 = test.substring(0, test.indexOf('.'));
            String testOctet4 = test.substring(testOctet3.length() + 1);
            int top;
            int bottom;
            int lastOctet;
            String checkAgainst, thisIP;
            int startValue;
            int endValue;
            // A range whose first or second octet differs between start and end is never matched
            // by this method.
            if (!startOctet1.equals(endOctet1))
            {
                return false;
            }
            else if (!startOctet2.equals(endOctet2))
            {
                return false;
            }
            else if (!startOctet3.equals(endOctet3))
            {
                // The third octets differ here, so the tested address must share the first two
                // octets, and each third-octet value from start to end is then tried as a row.
                checkAgainst = startOctet1 + "." + startOctet2 + ".";
                thisIP = testOctet1 + "." + testOctet2 + ".";
                if (!checkAgainst.equals(thisIP))
                {
                    return false;
                }
                else
                {
                    startValue = Integer.parseInt(startOctet3);
                    endValue = Integer.parseInt(endOctet3);
                    lastOctet = Integer.parseInt(testOctet4);
                    // If the start's third octet is greater than the end's, the loop never runs
                    // and the method returns false.
                    for (int cnt = startValue; cnt <= endValue; cnt++)
                    {
                        checkAgainst = startOctet1 + "." + startOctet2 + "." + Integer.toString(cnt) + ".";
                        thisIP = testOctet1 + "." + testOctet2 + "." + testOctet3 + ".";
                        if (checkAgainst.equals(thisIP))
                        {
                            if (cnt == startValue)
                            {
                                bottom = Integer.parseInt(startOctet4);
                            }
                            else
                            {
                                bottom = 0;
                            }
                            if (cnt == endValue)
                            {
                                top = Integer.parseInt(endOctet4);
                            }
                            else
                            {
                                top = 255;
                            }
                            if ((bottom <= lastOctet) && (lastOctet <= top))
                            {
                                return true;
                            }
                        }
                    }
                    return false;

                }
            }
            else
            {
                // The third octets are equal here, so the first three octets must match as text
                // and the fourth must lie between the start's and the end's, inclusive.
                checkAgainst = startOctet1 + "." + startOctet2 + "." + startOctet3 + ".";
                thisIP = testOctet1 + "." + testOctet2 + "." + testOctet3 + ".";
                if (!checkAgainst.equals(thisIP))
                {
                    return false;
                }
                else
                {
                    try
                    {
                        // A parse failure here is swallowed and falls through to false.
                        bottom = Integer.parseInt(startOctet4);
                        top = Integer.parseInt(endOctet4);
                        lastOctet = Integer.parseInt(testOctet4);
                        if ((bottom <= lastOctet) && (lastOctet <= top))
                        {
                            return true;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    return false;
                }
            }
        }
        catch (Exception ex)
        {
            // Any other failure, such as a null address or a missing dot, is logged and treated as
            // not a member.
            jamfLog.debug("Error finding ipIsMember legacy: " + ex.toString(), ex);
            return false;
        }
    }

    /**
     * Checks if the long value of the IP address is between starting and 
     * ending IP long values.
     * <p>
     * @param ip - IP address
     * <p>
     * @return - boolean value
     */
    private boolean hasIP(String ip)
    {
        // A null address is never a member. Passing null on to ipToLong would instead test the
        // loopback address.
        if (ip == null)
        {
            return false;
        }
        try
        {
            // ipToLong does not throw, so an address it cannot parse becomes 0 and counts as a
            // member only when the starting bound is 0. The catch is reached when a bound is null
            // and unboxing fails; hasIPLegacy then decides.
            long ipToTest = ipToLong(ip);
            boolean isMember = (ipToTest >= startingIPLong && ipToTest <= endingIPLong);
            jamfLog.debug("Calculation for IP (" + ip + ") is member of " + getName() + " (" + isMember + "): " + ipToTest + ">= " + startingIPLong + " && " + ipToTest + " <= " + endingIPLong);
            return isMember;
        }
        catch (Exception ex1)
        {
            jamfLog.debug("Error finding ipIsMember using long: " + ex1.toString() + ". Reverting.", ex1);
            return hasIPLegacy(ip);
        }
    }

    /**
     * Checks if either IP address is between starting and ending IP address long values.
     * When both addresses are equal, the address is checked only once.
     * <p>
     * @param ip1 - reported IP address
     * @param ip2 - IP address
     * <p>
     * @return true if either IP address is in this segment, otherwise false
     */
    private boolean hasIP(String ip1, String ip2)
    {
        // When both addresses are the same non-null string, one check avoids a second lookup and
        // log line. Otherwise || stops at the first match, and a null argument gives false for its
        // half.
        if (ip1 != null && ip1.equals(ip2))
        {
            return hasIP(ip1);
        }
        else
        {
            return hasIP(ip1) || hasIP(ip2);
        }
    }

    /*
     * Returns a boolean value for if a jss object
     * can be contained by the ip range designated
     * by this NetworkSegment
     * 
     * @param IpAddressable - an object that implements the IpAddressable interface
     * @return boolean - if the object is contained
     */
    public boolean contains(IpAddressable addressable)
    {
        if (addressable != null)
        {
            // The reported address is tried before the ordinary one. A null object is never
            // contained.
            return hasIP(addressable.getReportedIpAddress(), addressable.getIpAddress());
        }
        else
        {
            return false;
        }

    }

    /* IP Address stuff */
    /*
     * numberOfIPs
     */
    public Long numberOfIPs()
    {
        return (endingIPLong - startingIPLong) + 1;
    }

    /*
     * Comparators
     */
    public static Comparator<NetworkSegment> CompareName = new Comparator<NetworkSegment>()
    {
        @Override
        public int compare(NetworkSegment ns1, NetworkSegment ns2)
        {
            // Orders names ignoring case; a null name on either side throws NullPointerException.
            return ns1.getName().compareToIgnoreCase(ns2.getName());
        }
    };

    /*
     * sortByName
     */
    public static List<NetworkSegment> sortByName(List<NetworkSegment> list)
    {
        // Sorts the given list in place and returns that same list, not a copy. The other sortBy
        // methods work the same way.
        Collections.sort(list, CompareName);
        return list;

    }

    /*
     * Comparators
     */
    public static Comparator<NetworkSegment> CompareStartingIP = new Comparator<NetworkSegment>()
    {
        @Override
        public int compare(NetworkSegment ns1, NetworkSegment ns2)
        {
            return ns1.getStartingIPLong().compareTo(ns2.getStartingIPLong());
        }
    };

    /*
     * sortByStartingIP
     */
    public static List<NetworkSegment> sortByStartingIP(List<NetworkSegment> list)
    {
        Collections.sort(list, CompareStartingIP);
        return list;

    }

    /*
     * Comparators
     */
    public static Comparator<NetworkSegment> CompareEndingIP = new Comparator<NetworkSegment>()
    {
        @Override
        public int compare(NetworkSegment ns1, NetworkSegment ns2)
        {
            // Ascending by numeric ending bound; a null bound throws NullPointerException.
            return ns1.getEndingIPLong().compareTo(ns2.getEndingIPLong());
        }
    };

    /*
     * sortByEndingIP
     */
    public static List<NetworkSegment> sortByEndingIP(List<NetworkSegment> list)
    {
        Collections.sort(list, CompareEndingIP);
        return list;

    }

    /*
     * Comparators
     */
    public static Comparator<NetworkSegment> CompareIPCount = new Comparator<NetworkSegment>()
    {
        @Override
        public int compare(NetworkSegment ns1, NetworkSegment ns2)
        {
            int result = ns1.numberOfIPs().compareTo(ns2.numberOfIPs());
            if (result == 0)
            {
                result = ns1.getStartingIPLong().compareTo(ns2.getStartingIPLong());
            }
            return result;

        }
    };

    /*
     * sortByIPs
     */
    public static List<NetworkSegment> sortByIPs(List<NetworkSegment> list)
    {
        Collections.sort(list, CompareIPCount);
        return list;

    }

    /*
     * upload/html DescriptionData
     */
    @Override
    public String getObjectDescription(boolean html)
    {
        // Adds attributes in a fixed order; the html flag selects the writer's output form.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Starting Address", startingAddress, false);
        description.addAttribute("Ending Address", endingAddress, false);
        // Each server entry is written only when a lookup by the stored ID finds something. The
        // lookup runs twice, once for the null test and once for the name.
        if (DistributionServerHelper.getDistributionServerByID(distributionServerID) != null)
        {
            description.addAttribute("Distribution Server", DistributionServerHelper.getDistributionServerByID(distributionServerID).getName(), false);
        }
        if (DistributionPointHelper.getDistributionPointByID(distributionPointID) != null)
        {
            description.addAttribute("Distribution Point", DistributionPointHelper.getDistributionPointByID(distributionPointID).getName(), false);
        }
        if (NetbootServerHelper.getNetbootServerByID(netbootServerID) != null)
        {
            description.addAttribute("NetBoot Server", NetbootServerHelper.getNetbootServerByID(netbootServerID).getName(), false);
        }
        if (SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(softwareUpdateServerID) != null)
        {
            description.addAttribute("Software Update Server", SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(softwareUpdateServerID).getName(), false);
        }

        // Building and department come from helpers provided through SpringBridge. Each override
        // flag is written only together with a building or department that was found.
        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        Building building = buildingHelper.getBuildingByID(buildingID);
        if (building != null)
        {
            description.addAttribute("Building", building.getName(), false);
            description.addAttribute("Override Building", overrideBuildings);
        }

        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        Department department = departmentHelper.getDepartmentByID(departmentID);
        if (department != null)
        {
            description.addAttribute("Department", department.getName(), false);
            description.addAttribute("Override Department", overrideDepartments);
        }

        return description.toString();
    }

    /* (non-Javadoc)
     * @see com.pelreren.jss.objects.CRUDObject#getCopy()
     */
    @Override
    public NetworkSegment getCopy()
    {
        NetworkSegment copy = null;
        try
        {
            // If clone throws CloneNotSupportedException, the error is logged and null is
            // returned, so callers should check the result for null.
            copy = (NetworkSegment) this.clone();
        }
        catch (CloneNotSupportedException cnse)
        {
            jamfLog.error("Network Segment CloneNotSupportedException " + cnse);
        }
        return copy;
    }

    /*
     * Methods meant for interpreting XML, Strings assumed to be XML.
     */
    /*
     * set_network_segment
     */
    public String set_network_segment(List<XMLObjectPair> fields)
    {
        // Holds the first error message; an empty string on return means no step produced one.
        String worked = "";
        Iterator<XMLObjectPair> iter = fields.iterator();
        while (iter.hasNext())
        {
            // Field names match case-sensitively. Unknown names are skipped without error, and
            // "id" is ignored, so the ID cannot be changed from XML.
            XMLObjectPair field = iter.next();
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try
            {
                // sort it out
                if ("id".equals(fieldName))
                {  // Do nothing.
                }
                else if ("name".equals(fieldName))
                {
                    setName((String) fieldValue);
                }
                else if ("starting_address".equals(fieldName))
                {
                    setStartingAddress((String) fieldValue);
                }
                else if ("ending_address".equals(fieldName))
                {
                    setEndingAddress((String) fieldValue);
                }
                else if ("distribution_point".equals(fieldName))
                {
                    // Reference fields go through the set_* methods, which resolve a name or ID
                    // string and return an error message rather than throw.
                    worked = set_distribution_point((String) fieldValue);
                }
                else if ("distribution_server".equals(fieldName))
                {
                    worked = set_distribution_server((String) fieldValue);
                }
                else if ("netboot_server".equals(fieldName))
                {
                    worked = set_netboot_server((String) fieldValue);
                }
                else if ("swu_server".equals(fieldName))
                {
                    worked = set_swu_server((String) fieldValue);
                }
                else if ("building".equals(fieldName))
                {
                    worked = set_building((String) fieldValue);
                }
                else if ("department".equals(fieldName))
                {
                    worked = set_department((String) fieldValue);
                }
                else if ("override_buildings".equals(fieldName))
                {
                    // Any value other than "true" in any letter case, null included, clears the
                    // flag.
                    setOverrideBuildings("true".equalsIgnoreCase((String) fieldValue));
                }
                else if ("override_departments".equals(fieldName))
                {
                    setOverrideDepartments("true".equalsIgnoreCase((String) fieldValue));
                }
                // The first non-blank message ends the loop: later pairs are not applied, and
                // earlier ones stay applied. Example: name, then an unknown building, then a
                // department sets the name, reports the building problem and leaves the department
                // unchanged.
                if (StringUtils.isNotBlank(worked))
                {
                    break;
                }
            }
            catch (Exception e)
            {
                // A failure such as a cast of a non-String value is logged and replaced by a
                // generic message; the loop then moves on to the next pair.
                jamfLog.error(e, e);
                worked = "Problem in assignment to network segment";
            }
        }
        return worked;
    }

    /*
     * set_distribution_server
     */
    public String set_distribution_server(String value)
    {
        String worked = "";
        // Blank input, or "No Distribution Server" in any case, resets the link to -1. Any other
        // string is looked up first as a name and then as an ID. If neither finds a server, the
        // message is returned and the current ID is left as it was.
        if (StringUtils.isNotBlank(value) && !("No Distribution Server".equalsIgnoreCase(value)))
        {
            DistributionServer ds = DistributionServerHelper.getDistributionServerByName(value);
            if (ds == null)
            {
                ds = DistributionServerHelper.getDistributionServerByID(value);
            }
            if (ds == null)
            {
                worked = "Problem in assignment to JDS";
            }
            else
            {
                setDistributionServerID(ds.getID());
            }
        }
        else
        {
            setDistributionServerID(-1);
        }
        return worked;
    }

    /*
     * set_distribution_point
     */
    public String set_distribution_point(String value)
    {
        String worked = "";
        if (StringUtils.isNotBlank(value) && !("No Distribution Point".equalsIgnoreCase(value)))
        {
            // These two spellings are matched case-sensitively, unlike the "No Distribution Point"
            // check, and map to the cloud constant without any lookup.
            if (value.equals("-2")
                    || value.equals("Cloud Distribution Point"))
            {
                setDistributionPointID(CLOUD_DISTRIBUTION_POINT_SELECTION_VALUE); // -2
            }
            else
            {
                // The name lookup comes first, so a point whose name is a number is chosen over
                // the point with that ID.
                DistributionPoint dp = DistributionPointHelper.getDistributionPointByName(value);
                if (dp == null)
                {
                    dp = DistributionPointHelper.getDistributionPointByID(value);
                }
                if (dp == null)
                {
                    worked = "Problem in assignment to distribution point";
                }
                else
                {
                    setDistributionPointID(dp.getID());
                }
            }
        }
        else
        {
            setDistributionPointID(-1);
        }
        return worked;
    }

    /*
     * set_swu_server
     */
    public String set_swu_server(String value)
    {
        String worked = "";
        if (StringUtils.isNotBlank(value) && !("No Software Update Server".equalsIgnoreCase(value)))
        {
            // One fixed keyword, compared without regard to case, stores -2 without a lookup;
            // other values are resolved by name and then by ID.
            if ("apple.com".equalsIgnoreCase(value))
            {
                setSoftwareUpdateServerID(-2);
            }
            else
            {
                SoftwareUpdateServer sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByName(value);
                if (sus == null)
                {
                    sus = SoftwareUpdateServerHelper.getSoftwareUpdateServerByID(value);
                }
                if (sus == null)
                {
                    worked = "Problem in assignment to software update server";
                }
                else
                {
                    setSoftwareUpdateServerID(sus.getID());
                }
            }
        }
        else
        {
            setSoftwareUpdateServerID(-1);
        }
        return worked;
    }

    /*
     * set_netboot_server
     */
    public String set_netboot_server(String value)
    {
        String worked = "";
        if (StringUtils.isNotBlank(value) && !("No Netboot Server".equalsIgnoreCase(value)))
        {
            // "current" stores -1, the same as blank input or "No Netboot Server", and "default"
            // stores -2; neither consults NetbootServerHelper.
            if ("current".equalsIgnoreCase(value))
            {
                setNetbootServerID(-1);
            }
            else if ("default".equalsIgnoreCase(value))
            {
                setNetbootServerID(-2);
            }
            else
            {
                NetbootServer netbootServer = NetbootServerHelper.getNetbootServerByName(value);
                if (netbootServer == null)
                {
                    netbootServer = NetbootServerHelper.getNetbootServerByID(value);
                }
                if (netbootServer == null)
                {
                    worked = "Problem in assignment to NetBoot server";
                }
                else
                {
                    setNetbootServerID(netbootServer.getID());
                }
            }
        }
        else
        {
            setNetbootServerID(-1);
        }
        return worked;
    }

    /*
     * set_building
     */
    public String set_building(String building)
    {
        String worked = "";
        if (StringUtils.isNotBlank(building) && !("No Building".equalsIgnoreCase(building)))
        {
            // The building is looked up first by name and then by treating the string as an ID. An
            // unresolved value returns the message and keeps the current building ID.
            BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
            Building match = buildingHelper.getBuildingByName(building);
            if (match == null)
            {
                match = buildingHelper.getBuildingByID(building);
            }
            if (match == null)
            {
                worked = "Problem in assignment to building";
            }
            else
            {
                setBuildingID(match.getID());
            }
        }
        else
        {
            setBuildingID(-1);
        }
        return worked;
    }

    /*
     * set_department
     */
    public String set_department(String department)
    {
        String worked = "";
        // Resolves the same way as set_building, but the helper is fetched before the blank check,
        // so it is obtained even when the department is only being reset to -1.
        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        if (StringUtils.isNotBlank(department) && !("No Department".equalsIgnoreCase(department)))
        {
            Department match = departmentHelper.getDepartmentByName(department);
            if (match == null)
            {
                match = departmentHelper.getDepartmentByID(department);
            }
            if (match == null)
            {
                worked = "Problem in assignment to department";
            }
            else
            {
                setDepartmentID(match.getID());
            }
        }
        else
        {
            setDepartmentID(-1);
        }
        return worked;
    }
}
