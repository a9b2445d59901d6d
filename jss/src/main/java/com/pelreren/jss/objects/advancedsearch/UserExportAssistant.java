/*
 * Exports a user search result, found by the request's "uuid" parameter, as a CSV, tab-separated
 * or XML download through a two-step assistant. Submitting the format step stores the chosen
 * format on the target SearchAction and moves to the complete step. A later request with the
 * "download" action reads that stored format, builds rows or name/value pairs from the result's
 * sorted display fields, and writes them straight to the response. The same sorted field list
 * feeds both the heading row and every data row, so the columns line up.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserSearchResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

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

/** 
 * 
 * Searches have "reports".  Reports aren't
 * a separate object type, so this Assistant is created to provide an interface for exporting
 * User search results to CSV/TSV/XML format.
 *
 */
public class UserExportAssistant extends Assistant<SearchAction> {
	
    private static final Logger jamfLog = Logger.getLogger(UserExportAssistant.class);
    
    public static final String FIELD_COMPLETE_HEADING = "FIELD_COMPLETE_HEADING";
    
    /**
     * Enum of the Steps of this Assistant (and their corresponding jsp and stageIdentifier).
     * The order of the enumeration values will be the same order that the steps are performed.
     */
    private static enum Step implements AssistantStep {
        /**
         * The format page; its submission is handled by the lastStepEquals(CHOOSE_FORMAT) branch
         * of processRequest, which records the format.
         */
        CHOOSE_FORMAT("exportUsersAssistantChooseFormat.jsp", "STAGE_CHOOSE_FORMAT"),  
        /**
         * The final page; the download request it triggers arrives with userAction "download" and
         * is handled before any step check.
         */
        COMPLETE("exportUsersAssistantChooseComplete.jsp", "STAGE_COMPLETE");      

        private final String jsp;
        private final String stageIdentifier;

        Step(String jsp, String stageIdentifier) {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        @Override
        public String getJsp() {
            return jsp;
        }

        @Override
        public String getStageIdentifier() {
            return stageIdentifier;
        }
    }

    private SearchAction searchAction = null;
    
    /**
     * Constructor
     */
    public UserExportAssistant() {
        // define assistant specific attributes
        respondToURI = "exportUserResultsAssistant.html";
        // The target object carries the chosen format from the format step to the later download
        // request, so a download relies on that step having run first.
        setTargetObject(new UserSearchAction());
        parentTabURI = "users.html";
        selectedSideNavigationURI = "users.html";
        redirectParentURI = "users.html";

        // add the stages (and associate them with their JSP step)
        stagesAndPages.add(Step.CHOOSE_FORMAT);
        // Steps run in the order they are added here.
        stagesAndPages.add(Step.COMPLETE);
        
        // set top-level elements (buttons to display)
        showNextButton = true;
    }
   
