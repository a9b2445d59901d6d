/*
 * Gives any PlistInterface implementation file and stream I/O: unmarshal parses a plist with
 * JAXBPlistParser and passes it to loadPlist, and marshal hands the wrapper itself to
 * JAXBPlistParser.save.
 */
package com.pelreren.jss.plist.parsing.jaxbadapters;

import com.pelreren.jss.plist.parsing.Plist;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;

public abstract class PlistWrapper implements PlistInterface {

    public void unmarshal(InputStream is) throws Exception {
        Plist p = JAXBPlistParser.load(is);
        loadPlist(p);
    }

    public void unmarshal(String filePath) throws Exception {
        Plist p = JAXBPlistParser.load(new File(filePath));
        loadPlist(p);
    }

    public void marshal(OutputStream os) throws JAXBException {
        // The wrapper itself is passed rather than a Plist, so the parser works from this object.
        JAXBPlistParser.save(this, os);
    }

}
