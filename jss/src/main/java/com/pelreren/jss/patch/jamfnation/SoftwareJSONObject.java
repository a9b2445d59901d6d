/*
 * The Jackson target for a software title in the service's JSON. It has one setter per key,
 * ignores unknown keys and reads lastModified through Iso8601DateTimeSerializer. It defines no
 * equals, hashCode or toString of its own.
 */
package com.pelreren.jss.patch.jamfnation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * A software title as the patch service sends it: the summary fields always, and in the full
 * definition also its requirements, patches and extension attributes (maps of key, value as
 * base64 script, and displayName).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SoftwareJSONObject
{
	/**
	 * The service's identifier for the title, held as a string rather than a number.
	 */
	private String id;
	private String name;
	private String publisher;
	private String appName;
	private String bundleId;
	@JsonDeserialize(using = Iso8601DateTimeSerializer.class)
	private Instant lastModified;
	private String currentVersion;
	/**
	 * requirements, patches and extensionAttributes start null and stay null when the JSON omits
	 * them, as in a summary-only listing. Callers must check for null before iterating.
	 */
	private List<Criteria> requirements;
	private List<Patch> patches;
	/**
	 * Each map holds JSON keys and their raw string values; no script decoding happens in this
	 * class.
	 */
	private List<Map<String, String>> extensionAttributes;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPublisher()
	{
		return publisher;
	}

	public void setPublisher(String publisher)
	{
		this.publisher = publisher;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getBundleId()
	{
		return bundleId;
	}

	public void setBundleId(String bundleId)
	{
		this.bundleId = bundleId;
	}

	public Instant getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Instant lastModified)
	{
		this.lastModified = lastModified;
	}

	public String getCurrentVersion()
	{
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion)
	{
		this.currentVersion = currentVersion;
	}

	public List<Criteria> getRequirements()
	{
		return requirements;
	}

	public void setRequirements(List<Criteria> requirements)
	{
		this.requirements = requirements;
	}

	public List<Patch> getPatches()
	{
		return patches;
	}

	public void setPatches(List<Patch> patches)
	{
		this.patches = patches;
	}

	public List<Map<String, String>> getExtensionAttributes()
	{
		return extensionAttributes;
	}

	public void setExtensionAttributes(List<Map<String, String>> extensionAttributes)
	{
		this.extensionAttributes = extensionAttributes;
	}
}
