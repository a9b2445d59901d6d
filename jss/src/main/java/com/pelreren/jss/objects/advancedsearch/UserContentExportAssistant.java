/*
 * Two-step web assistant that exports a user content search result kept in the user's session. The
 * first request shows the format choice; submitting it stores the format on the target
 * UserContentSearchAction and moves to the completion page, and a later download action writes the
 * result as CSV, tab-separated or XML straight to the response. The result is found by the uuid
 * request parameter, and a missing one sends the browser to a 404 page. Delimited output comes
 * from buildDelimitedOutput and XML from buildXML, both taking the result's sorted, denormalized
 * display fields as columns.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.users.UserContent;
import com.pelreren.jss.objects.users.UserContentSearchResult;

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
 * Download the report from the returned Search Result
 *
 */
public class UserContentExportAssistant extends Assistant<SearchAction> {

    private static final Logger jamfLog = Logger.getLogger(UserContentExportAssistant.class);
    public static final String FIELD_COMPLETE_HEADING = "FIELD_COMPLETE_HEADING";

    /**
     * Stages run in the order the constructor adds them: format choice, then completion.
     */
    private enum Step implements AssistantStep {
        CHOOSE_FORMAT("exportUserContentsAssistantChooseFormat.jsp", "STAGE_CHOOSE_FORMAT"),
        COMPLETE("exportUserContentsAssistantChooseComplete.jsp", "STAGE_COMPLETE");
        private final String jsp;
        private final String stageIdentifier;

        private Step(String jsp, String stageIdentifier) {
            this.jsp = jsp;
            this.stageIdentifier = stageIdentifier;
        }

        public String getJsp() {
            return jsp;
        }

        public String getStageIdentifier() {
            return stageIdentifier;
        }
    }

    public UserContentExportAssistant() {
        respondToURI = "exportUserContentResultsAssistant.html";

        setTargetObject(new UserContentSearchAction());

        parentTabURI = "users.html";
        selectedSideNavigationURI = "userContents.html";
        redirectParentURI = "userContents.html";

        stagesAndPages.add(Step.CHOOSE_FORMAT);
        stagesAndPages.add(Step.COMPLETE);
        showNextButton = true;
    }

    @Override
    protected void processRequest() {
        // The uuid parameter selects one of the user's stored user content search results.
        UserContentSearchResult result = (UserContentSearchResult) user.getSearchResult(AdvancedSearch.AdvancedSearchType.USER_CONTENT, request.getParameter("uuid"));
        SearchAction searchAction = getTargetObject();

        // the search result may no longer be in the session
        if (result == null) {
            try {
                response.sendRedirect("404.html");
            } catch (Exception e) {
            }
            // The response is marked written even if the redirect failed, and processing stops
            // here.
            responseAlreadyWritten = true;
            return;
        }

        // Back is checked before download and the format step, so it always returns to the format
        // choice.
        if (userAction != null && userAction.equals("Back")) {
            setNextStep(Step.CHOOSE_FORMAT);
        } else if (userAction != null && userAction.equals("download")) {
            // The format was stored on the target object by an earlier format step; an empty
            // format matches no branch, so nothing is sent but the response is still marked
            // written.
            if (searchAction.getFormat().equals("CSV")) {
                List<String> rows = buildDelimitedOutput(",", result);

                response.setContentType("text/csv");
                // Double quotes are stripped from the title so the filename header stays
                // well-formed, e.g. My "Top" List becomes My Top List.csv.
                response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getTitle().replaceAll("\"", "") + ".csv\"");

                try {
                    OutputStream os = response.getOutputStream();
                    BufferedWriter writer;
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    for (String row : rows) {
                        // Rows always end with a delimiter, so a row of empty values is ",," in
                        // CSV and is kept, but in Tab output it is "\t\t", which is whitespace,
                        // counts as blank and is skipped.
                        if (StringUtils.isNotBlank(row)) {
                            writer.write(row);
                            writer.newLine();
                        }
                    }
                    // Closing the writer also closes the response stream, ending the download.
                    writer.close();
                } catch (IOException e) {
                    jamfLog.warn("IOException generating CSV report for " + result.getTitle());
                }
            } else if (searchAction.getFormat().equals("Tab")) {
                // Tab output reuses the CSV escaping, so cells are quoted by CSV rules, not tab
                // rules.
                List<String> rows = buildDelimitedOutput("\t", result);

                response.setContentType("text/tab-separated-values");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getTitle().replaceAll("\"", "") + ".tsv\"");

                try {
                    OutputStream os = response.getOutputStream();
                    BufferedWriter writer;
                    writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    for (String row : rows) {
                        if (StringUtils.isNotBlank(row)) {
                            writer.write(row);
                            writer.newLine();
                        }
                    }
                    writer.close();
                } catch (IOException e) {
                    jamfLog.warn("IOException generating TSV report for " + result.getTitle());
                }
            } else if (searchAction.getFormat().equals("XML")) {

                List<XMLObjectPair> computersXML = buildXML(result);
                response.setContentType("text/xml");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + result.getTitle().replaceAll("\"", "") + ".xml\"");

