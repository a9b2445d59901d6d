/*
 * Turns a managed-preference profile stored as a property-list string into a flat list of
 * ManagedPreferenceSetting objects, and writes that list back out as a property-list document
 * filtered by scope. initFromDSCLImportableXML walks domains and keys and fills settings from a
 * manifest template when ManagedPreferenceProfileHelper has one; parseArray and parseDict then
 * recurse into nested values and subkeys. toXML, getDomains and isApplicableForScope all share
 * getAcceptableLevels to decide which application levels count for a "user", "computer" or null
 * (everything) scope. The set_* methods apply API field pairs, returning an empty string on
 * success or the first error message, while create, read, update and delete hand off to a new
 * helper.
 */
package com.pelreren.jss.objects.managedpreferenceprofile;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.JAXBPlistParser;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Holds the profile's identity, enabled flag and mutable settings list; persistence and manifest
 * lookup go through ManagedPreferenceProfileHelper, and scope targets are a fixed class-wide list.
 */
public class ManagedPreferenceProfile extends DeployableObject implements Cloneable {
    private static Logger jamfLog = Logger.getLogger(ManagedPreferenceProfile.class);
    private static final String DEPLOYMENT_TABLE = "managed_preference_profile_deployment";

    /**
     * Stays -1 until the ResultSet constructor or setID assigns a value.
     */
    private int id=-1;
    private String name = "";
    private String description = "";
    boolean enabled = true;

    /**
     * Top-level settings only; nested values live in each setting's subkeys. getSettings returns
     * this same list, so callers that add to or clear it change the profile directly.
     */
    private List<ManagedPreferenceSetting> settings = new ArrayList<ManagedPreferenceSetting>();

    /**
     * Running counter used only while setIndexes numbers the setting tree; setIndexes resets it to
     * 0 first.
     */
    int currentIndex = 0;

    /**
     * Both constructors call this after super(), so every instance gets the same privilege names
     * and is marked site-aware.
     */
    @Override
    protected void init() {
        privilegeCreate = "Create Managed Preference Profiles";
        privilegeRead = "Read Managed Preference Profiles";
        privilegeUpdate = "Update Managed Preference Profiles";
        privilegeDelete = "Delete Managed Preference Profiles";

        siteAware = true;
        this.humanReadableName = "Managed Preference Profile";
        this.humanReadableNamePlural = "Managed Preference Profiles";
    }

    @SuppressWarnings("unused")
    public ManagedPreferenceProfile() {
        super();
        init();
    }

    @SuppressWarnings("unused")
    public ManagedPreferenceProfile(ResultSet rs) throws SQLException {
        super();
        init();
        this.id = rs.getInt("managed_preference_profile_id");
        this.name = rs.getString("display_name");
        this.description = rs.getString("description");
        this.enabled = rs.getInt("enabled") == 1;
        
        this.initFromDSCLImportableXML(rs.getString("setting"));
    }