    /**
     * Takes the inputs from the request, stores it in an
     * object (to be persisted later) and advances to the
     * next step.
     */
    @Override
    protected void processRequest() {
    	
    	// grab our uuid so we know what result to look at
    	UserSearchResult result = (UserSearchResult)user.getUserSearchResult(request.getParameter("uuid"));

    	// grab our action
    	SearchAction searchAction = getTargetObject(); 
    	
        // An unknown uuid gives no result, so the user is redirected to 404; a failed redirect is
        // ignored, and the flag still stops a page from being rendered.
        if (result == null) {
            try {
            	response.sendRedirect("404.html");
            } catch (Exception e) {}
            responseAlreadyWritten = true;
            return;
        }

        // if they clicked back
        if (userAction != null && userAction.equals("Back")) {
            // Going back leaves the previously stored format on the target object until a new one
            // is submitted.
            setNextStep(Step.CHOOSE_FORMAT);
        } // bottom of user clicked back

        // if they actually clicked download
        else if (userAction != null && userAction.equals("download")) {        	
        	// The stored format must match "CSV", "Tab" or "XML" exactly; any other value writes
        	// no body but still marks the response as written.
        	if(searchAction.getFormat().equals("CSV")) {
        		List<String> rows = buildDelimitedOutput(",", result);
        		
        		response.setContentType("text/csv");
        		// Double quotes are removed from the title so the filename stays inside the quoted
        		// header value, e.g. title My "A" list gives filename="My A list.csv".
        		response.setHeader(
        				"Content-Disposition",
        				"attachment; filename=\""+result.getTitle().replaceAll("\"", "")+".csv\"");
        		try {
        			OutputStream os = response.getOutputStream();
        			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        			for(String row : rows) {
        				// Blank rows are skipped, and the header row is written first because
        				// buildDelimitedOutput adds it first.
        				if(StringUtils.isNotBlank(row)) {
        					writer.write(row);
        					writer.newLine();
        				}
        			}
        			// Closing the writer flushes the buffered rows to the response stream; without
        			// it the tail of the file could be lost.
        			writer.close();
        		} catch(IOException e) {
        			jamfLog.warn("IOException generating CSV report for "+result.getTitle());
        		}
        	} else if(searchAction.getFormat().equals("Tab")) {
        		// Values are still escaped with escapeCsv, so a cell containing a comma or quote
        		// is quoted in the TSV output too.
        		List<String> rows = buildDelimitedOutput("\t", result);
        		
        		response.setContentType("text/tab-separated-values");
        		response.setHeader(
        				"Content-Disposition",
        				"attachment; filename=\""+result.getTitle().replaceAll("\"", "")+".tsv\"");
        		try {
        			OutputStream os = response.getOutputStream();
        			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        			for(String row : rows) {
        				if(StringUtils.isNotBlank(row)) {
        					writer.write(row);
        					writer.newLine();
        				}
        			}
        			writer.close();
        		} catch(IOException e) {
        			jamfLog.warn("IOException generating TSV report for "+result.getTitle());
        		}
        	} else if(searchAction.getFormat().equals("XML")) {
        		List<XMLObjectPair> objectXML = buildXML(result);
        		
        		response.setContentType("text/xml");
        		response.setHeader(
        				"Content-Disposition",
        				"attachment; filename=\""+result.getTitle().replaceAll("\"", "")+".xml\"");
        		try {
        			DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
        			// The document gets a single "users" root, and each user's pair list from
        			// buildXML is added beneath it.
        			Document d = representation.getDocument();
        			
        			// root node
        			Element element = d.createElement("users");
        			d.appendChild(element);
        			
        			ExportAssistantUtils.addObjectPairsToElement(element, objectXML, d);
        			
        			// normalize text representation
        			d.normalizeDocument();

        			// serialize
        			DOMSource domSource = new DOMSource(d);
        			// Unlike the delimited formats, the XML is written through the response's
        			// character writer rather than its byte stream.
        			StreamResult streamResult = new StreamResult(response.getWriter());
        			TransformerFactory tf = TransformerFactory.newInstance();
        			Transformer serializer = tf.newTransformer();

        			serializer.setOutputProperty(OutputKeys.METHOD, "xml");
        			// This sets the encoding that the transformer writes into the XML declaration.
        			serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
        			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        			try {
        				// not every TransformerFactory supports this attribute
        				tf.setAttribute("indent-number", 4);
        			} catch(Exception e) {}

        			serializer.transform(domSource, streamResult);
        		} catch(Exception e) {
        			jamfLog.warn("Exception generating XML report for "+result.getTitle());
        		}
        	}
        	
        	// This is set after any format, even when nothing was written or writing failed, so
        	// the assistant never renders a page on top of the download.
        	responseAlreadyWritten = true;
        }  // bottom of download

        // if the last step is the CHOOSE_FORMAT
        else if (lastStepEquals(Step.CHOOSE_FORMAT)) {
        	// The format is stored as sent and is checked only when the download is requested.
        	String format = request.getParameter("format");
        	
        	searchAction.setFormat(format);

        	// After the format is chosen only a Done button remains; the download itself is a
        	// separate request.
        	setNextStep(Step.COMPLETE);
            showNextButton = false;
            showCancelButton = false;
            showDoneButton = true;
        }
    }
    
    /**
     * Returns a heading row followed by one row per user, with every cell passed through escapeCsv
     * and followed by the delimiter, so each row ends with a trailing delimiter; e.g. labels Name
     * and Email, Work give `Name,"Email, Work",`. On an exception the error is logged and the rows
     * built so far are returned.
     */
    private List<String> buildDelimitedOutput(String delimiter, UserSearchResult searchResult) {
        List<String> rows = new ArrayList<String>();
        try {
        	// build the headings line
        	String labels = "";
        	for (ReconField rf : searchResult.getSortedDenormalizedDisplayFields(searchResult.getHeadings(), true)) {
        		labels += StringEscapeUtils.escapeCsv(rf.getLabel())+delimiter;
        	}
        	rows.add(labels);
        	
        	// build the lines per record
        	for (User user : searchResult.getResults()) {
        		String denormalizedFields = "";
        		// The field list is fetched again with the same arguments for each user, so values
        		// follow the heading order.
        		for (ReconField rf : searchResult.getSortedDenormalizedDisplayFields(searchResult.getHeadings(), true)) {
        			denormalizedFields += StringEscapeUtils.escapeCsv(rf.getValue(user))+delimiter;
        		}
        		rows.add(denormalizedFields);
        	}
        } catch (Exception e) {
            jamfLog.error("ExportAssistant buildDelimitedOutput Exception:" + e, e);
        }
        
        return rows;
    }
    
    /**
     * Builds one "user" pair per result, holding a child pair for each display field, with the
     * label converted by APIUtils.getXMLLabel. Each user pair is added to the list before it is
     * filled, so an exception partway leaves that user partly filled while earlier users stay
     * complete.
     */
    private List<XMLObjectPair> buildXML(UserSearchResult searchResult) {
    	List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
    	
        try {
        	for (User user : searchResult.getResults()) {
        		List<XMLObjectPair> xml = new ArrayList<XMLObjectPair>();
        		computersXML.add(new XMLObjectPair("user", xml));
        		
        		List<ReconField> denormalizedFields = searchResult.getSortedDenormalizedDisplayFields(searchResult.getHeadings(), true);
        		for (ReconField rf : denormalizedFields) {
        			xml.add(new XMLObjectPair(APIUtils.getXMLLabel(rf.getLabel()), rf.getValue(user)));
        		}
        	}
        } catch (Exception e) {
            jamfLog.error("ExportAssistant buildXML Exception:" + e, e);
        }
        
        return computersXML;   	
    }
}
