/*
 * Holds one directory-binding configuration (type code, name, domain, credentials, OU, priority)
 * and hands create, read, update and delete to a helper bean that is fetched from SpringBridge on
 * first use. Incoming API data arrives as lists of name/value pairs. set_directory_binding applies
 * the common fields and passes each nested per-type list to a set_* method, which casts this
 * object to the matching type-specific class. Each setter returns an empty string when no problem
 * was recorded, otherwise a short problem message. getTypeDisplay and the type parsing in
 * set_directory_binding use matching strings, so a displayed type name reads back to the same
 * code.
 */
package com.pelreren.jss.objects.directorybinding;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementing Cloneable is what lets getCopy call clone() on this class.
 */
public class DirectoryBinding extends CRUDObject implements Cloneable {

	// Logging
	protected static final Logger jamfLog = Logger
			.getLogger(DirectoryBinding.class);

	/**
	 * TYPE_NOT_SELECTED is the default type and also the code stored when set_directory_binding
	 * does not recognise a type name.
	 */
	public static final int TYPE_NOT_SELECTED = -1;
	public static final int TYPE_BUILT_IN_AD = 1;
	public static final int TYPE_BUILT_IN_OD = 2;
	public static final int TYPE_ADMIT_MAC = 3;
	public static final int TYPE_CENTRIFY = 4;
	public static final int TYPE_LIKEWISE = 5;

	// Attributes
	private int id = -1;
	private String name = "";
	protected int type = TYPE_NOT_SELECTED; // active directory, open directory,
											// admitmac, centrify, likewise
	protected int priority = 1;
	protected String domain = "";
	protected String username = "";
	protected String password = "";
	protected String ou = "";

	/**
	 * Cached helper, left null until the first CRUD call fills it through
	 * getDirectoryBindingHelper.
	 */
	private DirectoryBindingHelper directoryBindingHelper;

	@Override
	protected void init() {
		this.privilegeCreate = "Create Directory Bindings";
		this.privilegeRead = "Read Directory Bindings";
		this.privilegeUpdate = "Update Directory Bindings";
		this.privilegeDelete = "Delete Directory Bindings";
		this.humanReadableName = "Directory Binding";
		this.humanReadableNamePlural = "Directory Bindings";
	}

	/**
	 * Only this constructor runs init(), so only objects built here get the privilege names and
	 * display names set there.
	 */
	public DirectoryBinding() {
		init();
	}

	/**
	 * The Integer arguments for type and priority are unboxed into int fields, so a null for
	 * either throws NullPointerException. This constructor does not call init().
	 */
	public DirectoryBinding(Integer type, String name, String computerOu,
			String domain, Integer priority, String username, String password) {
		this.type = type;
		this.name = name;
		this.ou = computerOu;
		this.domain = domain;
		this.priority = priority;
		this.username = username;
		this.password = password;
	}

	@Override
	public boolean create(Account user) {
		return getDirectoryBindingHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		// Looks up by this object's id and returns whatever object the helper produces; this
		// instance's own fields are not refreshed.
		return getDirectoryBindingHelper().read(this.getID(), user);
	}