    /**
     * Expects a top-level dict whose keys are domains, each mapping to a dict of keys, and each
     * key dict holding "state", an optional "state_metadata" and "value". Parsed settings are
     * appended to the existing list, which is never cleared here. A JAXBException is logged and
     * ends parsing, but settings already appended stay in place; other runtime exceptions are not
     * caught here.
     */
    public void initFromDSCLImportableXML(String xmlCore){
        ByteArrayInputStream in = new ByteArrayInputStream(xmlCore.getBytes(EncodingUtils.DEFAULT_CHARSET));
        try {
            Plist plist = JAXBPlistParser.load(in);

            for (String domain : plist.getDict().keySet()) {
                Dict domainData = plist.getDict().getDict(domain);

                jamfLog.debug("Parsing domain: " + domain);

                //Find the MCXManifest if possible.
                ManagedPreferenceDomain templateDomain = ManagedPreferenceProfileHelper.getMCXManifestByDomain(domain);

                if(templateDomain != null){
                    jamfLog.debug("\tFound template for domain: " + domain);

                    for (String key : domainData.keySet()) {
                        Dict keyData = domainData.getDict(key);

                        //Look for the key
                        ManagedPreferenceSetting setting = templateDomain.getSetting(key);

                        if(setting != null){
                            //Exists already, so just set what we want to
                            String applySettingToMetadata = null;
                            if(keyData.get("state_metadata") != null){
                                applySettingToMetadata = keyData.get("state_metadata").toString();
                            }
                            // A key dict without "state" makes toString throw a
                            // NullPointerException, which only the caller can handle.
                            setting.setApplySettingToFromPlist(keyData.get("state").toString(), applySettingToMetadata);

                            // Clears the template's values so parsed values replace them instead
                            // of adding to them.
                            setting.clearValues();
                            Object value = keyData.get("value");
                            if(value instanceof Array){
                                jamfLog.debug("\tParsing Array!");
                                parseArray(setting, (Array)value);
                            }
                            else if(value instanceof Dict){
                                jamfLog.debug("\tParsing Dict!");
                                parseDict(setting, (Dict)value);
                            }
                            else if(setting.getKeyType().equals("data")){
                                try {
                                    byte[] data = keyData.getData("value");
                                    setting.setValue(new String(EncodingUtils.base64Encode(data)));
                                } catch (Exception e) {
                                    jamfLog.debug("Could not parse data: " + keyData.get("value").toString() + "\nException: ", e);
                                }
                            }
                            else{
                                setting.setValue(keyData.get("value").toString());
                            }
                        }
                        else{
                            //Does not exist, so create it and get as much info as we know
                            setting = new ManagedPreferenceSetting();

                            String applySettingToMetadata = null;
                            if(keyData.get("state_metadata") != null){
                                applySettingToMetadata = keyData.get("state_metadata").toString();
                            }
                            setting.setApplySettingToFromPlist(keyData.get("state").toString(), applySettingToMetadata);

                            setting.grantAllLevels();
                            setting.setDomain(domain);
                            setting.setKey(key);

                            Object value = keyData.get("value");
                            if(value instanceof Array){
                                jamfLog.debug("\tParsing Array!");
                                setting.setKeyType("array");
                                parseArray(setting, (Array)value);
                            }
                            else if(value instanceof Dict){
                                jamfLog.debug("\tParsing Dict!");
                                setting.setKeyType("dictionary");
                                parseDict(setting, (Dict)value);
                            }
                            else{
                                // Scalar values fall through to here; the Class overload of
                                // setKeyType maps the parsed value's class to a type.
                                setting.setKeyType(value.getClass());
                                setting.setValue(keyData.get("value").toString());
                            }
                        }

                        // Added on every path, including when a data value could not be read.
                        this.settings.add(setting);
                    }
                }
                else{
                    //Cannot find the MCXManifest, so we cannot fill it in.
                    for (String key : domainData.keySet()) {
                        Dict keyData = domainData.getDict(key);

                        //Create a new setting and leave the title blank, we'll still have the domain, key, settings, and values
                        ManagedPreferenceSetting setting = new ManagedPreferenceSetting();

                        String applySettingToMetadata = null;
                        if(keyData.get("state_metadata") != null){
                            applySettingToMetadata = keyData.get("state_metadata").toString();
                        }
                        setting.setApplySettingToFromPlist(keyData.get("state").toString(), applySettingToMetadata);
                        setting.grantAllLevels();
                        setting.setDomain(domain);
                        setting.setKey(key);

                        Object value = keyData.get("value");
                        if(value instanceof Array){
                            jamfLog.debug("\tParsing Array!");
                            setting.setKeyType("array");
                            parseArray(setting, (Array)value);
                        }
                        else if(value instanceof Dict){
                            jamfLog.debug("\tParsing Dict!");
                            setting.setKeyType("dictionary");
                            parseDict(setting, (Dict)value);
                        }
                        else{
                            setting.setKeyType(value.getClass());
                            setting.setValue(keyData.get("value").toString());
                        }

                        this.settings.add(setting);
                    }
                }
            }
        } catch (JAXBException e) {
            jamfLog.error("JAXBException: ", e);
        }
    }

