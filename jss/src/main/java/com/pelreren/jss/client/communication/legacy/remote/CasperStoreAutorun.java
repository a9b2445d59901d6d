/*
 * Stores per-computer autorun settings sent by a legacy imaging client. process authenticates the
 * caller and checks one privilege, then finds or builds the computer record and either creates it
 * or prepares an invitation. It then copies many request parameters into an AutoRunData and saves
 * it. The response writers get results from process only through request attributes: success reads
 * "invitation" and writes the global autorun preferences as XML, while failWhale writes a fixed
 * login-error message. Both writers close the stream they are given and return true; success
 * writes an empty invitation unless process ran first on the same request and set one.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.autorun.AutoRunData;
import com.pelreren.jss.objects.autorun.AutoRunDataHelper;
import com.pelreren.jss.objects.autorun.NewUser;
import com.pelreren.jss.objects.autorun.ScriptRun;
import com.pelreren.jss.objects.computermanagementframework.autorunpreferences.AutorunPreferences;
import com.pelreren.jss.objects.computermanagementframework.autorunpreferences.AutorunPreferencesHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitationType;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *   
 * Legacy communication between Casper Imaging and the JSS.
 *
 */
@Deprecated
public class CasperStoreAutorun extends Action
{
	/**
	 * Shared by every instance; each failure path in the three methods logs here instead of
	 * rethrowing.
	 */
	private final static Logger jamfLog = Logger.getLogger(CasperStoreAutorun.class);
	
	
	/**
	 * Returns true only when the caller holds the store-autorun privilege and every step up to
	 * autoRunData.save finishes without an exception. A missing user, a missing privilege or any
	 * thrown exception gives false.
	 */
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		//default to error
		boolean processed = false;
		
		// Starts as a blank record; a successful lookup below replaces it with the stored one,
		// otherwise identifying parameters are copied into it.
		Computer computer = new Computer();
		AutoRunData autoRunData = new AutoRunData();
		
		//create a user
		Account user = null;
		try {
			// The third argument is passed as false; a login error is only logged, leaving user
			// null so the privilege check below fails and false is returned.
			user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
		} catch (InvalidLoginParameters e1) {
			jamfLog.error("Error authenticating", e1);
		}

