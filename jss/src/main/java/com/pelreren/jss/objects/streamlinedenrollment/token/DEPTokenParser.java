/*
 * Turns token file bytes into a TokenFileBean by trying its parsers in a fixed order: plain JSON
 * first, then S/MIME-decrypted content.
 */
package com.pelreren.jss.objects.streamlinedenrollment.token;

import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.TokenFileBean;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DEPTokenParser {

    private static final Logger jamfLog = Logger.getLogger(DEPTokenParser.class);

    private List<TokenParser> parsers = new LinkedList<>();

    public DEPTokenParser() {
        parsers.add(new ClearTextTokenParser());
        parsers.add(new SMIMETokenParser());
    }

    public TokenFileBean getTokenBean(byte[] input) {
        Iterator<TokenParser> iterator = parsers.iterator();
        TokenFileBean output = null;

        // The first non-null result wins. An exception from one parser is logged at trace level
        // and the next parser is tried. If every parser fails, null is returned.
        while (output == null && iterator.hasNext()) {
            try {
                output = iterator.next().parse(input);
            } catch (Exception e) {
                jamfLog.trace(e, e);
            }
        }

        return output;
    }
}