                try {
                    DomRepresentation representation = new DomRepresentation(MediaType.TEXT_XML);
                    //Generate a DOM document representing the list of resources.
                    Document d = representation.getDocument();

                    // The root user_contents element is attached first; addObjectPairsToElement
                    // then appends one user_content element per result beneath it.
                    Element element = d.createElement("user_contents");
                    d.appendChild(element);

                    ExportAssistantUtils.addObjectPairsToElement(element, computersXML, d);
                    d.normalizeDocument();

                    DOMSource domSource = new DOMSource(d);
                    StreamResult streamResult = new StreamResult(response.getWriter());

                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer serializer = tf.newTransformer();
                    serializer.setOutputProperty(OutputKeys.METHOD, "xml");
                    serializer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");

                    // not every transformer factory supports this attribute
                    try {
                        // Setting indent-number may throw where the factory does not know the
                        // attribute; that failure is ignored.
                        tf.setAttribute("indent-number", 4);
                    } catch (Exception e) {
                    }
                    serializer.transform(domSource, streamResult);
                } catch (Exception e) {
                    // Any XML failure is only logged, so the client may receive a partial or empty
                    // file.
                    jamfLog.warn("Exception generating XML report for " + result.getTitle());
                }
            }
            responseAlreadyWritten = true;
        } else if (lastStepEquals(Step.CHOOSE_FORMAT)) {
            // The format parameter is stored as sent and checked only at download time.
            String format = request.getParameter("format");
            searchAction.setFormat(format);
            setNextStep(Step.COMPLETE);
            // On the completion page only the Done button is shown.
            showNextButton = false;
            showCancelButton = false;
            showDoneButton = true;
        }
    }

    /**
     * Builds one header row of labels and one row per result, escaping every cell with escapeCsv
     * and appending the delimiter after each, so fields Name and Size with "," give "Name,Size,".
     */
    private List<String> buildDelimitedOutput(String delimiter, UserContentSearchResult searchResult) {
        List<String> rows = new ArrayList<String>();

        try {
            String labels = "";
            for (ReconField rf : searchResult.getSortedDenormalizedDisplayFields(searchResult.getHeadings(), true)) {
                labels += StringEscapeUtils.escapeCsv(rf.getLabel()) + delimiter;
            }
            rows.add(labels);

            for (UserContent content : searchResult.getResults()) {
                String denormalizedFields = "";

                // The same field list as the header is requested again for each row, keeping cells
                // aligned with the labels.
                for (ReconField rf : searchResult.getSortedDenormalizedDisplayFields(searchResult.getHeadings(), true)) {
                    denormalizedFields += StringEscapeUtils.escapeCsv(rf.getValue(content)) + delimiter;
                }

                rows.add(denormalizedFields);
            }
        } catch (Exception e) {
            // On failure the rows built so far are returned, so the export can be cut short with
            // only a log entry.
            jamfLog.error("ExportAssistant buildDelimitedOutput Exception:" + e, e);
        }
        return rows;
    }

    /**
     * Returns one user_content pair per result, each holding one child per display field, named by
     * APIUtils.getXMLLabel of its label.
     */
    private List<XMLObjectPair> buildXML(UserContentSearchResult searchResult) {
        List<XMLObjectPair> computersXML = new ArrayList<XMLObjectPair>();
        try {
            for (UserContent content : searchResult.getResults()) {
                List<XMLObjectPair> xml = new ArrayList<XMLObjectPair>();
                computersXML.add(new XMLObjectPair("user_content", xml));

                List<ReconField> denormalizedFields = searchResult.getSortedDenormalizedDisplayFields(searchResult.getHeadings(), true);
                for (ReconField rf : denormalizedFields) {
                    xml.add(new XMLObjectPair(APIUtils.getXMLLabel(rf.getLabel()), rf.getValue(content)));
                }
            }
        } catch (Exception e) {
            jamfLog.error("ExportAssistant buildXML Exception:" + e, e);
        }
        return computersXML;
    }
}
