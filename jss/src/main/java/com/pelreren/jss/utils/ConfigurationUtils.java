/*
 * Reads option lists from WEB-INF/xml/OSXRestrictions.xml into four static String[][] caches, and
 * writes configuration profiles to servlet responses. Each getter fills its cache on first use by
 * calling a refresh method. That method parses the whole file with JDOM and rebuilds the array,
 * with a display name in column 0 and an identifier in column 1. The preference refresh fills both
 * the system and the third-party caches, so either of those getters can start it. The two write
 * methods set the profile content type, UTF-8 charset and exact length before they stream the
 * bytes and close the output stream.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.exceptions.security.PKIException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.cms.CMSException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConfigurationUtils {

    private final static Logger jamfLog = Logger.getLogger(ConfigurationUtils.class);
    //cached option lists read from OSXRestrictions.xml
    public static String[][] OSXSharingServices = null;
    /**
     * Filled from OSXEnabledPreferencePanes. It stays null while the file has no such element, so
     * getOSXPreferenceOptions rereads the file on every call until one appears.
     */
    public static String[][] OSXPreferenceOptions = null;
    /**
     * Rebuilt in the same pass as OSXPreferenceOptions, from ThirdPartyEnabledPreferencePanes.
     */
    public static String[][] ThirdPartyPreferenceOptions = null;
    /**
     * Filled by refreshOSXWidgetOptions from WidgetWhiteList, which has three key/value pairs per
     * dict instead of two.
     */
    public static String[][] OSXWidgetOptions = null;

    public static String[][] getOSXPreferenceOptions() {
        // Only a null cache starts a reload. An existing array is returned without reading the
        // file again.
        if (OSXPreferenceOptions == null) {
            refreshOSXPreferenceOptions();
        }
        return OSXPreferenceOptions;
    }

    public static String[][] getThirdPartyPreferenceOptions() {
        if (ThirdPartyPreferenceOptions == null) {
            // Goes through the combined refresh, which also replaces OSXPreferenceOptions.
            refreshOSXPreferenceOptions();
        }
        return ThirdPartyPreferenceOptions;
    }

    /**
     * Loads data for OSX and Third-Party software lists
     */
    public static void refreshOSXPreferenceOptions() {

        // Any failure is caught and logged here: a missing file, bad XML, or a dict with fewer
        // than four children. An array assigned before the failure keeps the rows already filled,
        // and its later rows stay null.
        try {
            /* Build the document */
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(new FileInputStream(ServerUtils.getPathOfFile("WEB-INF/xml/OSXRestrictions.xml")));

            /* Get the root element */
            Element root = doc.getRootElement();

            /* OSX Preferences*/
            List<Element> nodes = root.getChildren("OSXEnabledPreferencePanes");
            // Each matching element replaces the array, so if the file repeats the element, only
            // the last one's rows survive.
            for (Element def : nodes) {
                List<Element> nodeDefs = def.getChildren("dict");
                //create num results rows
                OSXPreferenceOptions = new String[nodeDefs.size()][2];
                int i = 0;
                // Each dict is read as key/value siblings: children 0 and 2 are keys, and 1 and 3
                // are their values, in either order. For example, if child 0 reads preferenceID
                // and child 2 reads displayName, the row becomes {text of child 3, text of child
                // 1}. Children after index 3 are ignored.
                for (Element node : nodeDefs) {
                    /* Get each child. */
                    List<Element> nodeDef = node.getChildren();
                    /* Read through definition */
                    Element next = nodeDef.get(0);
                    // getValue gives the element's text, and the match is exact and
                    // case-sensitive. A key other than the two expected names leaves that cell
                    // null.
                    if (next.getValue().equals("displayName")) {
                        OSXPreferenceOptions[i][0] = nodeDef.get(1).getValue();
                    } else if (next.getValue().equals("preferenceID")) {
                        OSXPreferenceOptions[i][1] = nodeDef.get(1).getValue();
                    }

                    next = nodeDef.get(2);
                    if (next.getValue().equals("displayName")) {
                        OSXPreferenceOptions[i][0] = nodeDef.get(3).getValue();
                    } else if (next.getValue().equals("preferenceID")) {
                        OSXPreferenceOptions[i][1] = nodeDef.get(3).getValue();
                    }
                    i++;
                }
            }

            /* Third-party preferences*/
            nodes = root.getChildren("ThirdPartyEnabledPreferencePanes");
            // Same two-pair parsing as the system panes above, with the results written to
            // ThirdPartyPreferenceOptions.
            for (Element def : nodes) {
                List<Element> nodeDefs = def.getChildren("dict");
                //create num results rows
                ThirdPartyPreferenceOptions = new String[nodeDefs.size()][2];
                int i = 0;
                for (Element node : nodeDefs) {
                    /* Get each child. */
                    List<Element> nodeDef = node.getChildren();
                    /* Read through definition */
                    Element next = nodeDef.get(0);
                    if (next.getValue().equals("displayName")) {
                        ThirdPartyPreferenceOptions[i][0] = nodeDef.get(1).getValue();
                    } else if (next.getValue().equals("preferenceID")) {
                        ThirdPartyPreferenceOptions[i][1] = nodeDef.get(1).getValue();
                    }

                    next = nodeDef.get(2);
                    if (next.getValue().equals("displayName")) {
                        ThirdPartyPreferenceOptions[i][0] = nodeDef.get(3).getValue();
                    } else if (next.getValue().equals("preferenceID")) {
                        ThirdPartyPreferenceOptions[i][1] = nodeDef.get(3).getValue();
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            // Only the exception's toString is logged here, without its stack trace.
            jamfLog.error("Error reading OSX Preference options: " + e);
        }
    }

    /**
     * Rebuilds OSXSharingServices from SharingServices elements, using the same two-pair dict
     * layout and the same last-element-wins rule as the preference panes. It parses the whole file
     * again on each call.
     */
    public static void refreshSharingServices() {

        try {
            /* Build the document */
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(new FileInputStream(ServerUtils.getPathOfFile("WEB-INF/xml/OSXRestrictions.xml")));

            /* Get the root element */
            Element root = doc.getRootElement();
            /* Sharing services*/
            List<Element> nodes = root.getChildren("SharingServices");
            for (Element def : nodes) {
                List<Element> nodeDefs = def.getChildren("dict");
                //create num results rows
                OSXSharingServices = new String[nodeDefs.size()][2];
                int i = 0;
                for (Element node : nodeDefs) {
                    /* Get each child. */
                    List<Element> nodeDef = node.getChildren();
                    /* Read through definition */
                    Element next = nodeDef.get(0);
                    if (next.getValue().equals("displayName")) {
                        OSXSharingServices[i][0] = nodeDef.get(1).getValue();
                    } else if (next.getValue().equals("preferenceID")) {
                        OSXSharingServices[i][1] = nodeDef.get(1).getValue();
                    }

                    next = nodeDef.get(2);
                    if (next.getValue().equals("displayName")) {
                        OSXSharingServices[i][0] = nodeDef.get(3).getValue();
                    } else if (next.getValue().equals("preferenceID")) {
                        OSXSharingServices[i][1] = nodeDef.get(3).getValue();
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            jamfLog.error("Error reading OSX Preference options: " + e);
        }
    }

    public static String[][] getOSXWidgetOptions() {
        if (OSXWidgetOptions == null) {
            refreshOSXWidgetOptions();
        }
        return OSXWidgetOptions;
    }

    /**
     * If the file has no SharingServices element the cache stays null, so each call parses the
     * file again.
     */
    public static String[][] getOSXSharingServices() {
        if (OSXSharingServices == null) {
            refreshSharingServices();
        }
        return OSXSharingServices;
    }

    /**
     * Loads data for OSX Widget List
     */
    public static void refreshOSXWidgetOptions() {

        try {
            /* Build the document */
            SAXBuilder builder = new SAXBuilder();
            Document doc = builder.build(new FileInputStream(ServerUtils.getPathOfFile("WEB-INF/xml/OSXRestrictions.xml")));

            /* Get the root element */
            Element root = doc.getRootElement();
            /* Widgets*/
            List<Element> nodes = root.getChildren("WidgetWhiteList");
            for (Element def : nodes) {
                List<Element> nodeDefs = def.getChildren("dict");
                //create num results rows
                OSXWidgetOptions = new String[nodeDefs.size()][2];
                int i = 0;
                // Widget dicts are read as three pairs, children 0 to 5, keyed by mcx_DisplayName
                // and ID. A dict with fewer than six children throws, and the catch below handles
                // it, leaving that row and every later row null.
                for (Element node : nodeDefs) {
                    /* Get each child. */
                    List<Element> nodeDef = node.getChildren();
                    /* Read through definition */
                    Element next = nodeDef.get(0);
                    if (next.getValue().equals("mcx_DisplayName")) {
                        OSXWidgetOptions[i][0] = nodeDef.get(1).getValue();
                    } else if (next.getValue().equals("ID")) {
                        OSXWidgetOptions[i][1] = nodeDef.get(1).getValue();
                    }

                    next = nodeDef.get(2);
                    if (next.getValue().equals("mcx_DisplayName")) {
                        OSXWidgetOptions[i][0] = nodeDef.get(3).getValue();
                    } else if (next.getValue().equals("ID")) {
                        OSXWidgetOptions[i][1] = nodeDef.get(3).getValue();
                    }

                    next = nodeDef.get(4);
                    if (next.getValue().equals("mcx_DisplayName")) {
                        OSXWidgetOptions[i][0] = nodeDef.get(5).getValue();
                    } else if (next.getValue().equals("ID")) {
                        OSXWidgetOptions[i][1] = nodeDef.get(5).getValue();
                    }
                    i++;
                }
            }
        } catch (Exception e) {
            // This loader passes the exception too, so its stack trace is logged.
            jamfLog.error("Error reading OSX Widget options: " + e, e);
        }
    }

    /**
     * Sends bytes that are already signed, unchanged. All headers are set before getOutputStream,
     * so they are in place before the body starts.
     */
    public static void writeSignedProfileToResponse(
        byte[] outputBytes, HttpServletResponse response)
        throws IOException, ConfigurationProfileException {

        response.setContentType("application/x-apple-aspen-config");
        response.setCharacterEncoding(EncodingUtils.DEFAULT_CHARSET.toString());

        jamfLog.debug("Writing signed configuration profile");
        response.setContentLength(outputBytes.length);
        OutputStream os = response.getOutputStream();
        os.write(outputBytes);
        // Closing the stream commits the response, so the caller cannot write to it afterwards.
        os.close();
    }

    /**
     * Renders the profile with findAndReplace, cert and device, signs it for the profile's device
     * type, then streams it. The charset set here matches the UTF-8 bytes produced below.
     */
    public static void writeToResponse(Configuration profile, HttpServletResponse response,
                                       Map<String, String> findAndReplace, X509Certificate cert, AppleMDMCapable device)
        throws IOException, ConfigurationProfileException {

        response.setContentType("application/x-apple-aspen-config");
        response.setCharacterEncoding(EncodingUtils.DEFAULT_CHARSET.toString());

        String outputString = profile.toXML(findAndReplace, cert, device);

        jamfLog.debug("Writing configuration profile");
        // Logs the whole unsigned profile XML at debug level.
        jamfLog.debug(outputString);
        byte[] outputBytes = outputString.getBytes(EncodingUtils.DEFAULT_CHARSET);

        try {

            // On success outputBytes is replaced by the signed form. If either caught exception
            // occurs, the assignment does not happen and the unsigned UTF-8 bytes are sent.
            outputBytes = SecurityUtils.signConfigurationProfileResponse(outputBytes, profile.getDeviceType());

        } catch (PKIException e1) {

            jamfLog.error("Unable to sign configuration profile response", e1);

        } catch (CMSException e1) {

            jamfLog.error("Unable to sign configuration profile response", e1);
        }
        // The length is taken after signing, so it matches the bytes that are actually written.
        response.setContentLength(outputBytes.length);
        OutputStream os = response.getOutputStream();
        os.write(outputBytes);
        os.close();
    }
}
