/*
 * Builds a preference domain from a plist manifest given as bytes or a file, holding the domain's
 * metadata and a name-sorted list of ManagedPreferenceSetting objects. Each constructor parses the
 * manifest with JAXBPlistParser and passes it to readPlist. readPlist reads the top-level pfm_
 * keys and the domain-wide target flags, then hands pfm_subkeys to parseSettings. parseSettings
 * builds one setting per Dict entry, recurses into nested pfm_subkeys, folds the children in
 * through parseSubkey, and finally copies union-policy options onto the settings those policies
 * name. The getters pass each stored setting through getCopy before returning it.
 */
package com.pelreren.jss.objects.managedpreferenceprofile;

import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ManagedPreferenceDomain implements Cloneable {
	
	private static Logger jamfLog = Logger.getLogger(ManagedPreferenceDomain.class);
	
	public static final String MANUAL_SETTING_ICON = "com.apple.ManagedClient.preferences.png";
	
	private String name = "";
	private String title = "";
	private String description = "";
	private String domain = "";
	private Double version = 0.0;
	
	/**
	 * Derived from the domain by setDomain, so a domain of "com.example.app" gives the image
	 * "com.example.app.png".
	 */
	private String image = "";
	
	/**
	 * readPlist replaces this list as a whole with the sorted result of parseSettings.
	 */
	private List<ManagedPreferenceSetting> settings = new ArrayList<ManagedPreferenceSetting>();
	
	public ManagedPreferenceDomain() {
		
	}
	
	/**
	 * Domain-wide target flags, filled from the manifest's top-level pfm_targets. parseSettings
	 * falls back on them for any setting without its own pfm_targets. Field initializers run
	 * before the constructor body, so these false defaults never overwrite what readPlist sets.
	 */
	boolean defaultUserLevel = false;
	boolean defaultUserLevelManaged = false;
	boolean defaultSystemLevelManaged = false;
	
	/**
	 * The bytes are decoded with the platform default charset. Any failure is logged and
	 * swallowed, which leaves the fields at their defaults, or partly filled if readPlist stopped
	 * partway.
	 */
	public ManagedPreferenceDomain(byte[] contents) {
		try {
			Plist manifest = JAXBPlistParser.load(new String(contents));
			readPlist(manifest);
		} catch (Exception e) {
			jamfLog.error("Exception reading manifest: ", e);
		}
	}
	
	public ManagedPreferenceDomain(File manifestDefinitionFile) {
		try {
			Plist manifest = JAXBPlistParser.load(manifestDefinitionFile);
			readPlist(manifest);
		} catch (Exception e) {
			jamfLog.error("Exception reading manifest " + manifestDefinitionFile.getName() + ": ", e);
		}
	}
	
	/**
	 * Targets are read before parseSettings runs because it consults the flags. setDomain runs
	 * before it too, because every new setting copies the domain field. Target strings other than
	 * the three recognised ones are ignored.
	 */
	private void readPlist(Plist manifest) {
		name = manifest.getDict().getString("pfm_name");
		title = manifest.getDict().getString("pfm_title");
		description = manifest.getDict().getString("pfm_description");
		setDomain(manifest.getDict().getString("pfm_domain"));
		version = manifest.getDict().getDouble("pfm_version");
		
		if( manifest.getDict().containsKey("pfm_targets") )
		{
			for( Object target : manifest.getDict().getArray("pfm_targets") )
			{
				if( target.toString().equals("user") )
				{
					defaultUserLevel = true;
				}
				else if( target.toString().equals("user-managed") )
				{
					defaultUserLevelManaged = true;
				}
				else if( target.toString().equals("system-managed") )
				{
					defaultSystemLevelManaged = true;
				}
			}
		}
		
		// Only this top level is sorted; nested subkey lists keep manifest order.
		settings = ManagedPreferenceProfileHelper.sortManagedPreferenceSettingsByName(parseSettings(manifest.getDict().getArray("pfm_subkeys")));
	}
	
	/**
	 * Decides how a parsed child joins its parent. Dict children are attached as subkeys. Array
	 * children that have subkeys are first rebuilt recursively, then attached. Any other child of
	 * a non-dict parent adds only its non-blank value to the parent's value list, so a string
	 * child defaulting to "a" under an array parent adds "a". Under a dict parent such a child is
	 * attached whole. Type checks here ignore case.
	 */
	private void parseSubkey(ManagedPreferenceSetting setting, ManagedPreferenceSetting subkey)
	{
		if( subkey.getKeyType().equalsIgnoreCase("dict") || subkey.getKeyType().equalsIgnoreCase("dictionary") )
		{
			setting.addSubkey(subkey);
		}
		else if( subkey.getKeyType().equalsIgnoreCase("array") && subkey.getSubkeys() != null )
		{
			// The loop runs over a snapshot, so changes that parseSubkey makes to the subkey's own
			// list after the clear cannot disturb it.
			List<ManagedPreferenceSetting> children = new ArrayList<ManagedPreferenceSetting>(subkey.getSubkeys());
			subkey.getSubkeys().clear();
			for( ManagedPreferenceSetting s: children )
			{
				parseSubkey(subkey, s);
			}	
			setting.addSubkey(subkey);
		}
		else if( !setting.getKeyType().equalsIgnoreCase("dict") && !setting.getKeyType().equalsIgnoreCase("dictionary") )
		{
			if( StringUtils.isNotBlank(subkey.getValue()) )
			{
				setting.addToValues(subkey.getValue());
			}
		}
		else
		{
			setting.addSubkey(subkey);
		}
	}
	
	/**
	 * Entries that are not Dicts are skipped. Union-policy entries are kept out of the result and
	 * stored in a map under each of their input key names, so a later policy naming the same key
	 * replaces an earlier one. An exception partway through is logged, and the settings parsed so
	 * far are still returned.
	 */
	@SuppressWarnings("unchecked")
	private List<ManagedPreferenceSetting> parseSettings(Array array)
	{
		List<ManagedPreferenceSetting> settings = new ArrayList<ManagedPreferenceSetting>();
		Map<String, ManagedPreferenceSetting> unionPolicies = new HashMap<String, ManagedPreferenceSetting>();
		
		try
		{
			for( Object o : array )
			{
				if( o instanceof Dict )
				{
					Dict settingDefinition = (Dict)o;
					
					ManagedPreferenceSetting setting = new ManagedPreferenceSetting();
					setting.setDomain(domain);
					setting.setDescription(settingDefinition.getString("pfm_description"));
					setting.setKey(settingDefinition.getString("pfm_name"));
					setting.setKeyType(settingDefinition.getString("pfm_type"));
					
					// Without pfm_title the key doubles as the title.
					if( settingDefinition.containsKey("pfm_title") )
					{
						setting.setTitle(settingDefinition.getString("pfm_title"));
					}
					else
					{
						setting.setTitle(setting.getKey());
					}
					
					// When pfm_default is absent, booleans default to "true" and integers to "0".
					// Other types leave the value unset.
					if( settingDefinition.containsKey("pfm_default") )
					{
						setting.setValue(settingDefinition.get("pfm_default").toString());
					}
					else if( setting.getKeyType().equals("boolean") )
					{
						setting.setValue("true");
					}
					else if( setting.getKeyType().equals("integer") )
					{
						setting.setValue("0");
					}
					
					// A setting's own targets replace the domain defaults entirely. Each
					// recognised target sets its allowed flag, but applySettingTo keeps whichever
					// came last. For example, ["user","system-managed"] allows both levels and
					// yields "System Level Enforced".
					if( settingDefinition.containsKey("pfm_targets") )
					{
						for( Object target : settingDefinition.getArray("pfm_targets") )
						{
							if( target.toString().equals("user") )
							{
								setting.setUserLevelAllowed(true);
								setting.setApplySettingTo("User Level At Every Login");
							}
							else if( target.toString().equals("user-managed") )
							{
								setting.setApplySettingTo("User Level Enforced");
								setting.setUserManagedLevelAllowed(true);
							}
							else if( target.toString().equals("system-managed") )
							{
								setting.setSystemLevelAllowed(true);
								setting.setApplySettingTo("System Level Enforced");
							}
						}
					}
					else
					{
						setting.setUserLevelAllowed(defaultUserLevel);
						setting.setUserManagedLevelAllowed(defaultUserLevelManaged);
						setting.setSystemLevelAllowed(defaultSystemLevelManaged);
						
						// In the fallback, precedence is user, then user-managed, then
						// system-managed.
						if( defaultUserLevel )
						{
							setting.setApplySettingTo("User Level At Every Login");
						}
						else if( defaultUserLevelManaged )
						{
							setting.setApplySettingTo("User Level Enforced");
						}
						else if( defaultSystemLevelManaged )
						{
							setting.setApplySettingTo("System Level Enforced");
						}
					}
					
					if( settingDefinition.containsKey("pfm_range_list") )
					{
						setting.setValueList(new ArrayList<String>());
						
						for( Object value : settingDefinition.getArray("pfm_range_list") )
						{
							setting.getValueList().add(value.toString());
						}
					}
					
					if( settingDefinition.containsKey("pfm_range_min") )
					{
						setting.setRangeMin(settingDefinition.get("pfm_range_min").toString());
					}
					if( settingDefinition.containsKey("pfm_range_max") )
					{
						setting.setRangeMax(settingDefinition.get("pfm_range_max").toString());
					}
					
					if( settingDefinition.containsKey("pfm_repetition_min") )
					{
						setting.setRepititionMin(settingDefinition.getInteger("pfm_repetition_min")); 
					}
					if( settingDefinition.containsKey("pfm_repetition_max") )
					{
						setting.setRepititionMax(settingDefinition.getInteger("pfm_repetition_max")); 
					}
					
					if( settingDefinition.containsKey("pfm_upk_input_keys") )
					{
						setting.setInputKeyNames(new ArrayList<String>());
						
						for( Object value: settingDefinition.getArray("pfm_upk_input_keys") )
						{
							setting.getInputKeyNames().add(value.toString());
						}
					}
					
					if( settingDefinition.containsKey("pfm_upk_output_name") )
					{
						setting.setOutputKeyName(settingDefinition.get("pfm_upk_output_name").toString());
					}
					
					if( settingDefinition.containsKey("pfm_upk_output_replace") )
					{
						// Only the exact string "true" sets the flag; any other stringified value
						// clears it.
						setting.setReplaceUserPreferences(settingDefinition.get("pfm_upk_output_replace").toString().equals("true"));
					}
					
					if( settingDefinition.containsKey("pfm_remove_duplicates") )
					{
						setting.setRemoveDuplicates(settingDefinition.get("pfm_remove_duplicates").toString().equals("true"));
					}
					
					if( settingDefinition.containsKey("pfm_upk_output_type") )
					{
						// Dictionary output is chosen only when the type string is exactly
						// "dictionary".
						setting.setCreateAsDictionary(settingDefinition.get("pfm_upk_output_type").toString().equals("dictionary"));
					}
					
					// Children go through parseSettings, so union policies inside a nested level
					// are resolved against their siblings there. parseSubkey then folds each child
					// into this setting.
					if( settingDefinition.containsKey("pfm_subkeys") )
					{
						List<ManagedPreferenceSetting> subkeys = parseSettings(settingDefinition.getArray("pfm_subkeys"));
						
						for( ManagedPreferenceSetting s : subkeys )
						{
							parseSubkey(setting, s);
						}
					}
					
					// Only logs array-typed subkeys; it has no effect on the result.
					if( setting.getSubkeys() != null )
					{
						for( ManagedPreferenceSetting subkey : setting.getSubkeys() )
						{
							if( subkey.getKeyType().equals("array") )
							{
								jamfLog.debug("Found SUBKEY in " + setting.getKey() + ": " + subkey.getKeyType());
							}
						}
					}
					
					// This comparison is case-sensitive, unlike those in parseSubkey.
					if( setting.getKeyType().equals("union policy") )
					{
						for( String name : setting.getInputKeyNames() )
						{
							unionPolicies.put(name, setting);
						}
					}
					else
					{
						settings.add(setting);
					}
				}	
			}
		}
		catch( Exception e )
		{
			jamfLog.error("Exception parsing settings " + domain + ":", e);
		}
		
		// Each ordinary setting whose key is an input of a union policy takes that policy's output
		// name, dictionary flag and duplicate-removal flag. For example, a policy with input keys
		// A and B and output C gives both A and B outputKeyName C. Only settings at the same level
		// are matched.
		for( ManagedPreferenceSetting setting : settings )
		{
			if( unionPolicies.containsKey(setting.getKey()) )
			{
				ManagedPreferenceSetting unionPolicy = unionPolicies.get(setting.getKey());
				
				jamfLog.debug("Setting Union Policy Definitions for " + setting.getKey() + "/" + unionPolicy.getKey());
				
				setting.setUnionPolicy(true);
				setting.setOutputKeyName(unionPolicy.getOutputKeyName());
				setting.setCreateAsDictionary(unionPolicy.isCreateAsDictionary());
				setting.setRemoveDuplicates(unionPolicy.isRemoveDuplicates());
			}
		}
		
		return settings;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDomain() {
		return domain;
	}
	
	public String getImage()
	{
		return this.image;
	}
	
	public void setImage(String image)
	{
		this.image = image;
	}

	/**
	 * The image is always rederived here, so a null domain yields "null.png" through string
	 * concatenation.
	 */
	public void setDomain(String domain) {
		this.domain = domain;
		
		setImage(domain + ".png");
	}

	public Double getVersion() {
		return version;
	}

	public void setVersion(Double version) {
		this.version = version;
	}
	
	/**
	 * Returns getCopy of the first setting whose key matches exactly, or null when none matches.
	 */
	public ManagedPreferenceSetting getSetting(String key)
	{
		for( ManagedPreferenceSetting setting : this.settings )
		{
			if( setting.getKey().equals(key) )
			{
				return setting.getCopy();
			}
		}
		
		return null;
	}
	
	public List<ManagedPreferenceSetting> getSettings() {
		List<ManagedPreferenceSetting> matches = new ArrayList<ManagedPreferenceSetting>();
		
		for( ManagedPreferenceSetting setting : this.settings )
		{
			matches.add(setting.getCopy());
		}
		
		return matches;
	}
	
	/**
	 * Matches the stored applySettingTo label exactly, for example "User Level Enforced".
	 */
	public List<ManagedPreferenceSetting> getSettings(String applyToLevel) {
		List<ManagedPreferenceSetting> matches = new ArrayList<ManagedPreferenceSetting>();
		
		for( ManagedPreferenceSetting setting : this.settings )
		{
			if( setting.getApplySettingTo().equals(applyToLevel) )
			{
				matches.add(setting.getCopy());
			}
		}
		
		return matches;
	}
	
	/**
	 * Object.clone copies fields shallowly, so the copy shares the same settings list with the
	 * original. The method returns null only if clone throws.
	 */
	public ManagedPreferenceDomain getCopy()
    {
    	ManagedPreferenceDomain o = null;
        try
		{
            // call clone in Object.
            o = (ManagedPreferenceDomain) this.clone();
        } catch(CloneNotSupportedException e)
        {
            jamfLog.error("ManagedPreferenceSetting CloneNotSupportedException " + e, e);
        }
        return o;
    }
}