	@Override
	public boolean update(Account user) {
		return getDirectoryBindingHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return getDirectoryBindingHelper().delete(this, user);
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_DIRECTORY_BINDING;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getOu() {
		return ou;
	}

	public void setOu(String ou) {
		this.ou = ou;
	}

	/**
	 * Maps the type code to a label; any code outside 1 to 5, including TYPE_NOT_SELECTED, gives
	 * "Unknown". Each label is accepted again by the type parsing in set_directory_binding.
	 */
	public String getTypeDisplay() {
		switch (type) {
		case TYPE_BUILT_IN_AD:
			return "Active Directory";
		case TYPE_BUILT_IN_OD:
			return "Open Directory";
		case TYPE_ADMIT_MAC:
			return "ADmitMac";
		case TYPE_CENTRIFY:
			return "Centrify";
		case TYPE_LIKEWISE:
			return "PowerBroker Identity Services (formerly called \"Likewise\")";
		}
		return "Unknown";
	}

	@Override
	public String getObjectDescription(final boolean html) {
		// getClass() gives the runtime class, so a subclass that does not override this reports
		// its own simple name in the message.
		return getClass().getSimpleName()
				+ " did not override getObjectDescription()";
	}

	/**
	 * A throwaway Policy is built only because DirectoryBindingDeployment is an inner class and
	 * needs an enclosing instance. The deployment carries just this binding's id.
	 */
	public Policy.DirectoryBindingDeployment getDirectoryBindingDeployment() {
		final Policy.DirectoryBindingDeployment dbd = (new Policy()).new DirectoryBindingDeployment();
		dbd.setDirectoryBindingID(id);
		return dbd;
	}

	/**
	 * for use in HTTP session objects. This string should uniquely identify the
	 * object to avoid duplicate modifications
	 * 
	 * @return the session identifier of this object
	 */
	@Override
	public String getSessionIdentifier() {
		// The id is the only varying part, so every unsaved binding still holding id -1 gets the
		// same key, "com.pelreren.jss.objects.directorybinding.DirectoryBinding:-1".
		return "com.pelreren.jss.objects.directorybinding.DirectoryBinding:"
				+ this.getID();
	}

	@Override
	public DirectoryBinding getCopy() {
		DirectoryBinding o = null;
		// If clone() throws CloneNotSupportedException the exception is swallowed and null is
		// returned, so callers must handle a null copy.
		try {
			o = (DirectoryBinding) this.clone();
		} catch (CloneNotSupportedException e) {
		}
		return o;
	}

	/**
	 * @param fields
	 *            the directory binding fields to apply
	 * @return a description of the problem, or an empty string if there is none
	 */
	public String set_directory_binding(List<XMLObjectPair> fields) {
		// Stays empty while every field applies; the first problem message is stored here and
		// returned.
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			// The password value is masked in the debug log; every other field is logged as
			// received.
			jamfLog.debug(fieldName + ":"
					+ ("password".equals(fieldName) ? "********" : fieldValue));
			try {
				// Field names are matched exactly and case-sensitively; unknown names fall through
				// every branch and are ignored.
				if ("id".equals(fieldName)) {
					// the id field is ignored
				} else if ("name".equals(fieldName)) {
					this.setName((String) fieldValue);
				} else if ("priority".equals(fieldName)) {
					try {
						// A non-numeric or null priority makes parseInt throw; the inner catch
						// records the message and the blank check below ends the loop.
						this.setPriority(Integer.parseInt((String) fieldValue));
					} catch (Exception e) {
						worked = "Problem with priority";
					}
				} else if ("domain".equals(fieldName)) {
					this.setDomain((String) fieldValue);
				} else if ("username".equals(fieldName)) {
					this.setUsername((String) fieldValue);
				} else if ("password".equals(fieldName)) {
					this.setPassword((String) fieldValue);
				} else if ("computer_ou".equals(fieldName)) {
					this.setOu((String) fieldValue);
				} else if ("type".equals(fieldName)) {
					// Matching is case-insensitive; for example "centrify" gives 4. A value
					// matching none of the names leaves -1, and a null value compares unequal to
					// every name, so it also leaves -1.
					int type = TYPE_NOT_SELECTED;
					if ("Active Directory".equalsIgnoreCase((String) fieldValue)) {
						type = TYPE_BUILT_IN_AD;
					} else if ("Open Directory"
							.equalsIgnoreCase((String) fieldValue)) {
						type = TYPE_BUILT_IN_OD;
					} else if ("ADmitMac"
							.equalsIgnoreCase((String) fieldValue)) {
						type = TYPE_ADMIT_MAC;
					} else if ("Centrify"
							.equalsIgnoreCase((String) fieldValue)) {
						type = TYPE_CENTRIFY;
					} else if ("Likewise"
							.equalsIgnoreCase((String) fieldValue)
							|| "PowerBroker Identity Services"
									.equalsIgnoreCase((String) fieldValue)
							|| "PowerBroker Identity Services (formerly called \"Likewise\")"
									.equalsIgnoreCase((String) fieldValue)) {
						type = TYPE_LIKEWISE;
					}
					this.setType(type);
				} else if ("active_directory".equals(fieldName)) {
					// The nested list is passed to the per-type setter, and its returned message
					// becomes the problem message of this method, which ends the loop.
					worked = this.set_active_directory((List) fieldValue);
				} else if ("open_directory".equals(fieldName)) {
					// The per-type setters cast this object to their own class. On a binding of
					// another class the ClassCastException is caught inside that setter and comes
					// back as its problem message.
					worked = this.set_open_directory((List) fieldValue);
				} else if ("admitmac".equals(fieldName)) {
					worked = this.set_admitmac((List) fieldValue);
				} else if ("centrify".equals(fieldName)) {
					worked = this.set_centrify((List) fieldValue);
				} else if ("likewise".equals(fieldName)) {
					// Likewise has no settings of its own and set_likewise always returns a
					// problem message, so that message is not passed on.
					this.set_likewise((List) fieldValue);
				}

				// This check runs after every field, so the first non-empty message stops the
				// remaining fields from being applied.
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception ex) {
				// Casting errors or a non-String value land here. The message is recorded and the
				// loop moves on, and the blank check on the following field then ends the loop.
				jamfLog.error(ex, ex);
				worked = "Problem with directory_binding";
			}
		}

		return worked;
	}

