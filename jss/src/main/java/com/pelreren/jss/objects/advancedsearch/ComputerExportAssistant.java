package com.pelreren.jss.objects.advancedsearch;

import com.google.common.collect.Maps;
import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerSearchResult;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHelper;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.OutputKeys;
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

public class ComputerExportAssistant extends Assistant<SearchAction>
{
    private static final Logger jamfLog = Logger.getLogger(ComputerExportAssistant.class);

    private enum Step implements Assistant.AssistantStep
    {
        CHOOSE_FORMAT("exportComputersAssistantChooseFormat.jsp", "STAGE_CHOOSE_FORMAT"),
        CHOOSE_OPTIONS("exportComputersAssistantChooseOptions.jsp", "STAGE_CHOOSE_OPTIONS"),
        COMPLETE("exportComputersAssistantChooseComplete.jsp", "STAGE_COMPLETE");

        private final String jsp;
        private final String stageIdentifier;

        Step(String jsp, String stageIdentifier)
        {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        public String getJsp()
        {
            return jsp;
        }

        public String getStageIdentifier()
        {
            return stageIdentifier;
        }
    }

    public ComputerExportAssistant()
    {
        respondToURI = "exportComputerResultsAssistant.html";
        setTargetObject(new ComputerSearchAction());
        parentTabURI = "computers.html";
        selectedSideNavigationURI = "computers.html";
        redirectParentURI = "computers.html";

        stagesAndPages.add(Step.CHOOSE_FORMAT);
        stagesAndPages.add(Step.CHOOSE_OPTIONS);
        stagesAndPages.add(Step.COMPLETE);
        showNextButton = true;
    }

    @Override
    protected boolean isPrivileged(Account user)
    {
        return user.isPrivileged(getTargetObject().getPrivilegeRead());
    }

    @Override
    protected void processRequest()
    {
        ComputerSearchResult result;
        result = user.getComputerSearchResult(request.getParameter("uuid"));
        // With no result for the uuid the code redirects and stops.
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
            return;
        }
        else if (result.getComputers().isEmpty())
        {
            // The computers of the stored result are loaded on demand, only when the list is
            // empty.
            result.inflateComputers();

            // If they do not have exporting columns, default them
            if (result.getDisplayFields().isEmpty())
            {
                result.setDisplayFields(ReconFieldHelper.getComputerInstances(DefaultsCommand.defaultsReadArrayList(user, "computerDisplayHeadings")));
            }
        }

        if (userAction != null && userAction.equals("Back"))
        {
            // Back always returns to the format choice, whichever step the user was on.
            setNextStep(Step.CHOOSE_FORMAT);
        }
        else if (userAction != null && userAction.equals("download"))
        {
            // The download uses the format and pivot stored on the target object at earlier steps.
            // XML never sets a pivot, and an unknown format writes nothing but still marks the
            // response written.
            if (getTargetObject().getFormat().equals("CSV"))
            {
                List<String> rows;
                if ("Computers".equals(getTargetObject().getPivotDataBy()))
                {
                    // Just export the computers data normally.
                    rows = buildDelimitedOutput(",", result);
                }
                else
                {
                    // Pivot the data by the selected criteria.
                    rows = buildDelimitedOutputByTable(",", result, getTargetObject().getPivotDataBy());
                }

                response.setContentType("text/csv");
                // Quotes are removed from the title because it goes inside a quoted filename.
                response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getTitle().replaceAll("\"", "") + ".csv\"");
                try
                {
                    OutputStream os = response.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    for (String row : rows)
                    {
                        // Blank rows are skipped, so pad rows made only of spaces and delimiters
                        // are still written.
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
                    jamfLog.warn("IOException generating CSV report for " + result.getTitle());
                }
            }
            else if (getTargetObject().getFormat().equals("Tab"))
            {
                List<String> rows;
                if ("Computers".equals(getTargetObject().getPivotDataBy()))
                {
                    // Just export the computers data normally.
                    rows = buildDelimitedOutput("\t", result);
                }
                else
                {
                    // Pivot the data by the selected criteria.
                    rows = buildDelimitedOutputByTable("\t", result, getTargetObject().getPivotDataBy());
                }

                response.setContentType("text/tab-separated-values");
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
            else if (getTargetObject().getFormat().equals("XML"))
            {
                List<XMLObjectPair> objectXML = buildXML(result);

                response.setContentType("text/xml");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getTitle().replaceAll("\"", "") + ".xml\"");
                try
                {
                    DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
                    Document d = representation.getDocument();
                    Element element = d.createElement("Computers");
                    d.appendChild(element);
                    ExportAssistantUtils.addObjectPairsToElement(element, objectXML, d);
                    d.normalizeDocument();
                    DOMSource domSource = new DOMSource(d);
                    StreamResult streamResult = new StreamResult(response.getWriter());
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer serializer = tf.newTransformer();
                    serializer.setOutputProperty(OutputKeys.METHOD, "xml");
                    // The XML is declared ISO-8859-1 while written through response.getWriter(),
                    // whose charset is set by the servlet container.
                    serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                    try
                    {
                        // Not every TransformerFactory accepts this attribute, so a failure only
                        // loses indentation. It is set after the transformer was made, so it may
                        // not apply to it.
                        tf.setAttribute("indent-number", 4);
                    }
                    catch (Exception e)
                    {
                    }
                    serializer.transform(domSource, streamResult);
                }
                catch (Exception e)
                {
                    jamfLog.warn("Exception generating XML report for " + result.getTitle());
                }
            }
            responseAlreadyWritten = true;
        }
        else if (lastStepEquals(Step.CHOOSE_FORMAT))
        {
            String format = request.getParameter("format");
            getTargetObject().setFormat(format);
            // XML doesn't need the next page in the assistant, so skip there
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
            String pivotOption = request.getParameter("pivot");
            getTargetObject().setPivotDataBy(pivotOption);
            
            setNextStep(Step.COMPLETE);
            showNextButton = false;
            showCancelButton = false;
            showDoneButton = true;       
        }
    }

