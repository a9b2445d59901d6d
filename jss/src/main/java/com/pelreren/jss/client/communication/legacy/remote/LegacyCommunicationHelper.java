/*
 * Builds an in-memory lookup of navigation pages, one for each of two configuration XML files.
 * loadNavXML passes each file to createCasperXMLNavigationSystem. That method reads the whole file
 * into one string, cuts it into page chunks with plain string searches instead of an XML parser,
 * and turns each chunk into a Page. It then stores the name-keyed map under its NavXMLType in the
 * shared static map. getPageMap reads that map, so it returns null for a type until its file is
 * loaded, and loading a type again replaces its map.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.utils.ServerUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LegacyCommunicationHelper {

    private static final Logger jamfLog = Logger.getLogger(LegacyCommunicationHelper.class);

    /**
     * Keyed by file type; each value maps a page name to its Page.
     */
    private static final Map<NavXMLType, Map<String, Page>> mapHolder;
    static {
        mapHolder = new HashMap<NavXMLType, Map<String, Page>>();
    }
    public static final String CXML_NAME = "cxml.xml";
    public static final String JXML_NAME = "jxml.xml";

    public enum NavXMLType {
        CXML("cxml"),
        JXML("jxml");

        private String code;

        NavXMLType(String c) {
            code = c;
        }

        public String getTypeString() {
            return code;
        }
    }

    public static void loadNavXML() {
        createCasperXMLNavigationSystem(CXML_NAME, NavXMLType.CXML);
        createCasperXMLNavigationSystem(JXML_NAME, NavXMLType.JXML);
    }

    public static void createCasperXMLNavigationSystem(String fileName, NavXMLType navType) {

        BufferedReader in = null;
        Map<String, Page> pageMap = new HashMap<String, Page>();
        StringBuffer sb = new StringBuffer();
        try {
            in = new BufferedReader(new FileReader(ServerUtils.getConfigXMLFile(fileName)));
            String lin;
            // Lines are joined with no separator, so a tag split across lines is rejoined
            // directly; e.g. "<na" and "me>" become "<name>".
            while ((lin = in.readLine()) != null) {
                sb.append(lin);
            }
        } catch (Exception e) {
            // A read failure is only logged at debug level; the buffer keeps what was read, and an
            // unreadable file is stored as an empty map.
            jamfLog.debug("Problem reading legacy nav xml", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                jamfLog.error("Nav parsing stream could not be closed", e);
            }
        }

        String s = sb.toString();
        while (s.indexOf("<page>") != -1) {
            // Each chunk runs from the start of the remaining text through the next "</page>" (7
            // characters), so any text before the first page lands in the first chunk; e.g.
            // "x<page>..</page>rest" gives the chunk "x<page>..</page>" and leaves "rest".
            String thisPage = s.substring(0, s.indexOf("</page>") + 7);
            s = s.substring(thisPage.length(), s.length());
            Page p = new Page();

            // The offsets skip the opening tag: 6 is the length of "<name>", as 8, 9, 10, 24 and
            // 14 are for the tags below.
            p.setName(thisPage.substring(thisPage.indexOf("<name>") + 6, thisPage.indexOf("</name>")).trim());

            if (thisPage.indexOf("<action>") != -1) {
                // Action names in the file are relative; the package prefix is added here, e.g.
                // "x.Y" becomes "com.pelreren.x.Y".
                p.setAction("com.pelreren." + thisPage.substring(thisPage.indexOf("<action>") + 8, thisPage.indexOf("</action>")).trim());

                if (thisPage.indexOf("<success>") != -1) {
                    p.setSuccess(thisPage.substring(thisPage.indexOf("<success>") + 9, thisPage.indexOf("</success>")).trim());
                } else {
                    // Without an explicit success or failure target, the page's own name is used.
                    p.setSuccess(p.getName());
                }

                if (thisPage.indexOf("<failure>") != -1) {
                    p.setFailure(thisPage.substring(thisPage.indexOf("<failure>") + 9, thisPage.indexOf("</failure>")).trim());
                } else {
                    p.setFailure(p.getName());
                }

                if (thisPage.indexOf("<priority>") != -1) {
                    // Only the exact text "true" after trimming sets the flag; "True" or "yes"
                    // give false.
                    p.setPriority(thisPage.substring(thisPage.indexOf("<priority>") + 10, thisPage.indexOf("</priority>")).trim().equals("true"));
                } else {
                    p.setPriority(false);
                }

                if (thisPage.indexOf("<verifyMessageSignature>") != -1) {
                    p.setVerifyMessageSignature(thisPage.substring(thisPage.indexOf("<verifyMessageSignature>") + 24, thisPage.indexOf("</verifyMessageSignature>")).trim().equals("true"));
                } else {
                    p.setVerifyMessageSignature(false);
                }

                if (thisPage.indexOf("<decodeBase64>") != -1) {
                    p.setBase64DecodingNeeded(thisPage.substring(thisPage.indexOf("<decodeBase64>") + 14, thisPage.indexOf("</decodeBase64>")).trim().equals("true"));
                } else {
                    p.setBase64DecodingNeeded(false);
                }
            } else {
                // A page with no action takes its own name for both outcomes and leaves the flags
                // unset here.
                p.setSuccess(p.getName());
                p.setFailure(p.getName());
            }
            // A later page with the same name replaces the earlier one.
            pageMap.put(p.getName(), p);
        }
        mapHolder.put(navType, pageMap);
    }

    public static Map<String, Page> getPageMap(NavXMLType navType) {
        return mapHolder.get(navType);
    }
}
