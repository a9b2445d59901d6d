package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.utils.ObjectDescriptionWriter;

/**
 * Directory binding of type 2. Secure bind and SSL default to off, while authentication and
 * contacts use default to on.
 */
public class OpenDirectory extends DirectoryBinding implements Cloneable {
	
	private boolean performSecureBind = false;
	private boolean encryptUsingSSL = false;
	private boolean useForAuthentication = true;
	private boolean useForContacts = true;

	/**
	 * Create a new OpenDirectory object with default values.
	 */
	public OpenDirectory() {}

	/**
	 * 
	 * @param name
	 *            Name within JSS
	 * @param computerOU
	 *            Computer OU
	 * @param domain
	 *            Domain
	 * @param priority
	 * 			  Priority
	 * @param username
	 *            Computer admin name
	 * @param password
	 *            Password
	 * @param encryptUsingSsl
	 * 			  Encrypt using SSL
	 * @param performSecureBind
	 *            Secure bind
	 * @param useForAuthentication
	 *            Use for authentication
	 * @param useForContacts
	 *            Use for contacts
	 */
	public OpenDirectory(String name, String computerOU, String domain, Integer priority, String username, String password,Boolean encryptUsingSsl,
			Boolean performSecureBind, Boolean useForAuthentication, Boolean useForContacts) {
		super(TYPE_BUILT_IN_OD, name, computerOU, domain, priority, username, password);
		this.performSecureBind = performSecureBind;
		this.encryptUsingSSL = encryptUsingSsl;
		this.useForAuthentication = useForAuthentication;
		this.useForContacts = useForContacts;
	}
	
	/**
	 * Is perform secure bind
	 * @return boolean
	 */
	public boolean isPerformSecureBind() {
		return performSecureBind;
	}

	/**
	 * Set perform secure bind
	 * @param performSecureBind boolean
	 */
	public void setPerformSecureBind(boolean performSecureBind) {
		this.performSecureBind = performSecureBind;
	}

	/**
	 * Is encrypt using SSL
	 * @return boolean
	 */
	public boolean isEncryptUsingSSL() {
		return encryptUsingSSL;
	}

	/**
	 * Set encrypt using SSL
	 * @param encryptUsingSSL boolean
	 */
	public void setEncryptUsingSSL(boolean encryptUsingSSL) {
		this.encryptUsingSSL = encryptUsingSSL;
	}

	/**
	 * Is use for authentication
	 * @return boolean
	 */
	public boolean isUseForAuthentication() {
		return useForAuthentication;
	}

	/**
	 * Set use for authentication
	 * @param useForAuthentication boolean
	 */
	public void setUseForAuthentication(boolean useForAuthentication) {
		this.useForAuthentication = useForAuthentication;
	}

	/**
	 * Is use for contacts
	 * @return boolean
	 */
	public boolean isUseForContacts() {
		return useForContacts;
	}

	/**
	 * Set use for contacts
	 * @param useForContacts boolean
	 */
	public void setUseForContacts(boolean useForContacts) {
		this.useForContacts = useForContacts;
	}
	
	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", getID());
		description.addAttribute("Type", this.getTypeDisplay(), false);
		description.addAttribute("Name", this.getName(), false);
		description.addAttribute("DNS Name or IP Address", this.getDomain(), false);
		description.addAttribute("Use for Authentication", this.isUseForAuthentication());
		description.addAttribute("Use for Contacts", this.isUseForContacts());
		description.addAttribute("Perform Secure Bind", this.isPerformSecureBind());
		// The administrator username is shown only when isPrivilegesAreEqual() is true. Otherwise
		// it is left out of the description.
		if (this.isPrivilegesAreEqual()) {
			description.addAttribute("Directory Administrator", this.getUsername(), false);
		}
		description.addAttribute("Priority", this.getPriority());
		return description.toString();
	}
	
}