		// Authenticate
		if(user != null && 
           user.isPrivileged(PrivilegeHelper.PRIVILEGE_CASPER_IMAGING_STORE_AUTORUN))
		{	
			//we went through authentication, must have had correct login
			try
			{
				// Set before the work so that the catch block is the one place that turns a
				// started attempt back into a failure.
				processed = true;
			
				// The lookup reads the request itself; when it finds nothing, the UDID and MAC
				// parameters are copied into the blank Computer so that the later create has
				// identifiers to store.
				ComputerShell computerShell = ComputerHelper.lookupComputerForLegacyRequest(request);
				if (computerShell != null)
				{
					//got a computerShell, go look for the full one
					computer = ComputerHelper.lookupDetailedComputer(computerShell.getID());
				}
				else
				{
					//didn't get computerShell, populate from request
					if (!(request.getParameter("udid") == null))
					{
						//some unique identification is passed - UDID
						computer.setUdid(request.getParameter("udid"));
					}
					if (!(request.getParameter("mac") == null))
					{
						//some unique identification is passed - primary MAC
						computer.setMacAddress(request.getParameter("mac"));
					}
					if (!(request.getParameter("altMac") == null))
					{
						//some unique identification is passed - alternate MAC
						computer.setAltMacAddress(request.getParameter("altMac"));
					}
				}

				//fill in remaining information from request
				
				//get the address of the machine that's connecting
				computer.setIpAddress(request.getRemoteAddr());				
				
				// Absent parameters leave whatever the loaded record already holds, so a request
				// that sends only some fields does not blank the others.
				if (!(request.getParameter("computerName") == null))
				{
					computer.setName(request.getParameter("computerName"));
				}
				
				if (!(request.getParameter("reportedIP") == null))
				{
					computer.setReportedIpAddress(request.getParameter("reportedIP"));
				}
				
				if (!(request.getParameter("osName") == null))
				{
					computer.setOperatingSystemName(request.getParameter("osName"));
				}
				
				if (!(request.getParameter("osVersion") == null))
				{
					computer.setOperatingSystemVersion(request.getParameter("osVersion"));
				}
				
				if (!(request.getParameter("osBuild") == null))
				{
					computer.setOperatingSystemBuild(request.getParameter("osBuild"));
				}
				
				if (!(request.getParameter("sshUsername") == null))
				{
					computer.setManagementUsername(request.getParameter("sshUsername"));
					// Called after each credential change, so when both parameters are present it
					// runs twice and only the second call sees username and password together.
					computer.updateManagedState();
				}
				
				if (!(request.getParameter("sshPassword") == null))
				{
					computer.setManagementPassword(request.getParameter("sshPassword"));
					computer.updateManagedState();
				}

				//do the save
				if (computer.getID() == -1)
				{
					//new computerShell without invitation
					computer.create(user);
				}
				else
				{
					//existing computerShell
					if (computer.getManagementUsername().equals("") || computer.getManagementPassword().equals(""))
					{
						//didn't find username and/or password, send invitation
						boolean createAccountIfDoesNotExist = (request.getParameter("createAccount") != null && request.getParameter("createAccount").equals("true"));
						// Reached only for a computer whose ID is not -1 and that lacks a
						// management username or password; a computer with ID -1 is created
						// instead and gets no invitation.
						boolean hideAccount = (request.getParameter("hideAccount") != null && request.getParameter("hideAccount").equals("true"));
						// Like the two flags above, this is enabled only by the exact lowercase
						// string "true"; "TRUE" or "1" leave it false. The invitation built next
						// lasts TimeUnit.MILLISECONDS.convert(1, DAYS) = 86,400,000 ms and is
						// given the current, partly empty, credentials.
						boolean lockDownSSH = (request.getParameter("secureSSH") != null && request.getParameter("secureSSH").equals("true"));

						//invitation valid for one day
						ComputerInvitation ci = ComputerInvitation.createInvite(TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS), false, computer.getManagementUsername(), computer.getManagementPassword(), createAccountIfDoesNotExist, hideAccount, lockDownSSH,
				                ComputerInvitationType.DEFAULT, user.getName());
						// This attribute is how success learns of the invitation; when it is not
						// set, success writes an empty invitation element.
						request.setAttribute("invitation", ci.getInvitation());
					}
				}
				// Read after the create branch, so any ID assigned there is the one the autorun
				// record carries.
				autoRunData.setComputerID(computer.getID());
				
	            //if there is an existing parent setting, this is a saved change
	            //otherwise this is a new autorun record
				
				autoRunData.setID(AutoRunDataHelper.getAutoRunIDFromPrestageAndComputer(-1, computer.getID()));


	            //targetDrive
	            if (!(request.getParameter("targetDrive") == null))
	            {
	            	autoRunData.setTargetDrive(request.getParameter("targetDrive"));
	            }
	            //formatDrive
	            if (!(request.getParameter("formatDrive") == null) && request.getParameter("formatDrive").equals("true"))
	            {
	            	// Flag parameters here can only switch a value to true; anything other than
	            	// the exact string "true", including "True", leaves the AutoRunData default
	            	// untouched.
	            	autoRunData.setFormatDrive(true);
	            }
	            //localUsername
	            if (!(request.getParameter("localUsername") == null))
	            {
	            	autoRunData.setLocalUsername(request.getParameter("localUsername"));
	            }
	            //localPassword
	            if (!(request.getParameter("localPassword") == null))
	            {
	            	autoRunData.setLocalPassword(request.getParameter("localPassword"));
	            }
	            //reboot
	            if (!(request.getParameter("reboot") == null) && request.getParameter("reboot").equals("false"))
	            {
	            	// Reversed from the other flags: reboot changes only for the exact value
	            	// "false", so an absent or different value keeps the default.
	            	autoRunData.setReboot(false);
	            }
	            //cachePackages
	            if (!(request.getParameter("cache") == null) && request.getParameter("cache").equals("true"))
	            {
	            	autoRunData.setCachePackages(true);
	            }
	            //runAutomatically
	            if (!(request.getParameter("runAutomatically") == null) && request.getParameter("runAutomatically").equals("true"))
	            {
	            	autoRunData.setRunAutomatically(true);
	            }
	            //ignoreDelay
	            if (!(request.getParameter("ignoreDelay") == null) && request.getParameter("ignoreDelay").equals("true"))
	            {
	            	autoRunData.setIgnoreDelay(true);
	            }
	            //distributionPoint
	            if (!(request.getParameter("fileServerID") == null))
	            {
	            	// Integer.parseInt throws NumberFormatException on text such as "" or "12a".
	            	// The catch then returns false, and because save runs last, no autorun data is
	            	// stored, though a computer created above stays created.
	            	autoRunData.setDistributionPointID(Integer.parseInt(request.getParameter("fileServerID")));
	            }
	            //distributionServerID
	            if (!(request.getParameter("distributionServerID") == null))
	            {
	            	autoRunData.setDistributionServerID(Integer.parseInt(request.getParameter("distributionServerID")));
	            }
	            //configurationID
	            if (!(request.getParameter("configurationID") == null))
	            {
	            	autoRunData.setConfigurationID(Integer.parseInt(request.getParameter("configurationID")));
	            }
	            //airportConfigure
	            if (!(request.getParameter("airportConfigure") == null))
	            {
	            	// Airport and Ethernet values are set on the objects returned by getAirport
	            	// and getEthernet; a null from either getter would throw into the catch.
	            	autoRunData.getAirport().setConfigure(request.getParameter("airportConfigure"));
	            }
	            //airportDHCPClientID
	            if (!(request.getParameter("airportDHCPClientID") == null))
	            {
	            	autoRunData.getAirport().setDhcpClientID(request.getParameter("airportDHCPClientID"));
	            }
	            //airportDNS
	            if (!(request.getParameter("airportDNS") == null))
	            {
	            	autoRunData.getAirport().setDns(request.getParameter("airportDNS"));
	            }
	            //airportIP
	            if (!(request.getParameter("airportIP") == null))
	            {
	            	autoRunData.getAirport().setIp(request.getParameter("airportIP"));
	            }
	            //airportRouter
	            if (!(request.getParameter("airportRouter") == null))
	            {
	            	autoRunData.getAirport().setRouter(request.getParameter("airportRouter"));
	            }
	            //airportSearchDomains
	            if (!(request.getParameter("airportSearch") == null))
	            {
	            	autoRunData.getAirport().setSearchDomains(request.getParameter("airportSearch"));
	            }
	            //airportSubnet
	            if (!(request.getParameter("airportSubnet") == null))
	            {
	            	autoRunData.getAirport().setSubnet(request.getParameter("airportSubnet"));
	            }
	            //ethernetConfigure
	            if (!(request.getParameter("ethernetConfigure") == null))
	            {
	            	autoRunData.getEthernet().setConfigure(request.getParameter("ethernetConfigure"));
	            }
	            //ethernetDHCPClientID
	            if (!(request.getParameter("ethernetDHCPClientID") == null))
	            {
	            	autoRunData.getEthernet().setDhcpClientID(request.getParameter("ethernetDHCPClientID"));
	            }
	            //ethernetDNS
	            if (!(request.getParameter("ethernetDNS") == null))
	            {
	            	autoRunData.getEthernet().setDns(request.getParameter("ethernetDNS"));
	            }
	            //ethernetIP
	            if (!(request.getParameter("ethernetIP") == null))
	            {
	            	autoRunData.getEthernet().setIp(request.getParameter("ethernetIP"));
	            }
	            //ethernetRouter
	            if (!(request.getParameter("ethernetRouter") == null))
	            {
	            	autoRunData.getEthernet().setRouter(request.getParameter("ethernetRouter"));
	            }
	            //ethernetSearchDomains
	            if (!(request.getParameter("ethernetSearch") == null))
	            {
	            	autoRunData.getEthernet().setSearchDomains(request.getParameter("ethernetSearch"));
	            }
	            //ethernetSubnet
	            if (!(request.getParameter("ethernetSubnet") == null))
	            {
	            	autoRunData.getEthernet().setSubnet(request.getParameter("ethernetSubnet"));
	            }
	            //ard1
	            if (!(request.getParameter("ard1") == null))
	            {
	            	// The four ard values are stored as raw strings without any parsing.
	            	autoRunData.setArd1(request.getParameter("ard1"));
	            }
	            //ard2
	            if (!(request.getParameter("ard2") == null))
	            {
	            	autoRunData.setArd2(request.getParameter("ard2"));
	            }
	            //ard3
	            if (!(request.getParameter("ard3") == null))
	            {
	            	autoRunData.setArd3(request.getParameter("ard3"));
	            }
	            //ard4
	            if (!(request.getParameter("ard4") == null))
	            {
	            	autoRunData.setArd4(request.getParameter("ard4"));
	            }
	            //fixByHostFiles
	            if (!(request.getParameter("fixByHostFiles") == null) && request.getParameter("fixByHostFiles").equals("true"))
	            {
	            	autoRunData.setFixByHostFiles(true);
	            }
	            //updatePrebindings
	            if (!(request.getParameter("updatePrebindings") == null) && request.getParameter("updatePrebindings").equals("true"))
	            {
	            	autoRunData.setUpdatePrebindings(true);
	            }
	            //fixPermissions
	            if (!(request.getParameter("fixPermssions") == null) && request.getParameter("fixPermssions").equals("true"))
	            {
	            	// The request key is read exactly as spelled here, "fixPermssions"; a client
	            	// sending any other spelling leaves the flag false.
	            	autoRunData.setFixPermissions(true);
	            }
	            //showSetupAssistant
	            if (!(request.getParameter("showSetupAssistant") == null) && request.getParameter("showSetupAssistant").equals("true"))
	            {
	            	autoRunData.setShowSetupAssistant(true);
	            }
	            //setOFPassword
	            if (!(request.getParameter("setOFPassword") == null) && request.getParameter("setOFPassword").equals("true"))
	            {
	            	autoRunData.setSetOFPassword(true);
	            }
	            //ofMode
	            if (!(request.getParameter("ofMode") == null))
	            {
	            	// ofMode and ofPassword are stored whether or not setOFPassword was "true";
	            	// the flag and these values are set independently.
	            	autoRunData.setOfMode(request.getParameter("ofMode"));
	            }
	            //ofPassword
	            if (!(request.getParameter("ofPassword") == null))
	            {
	            	autoRunData.setOfPassword(request.getParameter("ofPassword"));
	            }

	            // Each array is assigned only inside its matching branch below and stays
	            // unassigned when that parameter is absent.
	            String [] packageExceptions;
	            String [] packageAdditions;
	            String [] scriptExceptions;
	            String [] scriptAdditions;
	            String [] printerExceptions;
	            String [] printerAdditions;
	            String [] bindingExceptions;
	            String [] bindingAdditions;
	            String [] usernames;
	            String [] realnames;
	            String [] passwords;
	            String [] homes;
	            String [] hints;
	            String [] pictures;
	            String [] admins;

	            //packageExceptions
	            if (!(request.getParameter("packageException") == null))
	            {
	            	// getParameter serves only as a presence test; getParameterValues then returns
	            	// every occurrence, so packageException=3&packageException=7 appends both 3
	            	// and 7.
	            	packageExceptions = request.getParameterValues("packageException");
	            	for (int cnt = 0; cnt < packageExceptions.length; cnt++)
	            	{
	            		// A single non-integer value aborts the whole request through the catch,
	            		// even after earlier entries were already added.
	            		autoRunData.getPackageExceptions().add(Integer.valueOf(Integer.parseInt(packageExceptions[cnt])));
	            	}
	            }
	            //packageAdditions
	            if (!(request.getParameter("packageAddition") == null))
	            {
	            	packageAdditions = request.getParameterValues("packageAddition");
	            	for (int cnt = 0; cnt < packageAdditions.length; cnt++)
	            	{
	            		autoRunData.getPackageAdditions().add(Integer.valueOf(Integer.parseInt(packageAdditions[cnt])));
	            	}
	            }
	            //scriptExceptions
	            if (!(request.getParameter("scriptException") == null))
	            {
	            	scriptExceptions = request.getParameterValues("scriptException");
	            	for (int cnt = 0; cnt < scriptExceptions.length; cnt++)
	            	{
	            		autoRunData.getScriptExceptions().add(Integer.valueOf(Integer.parseInt(scriptExceptions[cnt])));
	            	}
	            }
	            //scriptAdditions
	            if (!(request.getParameter("scriptAddition") == null))
	            {
	            	scriptAdditions = request.getParameterValues("scriptAddition");
	            	for (int cnt = 0; cnt < scriptAdditions.length; cnt++)
	            	{
	            		autoRunData.getScriptAdditions().add(Integer.valueOf(Integer.parseInt(scriptAdditions[cnt])));
	            	}
	            }
	            //printerExceptions
	            if (!(request.getParameter("printerException") == null))
	            {
	            	printerExceptions = request.getParameterValues("printerException");
	            	for (int cnt = 0; cnt < printerExceptions.length; cnt++)
	            	{
	            		autoRunData.getPrinterExceptions().add(Integer.valueOf(Integer.parseInt(printerExceptions[cnt])));
	            	}
	            }
	            //printerAdditions
	            if (!(request.getParameter("printerAddition") == null))
	            {
	            	printerAdditions = request.getParameterValues("printerAddition");
	            	for (int cnt = 0; cnt < printerAdditions.length; cnt++)
	            	{
	            		autoRunData.getPrinterAdditions().add(Integer.valueOf(Integer.parseInt(printerAdditions[cnt])));
	            	}
	            }
	            //bindingExceptions
	            if (!(request.getParameter("bindingException") == null))
	            {
	            	bindingExceptions = request.getParameterValues("bindingException");
	            	for (int cnt = 0; cnt < bindingExceptions.length; cnt++)
	            	{
	            		autoRunData.getBindingExceptions().add(Integer.valueOf(Integer.parseInt(bindingExceptions[cnt])));
	            	}
	            }
	            //bindingAdditions
	            if (!(request.getParameter("bindingAddition") == null))
	            {
	            	bindingAdditions = request.getParameterValues("bindingAddition");
	            	for (int cnt = 0; cnt < bindingAdditions.length; cnt++)
	            	{
	            		autoRunData.getBindingAdditions().add(Integer.valueOf(Integer.parseInt(bindingAdditions[cnt])));
	            	}
	            }
	            //scriptRuns
	            if (!(request.getParameter("scriptID") == null))
	            {
	            	// These arrays are parallel: entry i of each belongs to the i-th scriptID. A
	            	// missing array, or one shorter than scriptID, throws into the catch; for
	            	// example two scriptID values with one scriptPriority fail at i = 1.
	            	String [] scriptIDs = request.getParameterValues("scriptID");
	            	String [] prs = request.getParameterValues("scriptPriority");
	            	String [] p1s = request.getParameterValues("scriptParameter0");
	            	String [] p2s = request.getParameterValues("scriptParameter1");
	            	String [] p3s = request.getParameterValues("scriptParameter2");
	            	String [] p4s = request.getParameterValues("scriptParameter3");
	            	String [] p5s = request.getParameterValues("scriptParameter4");
	            	String [] p6s = request.getParameterValues("scriptParameter5");
	            	String [] p7s = request.getParameterValues("scriptParameter6");
	            	String [] p8s = request.getParameterValues("scriptParameter7");
	            	for (int i = 0; i < scriptIDs.length; i++)
	            	{
	            		// Parameters 0 to 7 are passed to the constructor in order, and the
	            		// priority string comes last, after them.
	            		autoRunData.getScriptRuns().add(new ScriptRun(Integer.parseInt(scriptIDs[i]), p1s[i], p2s[i], p3s[i], p4s[i], p5s[i], p6s[i], p7s[i], p8s[i], prs[i]));
	            	}
	            }
	            //newUsers
	            if (!(request.getParameter("newUserUsername") == null))
	            {
	            	// The scripts' parallel-array rule applies here too: every newUser* array
	            	// needs at least as many entries as newUserUsername, and extra entries in the
	            	// other arrays are ignored.
	            	usernames = request.getParameterValues("newUserUsername");
	            	realnames = request.getParameterValues("newUserRealname");
	            	passwords = request.getParameterValues("newUserPassword");
	            	homes = request.getParameterValues("newUserHome");
	            	hints = request.getParameterValues("newUserHint");
	            	pictures = request.getParameterValues("newUserPicture");
	            	admins = request.getParameterValues("newUserAdmin");
	            	for (int cnt = 0; cnt < usernames.length; cnt++)
	            	{
	            		NewUser nu = new NewUser();
	            		nu.setUsername(usernames[cnt]);
	            		nu.setRealname(realnames[cnt]);
	            		nu.setPassword(passwords[cnt]);
	            		nu.setHome(homes[cnt]);
	            		nu.setHint(hints[cnt]);
	            		nu.setPicture(pictures[cnt]);
	            		// A null admin entry would throw; any non-null value other than "true"
	            		// makes a non-admin user.
	            		if (admins[cnt].equals("true"))
	            		{
	            			nu.setAdmin(true);
	            		}
	            		else
	            		{
	            			nu.setAdmin(false);
	            		}
	            		autoRunData.getNewUsers().add(nu);
	            	}
	            }

	            // Runs only after every parameter has been read and parsed, so a failure above
	            // means none of the collected lists are saved; the authenticated user is passed,
	            // as with computer.create.
	            autoRunData.save(user);
	            
	            // Kept on the request for later handling; success in this class reads only the
	            // invitation attribute.
	            request.setAttribute("autorunData", autoRunData);
			}
			catch(Exception e)
			{
				// Catches every exception, including parsing and array-index errors, so process
				// itself does not throw; the stack trace goes to the log.
				processed = false;
				jamfLog.error("Store autorun data", e);
			}
		}
		
		return(processed);
	}

	/**
	 * Writes the Casper Imaging global preferences and any invitation
	 * 
	 * @param out Output stream.
	 */
	public boolean success(HttpServletRequest request, OutputStream out)
	{	
		// Defaults to empty so the invitation element is always written, even when process created
		// a computer or set no invitation.
		String invitation = "";
		if (request.getAttribute("invitation") != null)
		{
			invitation = (String) request.getAttribute("invitation");
		}
		
		// Global preferences are fetched for each response rather than taken from the request.
		AutorunPreferences cip = AutorunPreferencesHelper.getAutorunPreferences();
		
		String outString = "";
		try
		{
			// The elements are written in a fixed order inside one globalPrefs root, and the whole
			// text is built in memory before a single write.
			outString += "<globalPrefs>";
			outString += getXml("delay", cip.getDelay());
			outString += getXml("randomDelay", cip.getDelayRandom());
			outString += getXml("loadBalance", cip.isEnableLoadBalancing());
			outString += getXml("freeSpace", cip.getFreeSpace());
			outString += getXml("invitation", invitation);
			outString += "</globalPrefs>";
			
			// Encoded with the shared default charset; if this write throws, the error is logged
			// and the method still returns true.
			out.write(outString.getBytes(EncodingUtils.DEFAULT_CHARSET));
		}
		catch(Exception e)
		{
			jamfLog.error("Error writing response to store autorun", e);
		}
		finally
		{
			// The stream is closed here in every case, so callers cannot write to it afterwards;
			// an exception from close is ignored.
			try { out.close(); } catch(IOException e) { }
		}
		
		return(true);
	}
	
	/**
	 * The message is fixed and does not tell a failed login from a missing privilege or a
	 * processing error, although process returns false for all three.
	 */
	public boolean failWhale(HttpServletRequest request, OutputStream out)
	{
		try
		{
			// Built with the same getXml helper as success, as a single response element instead
			// of a globalPrefs block.
			String outString = getXml("response", "Bad username or password");
			out.write(outString.getBytes(EncodingUtils.DEFAULT_CHARSET));
		}
		catch(Exception e)
		{
			jamfLog.error("Error writing computer inventory response", e);
		}
		finally
		{
			// Closing happens even when the write failed; an IOException from close is swallowed.
			try{out.close();}catch(IOException e){ /* just close */ }
		}
		
		// Returns true even when writing failed, the same as success.
		return(true);
	}
}
