/*
 * Handles a computer usage log request. It records the reported action and user name, refreshes
 * the computer's reported IP, connection IP and binary version, and saves the changes.
 * verifyContent must run first, because processContent reads the request data and device without
 * null checks. The names of changed fields are collected in a set, merged with any criteria from
 * the network segment update, and passed to a minimal save of the computer record.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ComputerUsageLogRequest;
import com.pelreren.communication.beans.ComputerUsageLogResponse;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.authentication.DeviceNotFoundException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.UsageLogHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ActionMapping(command = "com.pelreren.jamf.computerusagelogrequest")
public class ComputerUsageLogAction extends ClientCommunicationAction
{
	// instance fields
	//==============================================================
	//                       Instance Fields
	//==============================================================
	Computer computer = null;
	
	// abstract base class overrides
	// these methods implement the ClientCommunicationAction contract for this particular action
	@Override
	public List<ResponseContent> processContent()  throws JSSCommunicationException
	{
		ComputerUsageLogRequest req = getRequestContent().getCommandData().getComputerUsageLog();
		Computer comp = getComputer();

		Set<String> changedCriteria = new HashSet<String>();

		// The usage log entry is written before any computer field is changed.
		UsageLogHelper.insertUsageLog(comp, req.getAction(), req.getUsername());
		
		String beforeReportedIpAddress = comp.getReportedIpAddress();
		comp.setReportedIpAddress(req.getReportedIp());
		// Null-safe comparison: null to null counts as unchanged, while null to a value or one
		// value to a different one counts as changed.
		if (beforeReportedIpAddress == null ? comp.getReportedIpAddress() != null
				: !beforeReportedIpAddress.equals(comp.getReportedIpAddress()))
		{
			changedCriteria.add("IP Address");
		}
		
		String beforeIpAddress = comp.getIpAddress();
		// The connection address comes from the remote IP set by the factory, not from the message
		// body. It maps to the same criterion as the reported IP, and the set keeps a single entry
		// when both change.
		comp.setIpAddress(getRemoteIP());
		if (beforeIpAddress == null ? comp.getIpAddress() != null
				: !beforeIpAddress.equals(comp.getIpAddress()))
		{
			changedCriteria.add("IP Address");
		}
		
		String beforeJamfVersion = comp.getJamfBinaryVersion();
		comp.setJamfBinaryVersion(req.getJamfBinaryVersion());
		
		if (beforeJamfVersion == null ? comp.getJamfBinaryVersion() != null
				: !beforeJamfVersion.equals(comp.getJamfBinaryVersion()))
		{
			changedCriteria.add("JAMF Binary Version");
		}
		
		// Called after both IP fields are assigned on comp; any criteria it returns are merged
		// into the same set.
		changedCriteria.addAll(NetworkSegmentHelper.updateComputerNetworkSegmentRetrieveCriteria(comp));
		
		ComputerHelper.updateMinimalInformation(comp, changedCriteria);
		
		return Arrays.asList(prepareResponse());
	}

	@Override
	public boolean isValidSignatureRequired()
	{
		return true;
	}
	
	@Override
	public void verifyContent(boolean isSignatureValid)
	throws JSSCommunicationException
	{
		// Rejects any device that is not a ComputerShell, which guarantees that getComputer
		// performs its lookup instead of returning null.
		if (getDevice() == null || !(getDevice() instanceof ComputerShell))
		{
			throw new DeviceNotFoundException();
		}
		if (getRequestContent() == null
				|| getRequestContent().getCommandData() == null
				|| getRequestContent().getCommandData().getComputerUsageLog() == null)
		{
			throw new InvalidContentException();
		}
		
	}
	
	// package methods
	ResponseContent prepareResponse()
	{
		// Fills the base-class response, which already carries the request's UUID and an OK status
		// from construction.
		getResponseContent().setCommandType(
				CommandType.COM_PELREREN_JAMF_COMPUTERUSAGELOGRESPONSE);
		getResponseContent().setCommandData(new ResponseCommandData());
		getResponseContent().getCommandData().setComputerUsageLog(
				new ComputerUsageLogResponse());
		
		return getResponseContent();
	}
	
	Computer getComputer()
	{
		// Returns null when the device is not a ComputerShell; verifyContent rules that case out
		// beforehand.
		if (this.computer == null && getDevice() instanceof ComputerShell)
		{
			this.computer = ComputerHelper.lookupDetailedComputer(getDevice()
					.getID());
		}
		return this.computer;
	}
}