    @Override
    protected void generateSteps()
    {
        ComputerSearchResult result = user.getComputerSearchResult(request.getParameter("uuid"));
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
            pageTitle = "Export " + result.getTitle();
            redirectParentURI = "computers.html?uuid=" + request.getParameter("uuid");
        }
        // The steps are rebuilt on every request so the list does not grow with each call.
        stagesAndPages.clear();
        stagesAndPages.add(Step.CHOOSE_FORMAT);
        stagesAndPages.add(Step.CHOOSE_OPTIONS);
        stagesAndPages.add(Step.COMPLETE);
        showNextButton = true;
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

    @Override
    protected int processCancel()
    {
        ComputerSearchResult result = user.getComputerSearchResult(request.getParameter("uuid"));
        if (result != null)
        {
            redirectParentURI = "computers.html?uuid=" + request.getParameter("uuid");
        }
        return super.processCancel();
    }

    // Required constants.
    public static final String FIELD_COMPLETE_HEADING = "FIELD_COMPLETE_HEADING";
    public static final String COMPUTERS = "Computers";
    public static final String APPLICATIONS = "Applications";
    public static final String FONTS = "Fonts";
    public static final String PLUGINS = "Plug-ins";
    public static final String CASPER_PACKAGES = "Packages Installed By Casper";
    public static final String APPLE_PACKAGES = "Packages Installed By Installer.app/SWU";
    public static final String CACHED_PACKAGES = "Cached Packages";
    public static final String ACCOUNTS = "Local User Accounts";
    public static final String PRINTERS = "Mapped Printers";
    public static final String SWUS = "Available SWUs";
    public static final String SERVICES = "Running Services";
    public static final String GROUPS = "Computer Group";
	public static final String LICENSED_SOFTWARE = "Licensed Software";
	public static final String CERTIFICATE_NAME = "Certificate Name";
    public static final String DEFAULT_PIVOT_TABLE = "Computers";

	public static InputField.SelectOptions getPivotOptionsAsChoices() {
		InputField.SelectOptions options = new InputField.SelectOptions();
    	options.addOption(COMPUTERS);
    	options.addOption(APPLICATIONS);
    	options.addOption(FONTS);
    	options.addOption(PLUGINS);
    	options.addOption(CASPER_PACKAGES);
    	options.addOption(APPLE_PACKAGES);
    	options.addOption(CACHED_PACKAGES);
    	options.addOption(ACCOUNTS);
    	options.addOption(PRINTERS);
    	options.addOption(SWUS);
    	options.addOption(SERVICES);
    	options.addOption(GROUPS);
    	options.addOption(LICENSED_SOFTWARE);
    	options.addOption(CERTIFICATE_NAME);
    	return options;
	}

