/*
 * The Jackson target for one patch in the service's JSON, which also carries this server's own
 * ids. The JSON key "reboot" maps to rebootRequired, the release date is read with
 * Iso8601DateTimeSerializer, and unknown keys are skipped. The four nested lists hold KillApp,
 * Component, Criteria and Dependency objects, and their own equality rules feed into this class's
 * equals.
 */
package com.pelreren.jss.patch.jamfnation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Function;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Instant;

/**
 * One version of a software title as the patch service defines it: when it was released, what it
 * needs and installs, and how it is recognised and deployed. The id, software title id and
 * package id are this server's own; equality leaves out the two ids.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Patch
{
	private int id;
	private int softwareTitleId;
	/**
	 * Starts at -1, unlike id and softwareTitleId, which start at zero. It is also part of equals
	 * and hashCode, so patches pointing at different packages are unequal.
	 */
	private int packageId = -1;
	private String version;
	/**
	 * The annotation sets only the deserializer; no serializer is named here.
	 */
	@JsonDeserialize(using = Iso8601DateTimeSerializer.class)
	private Instant releaseDate;
	private boolean standalone;
	private String minimumOperatingSystem;
	/**
	 * The JSON key is "reboot". The getter and setter carry the same name, so reading and writing
	 * use the same key.
	 */
	@JsonProperty("reboot")
	private boolean rebootRequired;
	/**
	 * These lists start empty, so JSON that omits them yields empty lists rather than null.
	 */
	private List<KillApp> killApps = new ArrayList<KillApp>();
	private List<Component> components = new ArrayList<Component>();
	private List<Criteria> capabilities = new ArrayList<Criteria>();
	private List<Dependency> dependencies = new ArrayList<Dependency>();

	/**
	 * A Guava Function from a patch to its version string, for example to turn a list of patches
	 * into a list of versions.
	 */
	public static final Function<Patch, String> TO_VERSION = new Function<Patch, String>()
	{
		@Override
		public String apply(Patch input)
		{
			return input.getVersion();
		}
	};

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public int getSoftwareTitleId()
	{
		return softwareTitleId;
	}

	public void setSoftwareTitleId(int softwareTitleId)
	{
		this.softwareTitleId = softwareTitleId;
	}

	public int getPackageId()
	{
		return packageId;
	}

	public void setPackageId(int packageId)
	{
		this.packageId = packageId;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public Instant getReleaseDate()
	{
		return releaseDate;
	}

	public void setReleaseDate(Instant releaseDate)
	{
		this.releaseDate = releaseDate;
	}

	public boolean isStandalone()
	{
		return standalone;
	}

	public void setStandalone(boolean standalone)
	{
		this.standalone = standalone;
	}

	public String getMinimumOperatingSystem()
	{
		return minimumOperatingSystem;
	}

	public void setMinimumOperatingSystem(String minimumOperatingSystem)
	{
		this.minimumOperatingSystem = minimumOperatingSystem;
	}

	@JsonProperty("reboot")
	public boolean isRebootRequired()
	{
		return rebootRequired;
	}

	@JsonProperty("reboot")
	public void setRebootRequired(boolean rebootRequired)
	{
		this.rebootRequired = rebootRequired;
	}

	public List<KillApp> getKillApps()
	{
		return killApps;
	}

	public void setKillApps(List<KillApp> killApps)
	{
		this.killApps = killApps;
	}

	public List<Component> getComponents()
	{
		return components;
	}

	public void setComponents(List<Component> components)
	{
		this.components = components;
	}

	public List<Criteria> getCapabilities()
	{
		return capabilities;
	}

	public void setCapabilities(List<Criteria> capabilities)
	{
		this.capabilities = capabilities;
	}

	public List<Dependency> getDependencies()
	{
		return dependencies;
	}

	public void setDependencies(List<Dependency> dependencies)
	{
		this.dependencies = dependencies;
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(packageId, version, releaseDate, standalone, minimumOperatingSystem, rebootRequired,
				killApps, components, capabilities, dependencies);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		Patch other = (Patch) obj;
		// packageId is compared with ==, and the other fields with Objects.equal, so a null
		// matches a null. All four lists compare element by element, in order.
		return packageId == other.packageId && Objects.equal(version, other.version)
				&& Objects.equal(releaseDate, other.releaseDate) && standalone == other.standalone
				&& Objects.equal(minimumOperatingSystem, other.minimumOperatingSystem)
				&& rebootRequired == other.rebootRequired && Objects.equal(killApps, other.killApps)
				&& Objects.equal(components, other.components) && Objects.equal(capabilities, other.capabilities)
				&& Objects.equal(dependencies, other.dependencies);
	}

	@Override
	public String toString()
	{
		// id and softwareTitleId are left out of the string form.
		return "Patch [version=" + version + ", releaseDate=" + releaseDate + ", standalone=" + standalone
				+ ", minimumOperatingSystem=" + minimumOperatingSystem + ", rebootRequired=" + rebootRequired
				+ ", packageId=" + packageId + ", killApps=" + killApps + ", components=" + components
				+ ", capabilities=" + capabilities + ", dependencies=" + dependencies + "]";
	}
}
