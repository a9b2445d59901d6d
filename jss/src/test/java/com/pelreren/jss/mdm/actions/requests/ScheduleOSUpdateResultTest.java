/*
 * Builds device answers as property lists with a fixed UDID and CommandUUID and parses them with
 * JAXBPlistParser. It then constructs a ScheduleOSUpdateResult from both the raw bytes and the
 * parsed property list, and checks that each update's error chain holds only its own errors and
 * that an answer without update results gives an empty list.
 */
package com.pelreren.jss.mdm.actions.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A device's answer to a scheduled OS update: each update keeps only its own errors, and an
 * answer without update results (an error reply) can still be processed.
 */
public class ScheduleOSUpdateResultTest
{
    /**
     * Wraps the given dictionary entries after the UDID and CommandUUID keys inside one plist.
     */
    private static ScheduleOSUpdateResult answer(String dict) throws Exception
    {
        String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>UDID</key><string>0123</string>"
                + "<key>CommandUUID</key><string>UUID-1</string>" + dict + "</dict></plist>";
        return new ScheduleOSUpdateResult(null, plist.getBytes(StandardCharsets.UTF_8), null, JAXBPlistParser.load(plist));
    }

    @Test
    public void updateResultsKeepTheirOwnErrors() throws Exception
    {
        // The placeholders take, in order, the product key, the status and any extra entries, such
        // as an ErrorChain.
        String update = "<dict><key>ProductKey</key><string>%s</string><key>InstallAction</key><string>InstallASAP</string>"
                + "<key>Status</key><string>%s</string>%s</dict>";
        String error = "<key>ErrorChain</key><array><dict><key>LocalizedDescription</key><string>No space</string><key>USEnglishDescription</key>"
                + "<string>No space</string><key>ErrorDomain</key><string>MCMDMErrorDomain</string><key>ErrorCode</key><integer>12</integer></dict></array>";
        // The first update carries an error chain of one entry and the second carries none, so any
        // leak of errors from one update to the other would show in the two counts below.
        ScheduleOSUpdateResult result = answer("<key>Status</key><string>Acknowledged</string><key>UpdateResults</key><array>"
                + String.format(update, "iOS-10.3.3", "InstallInsufficientSpace", error) + String.format(update, "iOS-10.3.2", "Idle", "") + "</array>");
        assertEquals(2, result.getUpdateResults().size());
        assertEquals(1, result.getUpdateStatusForProductKey("iOS-10.3.3").getErrorChain().size());
        assertTrue(result.getUpdateStatusForProductKey("iOS-10.3.2").getErrorChain().isEmpty());

        // An Error answer with no UpdateResults key yields an empty list rather than null.
        assertTrue(answer("<key>Status</key><string>Error</string>").getUpdateResults().isEmpty());
    }
}
