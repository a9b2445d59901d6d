/*
 * Asks a device for a single information query: the list starts empty, the constructor adds the
 * one query passed in, and the getter returns that list as is.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.LinkedList;
import java.util.List;

public class IndividualDeviceInfomation extends DeviceInformation {

    private List<DeviceInformationQueries> queries = new LinkedList<>();

    public IndividualDeviceInfomation(String commandUUID, AppleMDMCapable device, DeviceInformationQueries query) {
        super(commandUUID, device);
        queries.add(query);
    }

    @Override
    public List<DeviceInformationQueries> getDeviceInformationQueries() {
        return queries;
    }
}