	/**
	 * Each computer becomes a Computer element holding its denormalized fields, then one element
	 * per display asset. Assets used in the search take their filtered rows; others are queried
	 * per computer.
	 */
	public static List<XMLObjectPair> buildXML(ComputerSearchResult searchResult)
    {
	List<String> assetsUsedInSearch = searchResult.getAssetsUsedInSearch();
	
	List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
	Map<String, Map<Integer, List<XMLObjectPair>>> filteredTableContents = Maps.newHashMap();
        
	try{
		for (String asset : assetsUsedInSearch) {
			filteredTableContents.put(asset, getOneToManyFilteredMatches(searchResult, asset));
		}
		
		for (int id : searchResult.getComputerIDs())
		{
		    List<XMLObjectPair> computerXML = new ArrayList<XMLObjectPair>();
		    computersXML.add(new XMLObjectPair("Computer", computerXML));
		    Computer computer = ComputerHelper.lookupComputerForReport(id);
		    List<ReconField> denormalizedFields = searchResult.getSortedDenormalizedDisplayFields(true); 
		    for (ReconField rf : denormalizedFields)
		    {
	    		computerXML.add(new XMLObjectPair(
	    				APIUtils.getXMLLabel(rf.getName()),
	    				rf.getValue(computer, null, true)));
		    }
		    for (String asset : searchResult.getDisplayAssets()) {
				// A filtered asset always has an entry for every result ID, so get(id) returns a
				// list, possibly empty.
				if (filteredTableContents.get(asset) != null) {
					computerXML.add(new XMLObjectPair(asset, filteredTableContents.get(asset).get(id)));
				} else {
					computerXML.add(new XMLObjectPair(asset, getOneToManyMatches(id, asset)));
			    }
		    }
		}
        } catch (Exception e) {
        	jamfLog.error("ExportAssistant buildXML Exception:" + e, e);
        }
        return computersXML;
    }

    /**
     * The first row is the header: escaped field names, then each asset's column labels.
     */
    public static List<String> buildDelimitedOutput(String delimiter, ComputerSearchResult searchResult)
    {
	List<String> rows = new ArrayList<String>();
        
	try{
		
	    String labels ="";
	    for (ReconField rf : searchResult.getSortedDenormalizedDisplayFields(true))
		{
	    		labels += StringEscapeUtils.escapeCsv(rf.getName()) + delimiter;
		}
	    for (String asset : searchResult.getDisplayAssets()) {
	    	// Asset label lists are split on commas, so a label like "Application Title,
	    	// Application Version" fills two columns with the chosen delimiter.
	    	for (String nextString : getFieldLabelsForAsset(asset).split(","))
	    	{
	    		labels += nextString + delimiter;
	    	}
	    }
	    rows.add(labels);
	    
	    // get the contents for each one-to-many table
	    Map<String, Map<Integer, List<XMLObjectPair>>> assetContents = Maps.newHashMap();
	    List<String> assetsUsedInSearch = searchResult.getAssetsUsedInSearch();
	    // Assets the search filtered on keep only the matching one-to-many rows; all other
	    // displayed assets are read in full per computer.
	    List<String> assetsNotUsedInSearch = new ArrayList<String>(searchResult.getDisplayAssets());
	    assetsNotUsedInSearch.removeAll(assetsUsedInSearch);
	    
	    for (String asset : assetsUsedInSearch) {
	    	assetContents.put(asset, getOneToManyFilteredMatches(searchResult, asset));
	    }
	    for (String asset : assetsNotUsedInSearch) {
	    	Map<Integer, List<XMLObjectPair>> matches = new HashMap<Integer, List<XMLObjectPair>>();
	    	for (int id : searchResult.getComputerIDs())
		    {
	    		matches.put(id, getOneToManyMatches(id, asset));
		    }
	    	assetContents.put(asset, matches);
	    }

	    //now loop through computers and build rows
	    for (Computer computer : searchResult.getComputers()) {
	    	String denormalizedFields ="";
	    	String emptyDenormalizedFields="";
		    for (ReconField rf : searchResult.getSortedDenormalizedDisplayFields(true))
			{
	    		denormalizedFields += StringEscapeUtils.escapeCsv(rf.getValue(computer, null, true)) + delimiter;
	    		emptyDenormalizedFields += "" + delimiter;		    	
			}
		    
		    int index = 0;
		    boolean done = false;
		    List<XMLObjectPair> ray = new ArrayList<XMLObjectPair>();
		    while(!done) {
		    	// Only the first row of a computer carries its denormalized values; later rows for
		    	// the same computer start with the same number of empty cells so the asset columns
		    	// stay aligned.
		    	String row = denormalizedFields;
		    	denormalizedFields=emptyDenormalizedFields;
		    	Set<String> assetsFinished = new HashSet<String>();
		    	for (String asset : searchResult.getDisplayAssets()) {
		    		ray = assetContents.get(asset).get(computer.getID());
		    		String tableName = ComputerExportAssistant.getTableForAsset(asset);
		    		String fieldLabels = ComputerExportAssistant.getTableFieldLabels(tableName);
		    		String[] labelAray = fieldLabels.split(",");
		    		// Each computer gets one row per index, and each asset fills its columns from
		    		// its index-th match or pads with blanks once its matches run out. The loop
		    		// ends only after one full pass where every asset is out of matches.
		    		if (index < ray.size()) {
		    			List<XMLObjectPair> pairs = (List<XMLObjectPair>) ray.get(index).getSecond();
		    			// The count of columns comes from the asset's label list, so each match
		    			// must hold at least that many pairs in the same order, or get(i) throws.
		    			for (int i=0; i< labelAray.length; i++) {
				    		XMLObjectPair field = pairs.get(i);
				    		row += ExportAssistantUtils.getCsvValue(field.getSecond(), "None") + delimiter;
			    		}
		    		} else {
		    			for (int i=0; i < labelAray.length; i++) {
		    				//spaces
		    				row += " "+delimiter;
			    		}
		    			assetsFinished.add(asset);
		    		}	    		    		
		    	}
		    	rows.add(row);
		    	index++;
		    	// With no display assets the set and the asset count are both zero, so the loop
		    	// runs once and writes just the denormalized row.
		    	done = assetsFinished.size() == searchResult.getDisplayAssets().size() ? true : false;
		    }	
		    // The last pass added a row with every asset padded, so it is removed; ray holds only
		    // the last asset's list, so this assumes that list is not empty.
		    if (searchResult.getDisplayAssets().size() > 0 && !ray.isEmpty()) {
		    	rows.remove(rows.size()-1);
		    }
	    }
        } catch (Exception e) {
        	jamfLog.error("ExportAssistant buildDelimitedOutput Exception:" + e, e);
        }
        return rows;
    }
    

