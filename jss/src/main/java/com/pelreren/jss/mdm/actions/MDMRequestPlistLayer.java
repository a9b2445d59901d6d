/*
 * Wraps a parsed property list from a device request and exposes it through MDMRequestDataLayer in
 * three ways: the top-level CommandUUID string, the ErrorChain array turned into MDMError objects,
 * and the whole plist marshalled back to text. The plist is kept as given and read again on every
 * call, so nothing is cached between calls.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.mdm.actions.requests.MDMError;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class MDMRequestPlistLayer implements MDMRequestDataLayer {

    private static Logger jamfLog = Logger.getLogger(com.pelreren.jss.mdm.actions.MDMRequestPlistLayer.class);

    private Plist plist;

    public MDMRequestPlistLayer(Plist plist) {
        this.plist = plist;
    }

    @Override
    public String getCommandUUID() {
        return plist.getDict().getString("CommandUUID");
    }

    @Override
    public Collection<? extends MDMError> getErrorChain() {
        Collection<MDMError> errorChain = new ArrayList<>();
        Dict d = plist.getDict();
        Array a = d.getArray("ErrorChain");
        // A missing ErrorChain key gives an empty list, not null.
        if (a != null) {
            if (!a.isEmpty()) {
                for (int i = 0; i < a.size(); i++) {
                    // Each entry is parsed on its own, so one that fails the Dict cast or the
                    // ErrorCode conversion is logged at debug and skipped while the other entries
                    // are still returned.
                    try {
                        Dict error = (Dict) a.get(i);
                        errorChain.add(
                            new MDMError(error.getString("LocalizedDescription"),
                                         error.getString("USEnglishDescription"),
                                         error.getString("ErrorDomain"),
                                         error.getInteger("ErrorCode").longValue())
                        );
                    } catch (Exception e) {
                        jamfLog.debug("Error parsing error chain", e);
                    }
                }
            }
        }
        return errorChain;
    }

    @Override
    public String getRawText() {
        StringWriter writer = new StringWriter();
        // On a marshalling failure the error is logged and whatever text was written so far is
        // returned, which may be an empty string.
        try {
            JAXBPlistParser.marshallPlist(plist, writer);
        } catch (JAXBException jaxbe) {
            jamfLog.error("Error while getting raw text from PList", jaxbe);
        }
        return writer.toString();
    }
}