	/**
	 * Each branch casts this to ActiveDirectory. Boolean fields are true only for "true" in any
	 * letter case; any other value, null included, gives false.
	 */
	public String set_active_directory(List<XMLObjectPair> fields) {
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			jamfLog.debug(fieldName + ":" + fieldValue);
			try {
				if ("forest".equals(fieldName)) {
					((ActiveDirectory) this).setForest((String) fieldValue);
				} else if ("cache_last_user".equals(fieldName)) {
					((ActiveDirectory) this)
							.setCacheLastUser("true"
									.equalsIgnoreCase((String) fieldValue));
				} else if ("require_confirmation".equals(fieldName)) {
					((ActiveDirectory) this).setRequireConfirmation("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("local_home".equals(fieldName)) {

					((ActiveDirectory) this).setLocalHome("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("use_unc_path".equals(fieldName)) {

					((ActiveDirectory) this).setUseUNCPath("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("mount_style".equals(fieldName)) {
					String mount = (String) fieldValue;
					// Unlike the boolean fields, this comparison is case-sensitive: "AFP" is
					// rejected with a problem message, which ends the loop at the check below.
					if ("afp".equals(mount) || "smb".equals(mount)) {
						((ActiveDirectory) this).setMountStyle(mount);
					} else {
						worked = "Problem with mount style";
					}
				} else if ("default_shell".equals(fieldName)) {
					((ActiveDirectory) this)
							.setDefaultShell((String) fieldValue);
				} else if ("uid".equals(fieldName)) {
					((ActiveDirectory) this)
							.setMapUIDtoAttribute((String) fieldValue);
				} else if ("user_gid".equals(fieldName)) {
					((ActiveDirectory) this)
							.setMapUserGIDtoAttribute((String) fieldValue);
				} else if ("gid".equals(fieldName)) {
					((ActiveDirectory) this)
							.setMapGroupGIDtoAttribute((String) fieldValue);
				} else if ("multiple_domains".equals(fieldName)) {
					((ActiveDirectory) this)
							.setMultipleDomains("true"
									.equalsIgnoreCase((String) fieldValue));
				} else if ("preferred_domain".equals(fieldName)) {
					((ActiveDirectory) this)
							.setPreferredDomainServer((String) fieldValue);
				} else if ("admin_groups".equals(fieldName)) {
					((ActiveDirectory) this)
							.setAdminGroups((String) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception ex) {
				jamfLog.error(ex, ex);
				// Any exception, such as this object not being an ActiveDirectory, is reported
				// with this generic message.
				worked = "Problem with type_definition";
			}
		}

		return worked;
	}

	public String set_open_directory(List<XMLObjectPair> fields) {
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try {
				// No branch here sets a message, so a problem can only come from the catch below.
				if ("encrypt_using_ssl".equals(fieldName)) {
					((OpenDirectory) this).setEncryptUsingSSL("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("perform_secure_bind".equals(fieldName)) {
					((OpenDirectory) this).setPerformSecureBind("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("use_for_authentication".equals(fieldName)) {
					((OpenDirectory) this).setUseForAuthentication("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("use_for_contacts".equals(fieldName)) {
					((OpenDirectory) this).setUseForContacts("true"
							.equalsIgnoreCase((String) fieldValue));
				}

				// Only non-empty after an exception from an earlier field, since the branches
				// above never set a message.
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception ex) {
				jamfLog.error(ex, ex);
				worked = "Problem with open_directory";
			}
		}

		return worked;
	}

	public String set_admitmac(List<XMLObjectPair> fields) {
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try {
				if ("require_confirmation".equals(fieldName)) {
					((ADmitMac) this).setRequireConfirmation("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("local_home".equals(fieldName)) {
					// home directory types: network, local, either, mobile
					int type = ADmitMac.HOME_DIRECTORY_TYPE_NETWORK;
					// Matching is case-insensitive; a value matching none of the four names, null
					// included, keeps the network home directory type set just above.
					if ("Network".equalsIgnoreCase((String) fieldValue)) {
						type = ADmitMac.HOME_DIRECTORY_TYPE_NETWORK;
					} else if ("Local".equalsIgnoreCase((String) fieldValue)) {
						type = ADmitMac.HOME_DIRECTORY_TYPE_LOCAL;
					} else if ("Either".equalsIgnoreCase((String) fieldValue)) {
						type = ADmitMac.HOME_DIRECTORY_TYPE_EITHER;
					} else if ("Mobile".equalsIgnoreCase((String) fieldValue)) {
						type = ADmitMac.HOME_DIRECTORY_TYPE_MOBILE;
					}
					((ADmitMac) this).setHomeDirectoryType(type);
				} else if ("mount_style".equals(fieldName)) {
					((ADmitMac) this).setMountStyle((String) fieldValue);
				} else if ("default_shell".equals(fieldName)) {
					((ADmitMac) this).setDefaultShell((String) fieldValue);
				} else if ("mount_network_home".equals(fieldName)) {
					((ADmitMac) this).setMountNetworkHome("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("place_home_folders".equals(fieldName)) {
					((ADmitMac) this).setPlaceHomeFolders((String) fieldValue);
				} else if ("uid".equals(fieldName)) {
					((ADmitMac) this).setMapUIDtoAttribute((String) fieldValue);
				} else if ("user_gid".equals(fieldName)) {
					((ADmitMac) this).setMapUserGIDtoAttribute((String) fieldValue);
				} else if ("gid".equals(fieldName)) {
					((ADmitMac) this).setMapGroupGIDtoAttribute((String) fieldValue);
				} else if ("admin_group".equals(fieldName)) {
					((ADmitMac) this).setAdminGroup((String) fieldValue);
				} else if ("cached_credentials".equals(fieldName)) {
					// A value that parseInt cannot read records the message, and the loop then
					// stops at the check below.
					try {
						((ADmitMac) this).setCachedCredentials(Integer
								.parseInt((String) fieldValue));
					} catch (Exception e) {
						worked = "Problem with cached credentials";
					}
				} else if ("add_user_to_local".equals(fieldName)) {
					((ADmitMac) this).setAddUserToLocal("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("users_ou".equals(fieldName)) {
					((ADmitMac) this).setUsersOU((String) fieldValue);
				} else if ("groups_ou".equals(fieldName)) {
					((ADmitMac) this).setGroupsOU((String) fieldValue);
				} else if ("printers_ou".equals(fieldName)) {
					((ADmitMac) this).setPrintersOU((String) fieldValue);
				} else if ("shared_folders_ou".equals(fieldName)) {
					((ADmitMac) this).setSharedFoldersOU((String) fieldValue);
				}

				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception ex) {
				jamfLog.error(ex, ex);
				worked = "Problem with admitmac";
			}
		}

		return worked;
	}

	public String set_centrify(List<XMLObjectPair> fields) {
		String worked = "";
		for (XMLObjectPair field : fields) {
			String fieldName = field.getFirst();
			Object fieldValue = field.getSecond();

			try {
				// Boolean fields follow the same rule as the other setters: only "true" in any
				// letter case gives true.
				if ("workstation_mode".equals(fieldName)) {
					((Centrify) this).setWorkstationMode("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("overwrite_existing".equals(fieldName)) {
					((Centrify) this).setOverwrite("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("update_PAM".equals(fieldName)) {
					((Centrify) this).setUpdatePAM("true"
							.equalsIgnoreCase((String) fieldValue));
				} else if ("zone".equals(fieldName)) {
					((Centrify) this).setZone((String) fieldValue);
				} else if ("preferred_domain_server".equals(fieldName)) {
					((Centrify) this)
							.setPreferredDomainServer((String) fieldValue);
				}

				// As in set_open_directory, only an exception from a previous field can make this
				// true.
				if (StringUtils.isNotBlank(worked)) {
					break;
				}
			} catch (Exception ex) {
				jamfLog.error(ex, ex);
				worked = "Problem with centrify";
			}
		}

		return worked;
	}

	public String set_likewise(List<XMLObjectPair> fields) {
		// The input is never read; every call returns this message, which set_directory_binding
		// deliberately drops.
		String worked = "Problem with Likewise";
		return worked;
	}

	private DirectoryBindingHelper getDirectoryBindingHelper() {
		// The bean is looked up only on the first call and reused for every later CRUD call on
		// this object.
		if (this.directoryBindingHelper == null) {
			this.directoryBindingHelper = SpringBridge.beans()
					.getDirectoryBindingHelper();
		}
		return this.directoryBindingHelper;
	}
}
