/*
 * Static helpers shared by the export code: CSV escaping of single values, splitting a SQL string
 * at each UNION SELECT, turning nested XMLObjectPair lists into DOM elements, and the export
 * formats offered to the user. The class keeps no state and cannot be instantiated.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.api.APIUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.InputField;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExportAssistantUtils {

    private static final Logger jamfLog = Logger.getLogger(ExportAssistantUtils.class);

    private ExportAssistantUtils() {}

    /**
     * Returns defaultStr unescaped when field is null; otherwise the string form is CSV-escaped,
     * so a value a,b comes back wrapped in double quotes.
     */
    public static String getCsvValue(Object field, String defaultStr) {
        return (field == null) ? defaultStr : StringEscapeUtils.escapeCsv(String.valueOf(field));
    }

    // split by union
    public static List<String> getUnionPhrases(String sqlStatement) {
        List<String> phrases = new ArrayList<String>();
        int pos;
        while (sqlStatement.contains("UNION SELECT")) {
            pos = sqlStatement.indexOf("UNION SELECT");
            phrases.add(sqlStatement.substring(0, pos));
            // Skipping six characters drops "UNION " and keeps "SELECT", so "SELECT a UNION SELECT
            // b" yields "SELECT a " and "SELECT b"; each phrase cut before a split keeps its
            // trailing space.
            sqlStatement = sqlStatement.substring(pos + 6);
        }
        phrases.add(sqlStatement);
        return phrases;
    }

    public static Element addObjectPairsToElement(Element rootElement, List<XMLObjectPair> elements, Document document) {
        try {
            for (XMLObjectPair element : elements) {
                Class<?> clazz = element.getValue().getClass();
                // A List value becomes a child element named through APIUtils.getXMLLabel and is
                // walked recursively; any other value is written as a leaf from its string form.
                if (List.class.isAssignableFrom(clazz)) {
                    // if the value is a list
                    Element newElement = document.createElement(APIUtils.getXMLLabel(element.getName()));
                    rootElement.appendChild(newElement);
                    addObjectPairsToElement(newElement, (List<XMLObjectPair>) element.getValue(), document);
                } else {
                    rootElement.appendChild(APIUtils.getValue(element.getName(), String.valueOf(element.getValue()), document));
                }
            }
        } catch (Exception e) {
            // On any failure the root is still returned, holding whatever children were appended
            // before it.
            jamfLog.error("parseXMLtoXML Exception:" + e);
        }
        return rootElement;
    }

    /**
     * Returns Select Options of possible formats supported for export.
     * @see SearchAction#getFormat()
     * @see SearchAction#setFormat(String)
     * @return Options for the user to select.
     */
    public static InputField.SelectOptions getFormatsAsChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("CSV", "Comma Separated Values (.csv)");
        options.addOption("Tab", "Tab Delimited Values (.txt)");
        options.addOption("XML");
        return options;
    }

}