    /**
     * Writes one row per distinct pivot value and computer holding it, sorted case-insensitively.
     * For applications, fonts and plug-ins the value is "name:::version" and is split into two
     * columns, e.g. "Safari:::9.0" becomes "Safari,9.0,".
     */
    public static List<String> buildDelimitedOutputByTable(String delimiter, ComputerSearchResult searchResult, String pivotAsset)
    {
	List<String> rows = new ArrayList<String>();
        
	try {
	    // Keep track of the denormalized values for all of the computer IDs.
        Map<Integer, String> denormalized = Maps.newHashMapWithExpectedSize(searchResult.getComputers().size());
        for (Computer computer : searchResult.getComputers())
        {
            String denormalizedFields = "";
            for (ReconField rf : searchResult.getSortedDenormalizedDisplayFields(true))
            {
                denormalizedFields += StringEscapeUtils.escapeCsv(rf.getValue(computer, null, true)) + delimiter;
            }
            denormalized.put(computer.getID(), denormalizedFields);
        }
        
	    Map<Integer, List<XMLObjectPair>> values = new HashMap<Integer, List<XMLObjectPair>>();
	    Map<Integer, List<String>> matchingTableValues = new HashMap<Integer, List<String>>();
        Set<String> tableValueSet = new HashSet<String>();

	    if (searchResult.getAssetsUsedInSearch().contains(pivotAsset))
		{
	    	// This pivot table is used by the search, so the matches should be filtered
			values = getOneToManyFilteredMatches(searchResult, pivotAsset);
		}
        else
        {
			for (int id : searchResult.getComputerIDs())
			{
	            // This pivot table is not used by the search, so the matches do not need to be filtered
				values.put(id, getOneToManyMatches(id, pivotAsset));
            }
		}
        
        for (Integer key : values.keySet())
        {
        	List<XMLObjectPair> valueList = values.get(key);
        	List<String> tableValues = new ArrayList<String>();
	        for (XMLObjectPair pair : valueList)
	        {
	        	String nextValue = "";
	        	// These pair names come from the table label minus its last letter ("Applications"
	        	// gives "Application"), so the check depends on the tableLabels entries.
	        	if (pair.getFirst().equals("Application") || pair.getFirst().equals("Font") || pair.getFirst().equals("Plugin"))
	        	{
	        		// If this is an application, font, or plugin, then separate multiple values with a :::
	        		// so we can break the table column across two columns (name AND version).
	        		String fieldSeparator = ":::";
	        		for (XMLObjectPair field : (List<XMLObjectPair>) pair.getSecond())
	        		{
	        			nextValue += ExportAssistantUtils.getCsvValue(field.getSecond(), "None") + fieldSeparator;
	        			// Clearing the separator after the first field joins exactly two fields as
	        			// "name:::version"; a third field would be appended with no separator.
	        			fieldSeparator = ""; // Only need one separator after the first field.
	        		}
	        	}
	        	else
	        	{
	        		// We have a single string value for the pivot table, so grab the field value.
	        		for (XMLObjectPair field: (List<XMLObjectPair>) pair.getSecond())
	        		{
	        			// Only the last field's value is kept for single-column tables.
	        			nextValue = ExportAssistantUtils.getCsvValue(field.getSecond(), "None");
	        		}
	        	}
	        	
	        	tableValues.add(nextValue);
	        	// The set removes duplicates across computers so each distinct value is sorted and
	        	// printed once.
	        	tableValueSet.add(nextValue);
	        }
	        
	        matchingTableValues.put(key, tableValues);
        }
        
        // Start building the output rows.
        
        // First row is title and additional headings (since we are pivoting by the table now).
        String labels = "";
		if (APPLICATIONS.equals(pivotAsset) || FONTS.equals(pivotAsset) || PLUGINS.equals(pivotAsset))
		{
			// Name and Version
			String multipleLabels = getFieldLabelsForAsset(pivotAsset);
			for (String nextString : multipleLabels.split(","))
			{
				labels += nextString + delimiter;
			}
		}
		else
		{
			// Just the asset value.
			labels = pivotAsset + delimiter;
		}
        
	    for (ReconField rf : searchResult.getSortedDenormalizedDisplayFields(true))
        {
            labels += StringEscapeUtils.escapeCsv(rf.getName()) + delimiter;
        }
	    rows.add(labels);
        
	    // Grab all of the unique table values and put them in a list for sorting
	    // so we know the correct order of tables to output to the rows.
        List<String> orderedPivotTableValues = new ArrayList<String>();
        for (String tableValue : tableValueSet)
        {
            orderedPivotTableValues.add(tableValue);
        }
        
        // Sort in ascending order
        Collections.sort(orderedPivotTableValues, new Comparator<String>() 
        {
        	public int compare(String o1, String o2) 
            {
                return o1.compareToIgnoreCase(o2);
            }
        });
        
        // Loop through each of the unique values and build the row.
        for (String tableValue : orderedPivotTableValues) {
            String tableColumn = new String(tableValue);
        	// HashMap keys have no fixed order, so computers sharing a pivot value come out in no
        	// set order.
        	for (Integer key : matchingTableValues.keySet())
            {
                if (matchingTableValues.get(key).contains(tableValue))
                {
                	int pos = tableValue.indexOf(":::");
                	if (pos == -1) {
                		// No ::: in the String.  Just output the value and continue.
                        rows.add(tableColumn + delimiter + denormalized.get(key));
                	} else {
                    	// The application, font, and plugin tables have a version column so break
                    	// the tableColumn value into two string and output both.
                    	String title;
                    	String version;
                    	
                    	// A blank value still containing ":::" would give empty title and version
                    	// instead of cutting it.
                    	if (StringUtils.isBlank(tableColumn)) {
                    		title = "";
                    		version = "";
                    	} else {
	                    	title = tableValue.substring(0, pos);
	                    	version = tableValue.substring(pos + 3);
                    	}
                    	
                        rows.add(title + delimiter + version + delimiter + denormalized.get(key));
                	}
                    
                    // Only the first row for a value shows it; later rows leave the column blank.
                    tableColumn = " ";
                }
            }
        }
        
        } catch (Exception e) {
        	jamfLog.error("ExportAssistant buildDelimitedOutput Exception:" + e);
        }
        return rows;
    }

	
	// The following are used to process one-to-many export for computer reporting and searches.

