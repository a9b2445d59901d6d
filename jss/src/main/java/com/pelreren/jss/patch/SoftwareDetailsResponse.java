/*
 * Bundles a software entry with its extension attributes and requirement criteria as one result.
 * The fields are final, but the lists are stored and returned exactly as passed, so their contents
 * can still change through any caller that holds them. toString prints all three.
 */
package com.pelreren.jss.patch;

import com.pelreren.jss.patch.jamfnation.Criteria;

import java.util.List;

// Holds the software (with all its attributes), its extension attributes and its requirements
public final class SoftwareDetailsResponse 
{
	private final Software software;
	private final List<Criteria> requirements;
	private final List<SoftwareTitleExtensionAttribute> extensionAttributes;
	
	/**
	 * The argument order differs from the field order: extension attributes come before
	 * requirements.
	 */
	public SoftwareDetailsResponse(Software software, List<SoftwareTitleExtensionAttribute> extensionAttributes, List<Criteria> requirements)
	{
		this.software = software;
		this.extensionAttributes = extensionAttributes;
		this.requirements = requirements;
	}

	public Software getSoftware() {
		return software;
	}

	public List<SoftwareTitleExtensionAttribute> getExtensionAttributes() {
		return extensionAttributes;
	}

	public List<Criteria> getRequirements() {
		return requirements;
	}

	@Override
	public String toString() {
		return "SoftwareDetailsResponse [software=" + software
				+ ", extensionAttributes=" + extensionAttributes
				+ ", requirements=" + requirements + "]";
	}
}
