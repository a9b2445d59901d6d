/*
 * Serves a computer's hardware, software, font and plugin reports as read-only XML. A request
 * resolves the computer through ComputerResource, loads the report kinds picked by the "subset"
 * URI variable within a date range, then walks the loaded reports date by date. It emits one
 * element per hardware report and one per changed file-system object in the other kinds. Listing,
 * parsing, creating and updating return no data, and DELETE gets a bad request status.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.api.APIResource;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.CRUDStatus;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.filesystem.FileSystemObject;
import com.pelreren.jss.objects.report.FileSystemObjectReport;
import com.pelreren.jss.objects.report.FontReport;
import com.pelreren.jss.objects.report.HardwareReport;
import com.pelreren.jss.objects.report.PluginReport;
import com.pelreren.jss.objects.report.Report;
import com.pelreren.jss.objects.report.SoftwareReport;
import com.pelreren.jss.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.Delete;
import org.w3c.dom.Element;

public class ComputerHardwareSoftwareReportsResource extends APIResource<Computer>
{
    public ComputerHardwareSoftwareReportsResource()
    {
        super(new Computer(), new ComputerHelper());
    }

    @Override
    protected Computer getObject(Map<String, Object> uriVariables)
    {
        // Reuses the plain computer resource's lookup, so the same URI variables identify the
        // computer here as there.
        return new ComputerResource().getObject(uriVariables);
    }

    @Override
    protected List<XMLObjectPair> mapObjectToXML(Map<String, Object> uriVariables)
    {
        Computer computer = crudObject;
        GregorianCalendar startDate = new GregorianCalendar();
        GregorianCalendar endDate = new GregorianCalendar();
        // Both calendars start at the current time and are handed to prepareDates with the URI
        // variables before any lookup reads them; the same range bounds all four report kinds.
        prepareDates(startDate, endDate, uriVariables);

        String subsets = (String) uriVariables.get("subset");
        // Lowercasing makes matching case-insensitive; checking for blank first avoids calling
        // toLowerCase on a null subset.
        if (StringUtils.isNotBlank(subsets))
            subsets = subsets.toLowerCase();
        // Each kind is picked by substring, not exact token: a blank subset loads all four, while
        // "Hardware,Fonts" becomes "hardware,fonts" and loads only hardware and font reports.
        // "app" also picks software, and "plug" matches "plugins".
        if (StringUtils.isBlank(subsets) || subsets.indexOf("hardware") != -1)
            ComputerHelper.lookupHardwareReports(computer, startDate, endDate);
        if (StringUtils.isBlank(subsets) || subsets.indexOf("software") != -1  || subsets.indexOf("app") != -1)
            ComputerHelper.lookupSoftwareReports(computer, startDate, endDate);
        if (StringUtils.isBlank(subsets) || subsets.indexOf("font") != -1)
            ComputerHelper.lookupFontReports(computer, startDate, endDate);
        if (StringUtils.isBlank(subsets) || subsets.indexOf("plug") != -1)
            ComputerHelper.lookupPluginReports(computer, startDate, endDate);

        List<XMLObjectPair> objectXML = new ArrayList<XMLObjectPair>();
        objectXML.add(new XMLObjectPair("computer_hardware_software_reports", objectXML));

        // Dates come in the order getHardwareSoftwareReportDates yields them, and one date may
        // hold several reports of different kinds.
        for (GregorianCalendar date : computer.getHardwareSoftwareReportDates())
        {
            for (Report report : computer.getHardwareSoftwareReportsForDate(date))
            {
                if (report instanceof HardwareReport)
                {
                    HardwareReport hardwareReport = (HardwareReport) report;
                    List<XMLObjectPair> reportXML = new ArrayList<XMLObjectPair>();
                    objectXML.add(new XMLObjectPair("hardware_report", reportXML));

                    // Every emitted element carries the same three timestamps, all taken from the
                    // report's own date: display time, epoch milliseconds and UTC display.
                    reportXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(report.getDate(), null)));
                    reportXML.add(new XMLObjectPair("date_time_epoch", report.getDate().getTimeInMillis()));
                    reportXML.add(new XMLObjectPair("date_time_utc", APIUtils.getUTCDateTimeDisplay(report.getDate(), null)));
                    // Output element names differ from the enum constants they read, for example
                    // FullOperatingSystem becomes operating_system, so clients depend on these
                    // string names.
                    reportXML.add(new XMLObjectPair("operating_system", hardwareReport.get(HardwareReport.HardwareReportField.FullOperatingSystem)));
                    reportXML.add(new XMLObjectPair("service_pack", hardwareReport.get(HardwareReport.HardwareReportField.ServicePack)));
                    reportXML.add(new XMLObjectPair("NIC_speed", hardwareReport.get(HardwareReport.HardwareReportField.NicSpeed)));
                    reportXML.add(new XMLObjectPair("optical_drive", hardwareReport.get(HardwareReport.HardwareReportField.OpticalDrive)));
                    reportXML.add(new XMLObjectPair("make", hardwareReport.get(HardwareReport.HardwareReportField.Make)));
                    reportXML.add(new XMLObjectPair("model_identifier", hardwareReport.get(HardwareReport.HardwareReportField.ModelIdentifier)));
                    reportXML.add(new XMLObjectPair("serial_number", hardwareReport.get(HardwareReport.HardwareReportField.SerialNumber)));
                    reportXML.add(new XMLObjectPair("processor_speed_mhz", hardwareReport.get(HardwareReport.HardwareReportField.ProcessorSpeedMHz)));
                    reportXML.add(new XMLObjectPair("processor_count", hardwareReport.get(HardwareReport.HardwareReportField.ProcessorCount)));
                    reportXML.add(new XMLObjectPair("core_count", hardwareReport.get(HardwareReport.HardwareReportField.CoreCount)));
                    reportXML.add(new XMLObjectPair("total_ram_mb", hardwareReport.get(HardwareReport.HardwareReportField.TotalRamMB)));
                    reportXML.add(new XMLObjectPair("open_ram_slots", hardwareReport.get(HardwareReport.HardwareReportField.OpenRamSlots)));
                    reportXML.add(new XMLObjectPair("total_harddrive_size", hardwareReport.get(HardwareReport.HardwareReportField.TotalHardDriveSize)));
                    reportXML.add(new XMLObjectPair("boot_partition_used_percent", hardwareReport.get(HardwareReport.HardwareReportField.BootPartitionPercentUsed)));
                }
                else if (report instanceof SoftwareReport)
                {
                    // Software, font and plugin reports share one shape, so the generic helper
                    // writes each of them under the element name given here.
                    generateIndividualReports((SoftwareReport) report, objectXML, "software_report");
                }
                else if (report instanceof FontReport)
                {
                    generateIndividualReports((FontReport) report, objectXML, "font_report");
                }
                else if (report instanceof PluginReport)
                {
                    generateIndividualReports((PluginReport) report, objectXML, "plugin_report");
                }
            }
        }

        return objectXML;
    }

    /**
     * Flattens one file-system report into sibling elements of objectXML rather than nesting them
     * under the report. Each object whose diff type is not Same gets its own element, tagged with
     * the report's date and the diff type. A report in which every object is Same adds nothing.
     */
    private <T extends FileSystemObject> void generateIndividualReports(FileSystemObjectReport<T> fsor, List<XMLObjectPair> objectXML, String reportName)
    {
        for (T app : fsor.getObjects())
        {
            FileSystemObjectReport.FileSystemObjectDiffType diffType = fsor.getDiffType(app);
            if (diffType != FileSystemObjectReport.FileSystemObjectDiffType.Same)
            {
                List<XMLObjectPair> reportXML = new ArrayList<XMLObjectPair>();
                objectXML.add(new XMLObjectPair(reportName, reportXML));
                reportXML.add(new XMLObjectPair("date_time", DateUtils.getDisplayDateTime(fsor.getDate(), null)));
                reportXML.add(new XMLObjectPair("date_time_epoch", fsor.getDate().getTimeInMillis()));
                reportXML.add(new XMLObjectPair("date_time_utc", APIUtils.getUTCDateTimeDisplay(fsor.getDate(), null)));
                // Holds the enum constant's name, so renaming a FileSystemObjectDiffType constant
                // changes the output text.
                reportXML.add(new XMLObjectPair("type", diffType.name()));
                reportXML.add(new XMLObjectPair("name", app.getName()));
                reportXML.add(new XMLObjectPair("version", app.getVersion()));
                reportXML.add(new XMLObjectPair("path", app.getPath()));
            }
        }
    }

    @Override
    protected List<XMLObjectPair> mapObjectsToXMLList(Map<String, Object> uriVariables)
    {
        // No collection view of reports is offered, so this returns an empty list.
        return Collections.emptyList();
    }

    @Override
    protected List<XMLObjectPair> mapXMLToObject(Element root)
    {
        // Incoming XML maps to no fields, since this resource only reads.
        return Collections.emptyList();
    }

    @Override
    protected CRUDStatus<Computer> createObject(List<XMLObjectPair> elements)
    {
        // No computer is created here; null is returned.
        return null;
    }

    @Override
    protected CRUDStatus<Computer> updateObject(Computer crudObject, List<XMLObjectPair> elements)
    {
        // No computer is updated here; null is returned.
        return null;
    }

    @Delete("xml")
    @Override
    public Representation deleteJSSObject()
    {
        // Overrides the base DELETE handler so the request gets a 400 status with a message and no
        // body.
        setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "DELETE not supported");
        return null;
    }
}