	// For one-to-many export the following structures and lookups are used to get database info from user friendly records
	// ie. User Display Name to database table name

	// the general format for the assets and tables and fields is the same
	// assets are used for the lookup on the Web form and in the HashMaps
	private static String[] assets = new String[] { APPLICATIONS, FONTS, PLUGINS, CASPER_PACKAGES, APPLE_PACKAGES, CACHED_PACKAGES, ACCOUNTS, PRINTERS, SWUS, SERVICES, GROUPS, LICENSED_SOFTWARE, CERTIFICATE_NAME };

	// tables are used for database queries
	private static String[] tables = new String[] { "applications", "fonts", "plugins", "package_receipts", "package_receipts", "cached_packages", "user_receipts", "installed_printers", "available_software_updates", "running_services", "computer_group_memberships", "licensed_software_usage", "computer_installed_certificates" };

	// tableLabels are the display labels for the one-to-manys in the queries return data structures
	private static String[] tableLabels = new String[] { "Applications", "Fonts", "Plugins", "Package_Receipts", "Package_Receipts", "Cached_Packages", "Local_User_Accounts", "Mapped_Printers", "Available_SWUs", "Running_Services", "Computer_Group_Memberships", "Licensed_Softwares", "Certificate_Names" };

	// fields are the definitions for the data items in the one-to-many rows that correspond to the columns in the Assistant
	// Format is a comma separated list of columns per table; a field may carry a "table." prefix,
	// in which case getFieldLabel maps both the prefixed and the plain name to the same label.
	private static String[] fields = new String[] { 
		"application_name,application_version","font_name,font_version","plugin_name,plugin_version", "package_name", "package_name", "package_file_name", "username", "printer_name", "name", "service_name", "computer_group_id","licensed_software_id", "common_name" };

