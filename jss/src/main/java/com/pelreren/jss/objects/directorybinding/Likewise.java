/*
 * Defines the Likewise directory binding, which adds no settings of its own to the shared
 * DirectoryBinding fields.
 */
package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.utils.ObjectDescriptionWriter;

public class Likewise extends DirectoryBinding implements Cloneable {

	public Likewise() {}

	/**
	 * Passes TYPE_LIKEWISE so the type code matches this class, which the serializer's type switch
	 * relies on.
	 */
	public Likewise(String name, String computerOU, String domain, Integer priority, String username, String password) {
		super(TYPE_LIKEWISE, name, computerOU, domain, priority, username, password);
	}
	
	/**
	 * Lists only the shared fields; the password is left out of the description.
	 */
	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", getID());
		description.addAttribute("Type", this.getTypeDisplay(), false);
		description.addAttribute("Name", this.getName(), false);
		description.addAttribute("Domain", this.getDomain(), false);
		description.addAttribute("Network Admin Username", this.getUsername(), false);
		description.addAttribute("Computer OU", this.getOu(), false);
		description.addAttribute("Priority", this.getPriority());
		return description.toString();
	}
	
}
