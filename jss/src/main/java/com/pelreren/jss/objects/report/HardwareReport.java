/*
 * Holds one hardware snapshot of a computer and renders its values as HTML, with changed values in
 * red. The constructor reads the scalar columns from a result row; operating system values arrive
 * only through set, and drives and partitions through the add methods, drives first. Every field
 * is read as text through get, and isChanged compares two snapshots with it. calculateDiff fills
 * each report's diffList with the fields that differ from the next older report, and getTableCell
 * and getSpan read that list.
 */
package com.pelreren.jss.objects.report;

import com.pelreren.communication.beans.PartitionType;
import com.pelreren.jss.objects.computer.harddrive.HardDrive;
import com.pelreren.jss.objects.computer.harddrive.HardDrivePartition;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.SizeUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HardwareReport extends Report
{
    private String modelIdentifier;
    private String serialNumber;
    private int processorSpeedMHz;
    private int processorCount;
    private int totalCoreCount;
    private int busSpeedMHz;
    private int cacheSizeKB;
    private String nicSpeed;
    private String opticalDrive;
    private int totalRamMB;
    private int openRamSlots;
    private String make;
    private String processorType;
    private String processorArchitecture;
    private String smcVersion;
    private int batteryCapacity;

    /**
     * Fields readable through get; the last three are derived from other values, and set has no
     * branch for them.
     */
    public static enum HardwareReportField {
        ModelIdentifier,
        SerialNumber,
        ProcessorSpeedMHz,
        ProcessorCount,
        CoreCount,
        BusSpeedMHz,
        CacheSizeKB,
        NicSpeed,
        OpticalDrive,
        TotalRamMB,
        OpenRamSlots,
        Make,
        ProcessorType,
        ProcessorArchitecture,
        SmcVersion,
        BatteryCapacity,
        OperatingSystem,
        OperatingSystemVersion,
        ServicePack,
        FullOperatingSystem,
        TotalHardDriveSize,
        BootPartitionPercentUsed
    }

    /**
     * Filled by addHardDrive; partitions are attached to their drives rather than stored here.
     */
    private final List<HardDrive> hardDrives = new ArrayList<HardDrive>();

    private String operatingSystem;
    private String operatingSystemVersion;
    private String servicePack;

    /**
     * Fields whose value differs from the next older report; calculateDiff appends to it without
     * clearing it first, so repeated runs add repeated entries.
     */
    protected List<HardwareReportField> diffList = new ArrayList<HardwareReportField>();

    public HardwareReport()
    {

    }

    /**
     * Reads columns by name. Operating system values and drives are not in the row and stay unset
     * until set or the add methods supply them.
     */
    public HardwareReport(final ResultSet rs) throws SQLException
    {
        super(rs);
        this.modelIdentifier = rs.getString("model_identifier");
        this.serialNumber = rs.getString("serial_number");
        this.processorSpeedMHz = rs.getInt("processor_speed_mhz");
        this.processorCount = rs.getInt("processor_count");
        this.totalCoreCount = rs.getInt("core_count");
        this.busSpeedMHz = rs.getInt("bus_speed_mhz");
        this.cacheSizeKB = rs.getInt("cache_size_kb");
        this.nicSpeed = rs.getString("nic_speed");
        this.opticalDrive = rs.getString("optical_drive");
        this.totalRamMB = rs.getInt("total_ram_mb");
        this.openRamSlots = rs.getInt("open_ram_slots");
        this.make = rs.getString("make");
        this.processorType = rs.getString("processor_type");
        this.processorArchitecture = rs.getString("processor_architecture");
        this.smcVersion = rs.getString("smc_version");
        this.batteryCapacity = rs.getInt("battery_capacity");
    }

    /**
     * Numbers come back as decimal text, so an unset int reads "0" while an unset string reads
     * null. A null field also returns null.
     */
    public String get(final HardwareReportField field)
    {
        if ( field == HardwareReportField.ModelIdentifier )
        {
            return modelIdentifier;
        }
        else if ( field == HardwareReportField.SerialNumber )
        {
            return serialNumber;
        }
        else if ( field == HardwareReportField.ProcessorSpeedMHz )
        {
            return Integer.toString(processorSpeedMHz);
        }
        else if ( field == HardwareReportField.ProcessorCount )
        {
            return Integer.toString(processorCount);
        }
        else if ( field == HardwareReportField.CoreCount )
        {
            return Integer.toString(totalCoreCount);
        }
        else if ( field == HardwareReportField.BusSpeedMHz )
        {
            return Integer.toString(busSpeedMHz);
        }
        else if ( field == HardwareReportField.CacheSizeKB )
        {
            return Integer.toString(cacheSizeKB);
        }
        else if ( field == HardwareReportField.NicSpeed )
        {
            return nicSpeed;
        }
        else if ( field == HardwareReportField.OpticalDrive )
        {
            return opticalDrive;
        }
        else if ( field == HardwareReportField.TotalRamMB )
        {
            return Integer.toString(totalRamMB);
        }
        else if ( field == HardwareReportField.OpenRamSlots )
        {
            return Integer.toString(openRamSlots);
        }
        else if ( field == HardwareReportField.Make )
        {
            return make;
        }
        else if ( field == HardwareReportField.ProcessorType )
        {
            return processorType;
        }
        else if ( field == HardwareReportField.ProcessorArchitecture )
        {
            return processorArchitecture;
        }
        else if ( field == HardwareReportField.SmcVersion )
        {
            return smcVersion;
        }
        else if ( field == HardwareReportField.BatteryCapacity )
        {
            return Integer.toString(batteryCapacity);
        }
        else if ( field == HardwareReportField.OperatingSystem )
        {
            return operatingSystem;
        }
        else if ( field == HardwareReportField.OperatingSystemVersion )
        {
            return operatingSystemVersion;
        }
        else if ( field == HardwareReportField.ServicePack )
        {
            return servicePack;
        }
        else if ( field == HardwareReportField.FullOperatingSystem )
        {
            // Derived values are recomputed on every call from the current fields and drives.
            return getFullOperatingSystem();
        }
        else if ( field == HardwareReportField.TotalHardDriveSize )
        {
            return getTotalHardDriveSize();
        }
        else if ( field == HardwareReportField.BootPartitionPercentUsed )
        {
            return Integer.toString(getBootPartitionPercentUsed());
        }
        else
        {
            return null;
        }
    }

    /**
     * Strings are stored through String.valueOf, so a null value becomes the text "null". Int
     * fields parse that text with Integer.valueOf, so non-numeric or null input throws
     * NumberFormatException. The three derived fields and a null field match no branch and change
     * nothing.
     */
    public void set(final HardwareReportField field, final Object value)
    {
        if ( field == HardwareReportField.ModelIdentifier )
        {
            this.modelIdentifier = String.valueOf(value);
        }
        else if ( field == HardwareReportField.SerialNumber )
        {
            this.serialNumber = String.valueOf(value);
        }
        else if ( field == HardwareReportField.ProcessorSpeedMHz )
        {
            this.processorSpeedMHz = Integer.valueOf(String.valueOf(value));
        }
        else if ( field == HardwareReportField.ProcessorCount )
        {
            this.processorCount = Integer.valueOf(String.valueOf(value));
        }
        else if ( field == HardwareReportField.CoreCount )
        {
            this.totalCoreCount = Integer.valueOf(String.valueOf(value));
        }
        else if ( field == HardwareReportField.BusSpeedMHz )
        {
            this.busSpeedMHz = Integer.valueOf(String.valueOf(value));
        }
        else if ( field == HardwareReportField.CacheSizeKB )
        {
            this.cacheSizeKB = Integer.valueOf(String.valueOf(value));
        }
        else if ( field == HardwareReportField.NicSpeed )
        {
            this.nicSpeed = String.valueOf(value);
        }
        else if ( field == HardwareReportField.OpticalDrive )
        {
            this.opticalDrive = String.valueOf(value);
        }
        else if ( field == HardwareReportField.TotalRamMB )
        {
            this.totalRamMB = Integer.valueOf(String.valueOf(value));
        }
        else if ( field == HardwareReportField.OpenRamSlots )
        {
            this.openRamSlots = Integer.valueOf(String.valueOf(value));
        }
        else if ( field == HardwareReportField.Make )
        {
            this.make = String.valueOf(value);
        }
        else if ( field == HardwareReportField.ProcessorType )
        {
            this.processorType = String.valueOf(value);
        }
        else if ( field == HardwareReportField.ProcessorArchitecture )
        {
            this.processorArchitecture = String.valueOf(value);
        }
        else if ( field == HardwareReportField.SmcVersion )
        {
            this.smcVersion = String.valueOf(value);
        }
        else if ( field == HardwareReportField.BatteryCapacity )
        {
            this.batteryCapacity = Integer.valueOf(String.valueOf(value));
        }
        else if ( field == HardwareReportField.OperatingSystem )
        {
            this.operatingSystem = String.valueOf(value);
        }
        else if ( field == HardwareReportField.OperatingSystemVersion )
        {
            this.operatingSystemVersion = String.valueOf(value);
        }
        else if ( field == HardwareReportField.ServicePack )
        {
            this.servicePack = String.valueOf(value);
        }
    }

    /**
     * A null collection is ignored, and addHardDrive skips any null drives inside it.
     */
    public void addHardDrives(final Collection<HardDrive> hardDrives)
    {
        if ( hardDrives != null )
        {
            for ( final HardDrive hd : hardDrives )
            {
                addHardDrive(hd);
            }
        }
    }

    public void addHardDrive(final HardDrive hardDrive)
    {
        if ( hardDrive != null )
        {
            this.hardDrives.add(hardDrive);
        }
    }

    public void addPartitions(final Collection<HardDrivePartition> partitions)
    {
        if ( partitions != null )
        {
            for ( final HardDrivePartition hdp : partitions )
            {
                addPartition(hdp);
            }
        }
    }

    /**
     * Attaches the partition to every drive whose dev entry equals the partition's parent dev
     * entry. If no drive matches yet, the partition is dropped, so drives must be added before
     * their partitions.
     */
    public void addPartition(final HardDrivePartition partition)
    {
        if ( partition != null )
        {
            for ( final HardDrive hardDrive : hardDrives )
            {
                if ( hardDrive.getDevEntry().equals(partition.getParentDevEntry()) )
                {
                    hardDrive.getPartitions().add(partition);
                }
            }
        }
    }

    /**
     * Example: system "OS" with version "2" gives "OS 2". A null or empty version gives just "OS",
     * and a null system name gives text starting with "null".
     */
    private String getFullOperatingSystem()
    {
        return operatingSystem + (operatingSystemVersion == null || operatingSystemVersion.isEmpty() ? "" : (" " + operatingSystemVersion));
    }

    /**
     * Adds up the drives' megabytes in a long before formatting; with no drives, 0 is formatted.
     */
    private String getTotalHardDriveSize()
    {
        long size = 0;
        for ( final HardDrive hardDrive : hardDrives )
        {
            size += hardDrive.getSizeMB();
        }
        return SizeUtils.megabytesToDisplaySize(size);
    }

    /**
     * Returns the usage of the first partition, in drive order then partition order, whose type
     * equals the boot type value, or 0 when none matches.
     */
    private int getBootPartitionPercentUsed()
    {
        for ( final HardDrive hardDrive : hardDrives )
        {
            for ( final HardDrivePartition partition : hardDrive.getPartitions() )
            {
                if ( partition.getPartitionType().equals(PartitionType.BOOT.value()) )
                {
                    return partition.getPercentUsed();
                }
            }
        }
        return 0;
    }

    /**
     * The value is HTML-encoded; a field listed in diffList gets an inline red colour, as in <td
     * style='color:red'>value</td>.
     */
    public String getTableCell(final HardwareReportField field)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("<td");
        if ( diffList.contains(field) )
        {
            sb.append(" style='color:red'");
        }
        sb.append(">");
        sb.append(HTMLEncoding.encodeHTML(get(field)));
        sb.append("</td>");
        return sb.toString();
    }

    /**
     * Uses the same rule as getTableCell, but an unchanged field comes back as bare encoded text
     * with no wrapper.
     */
    public String getSpan(final HardwareReportField field)
    {
        if ( diffList.contains(field) )
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("<span style='color:red'>");
            sb.append(HTMLEncoding.encodeHTML(get(field)));
            sb.append("</span>");
            return sb.toString();
        }
        else
        {
            return HTMLEncoding.encodeHTML(get(field));
        }
    }

    /**
     * Checks run in order. A null field counts as unchanged, and exactly one null report counts as
     * changed. After that the text from get decides: two nulls are equal, one null differs,
     * otherwise equals is used. Example: ProcessorCount "1" before and "2" now gives true.
     */
    public static boolean isChanged(final HardwareReport previous, final HardwareReport current, final HardwareReportField field)
    {
        if ( field == null )
        {
            return false;
        }
        else if ( previous == null && current == null )
        {
            return false;
        }
        else if ( previous == null ^ current == null )
        {
            return true;
        }
        else if ( previous.get(field) == null && current.get(field) == null )
        {
            return false;
        }
        else if ( previous.get(field) == null ^ current.get(field) == null )
        {
            return true;
        }
        else if ( previous.get(field).equals(current.get(field)) )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Sorts the caller's list newest first, then for each adjacent pair marks the differing fields
     * on the newer report. The oldest report never gets marks, and with fewer than two reports
     * nothing is marked. Every enum value is checked, derived fields included.
     */
    public static <T extends HardwareReport> void calculateDiff(final List<T> reports)
    {
        Collections.sort(reports);
        T previousReport = null;
        for ( final T report : reports )
        {
            if ( previousReport == null )
            {
                previousReport = report;
                continue;
            }
            for ( final HardwareReportField field : HardwareReportField.values() )
            {
                if ( isChanged(previousReport, report, field) )
                {
                    // The mark goes on previousReport because it is the newer of the pair in
                    // newest-first order.
                    previousReport.diffList.add(field);
                }
            }
            previousReport = report;
        }
    }
}