	// fieldLabels are the equivalent DISPLAYABLE field names for the queries. The assist values must line up with fields
	// The number of fields and the label have to correspond in number and ordering
	// The labels here will be used to return the XML from the queries.
	private static String[] fieldLabels = new String[] { "Application Title, Application Version", "Font Title, Font Version", "Plug-in Title, Plug-in Version", "Casper Package", "Apple Package", "Cached Package", "Account", "Printer", "Available Update", "Service", "Group", "Software Title", "Certificate Name" };

	// static structures that are built the first time they are accessed
	// these mapping structures are used as "one" lookups during runtime
	private static List<String> tableList = new ArrayList<String>();
	private static Map<String, String> assetToTableMap = new HashMap<String, String>();
	private static Map<String, String> assetToFieldLabelsMap = new HashMap<String, String>();
	private static Map<String, String> tableToLabelMap = new HashMap<String, String>();
	private static Map<String, String> fieldToLabelMap = new HashMap<String, String>();

	//returns the list of one-to-many tables
	public static List<String> getTables()
	{
		// These lazy caches are filled on first use without locking; concurrent first calls may
		// add entries twice or read a partly filled map.
		if (tableList.isEmpty())
		{
			for (int i = 0; i < tables.length; i++)
			{
				tableList.add(tables[i]);
			}
		}
		return tableList;
	}

	// lookup table name from asset
	public static String getTableForAsset(String asset)
	{
		if (assetToTableMap.isEmpty())
		{
			for (int i = 0; i < tables.length; i++)
			{
				assetToTableMap.put(assets[i], tables[i]);
			}
			// Extra names let these lookups take a column heading or singular name as well as the
			// pick-list asset name.
			assetToTableMap.put("Application Title", "applications");
			assetToTableMap.put("Font Title", "fonts");
			assetToTableMap.put("Plug-in Title", "plugins");
			assetToTableMap.put("Computer Group", "computer_group_memberships");
			assetToTableMap.put("Licensed Software", "licensed_software_usage");
			assetToTableMap.put("Certificate Name", "computer_installed_certificates");
		}
		return assetToTableMap.get(asset);
	}

	//lookup a field labels using asset
	public static String getFieldLabelsForAsset(String asset)
	{
		if (assetToFieldLabelsMap.isEmpty())
		{
			for (int i = 0; i < tables.length; i++)
			{
				assetToFieldLabelsMap.put(assets[i], fieldLabels[i]);
			}
		}
		return assetToFieldLabelsMap.get(asset);
	}

	// lookup a xml label from a table name
	public static String fromTableToLabel(String tableName)
	{
		if (tableToLabelMap.isEmpty())
		{
			for (int i = 0; i < tables.length; i++)
			{
				// The two package_receipts entries map to the same label, so the key is just
				// overwritten.
				tableToLabelMap.put(tables[i], tableLabels[i]);
			}
		}
		return tableToLabelMap.get(tableName);
	}

	// lookup a field label (column headings on exports) from a field
	private static String getFieldLabel(String fieldName)
	{
		if (fieldToLabelMap.isEmpty())
		{
			for (int i = 0; i < fields.length; i++)
			{
				// need to split fields and split labels on comma and put them in a map
				String[] allFields = fields[i].split(",");
				String[] allFieldLabels = fieldLabels[i].split(",");
				for (int k = 0; k < allFields.length; k++)
				{
					fieldToLabelMap.put(allFields[k].trim(), allFieldLabels[k].trim());
					// some fields have an alias value
					int pos = allFields[k].indexOf(".");
					if (pos != -1)
					{
						fieldToLabelMap.put(allFields[k].substring(pos + 1).trim(), allFieldLabels[k].trim());
					}
				}
			}
		}
		return fieldToLabelMap.get(fieldName);
	}

	// lookup field labels from table
	private static String getTableFieldLabels(String tableName)
	{
		// An unknown table leaves pos at the last index and returns that entry's labels instead of
		// failing.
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

	//get the set of one-to-many tables to be used as the columns for export assistant
	public static List<String> getOneToManyTablesUsedInDisplay(List<ReconField> displayFields)
	{
		List<String> oneToManyTables = new ArrayList<String>();
		for (ReconField rf : displayFields)
		{
			// Only fields read from tables other than computers_denormalized are one-to-many, and
			// an empty table name is skipped.
			if (!"computers_denormalized".equals(rf.getDatabaseTable()) && !"".equals(rf.getDatabaseTable()))
			{
				oneToManyTables.add(rf.getDatabaseTable());
			}
		}
		return oneToManyTables;
	}

	//lookup fields for a table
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
		// Returns "" for an unknown table, which would build an invalid query.
		return s;
	}

