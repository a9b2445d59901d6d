/*
 * Handles a legacy client request that reports a usage event for a computer. process reads
 * optional parameters and finds the computer the request belongs to. When one is found, it updates
 * the version and address fields, records a usage log entry, refreshes the network segment and
 * saves the location information. Its return value says whether a computer was found. success and
 * failWhale each write a fixed reply to the given stream and then close it.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.UsageLogHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LogUsage extends com.pelreren.jss.client.communication.legacy.remote.Action {

    private static final Logger jamfLog = Logger.getLogger(LogUsage.class);

    public boolean process(HttpServletRequest request, HttpServletResponse response) {

        // Stays false unless a computer matching the request is found.
        boolean b = false;
        String reportedIP = "";
        String jamfVersion = "";
        String action = "";
        String username = "";

        // Absent parameters stay empty strings, so the calls below never receive null for them.
        if (request.getParameter("reportedIP") != null) {
            reportedIP = request.getParameter("reportedIP");
        }
        if (request.getParameter("version") != null) {
            jamfVersion = request.getParameter("version");
        }
        if (request.getParameter("action") != null) {
            action = request.getParameter("action");
        }
        if (request.getParameter("username") != null) {
            username = request.getParameter("username");
        }

        ComputerShell computerShell = ComputerHelper.lookupComputerForLegacyRequest(request);

        if (computerShell != null) {

            Computer computer = ComputerHelper.lookupDetailedComputer(computerShell.getID());

            b = true;

            // A blank version keeps the stored one, while the reported IP is written even when
            // empty.
            if (StringUtils.isNotBlank(jamfVersion)) {
                computer.setJamfBinaryVersion(jamfVersion);
            }
            computer.setReportedIpAddress(reportedIP);
            // The address the request came from, which can differ from the IP the client reports.
            computer.setIpAddress(request.getRemoteAddr());
            UsageLogHelper.insertUsageLog(computer, action, username);
            // Runs after both addresses are set, so it receives the computer with the new values.
            NetworkSegmentHelper.updateComputerNetworkSegment(computer);
            computer.update(null, CRUDHelper.UpdateCriteria.LOCATION_INFORMATION, CRUDHelper.UpdateCriteria.RECALCULATE);
        }

        return b;
    }

    public boolean success(HttpServletRequest request, OutputStream out) {
        try {
            out.write("action logged.".getBytes(EncodingUtils.DEFAULT_CHARSET));
        } catch (Exception e) {
            jamfLog.error("Error writing computer inventory response", e);
        } finally {
            try {
                // Close failures are ignored, and true is returned even if the write failed.
                out.close();
            } catch (IOException ioe) {
            }
        }

        return true;
    }

    public boolean failWhale(HttpServletRequest request, OutputStream out) {
        try {
            // getXml is inherited from the Action base class.
            out.write(getXml("response", "Computer not Found").getBytes(EncodingUtils.DEFAULT_CHARSET));
        } catch (Exception e) {
            jamfLog.error("Error writing computer inventory response", e);
        } finally {
            try {
                out.close();
            } catch (IOException ioe) {
            }
        }

        return true;
    }
}
