/*
 * Handles a check-in from a Jsam device. processContent reloads the Jsam by the device's udid and
 * makes it the current device. It then saves any reported operating system, OS version and IP,
 * plus the check-in time, through JsamHelper. It answers with the commands JsamCommandFactory
 * builds from the reported installed applications, and with the check-in interval to use. The
 * helper, clock and command factory come from protected methods, so a subclass can replace them.
 * The request must be signed; verifyContent checks nothing.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.JSAMCheckinRequest;
import com.pelreren.communication.beans.JSAMCheckinResponse;
import com.pelreren.communication.beans.JSAMCommand;
import com.pelreren.communication.beans.JSAMServiceApplicationInstance;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.objects.jsam.Jsam;
import com.pelreren.jss.objects.jsam.JsamCommandFactory;
import com.pelreren.jss.objects.jsam.JsamHelper;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

@ActionMapping(command = "com.pelreren.jamf.jsamcheckinrequest")
public class JSAMCheckinAction extends ClientCommunicationAction {
    private static Logger jamfLog = Logger.getLogger(JSAMCheckinAction.class);


    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        Jsam jsam = getJsamHelper().getJsamByUUID(getDevice().getUdid());
        // After this replacement, the cast to Jsam further down and the command lookup both work
        // on the freshly loaded object.
        setDevice(jsam);

        JSAMCheckinRequest jsamCheckinRequest = getRequestContent().getCommandData().getJsamCheckin();

        // Inventory is updated on the same object before commands are built, so the factory
        // receives the Jsam with the values just reported.
        updateInventoryData(jsamCheckinRequest, jsam);

        getResponseContent().setCommandData(new ResponseCommandData());
        JSAMCheckinResponse jsamCheckinResponse = new JSAMCheckinResponse();

        //Add commands
        jsamCheckinResponse.getCommands().addAll(
                getPendingCommandsForDevice(
                (Jsam) getDevice(),
                jsamCheckinRequest.getInstalledApplications()));

        assignCheckinInterval(jsamCheckinResponse, jsam);

        getResponseContent().getCommandData().setJsamCheckin(jsamCheckinResponse);

        return Collections.singletonList(getResponseContent());
    }

    protected JsamHelper getJsamHelper() {
        return SpringBridge.beans().getJsamHelper();
    }

    /**
     * Null fields in the request leave the stored values unchanged, so a client can omit data it
     * does not send. The check-in time is updated every time, and the Jsam is saved with the
     * current user.
     */
    protected void updateInventoryData(final JSAMCheckinRequest jsamCheckinRequest, Jsam jsam) {
        if (jsamCheckinRequest.getOperatingSystem() != null) {
            jsam.setOperatingSystem(jsamCheckinRequest.getOperatingSystem());
        }
        if (jsamCheckinRequest.getOsVersion() != null) {
            jsam.setOsVersion(jsamCheckinRequest.getOsVersion());
        }
        if (jsamCheckinRequest.getLastReportedIp() != null) {
            jsam.setLastReportedIp(jsamCheckinRequest.getLastReportedIp());
        }

        jsam.setLastCheckinEpoch(getNow());
        getJsamHelper().update(jsam, getUser());
    }

    /**
     * Uses the device's own interval when set. A Jsam whose interval is null gets
     * Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS instead.
     */
    protected void assignCheckinInterval(final JSAMCheckinResponse jsamCheckinResponse, Jsam jsam) {
        Integer checkinIntervalSeconds = jsam.getCheckinIntervalSeconds();
        if (checkinIntervalSeconds == null) {
            checkinIntervalSeconds = Jsam.DEFAULT_CHECKIN_INTERVAL_SECONDS;
        }
        jsamCheckinResponse.setCheckinIntervalSeconds(checkinIntervalSeconds);
    }

    /**
     * Returns epoch milliseconds, used as the last check-in time.
     */
    protected long getNow() {
        return System.currentTimeMillis();
    }

    /**
     * Copies the factory's commands into a new list, which is then appended to the response's
     * command list.
     */
    private Collection<JSAMCommand> getPendingCommandsForDevice(
            final Jsam jsam,
            final List<JSAMServiceApplicationInstance> installedApplications) {

        final List<JSAMCommand> commands = new ArrayList<>();

        commands.addAll(getJsamCommandFactory().getCommands(installedApplications, jsam));

        return commands;
    }

    @Override
    public boolean isValidSignatureRequired() {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        //There is no content to verify
    }

    protected JsamCommandFactory getJsamCommandFactory() {
        return SpringBridge.beans().getJsamCommandFactory();
    }

}