	//get the rows associated with each display asset from the computer from a computer report
	public static List<XMLObjectPair> getOneToManyMatches(int id, String asset)
	{
		List<XMLObjectPair> matches = new ArrayList<XMLObjectPair>();
		String table = getTableForAsset(asset);
		String fields = getOneToManyFieldsForTable(table);
		String sqlStatement;
		// Casper and Apple packages share a table and differ only by the type column.
		if (CASPER_PACKAGES.equals(asset))
		{
			sqlStatement = String.format("SELECT %s FROM %s WHERE computer_id=%d AND type='jamf'  ORDER BY %s", fields, table, id, fields);
		}
		else if (APPLE_PACKAGES.equals(asset))
		{
			sqlStatement = String.format("SELECT %s FROM %s WHERE computer_id=%d AND type='apple' ORDER BY %s", fields, table, id, fields);
		}
		else if (ComputerExportAssistant.APPLICATIONS.equals(asset) || ComputerExportAssistant.FONTS.equals(asset) || ComputerExportAssistant.PLUGINS.equals(asset))
		{
			// need to join via computer denormalized
			sqlStatement = String.format("SELECT %s FROM %s,computers_denormalized WHERE computer_id=%d AND %s.report_id=computers_denormalized.last_report_id ORDER BY %s", fields, table, id, table, fields);
		}
		else
		{
			sqlStatement = String.format("SELECT %s FROM %s WHERE computer_id=%d ORDER BY %s", fields, table, id, fields);
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sqlStatement);
			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				// add new list called tableXML and add to matches
				List<XMLObjectPair> tableXML = new ArrayList<XMLObjectPair>();
				String tableLabel = ComputerExportAssistant.fromTableToLabel(table);
				// The element name is the table label minus its last character, e.g. "Printers"
				// from "Mapped_Printers" gives "Mapped_Printer".
				matches.add(new XMLObjectPair(tableLabel.substring(0, tableLabel.length() - 1), tableXML));
				for (String s : fields.split(","))
				{
					String label = s.trim();
					String value = rs.getString(s);
					if ("licensed_software_usage".equals(table))
					{
						LicensedSoftware lsw = LicensedSoftwareHelper.getLicensedSoftwareByID(value);
						if (lsw != null)
						{
							value = lsw.getName();
						}
					}
					else if ("computer_group_memberships".equals(table))
					{
						ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(value);
						if (cg != null)
						{
							value = cg.getName();
						}
					}
					else if (s.endsWith("epoch"))
					{
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTimeInMillis(Long.parseLong(value));
						value = DateUtils.getDisplayDate(gc, null);
					}
					// Note that all values returned as String
					tableXML.add(new XMLObjectPair(ComputerExportAssistant.getFieldLabel(label), value));
				}
			}
		}
		catch (Exception e)
		{
			jamfLog.error("Error", e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		return matches;
	}

	//This method will only get one-to-many tables used in the search. It filters the results
	//to get the one-to-many tables that only match the search data.
	private static Map<Integer, List<XMLObjectPair>> getOneToManyFilteredMatches(ComputerSearchResult searchResult, String asset)
	{
	    Map<Integer, List<XMLObjectPair>> matches = new HashMap<Integer, List<XMLObjectPair>>();
	    String table = getTableForAsset(asset);
	    String oneToManyFields = getOneToManyFieldsForTable(table);

	    List<Integer> objectIDs = searchResult.getComputerIDs();
	    for (Integer id : objectIDs)
	    {
	        matches.put(id, new ArrayList<XMLObjectPair>());
	    }

	    // Use the SQL text to figure out which records we want to pull data from.
	    // Add the one-to-many table that we care about to the list of selected fields.
	    // Remove the extra SELECT and grouping if it exists, leaving the computer table name and joins.
	    String sqlText = searchResult.getSqlText();
	    String prefix = "SELECT DISTINCT g0.computer_id FROM (";
	    String suffix = ") AS g0";
	    int g0pos = sqlText.indexOf(prefix);
	    // The outer wrapper is removed only when the SQL text starts with it; the suffix is then
	    // cut by length alone, so the text must end with ") AS g0".
	    if (g0pos == 0) {
	    	sqlText = sqlText.substring(prefix.length(), sqlText.length()-suffix.length());
	    }
	    
	    List<String> unionPhrases = ExportAssistantUtils.getUnionPhrases(sqlText);
	    
	    // Only union phrases that mention the asset's table hold its join and alias; the others
	    // are skipped.
	    for (String phrase : unionPhrases) {
	    	if (!phrase.contains(table)) {
	    		// If this table was not used, then skip the union phrase.
	    		continue;
	    	}
	    	int count = StringUtils.countMatches(phrase, table);
	    	String aliasedOneToManyFields = "";
	    	int pos = 0;
		    // A table may be joined more than once in one phrase; each occurrence adds its own
		    // aliased copy of the fields, so "applications a1 ... applications a2" yields columns
		    // for both a1 and a2.
		    for (int i=0; i<count; i++) {
			    // Starting the search at pos + 1 skips the previous match, but on the first pass
			    // it also skips index 0, so the table name must not begin the phrase.
			    pos = phrase.indexOf(table, pos + 1);
			    // The alias follows the table name up to the next space.
			    int start = pos + table.length() + 1;
			    // Assumes the table name is followed by one space, then the alias, then another
			    // space; with no space after the alias, indexOf returns -1 and substring throws.
			    String alias = phrase.substring(start, phrase.indexOf(" ", start)).trim();
		        String aliasedFields = "";
		        for (String nextString : oneToManyFields.split(","))
		        {
		        	aliasedFields += (alias + "." + nextString + ",");
		        }
		        aliasedOneToManyFields += aliasedFields;
	    	}
	    	// Drops the trailing comma added after the last aliased field.
	    	aliasedOneToManyFields = aliasedOneToManyFields.substring(0, aliasedOneToManyFields.length()-1);
	        
	        // Rewrites the phrase's select list to also return the one-to-many columns; the phrase
	        // must contain "DISTINCT cd.computer_id" literally or the extra columns are never
	        // selected and reading them fails.
	        String sqlStatement = phrase.replaceAll("DISTINCT cd.computer_id", "DISTINCT cd.computer_id, " + aliasedOneToManyFields) + " ORDER BY " + aliasedOneToManyFields;
	        // Narrows the phrase to the computers in this result by turning the list's text form
	        // into an IN list, e.g. [3, 7] becomes (3, 7). An empty ID list gives "IN ()".
	        sqlStatement = sqlStatement.replaceAll("WHERE 1", "WHERE computer_id IN " + objectIDs.toString().replace('[', '(').replace(']',')'));
	        
		    PreparedStatement ps = null;
		    ResultSet rs = null;
		    try
		    {
		        ps = DataSource.prepareStatementForExecuteQuery(sqlStatement);
		        // The aliased column list is the same text used in ORDER BY, so each row's values
		        // are read back by those exact aliased names, e.g. "a1.application_name".
		        rs = DataSource.executeQuery(ps);
		        while (rs.next())
		        {
		            // The phrase must return the column as cd.computer_id, and every returned ID
		            // must be one of the result's IDs, or the lookup yields null and adding to it
		            // throws.
		            List<XMLObjectPair> oneToManyMatches = matches.get(rs.getInt("cd.computer_id"));
		            List<XMLObjectPair> tableXML = new ArrayList<XMLObjectPair>();

		            String tableLabel = ComputerExportAssistant.fromTableToLabel(table);
	                // The element name is the table label minus its last character, e.g. "Fonts"
	                // becomes "Font" for each row.
	                oneToManyMatches.add(new XMLObjectPair(tableLabel.substring(0, tableLabel.length() - 1), tableXML));
		           
		            for (String s : aliasedOneToManyFields.split(","))
		            {
		            	// Strip off the aliasing.
		            	int period = s.indexOf(".");
		            	// Labels are looked up without the alias, so "a1.font_name" maps through
		            	// getFieldLabel as "font_name".
		            	String label = period > -1 ? s.substring(period+1).trim() : s.trim();
		                String value = rs.getString(s);
		                if ("licensed_software_usage".equals(table))
	        			{
		                	LicensedSoftware lsw = LicensedSoftwareHelper.getLicensedSoftwareByID(value);
	        				if (lsw != null)
	        				{
	        					value = lsw.getName();
	        				}
	        			}
		                else if ("computer_group_memberships".equals(table))
	        			{
		                	ComputerGroup cg = ComputerGroupHelper.getComputerGroupByID(value);
	        				if (cg != null)
	        				{
	        					value = cg.getName();
	        				}
	        			}
		                else if (s.endsWith("epoch"))
	                    {
	                        GregorianCalendar gc = new GregorianCalendar();
	                        gc.setTimeInMillis(Long.parseLong(value));
	                        value = DateUtils.getDisplayDate(gc, null);
	                    }
		                // Note that all values returned as String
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
		        DataSource.closeResultSet(ps, rs);
		    }
	    }
	    return matches;
	}

}
