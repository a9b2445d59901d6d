/*
 * Runs a three-step wizard (format, pivot option, complete) that turns a user's stored mobile
 * device search result into a CSV, tab-separated or XML download. Each request looks the result up
 * by its "uuid" parameter, and the chosen format and pivot are kept on the
 * MobileDeviceSearchAction target object between steps. A "download" action writes the file:
 * buildXML or one of two delimited builders fill the rows from the display fields. For tables that
 * hold many rows per device, data comes from a per-device query (getOneToManyMatches) or from the
 * search's own SQL rewritten to return the matching rows (getOneToManyFilteredMatches). Four
 * static parallel arrays describe those tables, and the labels are looked up through static maps
 * that are filled on first use.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.DateUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.restlet.data.MediaType;
import org.restlet.ext.xml.DomRepresentation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MobileDeviceExportAssistant extends Assistant<MobileDeviceSearchAction>
{

    private static final Logger jamfLog = Logger.getLogger(MobileDeviceExportAssistant.class);
    public static final String FIELD_COMPLETE_HEADING = "FIELD_COMPLETE_HEADING";
    /**
     * Same key as the first pivot option; processRequest sends this value to buildDelimitedOutput
     * and passes any other pivot value to buildDelimitedOutputByTable as a table name.
     */
    public static final String DEFAULT_PIVOT_TABLE = "mobile_devices";

    /**
     * Wizard stages in display order, each pairing the JSP that renders it with the stage
     * identifier the base Assistant uses to tell which step was last shown and which comes next.
     */
    private enum Step implements AssistantStep
    {

        CHOOSE_FORMAT("exportMobileDevicesAssistantChooseFormat.jsp", "STAGE_CHOOSE_FORMAT"),
        CHOOSE_OPTIONS("exportMobileDevicesAssistantChooseOptions.jsp", "STAGE_CHOOSE_OPTIONS"),
        COMPLETE("exportMobileDevicesAssistantChooseComplete.jsp", "STAGE_COMPLETE");
        private final String jsp;
        private final String stageIdentifier;

        private Step(String jsp, String stageIdentifier)
        {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        @Override
        public String getJsp()
        {
            return jsp;
        }

        @Override
        public String getStageIdentifier()
        {
            return stageIdentifier;
        }
    }
    private MobileDeviceSearchAction searchAction = null;

    /**
     * Registers the three steps in order and points every navigation URI at the mobile device
     * list. The fresh MobileDeviceSearchAction becomes the target object that holds the chosen
     * format and pivot from one step to the next.
     */
    public MobileDeviceExportAssistant()
    {
        super();
        respondToURI = "exportMobileDeviceResultsAssistant.html";
        setTargetObject(new MobileDeviceSearchAction());
        parentTabURI = "mobileDevices.html";
        selectedSideNavigationURI = "mobileDevices.html";
        redirectParentURI = "mobileDevices.html";
        stagesAndPages.add(Step.CHOOSE_FORMAT);
        stagesAndPages.add(Step.CHOOSE_OPTIONS);
        stagesAndPages.add(Step.COMPLETE);
        showNextButton = true;
    }

    /**
     * Access needs the read privilege reported by the target search action; no other privilege is
     * checked here.
     */
    @Override
    protected boolean isPrivileged(Account user)
    {
        return user.isPrivileged(getTargetObject().getPrivilegeRead());
    }

    /**
     * Dispatches on the submitted action: "Back" returns to format choice, "download" streams the
     * file, and otherwise the last shown step decides the next one. The result lookup runs first
     * on every path, so a missing result still reaches the dispatch below.
     */
    @Override
    protected void processRequest()
    {
        // The result comes from the user's own stored search results, keyed by the uuid request
        // parameter; null means that user has no such result.
        MobileDeviceSearchResult result = user.getMobileDeviceSearchResult(request.getParameter("uuid"));
        MobileDeviceSearchAction searchAction = getTargetObject();

        if (result == null)
        {
            //We shouldn't be here!
            jamfLog.debug("Could not find result!");
            // A failed redirect is ignored, and the flag below is set whether or not the redirect
            // succeeded.
            try
            {
                response.sendRedirect("404.html");
            }
            catch (Exception e)
            {
            }
            responseAlreadyWritten = true;
        }
        else if (result.getMobileDevices().isEmpty())
        {
            // An empty device list is filled on demand. When no display fields were chosen, the
            // user's stored "mobileDeviceDisplayHeadings" defaults are used, so the export has
            // columns to write.
            result.inflateMobileDevices();
            if (result.getDisplayFields().isEmpty())
            {
                result.setDisplayFields(ReconFieldHelper.getMobileDeviceInstances(DefaultsCommand.defaultsReadArrayList(user, "mobileDeviceDisplayHeadings")));
            }
        }

        lastStepDebug(jamfLog, "Processing: " + userAction + "/");
        // "Back" always lands on format choice, even from the complete step, because CHOOSE_FORMAT
        // is the only step with no earlier one.
        if (userAction != null && userAction.equals("Back"))
        {
            setNextStep(Step.CHOOSE_FORMAT);
        }
        else if (userAction != null && userAction.equals("download"))
        {
            jamfLog.debug("Create export for: " + result.getTitle());
            jamfLog.debug("\tExport Format: " + searchAction.getFormat());
            jamfLog.debug("\tPivot Data By: " + searchAction.getPivotDataBy());
            // Format values are matched exactly against "CSV", "Tab" and "XML". Any other value
            // writes no body, but the response is still flagged as written below.
            if (searchAction.getFormat().equals("CSV"))
            {
                List<String> rows;
                // Pivot "mobile_devices" gives one block of lines per device. Any other pivot
                // value, for example "mobile_device_installed_applications", lists devices under
                // each distinct value from that table.
                if ("mobile_devices".equals(searchAction.getPivotDataBy()))
                {
                    rows = buildDelimitedOutput(",", result);
                }
                else
                {
                    rows = buildDelimitedOutputByTable(",", result, searchAction.getPivotDataBy());
                }
                response.setContentType("text/csv");
                // Double quotes are stripped from the title so they cannot end the quoted filename
                // early; a title of My "Lab" iPads downloads as My Lab iPads.csv.
                response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getTitle().replaceAll("\"", "") + ".csv\"");
                try
                {

                    OutputStream os = response.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    for (String row : rows)
                    {
                        // Blank rows are skipped rather than written as empty lines; a row that
                        // still holds a comma is not blank.
                        if (StringUtils.isNotBlank(row))
                        {
                            writer.write(row);
                            writer.newLine();
                        }
                    }

                    // Closing the BufferedWriter flushes the rows still buffered; if it were
                    // skipped, the tail of the file could be lost.
                    writer.close();

                }
                catch (IOException e)
                {
                    jamfLog.warn("IOException generating CSV report for " + result.getTitle());
                }
            }
            else if (searchAction.getFormat().equals("Tab"))
            {
                List<String> rows;
                if ("mobile_devices".equals(searchAction.getPivotDataBy()))
                {
                    rows = buildDelimitedOutput("\t", result);
                }
                else
                {
                    rows = buildDelimitedOutputByTable("\t", result, searchAction.getPivotDataBy());
                }

                response.setContentType("text/tab-separated-values");
                // Same writing loop as the CSV branch; only the tab delimiter, content type and
                // .tsv extension differ.
                response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getTitle().replaceAll("\"", "") + ".tsv\"");
                try
                {
                    OutputStream os = response.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    for (String row : rows)
                    {
                        if (StringUtils.isNotBlank(row))
                        {
                            writer.write(row);
                            writer.newLine();
                        }
                    }

                    writer.close();

                }
                catch (IOException e)
                {
                    jamfLog.warn("IOException generating TSV report for " + result.getTitle());
                }
            }
            else if (searchAction.getFormat().equals("XML"))
            {
                // XML ignores the pivot setting: buildXML always nests one-to-many rows inside
                // each device element.
                List<XMLObjectPair> objectXML = buildXML(result);

                response.setContentType("text/xml");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getTitle().replaceAll("\"", "") + ".xml\"");
                try
                {
                    DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);

                    // Generate a DOM document representing the list of items.
                    Document d = representation.getDocument();

                    // All devices hang under a single MobileDevices root, and ExportAssistantUtils
                    // turns the nested XMLObjectPair lists into child elements.
                    Element element = d.createElement("MobileDevices");
                    d.appendChild(element);

                    ExportAssistantUtils.addObjectPairsToElement(element, objectXML, d);
                    d.normalizeDocument();

                    DOMSource domSource = new DOMSource(d);
                    StreamResult streamResult = new StreamResult(response.getWriter());

                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer serializer = tf.newTransformer();
                    // setting the output properties
                    serializer.setOutputProperty("method", "xml");
                    // The XML is declared and written as ISO-8859-1, while the delimited formats
                    // are written as UTF-8.
                    serializer.setOutputProperty("encoding", "ISO-8859-1");
                    serializer.setOutputProperty("indent", "yes");
                    try
                    {
                        // TransformerFactory.setAttribute throws IllegalArgumentException when an
                        // implementation does not support an attribute, so the failure is ignored
                        // and output simply goes without that indent width.
                        tf.setAttribute("indent-number", 4);
                    }
                    catch (Exception ex)
                    {
                    }

                    //Serialize to Response
                    serializer.transform(domSource, streamResult);
                }
                catch (Exception ex)
                {
                    jamfLog.warn("Exception generating XML report for " + result.getTitle());
                }
            }

            // The flag is set after every download attempt, including one that hit an IOException
            // or an unknown format.
            responseAlreadyWritten = true;
        }
        else if (lastStepEquals(Step.CHOOSE_FORMAT))
        {
            // Choosing XML skips the options step, because the pivot choice there only changes
            // delimited output; the complete step then shows only Done.
            String format = request.getParameter("format");
            searchAction.setFormat(format);
            if (format.equals("XML"))
            {
                setNextStep(Step.COMPLETE);
                showNextButton = false;
                showCancelButton = false;
                showDoneButton = true;

            }
            else
            {
                setNextStep(Step.CHOOSE_OPTIONS);
            }
        }
        else if (lastStepEquals(Step.CHOOSE_OPTIONS))
        {
            // The pivot value is stored as given; it is either "mobile_devices" or a table key
            // from getPivotOptionsAsChoices.
            String pivotOption = request.getParameter("pivot");
            searchAction.setPivotDataBy(pivotOption);
            setNextStep(Step.COMPLETE);
            showNextButton = false;
            showCancelButton = false;
            showDoneButton = true;
        }

    }

    /**
     * Runs after processRequest to set up page state: a title naming the result, a return link
     * that keeps the uuid, and the step list with its buttons. The redirect branch mirrors
     * processRequest, but the step setup below still runs after it.
     */
    @Override
    protected void generateSteps()
    {
        MobileDeviceSearchResult result = user.getMobileDeviceSearchResult(request.getParameter("uuid"));
        if (result == null)
        {
            try
            {
                response.sendRedirect("404.html");
            }
            catch (Exception e)
            {
            }
            responseAlreadyWritten = true;

        }
        else
        {
            //Set the pageTitle
            pageTitle = ("Export " + result.getTitle());
            redirectParentURI = "mobileDevices.html?uuid=" + request.getParameter("uuid");
        }

        // Clearing first means the list holds each step once, even though the constructor already
        // added them.
        stagesAndPages.clear();
        stagesAndPages.add(Step.CHOOSE_FORMAT);
        stagesAndPages.add(Step.CHOOSE_OPTIONS);
        stagesAndPages.add(Step.COMPLETE);
        showNextButton = true;
        // Button visibility follows the step about to be shown; CHOOSE_OPTIONS also gets a Back
        // button, which processRequest handles by returning to format choice.
        if (!nextStepIsNull())
        {
            if (nextStepEquals(Step.CHOOSE_FORMAT))
            {
                showNextButton = true;
            }
            else if (nextStepEquals(Step.CHOOSE_OPTIONS))
            {
                showBackButton = true;
            }
            else if (nextStepEquals(Step.COMPLETE))
            {
                showNextButton = false;
            }
        }
        super.generateSteps();
    }

    /**
     * When the result still exists, Cancel returns to that result's list page by uuid; otherwise
     * it keeps the plain list URI set in the constructor.
     */
    @Override
    protected int processCancel()
    {
        MobileDeviceSearchResult result = user.getMobileDeviceSearchResult(request.getParameter("uuid"));
        if (result != null)
        {
            redirectParentURI = "mobileDevices.html?uuid=" + request.getParameter("uuid");
        }

        return super.processCancel();
    }

    /**
     * Keys are the pivot values stored by processRequest. Apart from "mobile_devices", each key is
     * a table name from the tables array, and buildDelimitedOutputByTable uses it directly in
     * queries and label lookups.
     */
    public static InputField.SelectOptions getPivotOptionsAsChoices()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("mobile_devices", "Mobile Devices");
        options.addOption("mobile_device_group_memberships", "Mobile Device Group Memberships");
        options.addOption("mobile_device_installed_applications", "Applications");
        options.addOption("mobile_device_installed_profiles", "Configuration Profiles");
        options.addOption("mobile_device_installed_certificates", "Certificates");
        options.addOption("mobile_device_installed_provisioning_profiles", "Provisioning Profiles");
        return options;
    }

    /**
     * Builds one "Mobile_Device" pair per device ID, in ID order, holding one pair per sorted
     * display field. Fields from mobile_devices_denormalized or with no table are single values.
     * Fields from other tables become lists of row pairs, filtered by the search criteria when the
     * table appears in the search. An exception ends the build and the devices built so far are
     * returned.
     */
    public static List<XMLObjectPair> buildXML(MobileDeviceSearchResult searchResult)
    {
        // This method builds the XML pairs for every mobile device in the search result
        List<String> tablesUsedInSearch = searchResult.getTablesUsedInSearch();
        // Maps table name to device ID to that device's rows; it is filled once before the loop so
        // the rewritten search query runs once per table, not once per device.
        Hashtable<String, Hashtable<Integer, List<XMLObjectPair>>> filteredTableContents = new Hashtable<String, Hashtable<Integer, List<XMLObjectPair>>>();
        List<XMLObjectPair> mobileDevicesXML = new ArrayList<XMLObjectPair>();

        try
        {
            //Get the sql rows here to use in loop (not dependent on iteration)
            for (String table : tablesUsedInSearch)
            {
                filteredTableContents.put(table, getOneToManyFilteredMatches(searchResult, table));
            }

            // Each device pair is added before its fields are filled, so an exception midway
            // leaves a device with only the fields built so far.
            for (int id : searchResult.getMobileDeviceIDs())
            {
                List<XMLObjectPair> mobileDeviceXML = new ArrayList<XMLObjectPair>();
                mobileDevicesXML.add(new XMLObjectPair("Mobile_Device", mobileDeviceXML));

                //Load the mobile device for its display field values
                MobileDevice mobileDevice = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(id);
                // Display fields are fetched again for each device, always in the result's sorted
                // order, so every device lists its fields in the same sequence.
                List<ReconField> displayFields = searchResult.getSortedDisplayFields();
                for (ReconField rf : displayFields)
                {
                    String table = rf.getDatabaseTable();
                    if (!"mobile_devices_denormalized".equals(table) && !"".equals(table))
                    {
                        // getOneToManyFilteredMatches seeds an empty list for every result ID, so
                        // get(id) on a searched table gives a list, possibly empty, rather than
                        // null.
                        if (filteredTableContents.get(table) != null)
                        {
                            mobileDeviceXML.add(new XMLObjectPair(rf.getName(), filteredTableContents.get(table).get(id)));
                        }
                        else
                        {
                            // Tables not used in the search criteria are queried per device and
                            // display field, without any criteria filter.
                            mobileDeviceXML.add(new XMLObjectPair(rf.getName(), getOneToManyMatches(id, table)));
                        }
                    }
                    else
                    {
                        // Single values take an element name produced by APIUtils.getXMLLabel from
                        // the field name, while list values keep the raw field name.
                        mobileDeviceXML.add(new XMLObjectPair(APIUtils.getXMLLabel(rf.getName()), rf.getValue(mobileDevice, null, true)));
                    }
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Report Exception:" + e);
        }

        return mobileDevicesXML;

    }

    /* This method creates delimited output
     * @param delimiter, the delimiter to use in the output
     * @return list of rows of the result
     */
    public static List<String> buildDelimitedOutput(String delimiter, MobileDeviceSearchResult searchResult)
    {
        // Produces a header line, then for each device one or more lines: its single-value columns
        // first, then for each one-to-many display table that table's columns. Line n takes row n
        // from every table, so a device with 3 applications and 1 profile yields 3 lines. Only the
        // first line repeats the single values, and a table with no row left gets blank cells. An
        // exception stops the build and returns the lines made so far.
        List<String> rows = new ArrayList<String>();
        List<ReconField> displayFields = searchResult.getSortedDisplayFields();
        try
        {
            List<String> oneToManyTables = new ArrayList<String>();
            oneToManyTables.addAll(searchResult.getTablesUsedInDisplay());

            //Get lists for each database table
            oneToManyTables.removeAll(searchResult.getTablesUsedInSearch());

            // Rows for tables in the search criteria are filtered by the rewritten search query;
            // display-only tables are filled next with unfiltered per-device queries, so every
            // display table ends up with a map entry.
            Hashtable<String, Hashtable<Integer, List<XMLObjectPair>>> tableContents = new Hashtable<String, Hashtable<Integer, List<XMLObjectPair>>>();
            for (String table : searchResult.getTablesUsedInSearch())
            {
                tableContents.put(table, getOneToManyFilteredMatches(searchResult, table));
            }

            for (String table : oneToManyTables)
            {
                // The null check means a table that is already mapped, for example one listed
                // twice, is not queried a second time.
                if (tableContents.get(table) == null)
                {
                    Hashtable<Integer, List<XMLObjectPair>> matches = new Hashtable<Integer, List<XMLObjectPair>>();
                    for (int id : searchResult.getMobileDeviceIDs())
                    {
                        matches.put(id, getOneToManyMatches(id, table));
                    }
                    tableContents.put(table, matches);
                }
            }

            // Header order matches the line layout: every single-value column first, then each
            // table's column labels. For applications with a tab delimiter that gives "Application
            // Title\t Application Version\t Application Id", and the spaces after the commas in
            // fieldLabels are kept.
            String labels = "";
            for (ReconField rf : displayFields)
            {
                String table = rf.getDatabaseTable();
                if ("mobile_devices_denormalized".equals(table) || "".equals(table))
                {
                    labels += StringEscapeUtils.escapeCsv(rf.getName()) + delimiter;
                }
            }

            for (ReconField rf : displayFields)
            {
                String table = rf.getDatabaseTable();
                if (!"mobile_devices_denormalized".equals(table) && !"".equals(table))
                {
                    labels += getTableFieldLabels(table).replace(",", delimiter) + delimiter;
                }
            }
            rows.add(labels);

            for (MobileDevice mobileDevice : searchResult.getMobileDevices())
            {
                // The empty version has one delimiter per single-value column, so follow-on lines
                // stay aligned under the header without repeating the device values.
                String denormalizedFields = "";
                String emptyDenormalizedFields = "";
                for (ReconField rf : displayFields)
                {
                    String table = rf.getDatabaseTable();
                    if ("mobile_devices_denormalized".equals(table) || "".equals(table))
                    {
                        denormalizedFields += StringEscapeUtils.escapeCsv(rf.getValue(mobileDevice, null, true)) + delimiter;
                        emptyDenormalizedFields += delimiter;
                    }
                }

                int index = 0;
                boolean done = false;
                while (!done)
                {
                    // The first pass uses the device's values, and the swap on the next line makes
                    // every later pass start with empty columns.
                    String row = denormalizedFields;
                    denormalizedFields = emptyDenormalizedFields;
                    Set<String> tablesFinished = new HashSet<String>();
                    for (String table : searchResult.getTablesUsedInDisplay())
                    {
                        List<XMLObjectPair> ray = tableContents.get(table).get(mobileDevice.getID());
                        // The column count comes from the label list, e.g. 3 for applications, so
                        // each table always fills the same number of cells per line whether or not
                        // it had a row.
                        int fieldCount = getTableFieldLabels(table).split(",").length;
                        if (index < ray.size())
                        {
                            // Each row pair holds the list of field pairs built by the match
                            // methods, in the same order as the field list for the table.
                            List<XMLObjectPair> pairs = (List<XMLObjectPair>) ray.get(index).getSecond();
                            for (int i = 0; i < fieldCount; i++)
                            {
                                XMLObjectPair field = pairs.get(i);
                                row += ExportAssistantUtils.getCsvValue(field.getSecond(), "") + delimiter;
                            }
                        }
                        else
                        {
                            for (int i = 0; i < fieldCount; i++)
                            {
                                row += " " + delimiter;  //Add blank place holder once this table has no more rows
                            }
                            tablesFinished.add(table);
                        }
                    }

                    rows.add(row);
                    index++;

                    // The loop ends only on a pass where every table has run out, so that pass is
                    // always a line of placeholders. A device with 2 rows at most therefore runs 3
                    // passes: index 0, 1 and 2.
                    done = tablesFinished.size() == searchResult.getTablesUsedInDisplay().size();
                }

                //Take out the extra blank one added from the last row
                if (searchResult.getTablesUsedInDisplay().size() > 0 && index > 1)
                {
                    rows.remove(rows.size() - 1);
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Report buildDelimitedOutput Exception:" + e);
        }

        return rows;

    }

    /**
     * Pivots the export on one table: each distinct first-field value of that table (a group, an
     * application title, a profile name) heads a block of lines, one for each device that has it.
     * Only the first line of a block shows the value; later lines put a blank in that column.
     * Devices with no rows in the pivot table produce no lines. An exception ends the build and
     * returns the lines made so far.
     */
    public static List<String> buildDelimitedOutputByTable(String delimiter, MobileDeviceSearchResult searchResult, String pivotTable)
    {
        List<String> rows = new ArrayList<String>();
        List<ReconField> displayFields = searchResult.getSortedDisplayFields();
        try
        {
            // Holds each device's single-value columns already joined and followed by a delimiter,
            // so a line is just the pivot value, a delimiter and this string.
            Hashtable<Integer, String> denormalized = new Hashtable<Integer, String>();
            Set<String> tableValueSet = new HashSet<String>();

            for (MobileDevice mobileDevice : searchResult.getMobileDevices())
            {
                String denormalizedFields = "";
                for (ReconField rf : displayFields)
                {
                    String table = rf.getDatabaseTable();
                    if ("mobile_devices_denormalized".equals(table) || "".equals(table))
                    {
                        denormalizedFields += StringEscapeUtils.escapeCsv(rf.getValue(mobileDevice, null, true)) + delimiter;
                    }
                }
                denormalized.put(mobileDevice.getID(), denormalizedFields);
            }

            Hashtable<Integer, List<XMLObjectPair>> values = new Hashtable<Integer, List<XMLObjectPair>>();
            Hashtable<Integer, List<String>> matchingTableValues = new Hashtable<Integer, List<String>>();
            // Whether to filter is decided by the pivot table's name appearing anywhere in the
            // search SQL, not by the result's list of searched tables.
            if (getOneToManyTablesUsedInSearch(searchResult.getSqlText()).contains(pivotTable))
            {
                values = getOneToManyFilteredMatches(searchResult, pivotTable);
            }
            else
            {
                for (int id : searchResult.getMobileDeviceIDs())
                {
                    values.put(id, getOneToManyMatches(id, pivotTable));
                }
            }

            // Keeps the full list per device for membership tests below, while the shared set
            // collects each distinct value once across all devices.
            for (Integer key : values.keySet())
            {
                List<XMLObjectPair> valueList = values.get(key);
                List<String> tableValues = new ArrayList<String>();
                String nextValue = "";
                for (XMLObjectPair pair : valueList)
                {
                    if (List.class.isAssignableFrom(pair.getSecond().getClass()))
                    {
                        for (Iterator group = ((List) pair.getSecond()).iterator(); group.hasNext();)
                        {
                            XMLObjectPair field = (XMLObjectPair) group.next();
                            nextValue = ExportAssistantUtils.getCsvValue(field.getSecond(), "");
                            break;  //Just use first value for pivot column values
                        }
                    }
                    else
                    {
                        nextValue = ExportAssistantUtils.getCsvValue(pair.getSecond(), "");
                    }

                    tableValueSet.add(nextValue);
                    tableValues.add(nextValue);
                }
                matchingTableValues.put(key, tableValues);
            }

            String labels = fromTableToLabel(pivotTable) + delimiter;
            for (ReconField rf : displayFields)
            {
                String table = rf.getDatabaseTable();
                if ("mobile_devices_denormalized".equals(table) || "".equals(table))
                {
                    labels += StringEscapeUtils.escapeCsv(rf.getName()) + delimiter;
                }
            }
            rows.add(labels);
            
            //Sort the table values
            List<String> orderedPivotTableValues = new ArrayList<String>();
            for (String tableValue : tableValueSet){
               orderedPivotTableValues.add(tableValue); 
            }
            // The set already removed exact duplicates but is case-sensitive, so "Maps" and "maps"
            // stay two pivot values; the case-insensitive sort places them next to each other.
            Collections.sort(orderedPivotTableValues, new Comparator<String>(){
            @Override
             public int compare(String o1, String o2) {
                 return o1.compareToIgnoreCase(o2);
             }
            });
            // Example with devices 1 and 2 where only device 1 has "Notes" and both have "Maps":
            // sorted values give "Maps,<device row>", " ,<other device row>", then "Notes,<device
            // 1 row>". Devices within a block follow the Hashtable's key order, which has no
            // defined sequence.
            for (String tableValue : orderedPivotTableValues)
            {
                String tableColumn = tableValue;
                for (Integer key : matchingTableValues.keySet())
                {
                    if (matchingTableValues.get(key).contains(tableValue))
                    {
                        rows.add(tableColumn + delimiter + denormalized.get(key));
                        tableColumn = " ";
                    }
                }
            }

        }
        catch (Exception e)
        {
            jamfLog.error("Report buildDelimitedOutput Exception:" + e);
        }

        return rows;
    }

    /**
     * The four arrays are parallel: index i in tables, tableLabels, fields and fieldLabels
     * describes the same table. Each fields entry is a comma list of columns with one label per
     * column at the same position in fieldLabels. Adding a table means adding an entry at the same
     * index in all four arrays.
     */
    private static String[] tables = new String[]
            {"mobile_device_group_memberships",
                "mobile_device_installed_applications",
                "mobile_device_installed_profiles",
                "mobile_device_installed_certificates",
                "mobile_device_installed_provisioning_profiles"
            };
    private static String[] tableLabels = new String[]
            {"Mobile Device Group Memberships",
                "Applications",
                "Configuration Profiles",
                "Certificates",
                "Provisioning Profiles"
            };
    private static String[] fields = new String[]
            {"mobile_device_group_id",
                "application_name,application_version,identifier",
                "mobile_device_installed_profiles.display_name,payload_version,payload_identifier",
                "common_name,is_identity",
                "mobile_device_installed_provisioning_profiles.display_name,expiration_date_epoch"
            };
    private static String[] fieldLabels = new String[]
            {"Group",
                "Application Title, Application Version, Application Id",
                "Profile Name, Profile Version, Profile Id",
                "Certificate Name, Certificate Id",
                "Profile Name, Profile Expiration Date"
            };
    /**
     * Lazy caches built from the arrays on first call, when empty; they are static and shared by
     * every request.
     */
    private static List<String> tableList = new ArrayList<String>();
    private static Map<String, String> tableToLabelMap = new HashMap<String, String>();
    private static Map<String, String> fieldToLabelMap = new HashMap<String, String>();

    /**
     * Returns the cached list object itself, so a caller that changes it changes what every later
     * call sees.
     */
    public static List<String> getTables()
    {
        if (tableList.isEmpty())
        {
            for (int i = 0; i < tables.length; i++)
            {
                tableList.add(tables[i]);
            }
        }
        return tableList;
    }

    /**
     * Returns null for a name not in tables, such as "mobile_devices".
     */
    public static String fromTableToLabel(String tableName)
    {
        if (tableToLabelMap.isEmpty())
        {
            for (int i = 0; i < tables.length; i++)
            {
                tableToLabelMap.put(tables[i], tableLabels[i]);
            }
        }
        return tableToLabelMap.get(tableName);
    }

    /**
     * Keys are each trimmed column from fields, e.g. "application_version" gives "Application
     * Version", and a qualified entry keeps its table prefix as part of the key. A name that is
     * not a key returns null.
     */
    private static String getFieldLabel(String fieldName)
    {
        if (fieldToLabelMap.isEmpty())
        {
            for (int i = 0; i < fields.length; i++)
            {
                String[] allFields = fields[i].split(",");
                String[] allFieldLabels = fieldLabels[i].split(",");
                for (int k = 0; k < allFields.length; k++)
                {
                    fieldToLabelMap.put(allFields[k].trim(), allFieldLabels[k].trim());
                }
            }
        }
        return fieldToLabelMap.get(fieldName);
    }

    /**
     * Returns the comma-separated label list at the table's array position, e.g. "Certificate
     * Name, Certificate Id", whose split length gives the column count used by
     * buildDelimitedOutput.
     */
    private static String getTableFieldLabels(String tableName)
    {
        int pos = -1;
        for (String t : tables)
        {
            pos++;
            if (t.equals(tableName))
            {
                break;
            }
        }
        return fieldLabels[pos];
    }

    /**
     * This returns the tables used in the display list
     * @return the list of tables used in the display list
     */
    public static List<String> getOneToManyTablesUsedInDisplay(List<ReconField> displayFields)
    {
        // Keeps display field order and keeps repeats when several display fields use the same
        // table.
        List<String> oneToManyTables = new ArrayList<String>();
        for (ReconField rf : displayFields)
        {
            if (!"mobile_devices_denormalized".equals(rf.getDatabaseTable()) && !"".equals(rf.getDatabaseTable()))
            {
                oneToManyTables.add(rf.getDatabaseTable());
            }
        }
        return oneToManyTables;
    }

    /**
     * This returns the tables used in the search criteria
     * @return the list of tables used in the search list
     */
    public static List<String> getOneToManyTablesUsedInSearch(String sqlText)
    {
        // Matches by plain substring of the SQL text, in tables array order, so a table named
        // anywhere in the query counts as used in the search.
        List<String> oneToManyTables = new ArrayList<String>();
        for (int i = 0; i < tables.length; i++)
        {
            if (sqlText.contains(tables[i]))
            {
                oneToManyTables.add(tables[i]);
            }
        }
        return oneToManyTables;
    }

    /**
     * An unknown table gives an empty string rather than null.
     */
    public static String getOneToManyFieldsForTable(String table)
    {
        String s = "";
        for (int i = 0; i < tables.length; i++)
        {
            if (table.equals(tables[i]))
            {
                s = fields[i];
                break;
            }
        }
        return s;
    }

    /**
     * This method gets Many-to-One rows
     * @param id, the mobile device id to lookup
     * @return a list of rows of the result
     */
    public static List<XMLObjectPair> getOneToManyMatches(int id, String table)
    {
        // For application ID 7 the query reads "SELECT
        // application_name,application_version,identifier FROM
        // mobile_device_installed_applications,mobile_devices_denormalized WHERE
        // mobile_device_id=7 AND
        // mobile_device_installed_applications.report_id=mobile_devices_denormalized.last_report_id
        // ORDER BY ...". The join keeps only rows from the device's last report. Group memberships
        // carry no report_id and are read directly.
        List<XMLObjectPair> matches = new ArrayList<XMLObjectPair>();
        String fields = getOneToManyFieldsForTable(table);
        String sqlStatement;
        if ("mobile_device_group_memberships".equals(table))
        {
            sqlStatement = String.format("SELECT %s FROM %s WHERE mobile_device_id=%d ORDER BY %s", fields, table, id, fields);
        }
        else
        {
            sqlStatement = String.format("SELECT %s FROM %s,mobile_devices_denormalized WHERE mobile_device_id=%d AND %s.report_id=mobile_devices_denormalized.last_report_id ORDER BY %s", fields, table, id, table, fields);
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = DataSource.prepareStatementForExecuteQuery(sqlStatement);
            rs = DataSource.executeQuery(ps);

            while (rs.next())
            {
                List<XMLObjectPair> tableXML = new ArrayList<XMLObjectPair>();
                //Just one label per pair
                String tableLabel = fromTableToLabel(table);
                // Each row is named by its table label minus the last character: "Applications"
                // gives "Application", "Certificates" gives "Certificate".
                matches.add(new XMLObjectPair(tableLabel.substring(0, tableLabel.length() - 1), tableXML));

                for (String s : fields.split(","))
                {
                    int period = s.indexOf(".");
                    //Strip the table prefix from qualified field names
                    String label = period > -1 ? s.substring(period + 1).trim() : s.trim();
                    // The value is read under the field name as listed, prefix included, while the
                    // label built from it above has the prefix stripped.
                    String value = rs.getString(s);
                    jamfLog.debug("ResultSet: " + s + "=" + value);
                    if ("mobile_device_group_memberships".equals(table))
                    {
                        // Group IDs are swapped for the group name; if no group is found for the
                        // ID, the raw ID is exported.
                        MobileDeviceGroup mobileDeviceGroup = MobileDeviceGroupHelper.getMobileDeviceGroupByID(value);
                        if (mobileDeviceGroup != null)
                        {
                            value = mobileDeviceGroup.getName();
                        }
                    }
                    else if (s.endsWith("epoch"))  //Fields that end with the word epoch are dates
                    {
                        // An epoch column holds milliseconds and is turned into a display date. A
                        // null or non-numeric value makes parseLong throw; the catch below logs it
                        // and ends the loop, so the rows read so far are returned.
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTimeInMillis(Long.parseLong(value));
                        value = DateUtils.getDisplayDate(gc, null);
                    }

                    tableXML.add(new XMLObjectPair(getFieldLabel(label), value));
                }

            }
        }
        catch (Exception e)
        {
            jamfLog.error("Error", e);
        }
        finally
        {
            // Runs on success and on failure, so the statement and result set are released even
            // when a row conversion throws.
            DataSource.closeResultSet(ps, rs);
        }

        return matches;
    }

    /**
     * This method gets Many-to-One rows filtered by the search criteria
     * @param searchResult, the search result whose query is used as the filter
     * @param table, the table to get rows from
     * @return the rows of the result for each mobile device id
     */
    public static Hashtable<Integer, List<XMLObjectPair>> getOneToManyFilteredMatches(MobileDeviceSearchResult searchResult, String table)
    {
        // Reuses the search's own SQL so that only the one-to-many rows that met the criteria are
        // returned, for example only the applications the search matched, not every installed one.
        // It keeps the same layout per row as getOneToManyMatches. Each UNION branch that names
        // the table is run separately, and its rows are appended to the device lists.
        Hashtable<Integer, List<XMLObjectPair>> matches = new Hashtable<Integer, List<XMLObjectPair>>();
        String oneToManyFields = getOneToManyFieldsForTable(table);
        List<Integer> objectIDs = searchResult.getMobileDeviceIDs();

        //Initialize to empty lists as this will always be set if the query returns successfully
        for (Integer id : objectIDs)
        {
            // Seeding every ID with an empty list means devices with no matching rows get an empty
            // list rather than null, which buildDelimitedOutput relies on when it reads
            // ray.size().
            matches.put(id, new ArrayList<XMLObjectPair>());
        }

        // Modify the query as follows:
        // Add the aliased table fields after md.mobile_device_id
        // Change the where clause "WHERE 1" to "WHERE mobile_device_id IN (the ids)"
        // Add the new fields to the order by
        //Remove the extra wrapping query
        String sqlText = searchResult.getSqlText();
        // The unwrap only happens when the SQL begins with exactly this prefix, and then it
        // assumes the suffix is the last characters: "SELECT DISTINCT g0.mobile_device_id FROM (X)
        // AS g0" becomes X.
        String prefix = "SELECT DISTINCT g0.mobile_device_id FROM (";
        String suffix = ") AS g0";
        int g0pos = sqlText.indexOf(prefix);
        if (g0pos == 0)
        {
            sqlText = sqlText.substring(prefix.length(), sqlText.length() - suffix.length());
        }

        for (String phrase : ExportAssistantUtils.getUnionPhrases(sqlText))
        {
            if (!phrase.contains(table))
            {
                continue;
            }
            // Each time the table name appears, the word after it is taken as its alias; a branch
            // that joins the table twice adds both aliases' columns, so each row then carries two
            // sets of field pairs.
            int count = StringUtils.countMatches(phrase, table);
            String aliasedOneToManyFields = "";
            int pos = 0;
            for (int i = 0; i < count; i++)
            {
                pos = phrase.indexOf(table, pos + 1);
                int start = pos + table.length() + 1;
                // For a branch containing "mobile_device_installed_applications a1 ...", start
                // points just past the name and its space, so the alias is "a1". For profiles, the
                // prefix is then cut from "mobile_device_installed_profiles.display_name", giving
                // "a1.display_name".
                String alias = phrase.substring(start, phrase.indexOf(" ", start)).trim();
                String aliasedFields = "";
                for (String nextString : oneToManyFields.split(","))
                {
                    aliasedFields += alias + "." + nextString.substring(nextString.indexOf(".") + 1) + ",";
                }
                aliasedOneToManyFields += aliasedFields;
            }
            // Drops the trailing comma left by the loop, e.g.
            // "a1.application_name,a1.application_version,a1.identifier".
            aliasedOneToManyFields = aliasedOneToManyFields.substring(0, aliasedOneToManyFields.length() - 1);

            String sqlStatement = phrase.replaceAll("DISTINCT md.mobile_device_id", "DISTINCT md.mobile_device_id, " + aliasedOneToManyFields) + " ORDER BY " + aliasedOneToManyFields;
            // The IN list is built from the list's toString, so IDs [3, 8, 12] become "(3, 8,
            // 12)". Only branches with "WHERE 1" are narrowed to the result's devices.
            sqlStatement = sqlStatement.replaceAll("WHERE 1", "WHERE mobile_device_id IN " + objectIDs.toString().replace('[', '(').replace(']', ')'));

            PreparedStatement ps = null;
            ResultSet rs = null;

            try
            {
                ps = DataSource.prepareStatementForExecuteQuery(sqlStatement);
                rs = DataSource.executeQuery(ps);

                while (rs.next())
                {
                    // The IN clause keeps returned IDs within the seeded ones, so the lookup finds
                    // a list to append to.
                    List<XMLObjectPair> oneToManyMatches = matches.get(rs.getInt("md.mobile_device_id"));
                    List<XMLObjectPair> tableXML = new ArrayList<XMLObjectPair>();
                    //Just one label per pair
                    String tableLabel = fromTableToLabel(table);
                    oneToManyMatches.add(new XMLObjectPair(tableLabel.substring(0, tableLabel.length() - 1), tableXML));

                    for (String s : aliasedOneToManyFields.split(","))
                    {
                        int period = s.indexOf(".");
                        String label = period > -1 ? s.substring(period + 1).trim() : s.trim();
                        // Columns are read by their aliased names, e.g. "a1.application_name",
                        // while labels use the part after the dot.
                        String value = rs.getString(s);
                        if ("mobile_device_group_memberships".equals(table))
                        {
                            MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByID(value);
                            if (mdg != null)
                            {
                                value = mdg.getName();
                            }
                        }
                        else if (s.endsWith("epoch"))
                        {
                            // Same epoch conversion as the per-device query; a failure here ends
                            // only this branch's rows, and any later UNION branches still run.
                            GregorianCalendar gc = new GregorianCalendar();
                            gc.setTimeInMillis(Long.parseLong(value));
                            value = DateUtils.getDisplayDate(gc, null);
                        }
                        tableXML.add(new XMLObjectPair(getFieldLabel(label), value));
                    }
                } // end while
            }
            catch (Exception e)
            {
                jamfLog.error("Error", e);
            }
            finally
            {
                DataSource.closeResultSet(ps, rs);
            }
        }

        // Every result ID is present in the map, with an empty list when no branch returned rows
        // for it or every query failed.
        return matches;
    }
}