    /**
     * Fills the subkeys of a setting from a plist dict by matching each dict key to a subkey of
     * the same name, recursing for nested arrays and dicts. Values can only land where the setting
     * already defines a subkey; keys with no match are logged and dropped.
     */
    public static void parseDict(ManagedPreferenceSetting setting, Dict dict){
        for (String key : dict.keySet()) {

            jamfLog.debug("\t\tFound key in Dict: " + key + "=" + dict.get(key));

            ManagedPreferenceSetting subkey = setting.getSubkeyByKeyName(key);
            if(subkey != null){
                Object o = dict.get(key);
                if(o instanceof Array){
                    parseArray(subkey, (Array)o);
                }
                else if(o instanceof Dict){
                    parseDict(subkey, (Dict)o);
                }
                else{
                    //data and alias values are stored base64-encoded
                    if(subkey.getKeyType().equals("data") || subkey.getKeyType().equals("alias")){
                        try{
                            byte[] data = dict.getData(key);
                            subkey.setValue(new String(EncodingUtils.base64Encode(data)));
                        } catch (Exception e) {
                            jamfLog.debug("Could not parse data: " + o.toString() + "\nException: ", e);
                        }
                    }
                    else{
                        subkey.setValue(o.toString());
                    }
                }
            }
            else{
                //Without a matching subkey we cannot read in the data, so it is skipped.
                jamfLog.debug("\tCould not key in subkeys!: " + key);
            }
        }
    }

    /**
     * Maps array element i to subkey i when the element is a dict or an array, and appends scalar
     * elements as strings to the setting's own values list. A dict or array element therefore
     * needs subkeys to exist: it is parsed into getSubkeys().get(i).
     */
    public static void parseArray(ManagedPreferenceSetting setting, Array array){
        jamfLog.debug("Parsing array for " + setting.getKey());

        // Logging only: lists the subkeys present before any are added.
        if(setting.getSubkeys() != null){
            for(ManagedPreferenceSetting subkey : setting.getSubkeys()){
                jamfLog.debug("\t\tSubkey in setting:" + subkey.getKey());
            }
        }

        //Check to make sure this setting has all the subkeys it needs.
        //Subkeys are stored separately from regular values so there are a few things
        //we need to make sure we do to make it work out.
        if(setting.getSubkeys() != null && setting.getSubkeys().size() > 0){
            //If there are subkeys, we need to make enough clones.
            ManagedPreferenceSetting settingToClone = setting.getSubkeys().get(0).getCopy();
            
            // Only grows the list: when the array is shorter than the existing subkeys, the extra
            // subkeys are kept unchanged.
            while(setting.getSubkeys().size() < array.size()){
                setting.addSubkey(settingToClone.getCopy());
            }
        }

        for (int i = 0; i < array.size(); i++) {
            Object o = array.get(i);
            if(o instanceof Array){
                parseArray(setting.getSubkeys().get(i), (Array)o);
            }
            else if(o instanceof Dict){
                parseDict(setting.getSubkeys().get(i), (Dict)o);
            }
            else{
                // Scalars go to the values list, not to subkeys, so a mixed array splits across
                // the two.
                setting.getValues().add(o.toString());
            }
        }
    }
    
    /**
     * Each CRUD call uses a fresh helper; nothing is cached on this object between calls.
     */
    @Override
    public boolean create(Account user){
        return new ManagedPreferenceProfileHelper().create(this, user);
    }
    
    @Override
    public CRUDObject read(Account user) {
        // Loads by this object's ID and returns the loaded object; this instance's fields are not
        // updated.
        return new ManagedPreferenceProfileHelper().read(getID(), user);
    }
    
    @Override
    public boolean update(Account user){
        return new ManagedPreferenceProfileHelper().update(this, user);
    }
    
    @Override
    public boolean delete(Account user){
        return new ManagedPreferenceProfileHelper().delete(this, user);
    }
    
    @Override
    public int getID(){
        return id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MANAGED_PREFERENCE_PROFILE;
    }

    @Override
    public String getName(){ return name; }

