/*
 * Holds one computer configuration: its name, description, SSH management account, homepage, and
 * lists of packages, scripts, printers, directory bindings and imaging partitions. A smart
 * configuration points to a parent through parentConfigID, and the parent-chain methods look
 * ancestors up in ConfigurationHelper.getConfigurationsMap() and recurse to sum counts or test
 * membership. The create, read, update and delete calls pass this object to a fresh
 * ConfigurationHelper. The set_* methods apply a parsed request tree of XMLObjectPair name/value
 * pairs, whose values are strings or nested pair lists. set_configuration sends each section to
 * its own setter; each setter returns "" on success or a message, and the loop stops at the first
 * non-blank message.
 */
package com.pelreren.jss.objects.client.imaging;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.directorybinding.DirectoryBinding;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.packages.Package;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class Configuration extends CRUDObject implements Cloneable {

	/**
	 * Starts at -1; read(user) passes this value to the helper, so it must be set before reading.
	 */
	private int id = -1;
	private String name = "";
	private List<Package> packages = new ArrayList<>();
	private List<Script> scripts = new ArrayList<>();
	private List<Printer> printers = new ArrayList<>();
	private List<DirectoryBinding> directoryBindings = new ArrayList<>();
	private List<PartitionForImaging> partitions = new ArrayList<>();
	private String description = "";
	/**
	 * smartConfiguration and parentConfigID are kept in step by their setters: a parent id above
	 * zero makes the configuration smart, and turning smart off resets the parent to -1.
	 */
	private boolean smartConfiguration = false;
	private int parentConfigID = -1;
	private int autorunCount = 0;
	private String sshUsername = "";
	/**
	 * Holds the password as plain text; the row constructor decrypts the stored column into it.
	 */
	private String sshPassword = "";
	private String homepage = "";
	private boolean createIfNeeded = false;
	private boolean hide = false;
	private boolean secureSSH = false;
	/**
	 * showManagement and showHomepage are recomputed by setSshUsername and setHomepage, but each
	 * can also be set directly.
	 */
	private boolean showManagement = false;
	private boolean showHomepage = false;

	@Override
	protected void init() {
		// Fills the privilege and display-name fields inherited from CRUDObject; both constructors
		// call this first.
		privilegeCreate = "Create Configurations";
		privilegeRead = "Read Configurations";
		privilegeUpdate = "Update Configurations";
		privilegeDelete = "Delete Configurations";

		humanReadableName = "Configuration";
		humanReadableNamePlural = "Configurations";

		apiResourceName = "Computer Configuration";
	}

	public Configuration() {
		init();
	}

	/**
	 * Reads the current row of the result set. setParentConfigID also sets the smart flag, so a
	 * parent_configuration_id of 0 (JDBC's int value for SQL NULL) gives a standard configuration.
	 * setSshUsername and setHomepage call equals on their value, so those columns must not be
	 * NULL.
	 */
	public Configuration(ResultSet rs) throws SQLException {
		init();
		setID(rs.getInt("configuration_id"));
		setName(rs.getString("configuration_name"));
		setParentConfigID(rs.getInt("parent_configuration_id"));
		setDescription(rs.getString("description"));

		setSshUsername(rs.getString("ssh_username"));
		setSshPassword(PasswordService.decrypt(rs.getString("ssh_password_encrypted")));
		setHomepage(rs.getString("homepage"));
		// Only the integer 1 counts as true for these flag columns; 0, 2 or any other value gives
		// false.
		setCreateIfNeeded(rs.getInt("create_ssh_account") == 1);
		setHide(rs.getInt("hide_ssh_account") == 1);
		setSecureSSH(rs.getInt("secure_ssh") == 1);
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setID(int id) {
		this.id = id;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean create(Account user) {
		return new ConfigurationHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		// Looks up by the id field and returns the helper's result; this instance is not changed.
		return new ConfigurationHelper().read(id, user);
	}

	@Override
	public boolean update(Account user) {
		return new ConfigurationHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return new ConfigurationHelper().delete(this, user);
	}

	/**
	 * The SSH lines are added only when isManaged() is true. Packages are counted through
	 * getPackages(), and partitions through the field directly.
	 */
	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", id);
		description.addAttribute("Name", name, false);
		description.addAttribute("Type", (smartConfiguration ? "Smart" : "Standard"), false);
		description.addAttribute("Ensure Managed", isManaged());
		if (isManaged()) {
			description.addAttribute("SSH Userame", sshUsername, true);
			description.addAttribute("Create if needed", createIfNeeded);
			description.addAttribute("Hide account", hide);
			description.addAttribute("Secure SSH", secureSSH);
		}
		description.addAttribute("Homepage", homepage, true);
		description.addAttribute("Packages", getPackages().size());
		description.addAttribute("Scripts", getScripts().size());
		description.addAttribute("Printers", getPrinters().size());
		description.addAttribute("Partitions", partitions.size());
		return description.toString();
	}

	/**
	 * Callers get whatever PackageHelper.sortPackages returns; the has and count methods below
	 * read the field in insertion order instead.
	 */
	public List<Package> getPackages() {
		return PackageHelper.sortPackages(packages);
	}

	/**
	 * Stores the given list reference, so later add calls change the caller's list. The clear
	 * methods install a new list rather than emptying the old one, so a list held elsewhere keeps
	 * its contents.
	 */
	public void setPackages(List<Package> packages) {
		this.packages = packages;
	}

	public void clearPackages() {
		setPackages(new ArrayList<>());
	}

	/**
	 * No duplicate check: adding the same package twice stores it twice.
	 */
	public void addPackage(Package p) {
		packages.add(p);
	}

	public List<Script> getScripts() {
		return scripts;
	}

	public void setScripts(List<Script> scripts) {
		this.scripts = scripts;
	}

	public void clearScripts() {
		setScripts(new ArrayList<>());
	}

	public void addScript(Script s) {
		scripts.add(s);
	}

	public List<Printer> getPrinters() {
		return printers;
	}

	public void setPrinters(List<Printer> printers) {
		this.printers = printers;
	}

	public void addPrinter(Printer p) {
		printers.add(p);
	}

	public void clearPrinters() {
		setPrinters(new ArrayList<>());
	}

	public List<DirectoryBinding> getDirectoryBindings() {
		return directoryBindings;
	}

	public void setDirectoryBindings(List<DirectoryBinding> directoryBindings) {
		this.directoryBindings = directoryBindings;
	}

	public void addDirectoryBinding(DirectoryBinding db) {
		directoryBindings.add(db);
	}

	public void clearDirectoryBindings() {
		setDirectoryBindings(new ArrayList<>());
	}

	public List<PartitionForImaging> getPartitions() {
		return partitions;
	}

	public void setPartitions(List<PartitionForImaging> partitions) {
		this.partitions = partitions;
	}

	public void addPartition(PartitionForImaging pfi) {
		partitions.add(pfi);
	}

	public void clearPartitions() {
		setPartitions(new ArrayList<>());
	}

	public String getDescription() {
		return description;
	}

	public String getTypeDisplay() {
		return (isSmartConfiguration() ? "Smart" : "Standard");
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isSmartConfiguration() {
		return smartConfiguration;
	}

	/**
	 * Passing true leaves the parent id as it was, so a smart configuration whose parent is still
	 * -1 has no parent.
	 */
	public void setSmartConfiguration(boolean smartConfiguration) {
		this.smartConfiguration = smartConfiguration;
		if (!smartConfiguration) {
			parentConfigID = -1;
		}
	}

	public int getParentConfigID() {
		return parentConfigID;
	}

	/**
	 * Example: setParentConfigID(7) makes the configuration smart, while 0 or -1 makes it
	 * standard. A later setSmartConfiguration(false) would then reset 7 back to -1.
	 */
	public void setParentConfigID(int parentConfigID) {
		this.parentConfigID = parentConfigID;
		this.smartConfiguration = parentConfigID > 0;
	}

	public int getAutorunCount() {
		return autorunCount;
	}

	public void setAutorunCount(int autorunCount) {
		this.autorunCount = autorunCount;
	}

	/**
	 * Any non-empty username counts, including one made only of spaces.
	 */
	public boolean isManaged() {
		return !sshUsername.equals("");
	}

	public String getSshUsername() {
		return sshUsername;
	}

	public void setSshUsername(String sshUsername) {
		this.sshUsername = sshUsername;
		this.showManagement = !sshUsername.equals("");
	}

	public String getSshPassword() {
		return sshPassword;
	}

	public void setSshPassword(String sshPassword) {
		this.sshPassword = sshPassword;
	}

	public String getHomepage() {
		return homepage;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
		this.showHomepage = !homepage.equals("");
	}

	public boolean isCreateIfNeeded() {
		return createIfNeeded;
	}

	public void setCreateIfNeeded(boolean createIfNeeded) {
		this.createIfNeeded = createIfNeeded;
	}

	public boolean isHide() {
		return hide;
	}

	public void setHide(boolean hide) {
		this.hide = hide;
	}

	public boolean isSecureSSH() {
		return secureSSH;
	}

	public void setSecureSSH(boolean secureSSH) {
		this.secureSSH = secureSSH;
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_CONFIGURATION;
	}

	public boolean isShowManagement() {
		return showManagement;
	}

	public void setShowManagement(boolean showManagement) {
		this.showManagement = showManagement;
	}

	public boolean isShowHomepage() {
		return showHomepage;
	}

	public void setShowHomepage(boolean showHomepage) {
		this.showHomepage = showHomepage;
	}

	/**
	 * Linear scan of this configuration's own list by ID. Ancestors are not searched; the
	 * parentHas methods do that.
	 */
	public boolean hasPackage(int id) {
		for (Package p : packages) {
			if (p.getID() == id) {
				return true;
			}
		}
		return false;
	}

	public boolean hasScript(int id) {
		for (Script p : scripts) {
			if (p.getID() == id) {
				return true;
			}
		}
		return false;
	}

	public boolean hasPrinter(int id) {
		for (Printer p : printers) {
			if (p.getID() == id) {
				return true;
			}
		}
		return false;
	}

	public boolean hasDirectoryBinding(int id) {
		for (DirectoryBinding p : directoryBindings) {
			if (p.getID() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds this list's size to each ancestor's total. Example: child 2, parent 3, root 1 gives 6.
	 * It recurses once per ancestor, so the parent chain must not loop.
	 */
	public int getTotalPackageCount() {
		int i = packages.size();
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			i += parent.getTotalPackageCount();
		}
		return i;
	}

	/**
	 * Same recursion as getTotalPackageCount, applied to scripts.
	 */
	public int getTotalScriptCount() {
		int i = scripts.size();
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			i += parent.getTotalScriptCount();
		}
		return i;
	}

	/**
	 * Same recursion as getTotalPackageCount, applied to printers.
	 */
	public int getTotalPrinterCount() {
		int i = printers.size();
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			i += parent.getTotalPrinterCount();
		}
		return i;
	}

	/**
	 * Same recursion as getTotalPackageCount, applied to directory bindings.
	 */
	public int getTotalDirectoryBindingCount() {
		int i = directoryBindings.size();
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			i += parent.getTotalDirectoryBindingCount();
		}
		return i;
	}

	/**
	 * Follows parentConfigID through the map until an id has no entry, such as -1. Unlike
	 * getParentConfiguration, it does not check the smart flag. If the ids form a loop, the walk
	 * never ends. A configuration with no parent returns itself.
	 */
	public Configuration getRootConfiguration() {
		Map<Integer, Configuration> allConfigsById = ConfigurationHelper.getConfigurationsMap();
		Configuration rootConfig = this;
		while (allConfigsById.containsKey(rootConfig.getParentConfigID())) {
			rootConfig = allConfigsById.get(rootConfig.getParentConfigID());
		}
		return rootConfig;
	}

	/**
	 * Returns null when the configuration is standard, when the parent id is not above zero, or
	 * when the map has no entry for that id.
	 */
	public Configuration getParentConfiguration() {
		if (isSmartConfiguration() && parentConfigID > 0) {
			return ConfigurationHelper.getConfigurationsMap().get(parentConfigID);
		}
		return null;
	}

	/**
	 * Checks each ancestor's own list, nearest first, and stops at the first match; a
	 * configuration without a parent gives false.
	 */
	public boolean parentHasPackage(int id) {
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			return parent.hasPackage(id) || parent.parentHasPackage(id);
		}
		return false;
	}

	public boolean parentHasScript(int id) {
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			return parent.hasScript(id) || parent.parentHasScript(id);
		}
		return false;
	}

	public boolean parentHasPrinter(int id) {
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			return parent.hasPrinter(id) || parent.parentHasPrinter(id);
		}
		return false;
	}

	public boolean parentHasDirectoryBinding(int id) {
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			return parent.hasDirectoryBinding(id) || parent.parentHasDirectoryBinding(id);
		}
		return false;
	}

	/**
	 * Compares only ancestors' IDs, never this configuration's own. Example: A has parent B, and B
	 * has parent C. Then A.configIsInChain(C) is true and A.configIsInChain(A) is false.
	 */
	public boolean configIsInChain(Configuration config) {
		Configuration parent = getParentConfiguration();
		if (parent != null) {
			if (config.getID() == parent.getID()) {
				return true;
			} else {
				return parent.configIsInChain(config);
			}
		} else {
			return false;
		}
	}

	/**
	 * Leaves out this configuration and every configuration that already has this one as an
	 * ancestor, so choosing any listed option cannot close a loop. Example: C can't pick A if A's
	 * chain already contains C. The "-1" option passed to setParentConfigID makes the
	 * configuration standard.
	 */
	public InputField.SelectOptions getPossibleParentConfigurations() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("-1", "Choose...");
		for (Configuration config : ConfigurationHelper.getConfigurations()) {
			if ((config.getID() != id) && !config.configIsInChain(this)) {
				options.addOption(config);
			}
		}
		return options;
	}

	@Override
	public Configuration getCopy() {
		Configuration o = null;
		try {
			o = (Configuration) (this.clone());
		} catch (CloneNotSupportedException e) {
			// never gonna happen
		}
		return o;
	}

	/**
	 * Sections are applied in input order and unknown names are skipped; sections applied before
	 * an error stay applied. The catch does not break, so a later section's result replaces
	 * "Problem with configuration". Example: if a bad cast is followed by a clean "packages"
	 * section, the result is "". Nothing is stored by this method.
	 */
	public String set_configuration(List<XMLObjectPair> fields) {

		//general, packages, scripts, printers, directory_bindings, management, home_page, partitions

		String worked = "";

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("general".equals(fieldName)) {
					worked = set_general((List<XMLObjectPair>) fieldValue);
				} else if ("packages".equals(fieldName)) {
					worked = set_packages((List<XMLObjectPair>) fieldValue);
				} else if ("scripts".equals(fieldName)) {
					worked = set_scripts((List<XMLObjectPair>) fieldValue);
				} else if ("printers".equals(fieldName)) {
					worked = set_printers((List<XMLObjectPair>) fieldValue);
				} else if ("directory_bindings".equals(fieldName)) {
					worked = set_directory_bindings((List<XMLObjectPair>) fieldValue);
				} else if ("management".equals(fieldName)) {
					worked = set_management((List<XMLObjectPair>) fieldValue);
				} else if ("home_page".equals(fieldName)) {
					// home_page carries a plain string rather than a nested list.
					setHomepage((String) fieldValue);
				} else if ("partitions".equals(fieldName)) {
					worked = set_partitions((List<XMLObjectPair>) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with configuration";
			}
		}

		return worked;
	}

	/**
	 * The id field is ignored, so a request cannot change the ID. The parent is found by name and
	 * then read by ID; if no parent is found, the loop stops with a message. The cycle check runs
	 * after the loop even then, and its message replaces any earlier one.
	 */
	public String set_general(List<XMLObjectPair> fields) {

		//id, name, description, type, parent (string)

		String worked = "";
		Configuration parent = null;

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					// id is not taken from the request
				} else if ("name".equals(fieldName)) {
					setName((String) fieldValue);
				} else if ("description".equals(fieldName)) {
					setDescription((String) fieldValue);
				} else if ("type".equals(fieldName)) {
					// Any value other than "smart" in any case gives a standard configuration and
					// clears the parent. A "type" of standard listed after "parent" therefore
					// undoes the parent; listed before it, the parent makes the configuration
					// smart again.
					setSmartConfiguration("smart".equalsIgnoreCase((String) fieldValue));
				} else if ("parent".equals(fieldName)) {
					int cid = ConfigurationHelper.getIDFromName((String) fieldValue);
					parent = new ConfigurationHelper().read(cid);
					if (parent == null) {
						worked = "Cannot match smart configuration";
					} else {
						setParentConfigID(parent.getID());
					}
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with general";
			}

		}

		//Check for cycle
		if (checkForCycle(parent)) {
			worked = "Smart configuration cannot be directly or indirectly defined in terms of itself.";
		}

		return worked;
	}
	
	/**
	 * Walks upward by name: true when the given parent carries this configuration's own name.
	 * Recursion continues only while each ancestor is smart; a standard configuration is still
	 * compared by name and then ends the walk.
	 */
	private boolean checkForCycle(Configuration parent){
		boolean isCycle = false;
		// Example: this configuration is named "Lab", and its parent "Base" is smart with a parent
		// that is also named "Lab". The second call matches that name and returns true.
		if(parent  != null && parent.getName().equals(getName())){
			isCycle = true;
		}else if(parent != null && parent.isSmartConfiguration()){
			// The lookup follows the parent's own parent id, so each step moves one level up the
			// chain.
			int cid = parent.getParentConfigID();
			Configuration grandParent = new ConfigurationHelper().read(cid);
			if(grandParent != null){
				return checkForCycle(grandParent);
			}
		}
		return isCycle;
	}

	/**
	 * Clears first, so the section replaces the whole list; an empty section leaves no packages.
	 * Entries added before a failing entry are kept.
	 */
	public String set_packages(List<XMLObjectPair> fields) {

		//package

		String worked = "";
		clearPackages();

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("package".equals(fieldName)) {
					worked = set_package((List<XMLObjectPair>) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with packages";
			}
		}

		return worked;
	}

	/**
	 * A non-blank id takes priority over the name; if both are blank, nothing is added and "" is
	 * returned. The helper's lookup result is added as returned.
	 */
	public String set_package(List<XMLObjectPair> fields) {

		//id, name

		String worked = "";
		String id = "";
		String name = "";

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					id = (String) fieldValue;
				} else if ("name".equals(fieldName)) {
					name = (String) fieldValue;
				}
			} catch (Exception e) {
				worked = "Problem with package";
			}
		}

		if (StringUtils.isNotBlank(id)) {
			Package p = PackageHelper.getPackageByID(id);
			addPackage(p);
		} else if (StringUtils.isNotBlank(name)) {
			Package p = PackageHelper.getPackageByName(name);
			addPackage(p);
		}

		return worked;
	}

	/**
	 * Replaces the script list in the same way set_packages replaces packages.
	 */
	public String set_scripts(List<XMLObjectPair> fields) {

		//script

		String worked = "";
		clearScripts();

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("script".equals(fieldName)) {
					worked = set_script((List<XMLObjectPair>) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with scripts";
			}
		}

		return worked;
	}

	/**
	 * The id is preferred over the name; if both are blank, nothing is added.
	 */
	public String set_script(List<XMLObjectPair> fields) {

		//id, name

		String worked = "";
		String id = "";
		String name = "";

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					id = (String) fieldValue;
				} else if ("name".equals(fieldName)) {
					name = (String) fieldValue;
				}
			} catch (Exception e) {
				worked = "Problem with script";
			}
		}

		if (StringUtils.isNotBlank(id)) {
			Script s = ScriptHelper.getScriptByID(id);
			addScript(s);
		} else if (StringUtils.isNotBlank(name)) {
			Script s = ScriptHelper.getScriptByName(name);
			addScript(s);
		}

		return worked;
	}

	/**
	 * Replaces the printer list entry by entry, stopping at the first message.
	 */
	public String set_printers(List<XMLObjectPair> fields) {

		//printer

		String worked = "";
		clearPrinters();

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("printer".equals(fieldName)) {
					worked = set_printer((List<XMLObjectPair>) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with printers";
			}
		}

		return worked;
	}

	public String set_printer(List<XMLObjectPair> fields) {

		//id, name

		String worked = "";
		String id = "";
		String name = "";

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					id = (String) fieldValue;
				} else if ("name".equals(fieldName)) {
					name = (String) fieldValue;
				}
			} catch (Exception e) {
				worked = "Problem with package";
			}
		}
		
		// Printers are looked up through a helper fetched from SpringBridge's beans, whereas
		// packages and scripts use static helper methods.
		PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
		
		if (StringUtils.isNotBlank(id)) {
			Printer p = printerHelper.getPrinterByID(id);
			addPrinter(p);
		} else if (StringUtils.isNotBlank(name)) {
			Printer p = printerHelper.getPrinterByName(name);
			addPrinter(p);
		}

		return worked;
	}

	/**
	 * Replaces the directory binding list, with the same stop-on-message rule as the other list
	 * sections.
	 */
	public String set_directory_bindings(List<XMLObjectPair> fields) {

		//directory_binding

		String worked = "";
		clearDirectoryBindings();

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("directory_binding".equals(fieldName)) {
					worked = set_directory_binding((List<XMLObjectPair>) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with directory_bindings";
			}
		}

		return worked;
	}

	public String set_directory_binding(List<XMLObjectPair> fields) {

		//id, name

		String worked = "";
		String id = "";
		String name = "";

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("id".equals(fieldName)) {
					id = (String) fieldValue;
				} else if ("name".equals(fieldName)) {
					name = (String) fieldValue;
				}
			} catch (Exception e) {
				worked = "Problem with directory_binding";
			}
		}
		
		// Fetches the directory binding helper from SpringBridge's beans for either lookup path.
		DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
		
		if (StringUtils.isNotBlank(id)) {
			DirectoryBinding db = directoryBindingHelper.getDirectoryBindingByID(id);
			addDirectoryBinding(db);
		} else if (StringUtils.isNotBlank(name)) {
			DirectoryBinding db = directoryBindingHelper.getDirectoryBindingByName(name);
			addDirectoryBinding(db);
		}

		return worked;
	}

	/**
	 * Does not clear existing values, so fields missing from the section keep their current
	 * settings. Each boolean is true only for "true" in any case, so "yes" or "1" give false. The
	 * password is stored as given.
	 */
	public String set_management(List<XMLObjectPair> fields) {

		//username, password, create_account, hide_account, allow_ssh_for_management_only

		String worked = "";

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("username".equals(fieldName)) {
					setSshUsername((String) fieldValue);
				} else if ("password".equals(fieldName)) {
					setSshPassword((String) fieldValue);
				} else if ("create_account".equals(fieldName)) {
					setCreateIfNeeded("true".equalsIgnoreCase((String) fieldValue));
				} else if ("hide_account".equals(fieldName)) {
					setHide("true".equalsIgnoreCase((String) fieldValue));
				} else if ("allow_ssh_for_management_only".equals(fieldName)) {
					setSecureSSH("true".equalsIgnoreCase((String) fieldValue));
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with management";
			}
		}

		return worked;
	}

	/**
	 * Clears the partitions before rebuilding them, so the section replaces the whole list.
	 */
	public String set_partitions(List<XMLObjectPair> fields) {

		//partition

		String worked = "";
		clearPartitions();

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("partition".equals(fieldName)) {
					worked = set_partition((List<XMLObjectPair>) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception e) {
				worked = "Problem with partitions";
			}
		}

		return worked;
	}

	/**
	 * A name is required, and the format must exactly equal, case included, one of the options
	 * from ConfigurationHTMLResponse.getFormatsAsOptions(). Otherwise a message is returned and no
	 * partition is added.
	 */
	public String set_partition(List<XMLObjectPair> fields) {

		//name, size_gb, maximum_percentage, format, reimage, append_to_name, is_restore_partition, computer_configuration, winclone_image, os_package

		String worked = "";
		String name = "";
		String sizeGB = "";
		String maxPercent = "";
		String format = "";
		String reimage = "";
		String appendToName = "";
		String restorePartition = "";
		String configurationName = "";
		String wincloneName = "";
		String osName = "";

		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();
			try {
				if ("name".equals(fieldName)) {
					name = (String) fieldValue;
				} else if ("size_gb".equals(fieldName)) {
					sizeGB = (String) fieldValue;
				} else if ("maximum_percentage".equals(fieldName)) {
					maxPercent = (String) fieldValue;
				} else if ("format".equals(fieldName)) {
					format = (String) fieldValue;
				} else if ("reimage".equals(fieldName)) {
					reimage = (String) fieldValue;
				} else if ("append_to_name".equals(fieldName)) {
					appendToName = (String) fieldValue;
				} else if ("is_restore_partition".equals(fieldName)) {
					restorePartition = (String) fieldValue;
				} else if ("computer_configuration".equals(fieldName)) {
					configurationName = (String) fieldValue;
				} else if ("winclone_image".equals(fieldName)) {
					wincloneName = (String) fieldValue;
				} else if ("os_package".equals(fieldName)) {
					osName = (String) fieldValue;
				}
			} catch (Exception e) {
				worked = "Problem with partition";
			}
		}

		if (StringUtils.isNotBlank(name)) {

			PartitionForImaging pfi = new PartitionForImaging();

			InputField.SelectOptions options = ConfigurationHTMLResponse.getFormatsAsOptions();
			for (InputField.SelectOption o : options.getOptions()) {
				if (o.getOption().equals(format)) {
					pfi.setFormat(o.getOption());
					break;
				}
			}

			if (StringUtils.isNotBlank(pfi.getFormat())) {
				pfi.setName(name);
				try {
					// parseInt throws for "" or "abc", so a missing or non-numeric size becomes
					// 10; "25" gives 25.
					pfi.setSize(Integer.parseInt(sizeGB));
				} catch (Exception e) {
					pfi.setSize(10);
				}
				try {
					// Uses the same fallback: a missing or non-numeric percentage becomes 10.
					pfi.setMaxPercent(Integer.parseInt(maxPercent));
				} catch (Exception e) {
					pfi.setMaxPercent(10);
				}
				pfi.setShouldReImage("true".equalsIgnoreCase(reimage));
				pfi.setAppendToComputerName(appendToName);

				// All three lookups run before the format branch, even though each branch uses at
				// most one or two of them.
				Package os = PackageHelper.getPackageByName(osName);
				Package winclone = PackageHelper.getPackageByName(wincloneName);
				int configurationID = ConfigurationHelper.getIDFromName(configurationName);

				// Tests the matched format string. An HFS restore partition takes the os_package,
				// while any other HFS partition points at a configuration with package -1. Non-HFS
				// formats take the winclone image.
				if (format.contains("HFS")) {
					pfi.setRestorePartition("true".equalsIgnoreCase(restorePartition));
					if (pfi.isRestorePartition()) {
						// When the OS package is not found, the package ID is left unchanged.
						if (os != null) {
							pfi.setPackageID(os.getID());
						}
					} else {
						pfi.setConfigurationID(configurationID);
						pfi.setPackageID(-1);
					}
				} else {
					if (winclone != null) {
						pfi.setPackageID(winclone.getID());
					}
				}

				addPartition(pfi);
			} else {
				worked = "Problem with partition format";
			}
		} else {
			worked = "Partition name is required";
		}

		return worked;
	}

}
