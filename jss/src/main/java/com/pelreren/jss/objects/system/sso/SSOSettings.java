/*
 * Holds the single sign-on configuration as a CRUD object: enable flags, provider identity, SAML
 * entity ID, IdP URL or uploaded federation metadata, session timeout, group mapping and the
 * active keystore, plus a cache of keystores keyed by setup type. Instances are built empty, from
 * a database row, or from another instance while holding that instance's lock. Persistence goes
 * through a new SSOSettingsHelper on each call. Most setters and uploadFile take the shared
 * ReentrantLock, while getters read fields without it. Uploaded keystores go only into the cache;
 * the active keystore changes only through setKeystore or construction.
 */
package com.pelreren.jss.objects.system.sso;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.StringUtils;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public class SSOSettings extends CRUDObject {
    /**
     * Claim URI used as the group attribute until a row or setter supplies another value.
     */
    public static final String DEFAULT_GROUP_ATTRIBUTE_NAME = "http://schemas.xmlsoap.org/claims/Group";
    public static final String EMPTY_ENTITY_ID = "none";
    /**
     * Boolean.parseBoolean("false") yields false, so every enable flag starts off.
     */
    private boolean isEnabledEnrollment = Boolean.parseBoolean("false");
    private boolean isEnabledBypass = Boolean.parseBoolean("false");
    private boolean isEnabledJss = Boolean.parseBoolean("false");
    private boolean isEnabledOsx = Boolean.parseBoolean("false");
    private boolean isEnabledIdpSlo = Boolean.parseBoolean("false");
    private String providerName;
    /**
     * Default mapping used only by instances not built from a row; the row constructor overwrites
     * it.
     */
    private int nameIdMapping = 1;
    private String entityID = "";
    private int providerTypeID = 0;
    private String idpURL = "";
    private String metadataFileName = "";
    private String groupAttributeName = DEFAULT_GROUP_ATTRIBUTE_NAME;
    private String groupRdnKey = "";
    private SSOKeystore keystore;
    private byte[] federationMetadataFile = new byte[0];
    private SSOMetadataSource metadataSource = SSOMetadataSource.UNKNOWN;
    /**
     * New settings take the token timeout of the Other provider until a row or setter replaces it.
     */
    private int sessionTimeout = SSOProviders.Other.getDefaultTokenTimeout();
    /**
     * Guards writes to this instance; the copy constructor takes the source's lock, not its own.
     */
    private final Lock lock = new ReentrantLock();
    private String otherProviderTypeName = "";
    /**
     * One keystore per setup type; entries are always new SSOKeystore instances, never the
     * caller's object, and the concurrent map lets getKeystoreFromCache work without the lock.
     */
    private final Map<SSOKeystoreSetupType, SSOKeystore> keystoreCache = new ConcurrentHashMap<SSOKeystoreSetupType, SSOKeystore>();

    /**
     * Create and delete privileges are empty strings; only read and update get named privileges.
     */
    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "Read SSO Settings";
        privilegeUpdate = "Update SSO Settings";
        privilegeDelete = "";
        humanReadableName = "Single Sign-On (SSO)";
        humanReadableNamePlural = "Single Sign-On (SSO)";
    }

    public SSOSettings() {
        init();
        keystore = new SSOKeystore();
    }

    /**
     * Integer flag columns count as true only when exactly 1, so 0, 2 or -1 all read as false; the
     * keystore is built from the same row.
     */
    public SSOSettings(ResultSet rs) throws SQLException {
        init();
        keystore = new SSOKeystore(rs);
        setEnabledJss(rs.getInt("is_enabled_jss") == 1);
        setEnabledBypass(rs.getInt("is_enabled_bypass") == 1);
        setEnabledOsx(rs.getInt("is_enabled_osx") == 1);
        setEnabledEnrollment(rs.getInt("is_enabled_enrollment") == 1);
        setProviderName(rs.getString("sso_providerName"));
        setProviderType(rs.getInt("sso_providerType"));
        setNameIdMapping(rs.getInt("nameId_mapping"));
        setEntityID(rs.getString("saml_entity_id"));
        setIdpURL(rs.getString("saml_idp_url"));
        setSessionTimeout(rs.getInt("saml_session_timeout"));
        setMetadataFileName(rs.getString("saml_federationMetadataFileName"));
        setEnabledIdpSingleLogout(rs.getInt("is_enabled_idp_slo") == 1);
        setGroupAttributeName(rs.getString("group_attribute_name"));
        setGroupRdnKey(rs.getString("group_rdn_key"));
        // Blob positions start at 1, so getBytes(1, length) reads the whole blob; a null blob
        // leaves the metadata as an empty array.
        Blob federationMetadataFileBlob = rs.getBlob("saml_federationMetadataFile");
        if (federationMetadataFileBlob != null) {
            setFederationMetadataFile(federationMetadataFileBlob.getBytes(1, (int) federationMetadataFileBlob.length()));
        }
        // A blank file name picks URL even when the URL is also blank; a file name with a blank
        // URL picks FILE; both filled leaves UNKNOWN. Example: name "idp.xml" and URL "" gives
        // FILE.
        if (StringUtils.isBlank(getMetadataFileName())) {
            metadataSource = SSOMetadataSource.URL;
        } else if (StringUtils.isBlank(getIdpURL())) {
            metadataSource = SSOMetadataSource.FILE;
        }
        // Seeds the cache with the row's keystore under its own setup type, so
        // getKeystoreFromCache returns it instead of creating an empty one.
        addKeystoreToCache(keystore);
    }

    /**
     * Copies every field while holding the source's lock, so source setters that take the lock
     * cannot interleave; keystores are rebuilt through new SSOKeystore instances and the metadata
     * bytes come through the copying getter.
     */
    public SSOSettings(SSOSettings settings) {
        init();
        try {
            settings.lock.lock();
            keystore = new SSOKeystore(settings.getKeystore());
            isEnabledJss = settings.isEnabledJss();
            isEnabledOsx = settings.isEnabledOsx();
            isEnabledBypass = settings.isEnabledBypass();
            isEnabledEnrollment = settings.isEnabledEnrollment();
            isEnabledIdpSlo = settings.isEnabledIdpSingleLogout();
            providerName = settings.getProviderName();
            entityID = settings.getEntityID();
            providerTypeID = settings.getProviderTypeID();
            nameIdMapping = settings.getNameIdMapping();
            idpURL = settings.getIdpURL();
            metadataFileName = settings.getMetadataFileName();
            federationMetadataFile = settings.getFederationMetadataFile();
            metadataSource = settings.getMetadataSource();
            sessionTimeout = settings.getSessionTimeout();
            otherProviderTypeName = settings.getOtherProviderTypeName();
            groupAttributeName = settings.getGroupAttributeName();
            groupRdnKey = settings.getGroupRdnKey();
            for (Map.Entry<SSOKeystoreSetupType, SSOKeystore> keystoreEntry : settings.keystoreCache.entrySet()) {
                keystoreCache.put(keystoreEntry.getKey(), new SSOKeystore(keystoreEntry.getValue()));
            }
        } finally {
            settings.lock.unlock();
        }
    }

    @Override
    public String getPrivilegeRead() {
        return privilegeRead;
    }

    @Override
    public String getPrivilegeUpdate() {
        return privilegeUpdate;
    }

    /**
     * Always 0, and setID and setName ignore their input, so read asks the helper for ID 0.
     */
    @Override
    public int getID() {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int id) {
    }

    @Override
    public void setName(String name) {
    }

    /**
     * Each CRUD call builds a fresh helper and passes this object with the acting account.
     */
    @Override
    public boolean create(Account user) {
        return new SSOSettingsHelper().create(this, user);
    }

    @Override
    public CRUDObject read(Account user) {
        return new SSOSettingsHelper().read(getID(), user);
    }

    @Override
    public boolean update(Account user) {
        return new SSOSettingsHelper().update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return new SSOSettingsHelper().delete(this, user);
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_SSO_SETTINGS;
    }

    /**
     * The provider name is added only when SSO is enabled; otherwise the description holds just
     * the flag.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter descriptionWriter = new ObjectDescriptionWriter(html);
        descriptionWriter.addAttribute("Is SSO Enabled", isEnabledJss);
        if (isEnabledJss) {
            descriptionWriter.addAttribute("Selected SSO Provider", getProviderName(), true);
        }
        return descriptionWriter.toString();
    }

    /**
     * Identifiers other than the two handled here are ignored, and nothing is changed for them.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        try {
            lock.lock();
            if (fileIdentifier.equals("FIELD_SOURCE_FILE")) {
                // The uploaded name and bytes replace the stored metadata file; the browser then
                // runs the named script to validate it.
                setMetadataFileName(fileItem.getName());
                setFederationMetadataFile(fileItem.get());
                fileUploadInformation.setRunJavaScriptWhenDone("validateIdpMetadataFile");
            } else if (fileIdentifier.equals("FIELD_SSO_KEYSTORE_FILE")) {
                SSOKeystore cachedKeystore = new SSOKeystore();
                cachedKeystore.setKeystoreFileName(fileItem.getName());
                cachedKeystore.setKeystoreFile(fileItem.get());
                cachedKeystore.setKeystoreSetupType(SSOKeystoreSetupType.UPLOADED);
                // Chosen by file extension with a case-sensitive match: "store.p12" gives PKCS12,
                // while "store.P12" or "store.jks" gives JKS.
                SSOKeystoreType keystoreType = fileItem.getName().endsWith(".p12") ? SSOKeystoreType.PKCS12 : SSOKeystoreType.JKS;
                cachedKeystore.setType(keystoreType);
                // Replaces any cached UPLOADED keystore; the active keystore field is left
                // unchanged.
                addKeystoreToCache(cachedKeystore);
                fileUploadInformation.setRunJavaScriptWhenDone("certUploadComplete");
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean isEnabledJss() {
        return isEnabledJss;
    }

    public int getProviderTypeID() {
        return providerTypeID;
    }

    public void setEnabledJss(boolean enabled) {
        try {
            lock.lock();
            isEnabledJss = enabled;
        } finally {
            lock.unlock();
        }
    }

    public void setProviderType(int type) {
        try {
            lock.lock();
            providerTypeID = type;
        } finally {
            lock.unlock();
        }
    }

    public void setNameIdMapping(int mapping) {
        try {
            lock.lock();
            nameIdMapping = mapping;
        } finally {
            lock.unlock();
        }
    }

    public String getEntityID() {
        return entityID;
    }

    public void setEntityID(String entityID) {
        try {
            lock.lock();
            this.entityID = entityID;
        } finally {
            lock.unlock();
        }
    }

    /**
     * When SSOProviders maps the name to Other, the given name is kept in otherProviderTypeName
     * and providerName becomes Other's own name; the nested setter runs while this lock is held,
     * which the reentrant lock allows.
     */
    public void setProviderName(String providerName) {
        try {
            lock.lock();
            if (SSOProviders.getProvider(providerName).equals(SSOProviders.Other)) {
                setOtherProviderTypeName(providerName);
                this.providerName = SSOProviders.Other.providerName();
            } else {
                this.providerName = providerName;
            }
        } finally {
            lock.unlock();
        }
    }

    public String getProviderName() {
        return providerName;
    }

    public String getIdpURL() {
        return idpURL;
    }

    public void setIdpURL(String metadataURL) {
        try {
            lock.lock();
            this.idpURL = metadataURL;
        } finally {
            lock.unlock();
        }
    }

    public String getMetadataFileName() {
        return metadataFileName;
    }

    public void setMetadataFileName(String metadataFileName) {
        try {
            lock.lock();
            this.metadataFileName = metadataFileName;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a new SSOKeystore built from the stored one rather than the field itself.
     */
    public SSOKeystore getKeystore() {
        return new SSOKeystore(keystore);
    }

    public void setKeystore(SSOKeystore keystore) {
        try {
            lock.lock();
            this.keystore = new SSOKeystore(keystore);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores a copy of the array, so later changes to the caller's array do not reach this object;
     * a null argument throws NullPointerException when its length is read.
     */
    public void setFederationMetadataFile(byte[] federationMetadataFile) {
        try {
            lock.lock();
            this.federationMetadataFile = Arrays.copyOf(federationMetadataFile, federationMetadataFile.length);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns a copy, so callers cannot alter the stored bytes through the result.
     */
    public byte[] getFederationMetadataFile() {
        return Arrays.copyOf(federationMetadataFile, federationMetadataFile.length);
    }

    public SSOMetadataSource getMetadataSource() {
        return metadataSource;
    }

    public void setMetadataSource(SSOMetadataSource metadataSource) {
        try {
            lock.lock();
            this.metadataSource = metadataSource;
        } finally {
            lock.unlock();
        }

    }

    /**
     * Because && binds tighter than ||, this is true when the keystore file is null or empty, or
     * the entity ID is empty, or both the IdP URL and the metadata file are empty. Example:
     * keystore present, entity ID "x", URL "" and 10 metadata bytes gives false.
     */
    public boolean isNew() {
        try {
            lock.lock();
            return keystore.getKeystoreFile() == null || keystore.getKeystoreFile().length == 0
                    || StringUtils.isEmpty(entityID) || StringUtils.isEmpty(idpURL)
                    && (federationMetadataFile == null || federationMetadataFile.length == 0);
        } finally {
            lock.unlock();
        }
    }

    public void setSessionTimeout(int sessionTimeout) {
        try {
            lock.lock();
            this.sessionTimeout = sessionTimeout;
        } finally {
            lock.unlock();
        }
    }

    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public String getOtherProviderTypeName() {
        return otherProviderTypeName;
    }

    public void setOtherProviderTypeName(String otherProviderTypeName) {
        this.otherProviderTypeName = otherProviderTypeName;
    }

    public void setEnabledBypass(boolean enabledBypass) {
        this.isEnabledBypass = enabledBypass;
    }

    public void setEnabledOsx(boolean enabledOsx) {
        this.isEnabledOsx = enabledOsx;
    }

    public void setEnabledEnrollment(boolean enabledEnrollment) {
        this.isEnabledEnrollment = enabledEnrollment;
    }

    public void setEnabledIdpSingleLogout(boolean enabled) {
        this.isEnabledIdpSlo = enabled;
    }
    public boolean isEnabledBypass() {
        return isEnabledBypass;
    }

    public boolean isEnabledOsx() {
        return isEnabledOsx;
    }

    public boolean isEnabledEnrollment() {
        return isEnabledEnrollment;
    }

    public boolean isEnabledIdpSingleLogout() {
        return isEnabledIdpSlo;
    }

    /**
     * Builds a throwaway default SSOSettings only as the object whose field the InputField lookup
     * localizes.
     */
    public static String localizedStringTitle(String identifier, HttpServletRequest request) {
        InputField.Field field = new InputField().getField(new SSOSettings(),identifier,request);
        return field.getTitle();
    }

    public static String localizedStringDescription(String identifier, HttpServletRequest request) {
        InputField.Field field = new InputField().getField(new SSOSettings(),identifier,request);
        return field.getDescription();
    }

    /**
     * Null is rejected up front; a keystore whose setup type is already cached replaces that
     * entry.
     */
    public void addKeystoreToCache(final SSOKeystore keystore) {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore cannot be null");
        }
        keystoreCache.put(keystore.getKeystoreSetupType(), new SSOKeystore(keystore));
    }

    /**
     * On a miss, stores an empty keystore of the requested type, so later calls return the same
     * contents; every call returns a new instance, never the cached object.
     */
    public SSOKeystore getKeystoreFromCache(final SSOKeystoreSetupType setupType) {
        SSOKeystore keystore = keystoreCache.get(setupType);
        if (keystore == null) {
            keystore = new SSOKeystore();
            keystore.setKeystoreSetupType(setupType);
            keystoreCache.put(setupType,new SSOKeystore(keystore));
        }
        return new SSOKeystore(keystore);
    }

    public int getNameIdMapping() {
        return this.nameIdMapping;
    }

    public String getGroupAttributeName () { return groupAttributeName; }

    /**
     * Assigns the value as given, so a null read from the row replaces the default claim name.
     */
    public void setGroupAttributeName (String groupAttributeName) {
        try {
            lock.lock();
            this.groupAttributeName = groupAttributeName;
        } finally {
            lock.unlock();
        }
    }

    public String getGroupRdnKey () { return groupRdnKey; }

    public void setGroupRdnKey (String rdnKey) {
        try {
            lock.lock();
            this.groupRdnKey = rdnKey;
        } finally {
            lock.unlock();
        }
    }
}
