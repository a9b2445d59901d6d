/*
 * Creates a static computer group for an authenticated caller, assigns it to the caller's current
 * site and adds the computers named by the repeated computerID parameter. success and failWhale
 * each write a one-element response and close the stream.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.computergroup.StaticComputerGroup;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CasperCreateComputerGroup extends Action {

    private static final Logger jamfLog = Logger.getLogger(CasperCreateComputerGroup.class);

    public boolean process(HttpServletRequest request, HttpServletResponse response) {
        Account user = null;
        try {
            user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
        } catch (InvalidLoginParameters e1) {
            jamfLog.error("Error authenticating", e1);
        }

        boolean result = false;
        // A user, a group name and at least one computerID are all required; otherwise false is
        // returned and nothing is created.
        if (user != null && request.getParameter("newGroupName") != null && request.getParameter("computerID") != null) {
            result = true;
            StaticComputerGroup computerGroup = new StaticComputerGroup();
            String[] computerIDs = request.getParameterValues("computerID");
            computerGroup.setName(request.getParameter("newGroupName"));
            // The group is saved before its site and computers are set, and the save result does
            // not change the true already returned.
            computerGroup.save(user);
            Site userCurrentSite = SiteHelper.getSiteByID(user.getCurrentSiteID());
            SiteHelper.updateSiteForObject(computerGroup, new Site[]{userCurrentSite});
            computerGroup.addComputers(getComputerShells(computerIDs), true);
        }
        return result;
    }

    /**
     * Parses and looks up each ID in order, skipping any ID that fails to parse or whose lookup
     * throws; for computerID values 5, abc, 7, only 5 and 7 are looked up.
     */
    private List<ComputerShell> getComputerShells(String[] computerIDs) {
        List<ComputerShell> computerShells = new ArrayList<ComputerShell>();
        for (String computerIDValue : computerIDs) {
            try {
                computerShells.add(ComputerHelper.getComputerByID(Integer.parseInt(computerIDValue)));
            } catch (Exception exception) {
                //we couldn't find it, but that's OK
            }
        }
        return computerShells;
    }

    public boolean success(HttpServletRequest request, OutputStream out) {
        try {
            // Writes a response element with the text done. in the default charset; the finally
            // block closes the stream even if the write fails.
            out.write(getXml("response", "done.").getBytes(EncodingUtils.DEFAULT_CHARSET));
        } catch (Exception e) {
            jamfLog.error("Error writing casper create computer group", e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                //do nothing
            }
        }
        return true;

    }

    public boolean failWhale(HttpServletRequest request, OutputStream out) {
        try {
            // Same as success but with a bad-credentials message; errors while closing are
            // ignored.
            out.write(getXml("response", "Bad username or password").getBytes(EncodingUtils.DEFAULT_CHARSET));
        } catch (Exception e) {
            jamfLog.error("Error writing casper create computer group", e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                //do nothing.
            }
        }
        return true;
    }
}