    @Override
    public void setID(int id){
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @SuppressWarnings("unused")
    public String getDescription(){
        return description;
    }

    @SuppressWarnings("unused")
    public void setDescription(String description){
        this.description = description;
    }

    @SuppressWarnings("unused")
    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public List<ManagedPreferenceSetting> getSettings(){
        return settings;
    }

    /**
     * Looks a setting up by the number setIndexes gave it; the numbers mean nothing until
     * setIndexes has run over the current tree, and the lookup returns null when no setting
     * matches.
     */
    public ManagedPreferenceSetting getSetting(int index){
        return getSetting(settings, index);
    }

    /**
     * Depth-first search: a setting is checked before its subkeys, matching the order setIndexes
     * numbers them, so the first hit is returned.
     */
    public ManagedPreferenceSetting getSetting(List<ManagedPreferenceSetting> settings, int index){
        for(ManagedPreferenceSetting s : settings){
            if(s.getIndex() == index){
                return s;
            }
            else if(s.getSubkeys() != null){
                ManagedPreferenceSetting returnS = getSetting(s.getSubkeys(), index);
                if(returnS != null){
                    return returnS;
                }
            }
        }
        return null;
    }

    public void setSettings(List<ManagedPreferenceSetting> settings) {
        this.settings = settings;
    }

    /**
     * Numbers every setting and subkey in pre-order. Example: settings A with subkeys A1 and A2,
     * then B, get A=0, A1=1, A2=2 and B=3.
     */
    public void setIndexes(){
        currentIndex = 0;
        for(ManagedPreferenceSetting s : settings){
            setIndexForSetting(s);
        }
    }

    private void setIndexForSetting(ManagedPreferenceSetting s){
        s.setIndex(currentIndex);
        currentIndex++;
        if(s.getSubkeys() != null){
            for(ManagedPreferenceSetting ps : s.getSubkeys()){
                setIndexForSetting(ps);
            }
        }
    }
    
    /**
     * Matches top-level settings by exact domain; subkeys are not searched.
     */
    public List<ManagedPreferenceSetting> getSettings(String domain){
        List<ManagedPreferenceSetting> matches = new ArrayList<ManagedPreferenceSetting>();
        
        for(int i = 0; i < settings.size(); i++){
            ManagedPreferenceSetting setting = settings.get(i);
            if(setting.getDomain().equals(domain)){
                matches.add(setting);
            }
        }
        
        return matches;
    }
    
    /**
     * Both domain and application level must match exactly, including case.
     */
    public List<ManagedPreferenceSetting> getSettings(String domain, String applyToLevel ){
        List<ManagedPreferenceSetting> matches = new ArrayList<ManagedPreferenceSetting>();
        
        for(int i = 0; i < settings.size(); i++){
            ManagedPreferenceSetting setting = settings.get(i);
            if(setting.getDomain().equals(domain) && setting.getApplySettingTo().equals(applyToLevel)){
                matches.add(setting);
            }
        }
        
        return matches;
    }
    
    /**
     * Returns the manifest's settings whose key is not yet used by a top-level setting of that
     * domain in this profile, compared by key name only.
     */
    public List<ManagedPreferenceSetting> getAvailableSettings(ManagedPreferenceDomain domain){
        List<ManagedPreferenceSetting> existingSettings = getSettings(domain.getDomain());
        List<ManagedPreferenceSetting> available = new ArrayList<ManagedPreferenceSetting>();
        
        for(ManagedPreferenceSetting setting : domain.getSettings()){
            boolean found = false;
            for(ManagedPreferenceSetting existing : existingSettings){
                if(existing.getKey().equals(setting.getKey())){
                    found = true;
                    break;
                }
            }
            if(!found){
                available.add(setting);
            }
        }
        
        return available;
    }
    
    /**
     * A domain is included if any of its settings has a blank level or a level allowed for the
     * scope. Duplicates collapse because this is a set, and iteration order is not defined.
     */
    public Set<String> getDomains(String scope){
        Set<String> acceptableLevels = getAcceptableLevels(scope);
        
        Set<String> domains = new HashSet<String>();
        for(ManagedPreferenceSetting setting : settings){
            String applyTo = setting.getApplySettingTo();
            if(StringUtils.isBlank(applyTo)|| acceptableLevels.contains(applyTo)){
                domains.add(setting.getDomain());
            }
        }
        return domains;
    }
    
    public Set<String> getDomains(){
        Set<String> domains = new HashSet<String>();
        for(ManagedPreferenceSetting setting : settings){
               domains.add(setting.getDomain());
        }
        return domains;
    }

    /**
     * Scope matching ignores case. A null scope allows all five levels, "user" allows the three
     * user levels, "computer" allows the system level, and any scope, even an unrecognized one,
     * allows "Make This Preference Unmanaged".
     */
    private Set<String> getAcceptableLevels(String scope){
        Set<String> acceptableLevels = new HashSet<String>();
        
        if(scope == null || scope.equalsIgnoreCase("user")){
            acceptableLevels.add("User Level Enforced");
            acceptableLevels.add("User Level At Every Login");
            acceptableLevels.add("User Level At Next Login Only");
        }
        if(scope == null || scope.equalsIgnoreCase("computer")){
            acceptableLevels.add("System Level Enforced");
        }
        acceptableLevels.add("Make This Preference Unmanaged");
        return acceptableLevels;
    }

    @Override
    protected boolean isInScope(ComputerShell computer, String username){
        return this.isApplicableForScope(StringUtils.isNotBlank(username) ? "user" : "computer");
    }
    
    /**
     * True when some setting in an included domain has an allowed level. A blank level gets the
     * domain included but does not itself count. Example: with only a "System Level Enforced"
     * setting, "user" scope excludes its domain and yields false.
     */
    public boolean isApplicableForScope(String scope){
        Set<String> acceptableLevels = getAcceptableLevels(scope);
        
        for(String domain : getDomains(scope)){
            List<ManagedPreferenceSetting> settings = getSettings(domain);

            for(ManagedPreferenceSetting setting : settings){
                if(acceptableLevels.contains(setting.getApplySettingTo())){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Builds a plist with one dict per domain and, inside it, one dict per key holding state,
     * optional metadata, optional union policy and value. A null scope exports every known-type
     * setting along with its metadata. Errors from the parser or transformer return an empty
     * string.
     */
    public String toXML(String scope){
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            
            Element root = doc.createElement("plist");
            root.setAttribute("version", "1.0");
            doc.appendChild(root);
            
            Element rootDict = doc.createElement("dict");
            root.appendChild(rootDict);

            Set<String> acceptableLevels = getAcceptableLevels(scope);
            
            for(String domain : getDomains(scope)){
                List<ManagedPreferenceSetting> settings = getSettings(domain);
                
                // A null scope accepts every domain up front; otherwise at least one setting must
                // have an allowed level.
                boolean isAcceptable = scope == null;
                boolean isKnownType = false;

                for(ManagedPreferenceSetting setting : settings){
                    if(acceptableLevels.contains(setting.getApplySettingTo())){
                        isAcceptable = true;
                    }
                    if(setting.isKnownType()){
                        isKnownType = true;
                    }
                }
                
                // A domain is written only if it has at least one setting of a known type and
                // passes the scope check; a domain with no known types is logged and skipped
                // entirely.
                if(isKnownType && isAcceptable){
                    appendKey(domain, doc, rootDict);
                    
                    Element domainDict = doc.createElement("dict");
                    rootDict.appendChild(domainDict);
                    
                    for(ManagedPreferenceSetting setting : settings){
                        // Known-type settings outside the scope are skipped silently; unknown
                        // types are logged in the else branch whatever their level.
                        if((scope == null || acceptableLevels.contains(setting.getApplySettingTo())) && setting.isKnownType()){
                            appendKey(setting.getKey(), doc, domainDict);

                            Element keyDict = doc.createElement("dict");
                            domainDict.appendChild(keyDict);

                            appendKey("state", doc, keyDict);
                            appendValue(setting.getApplySettingToMCX(), "string", doc, keyDict);
                            // Metadata is written only for the full export (null scope), and only
                            // when it is non-empty.
                            if(scope == null && !setting.getApplySettingToMetadata().isEmpty()){
                                appendKey("state_metadata", doc, keyDict);
                                appendValue(setting.getApplySettingToMetadata(), "string", doc, keyDict);
                            }

                            // The union-policy dict lists two input key names, the key with a
                            // suffix and the key itself, then the output key name and the
                            // remove-duplicates flag, plus the union-as-dictionary flag only when
                            // it is set.
                            if(setting.isUnionPolicy()){
                                appendKey("upk", doc, keyDict);

                                Element unionPolicyDict = doc.createElement("dict");
                                keyDict.appendChild(unionPolicyDict);

                                appendKey("mcx_input_key_names", doc, unionPolicyDict);
                                Element inputKeyNamesArray = doc.createElement("array");
                                unionPolicyDict.appendChild(inputKeyNamesArray);
                                appendValue(setting.getKey() + "-jamf", "string", doc, inputKeyNamesArray);
                                appendValue(setting.getKey(), "string", doc, inputKeyNamesArray);

                                appendKey("mcx_output_key_name", doc, unionPolicyDict);
                                appendValue(setting.getOutputKeyName(), "string", doc, unionPolicyDict);

                                appendKey("mcx_remove_duplicates", doc, unionPolicyDict);
                                // Concatenating the boolean gives an element named "true" or
                                // "false", the empty-element form that plist uses for booleans.
                                unionPolicyDict.appendChild(doc.createElement(""+setting.isRemoveDuplicates()));

                                if(setting.isCreateAsDictionary()){
                                    appendKey("mcx_union_as_dictionary", doc, unionPolicyDict);
                                    unionPolicyDict.appendChild(doc.createElement("true"));
                                }
                            }

                            // The setting builds its own value element, so the type-specific
                            // encoding is left to ManagedPreferenceSetting.
                            appendKey("value", doc, keyDict);
                            keyDict.appendChild(setting.toXMLElement(doc));
                        }
                        else if(!setting.isKnownType()){
                            jamfLog.error("[MCX_MIGRATION] - MCX Setting Key " + setting.getKey() + " was invalid and could not be exported.");
                        }
                    }
                }
                else {
                    if(!isKnownType){
                        jamfLog.error("[MCX_MIGRATION] - MCX Setting domain " + domain + " did not contain any known keys and will not be exported.");
                    }
                }
            }
            
            //get the XML
            TransformerFactory transfac = TransformerFactory.newInstance();
            // Serializes as UTF-8 with an XML declaration and the property-list DOCTYPE, indented
            // four spaces.
            Transformer trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            trans.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC,
                    "-//Apple//DTD PLIST 1.0//EN");
            trans.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
                    "http://www.apple.com/DTDs/PropertyList-1.0.dtd");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            
            // Unsupported output properties qualified with a namespace are ignored rather than
            // rejected, so both indent-amount names can be set whatever transformer is in use.
            trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount",
                    "4");
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            
            //create string from xml tree
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            return sw.toString();
            
        } catch (TransformerException e) {
            jamfLog.error("Error Creating MCX Profile XML: " + e, e);
        } catch (ParserConfigurationException e) {
            jamfLog.error("Error Creating MCX Profile XML: " + e, e);
		}
        // Reached only after a caught error; set_general and set_managed_preference_profile report
        // a blank result as "Problem with plist".
        return "";
    }
    
    /**
     * Writes nothing for a null or empty key name.
     */
    protected static void appendKey(String value, Document doc, Node dict){
        if (value != null && !value.equals("")) {
            Element keyElement = doc.createElement("key");
            Text valueText = doc.createTextNode(value);
            keyElement.appendChild(valueText);
            dict.appendChild(keyElement);
        }
    }
    
    /**
     * The element is named after the type, for example "string"; a null or empty value produces an
     * empty element, and a null or empty type writes nothing.
     */
    private static void appendValue(String value, String type, Document doc, Node dict){
        if (type != null && !type.equals("")) {
            Element keyElement = doc.createElement(type);
            
            if (value != null && !value.equals("")) {
                Text valueText = doc.createTextNode(value);
                keyElement.appendChild(valueText);
            }
            
            dict.appendChild(keyElement);
        }
    }
    
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem,
            FileUploadListener.FileUploadStats fileUploadInformation,
            Map<String, String> parameters)
    {
        // Accepts only file names ending in ".manifest", case-sensitive. The manifest must yield
        // at least one setting before it is stored under its domain; the session then records that
        // domain as the last side tab, and the page is told to resubmit its form.
        if(fileItem.getName().endsWith(".manifest")){
            ManagedPreferenceDomain domain = new ManagedPreferenceDomain(fileItem.get());
            if(domain.getSettings().isEmpty()){
                fileUploadInformation.setErrorMessage("No settings were found");
            }
            else{
                ManagedPreferenceProfileHelper.storeManifest(fileItem, domain.getDomain());
                fileUploadInformation.getSession().setAttribute("lastSideTab", domain.getDomain());
                fileUploadInformation.setRunJavaScriptWhenDone("submitFormAsIs");
            }
        }
        else {
            fileUploadInformation.setErrorMessage("The file must have a .manifest extension");
        }
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // The new list holds the same setting objects, so adding to or removing from the copy's
        // list leaves the original alone, but editing a setting through either one changes both.
        ManagedPreferenceProfile mpp = (ManagedPreferenceProfile) super.clone();
        mpp.settings = new ArrayList<ManagedPreferenceSetting>(settings);
        
        return mpp;
    }
    
