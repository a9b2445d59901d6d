/*
 * A servlet that answers GET, POST and PUT the same way. It writes one JAXB-marshalled XML
 * document to the response. The document holds the current epoch seconds and the version and
 * checksum of the binary, agent and helper artifacts, each chosen for the OS version read from the
 * request. Self-service version, checksum and install path are added only when
 * shouldIncludeSelfServiceInfo accepts the configured SelfService. The JAXB context is built once
 * when the class loads and shared by all requests, while each request creates its own Marshaller.
 * Failures are only logged, with no error status set.
 */
package com.pelreren.jss.client.communication.legacy;

import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfService;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.server.ArtifactVersionManager;
import com.pelreren.jss.server.VersionedArtifact;
import com.pelreren.jss.server.VersionedArtifactType;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LegacyUpgrade extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private static Logger jamfLog = Logger.getLogger(LegacyUpgrade.class);

	/**
	 * Bound only to CheckForPolicy; JAXBContext is thread-safe, so one static instance serves
	 * every request.
	 */
	private static JAXBContext ctx = initContext();

	/**
	 * Returns null when newInstance throws, after logging the error.
	 */
	private static JAXBContext initContext()
	{
		JAXBContext ctx = null;
		try
		{
			ctx = JAXBContext.newInstance(CheckForPolicy.class);
		} catch (JAXBException e)
		{
			jamfLog.error("Error initializing plist JAXB context", e);
		}
		return ctx;
	}
	
	/**
	 * doPost and doPut also delegate to process, so the HTTP method never changes the reply.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		process(request, response);
	}

	private void process(HttpServletRequest request, HttpServletResponse response)
	{

		CheckForPolicy versions = new CheckForPolicy();

		// This one OS version selects the artifact for all four lookups below.
		String osVersion = ArtifactVersionManager.getOSXVersionFromRequest(request);

		VersionedArtifact jamfBinary = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_BINARY, osVersion);
		VersionedArtifact jamfAgent = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_AGENT, osVersion);
		VersionedArtifact jamfHelper = ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_HELPER, osVersion);
		// Always looked up, but its values are copied only when the self-service check below
		// passes.
		VersionedArtifact selfService = ArtifactVersionManager.getArtifact(VersionedArtifactType.OSX_SELF_SERVICE, osVersion);

		versions.jamfBinaryVersion = jamfBinary.getVersion();
		versions.jamfBinaryChecksum = jamfBinary.getChecksum();
		versions.jamfAgentVersion = jamfAgent.getVersion();
		versions.jamfAgentChecksum = jamfAgent.getChecksum();
		versions.jamfHelperVersion = jamfHelper.getVersion();
		versions.jamfHelperChecksum = jamfHelper.getChecksum();

		SelfService ss = SelfServiceHelper.getSelfService();

		// When this is false, the three self-service fields keep their null defaults.
		if (shouldIncludeSelfServiceInfo(ss))
		{
			versions.selfServiceVersion = selfService.getVersion();
			versions.selfServiceChecksum = selfService.getChecksum();
			versions.selfServicePath = ss.getInstallLocation();
		}

		try
		{
			// Marshallers are not thread-safe, so each request gets its own
			Marshaller marshaller = ctx.createMarshaller();
			// XML goes straight to the response stream; no status or content type is set here.
			marshaller.marshal(versions, response.getOutputStream());
		} catch (JAXBException e)
		{
			// Catches failures from both createMarshaller and marshal, despite the message.
			jamfLog.error("Error initializing marshaller.", e);
		} catch (IOException e)
		{
			jamfLog.error("Error writing to servlet output stream.", e);
		}

	}

	/**
	 * All three conditions must hold, e.g. an install location of "   " is blank, so the result is
	 * false.
	 */
	private boolean shouldIncludeSelfServiceInfo(SelfService ss)
	{
		return ss != null && ss.isInstallAutomatically() && StringUtils.isNotBlank(ss.getInstallLocation());
	}

	/**
	 * By JAXB's default naming, the root element is named checkForPolicy.
	 */
	@XmlRootElement
	public static class CheckForPolicy implements Serializable
	{
		private static final long serialVersionUID = 1L;

		@XmlElement
		public long epoch = System.currentTimeMillis() / 1000L;

		@XmlElement
		public String jamfBinaryVersion = "";

		@XmlElement
		public String jamfBinaryChecksum = "";

		@XmlElement
		public String jamfAgentVersion = "";

		@XmlElement
		public String jamfAgentChecksum = "";

		@XmlElement
		public String jamfHelperVersion = "";

		@XmlElement
		public String jamfHelperChecksum = "";

		@XmlElement
		public String selfServiceVersion = null;

		@XmlElement
		public String selfServiceChecksum = null;

		@XmlElement
		public String selfServicePath = null;
	}
}