    //Retrieve the description of the object(s)
    @Override
    public String getObjectDescription(boolean html){
        ObjectDescriptionWriter desc = new ObjectDescriptionWriter(html);
        
        desc.addAttribute("ID", id);
        desc.addAttribute("Name", this.getName(), false);
        desc.addAttribute("Enabled", enabled);

        desc.addAttribute("Site", this.getSite());

        List<String> settingsList = new ArrayList<String>();

        for(ManagedPreferenceSetting s : this.getSettings()){
            settingsList.add(s.getDomain() + " " + s.getKey() + "  '" + s.getValue() + "'");
        }

        desc.addAttribute("Settings", settingsList);
        
        return desc.toString();
    }

    @Override
    public ManagedPreferenceProfile getCopy(){
        // Returns null instead of throwing when cloning is refused, so callers must check for
        // null.
        try{
            return (ManagedPreferenceProfile)this.clone();
        }
        catch(CloneNotSupportedException e){
            return null;
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //APIOBJECT STUFF

    APIScopeSiteUtils dsu = new APIScopeSiteUtils();
    /**
     * Replaces whatever comes before the plist element in API input (see addHeader).
     */
    private static final String plistHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">";

    /**
     * Applies fields in order and stops at the first non-empty result, which is the error text; an
     * exception, including a wrong value shape, becomes a generic message. Because
     * initFromDSCLImportableXML only logs a JAXBException, the plist is first parsed here on its
     * own so that malformed input throws and is reported. The parsed settings are appended to any
     * the profile already has.
     */
    public String set_managed_preference_profile(List<XMLObjectPair> fields) {
        String worked = "";
        for(XMLObjectPair field : fields){
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try{
                if("general".equals(fieldName)){
                    worked = set_general((List<XMLObjectPair>) fieldValue);
                }
                else if("scope".equals(fieldName)){
                    worked = dsu.set_scope(this, (List<XMLObjectPair>) fieldValue);
                }
                else if("settings".equals(fieldName)){
                    //settings are ignored here
                }
                else if("plist".equals(fieldName)){
                    String plist = (String)fieldValue;
                    if(StringUtils.isNotBlank(plist))
                    {
                        JAXBPlistParser.load(new ByteArrayInputStream(addHeader(plist).getBytes(EncodingUtils.DEFAULT_CHARSET)));
                        initFromDSCLImportableXML(addHeader(plist));
                        worked = StringUtils.isNotBlank(this.toXML(null))?"":"Problem with plist";
                    }
                }
                if(StringUtils.isNotBlank(worked)){
                    break;
                }
            }
            catch(Exception e){
                worked = "Problem with managed_preference_profile";
            }
        }
        return worked;
    }

    //make sure the plist has the correct headers
    private String addHeader(String plist){
        int pos = plist.indexOf("<plist");
        if(pos > 0){
            plist = plistHeader + plist.substring(pos);
        }
        return plist;
    }

    /**
     * Same rules as set_managed_preference_profile: the first error ends the loop and exceptions
     * become "Problem with general". An "id" field is ignored, and enabled becomes true only for
     * "true" in any case, with every other value giving false.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for(XMLObjectPair field : fields){
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try{
                if("id".equals(fieldName)){
                    //no op
                }
                else if("name".equals(fieldName)){
                    setName((String)fieldValue);
                }
                else if("enabled".equals(fieldName)){
                    setEnabled("true".equalsIgnoreCase((String) fieldValue));
                }
                else if("plist".equals(fieldName)){
                    String plist = (String)fieldValue;
                    if(StringUtils.isNotBlank(plist))
                    {
                        JAXBPlistParser.load(new ByteArrayInputStream(addHeader(plist).getBytes(EncodingUtils.DEFAULT_CHARSET)));
                        initFromDSCLImportableXML(addHeader(plist));
                        worked = StringUtils.isNotBlank(this.toXML(null))?"":"Problem with plist";
                    }
                }
                else if("site".equals(fieldName)){
                    worked = new APIScopeSiteUtils().set_site(this, (List<XMLObjectPair>) fieldValue);
                }
                if(StringUtils.isNotBlank(worked)){
                    break;
                }
            }
            catch(Exception e){
                worked = "Problem with general";
            }
        }
        return worked;
    }

    /**
     * Clears the settings before reading any entries, so they stay cleared, or only partly
     * rebuilt, if a later entry fails.
     */
    public String set_settings(List<XMLObjectPair> fields) {
        String worked = "";
        this.getSettings().clear();
        for(XMLObjectPair field : fields){
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try{
                if("managed_preference".equals(fieldName)){
                    //Add it in
                    worked = set_managed_preference((List<XMLObjectPair>) fieldValue);
                }
                if(StringUtils.isNotBlank(worked)){
                    break;
                }
            }
            catch(Exception e){
                worked = "Problem with settings";
            }
        }
        return worked;
    }

    /**
     * Returns the first top-level setting with both the domain and the key equal, skipping
     * settings whose domain or key is null; subkeys are not searched.
     */
    public ManagedPreferenceSetting getSettingForDomainAndKey(String domain, String key) {
        for (ManagedPreferenceSetting setting : getSettings()) {
            if(setting.getDomain() != null && setting.getDomain().equals(domain) && setting.getKey() != null && setting.getKey().equals(key)) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Gathers the name and domain first, then looks up the manifest. The domain takes precedence,
     * and the name is used only when the domain is blank. The added setting carries only the
     * manifest's title and domain, with no key or values.
     */
    public String set_managed_preference(List<XMLObjectPair> fields) {
        String worked = "";
        String name = "";
        String domain = "";

        for(XMLObjectPair field : fields){
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try{
                if("id".equals(fieldName)){
                    //no op
                }
                else if("name".equals(fieldName)){
                    name = (String)fieldValue;
                }
                else if("domain".equals(fieldName)){
                    domain = (String)fieldValue;
                }
                if(StringUtils.isNotBlank(worked)){
                    break;
                }
            }
            catch(Exception e){
                worked = "Problem with managed_preference";
            }
        }
        // A manifest must exist for the domain; otherwise nothing is added and an error naming the
        // domain is returned.
        if(StringUtils.isNotBlank(domain)){
            ManagedPreferenceDomain mpd = ManagedPreferenceProfileHelper.getMCXManifestByDomain(domain);
            if(mpd != null){
                ManagedPreferenceSetting mps = new ManagedPreferenceSetting();
                mps.setTitle(mpd.getName());
                mps.setDomain(mpd.getDomain());
                getSettings().add(mps);
            }
            else{
                worked = "Problem with setting: Could not match domain " + domain;
            }
        }
        else if(StringUtils.isNotBlank(name)){
            ManagedPreferenceDomain mpd = ManagedPreferenceProfileHelper.getMCXManifestByTitle(name);
            if(mpd != null){
                ManagedPreferenceSetting mps = new ManagedPreferenceSetting();
                mps.setTitle(mpd.getName());
                mps.setDomain(mpd.getDomain());
                getSettings().add(mps);
            }
            else {
                worked = "Problem with setting: Could not match " + name;
            }
        }
        else {
            worked = "Either domain or title must be specified for a setting";
        }
        return worked;
    }

    @Override
    public String getDeploymentTable(){
        return DEPLOYMENT_TABLE;
    }

    /**
     * Shared by all instances and unmodifiable. It is filled once when the class loads, and
     * refreshTargets swaps in a new list with the same seven entries.
     */
    private static List<ScopeTargets> targets;

    static{
        refreshTargetsStatic();
    }

    @Override
    public List<ScopeTargets> getTargets(){
        return targets;
    }

    @Override
    public void refreshTargets(){
        refreshTargetsStatic();
    }

    private static void refreshTargetsStatic(){
        List<ScopeTargets> tmpList = new ArrayList<>();
        tmpList.add(ScopeTargets.Computers);
        tmpList.add(ScopeTargets.Buildings);
        tmpList.add(ScopeTargets.Departments);
        tmpList.add(ScopeTargets.ComputerGroups);
        tmpList.add(ScopeTargets.LDAPUsernames);
        tmpList.add(ScopeTargets.LDAPUserGroups);
        tmpList.add(ScopeTargets.NetworkSegments);
        targets = Collections.unmodifiableList(tmpList);
    }
}
