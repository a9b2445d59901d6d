/*
 * Holds one stored keystore: its raw bytes, its type and its password in encrypted form, built
 * either empty or from a database row. Create, read, update and delete each go through a new
 * JSSKeystoreHelper. Every certificate accessor rebuilds a KeyStore from keystoreBytes with the
 * decrypted password, so nothing loaded is cached between calls. installCertificate and
 * removeCertificate rewrite keystoreBytes in memory; storing that change goes through update.
 */
package com.pelreren.jss.objects.keystores;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.globalmanagement.gsxconnection.GSXConnection;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.PasswordService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class JSSKeystore extends CRUDObject {
    private static Logger jamfLog = Logger.getLogger(JSSKeystore.class);

    /**
     * Stays -1 until set from a row or by setID.
     */
    protected int id = -1;
    protected String name = "";
    protected KeystoreType type = null;
    /**
     * Only the encrypted form is kept; setPassword encrypts and getPassword decrypts through
     * PasswordService.
     */
    protected String passwordEncrypted = "";
    protected byte[] keystoreBytes = null;

    GSXConnection conn;

    public JSSKeystore() {
        init();
        conn = new GSXConnection();
    }

    public JSSKeystore(ResultSet rs) throws SQLException {
        init();
        id = rs.getInt("keystore_id");
        name = rs.getString("name");
        // The type column must hold the exact name of a KeystoreType constant; any other text
        // throws IllegalArgumentException and a null value throws NullPointerException.
        type = KeystoreType.valueOf(rs.getString("type"));
        // The column already holds the encrypted password, so it is stored as is, not passed
        // through setPassword.
        passwordEncrypted = rs.getString("password");
        keystoreBytes = rs.getBytes("keystore");
    }

    @Override
    protected void init() {
        privilegeCreate = "Create Keystore";
        privilegeRead = "Read Keystores";
        privilegeUpdate = "Update Keystores";
        privilegeDelete = "Delete Keystores";

        humanReadableName = "Keystore";
        humanReadableNamePlural = "Keystores";
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_KEYSTORE;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public KeystoreType getType() {
        return type;
    }

    public void setType(KeystoreType type) {
        this.type = type;
    }

    public String getPasswordEncrypted() {
        return passwordEncrypted;
    }

    public void setPassword(String password) {
        this.passwordEncrypted = PasswordService.encrypt(password);
    }

    public String getPassword() {
        return PasswordService.decrypt(passwordEncrypted);
    }

    public byte[] getKeystoreBytes() {
        return keystoreBytes;
    }

    public void setKeystoreBytes(byte[] keystoreBytes) {
        this.keystoreBytes = keystoreBytes;
    }

    @Override
    public boolean create(Account user) {
        return (new JSSKeystoreHelper()).create(this, user);
    }

    @Override
    public JSSKeystore read(Account user) {
        // Returns a separate object read by this id; this instance is not filled in.
        return (new JSSKeystoreHelper()).read(id, user);
    }

    @Override
    public boolean update(Account user) {
        return (new JSSKeystoreHelper()).update(this, user);
    }

    @Override
    public boolean delete(Account user) {
        return (new JSSKeystoreHelper()).delete(this, user);
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Type", (type == null) ? "unknown" : type.name(), false);
        description.addAttribute("Name", name, false);
        return description.toString();
    }

    public KeyStore loadKeyStore() throws GeneralSecurityException, IOException {
        return loadKeyStore(getPassword());
    }

    /**
     * A null or empty password becomes a null char array, and KeyStore.load then skips the
     * integrity check; for example "" and null behave the same.
     */
    public KeyStore loadKeyStore(String password) throws GeneralSecurityException, IOException {
        char[] pwChars = null;
        if (password != null && !password.isEmpty()) {
            pwChars = password.toCharArray();
        }
        try {
            // With no type set the bytes are read as PKCS12.
            String keystoreFormat = type == null ? "PKCS12" : type.getFormat();
            KeyStore ks = KeyStore.getInstance(keystoreFormat);
            // keystoreBytes must not be null, since ByteArrayInputStream throws
            // NullPointerException when given null.
            ks.load(new ByteArrayInputStream(keystoreBytes), pwChars);
            return ks;
        } catch (GeneralSecurityException e) {
            jamfLog.error(e);
            throw e;
        } catch (IOException e) {
            // A wrong password can surface as an IOException caused by UnrecoverableKeyException;
            // that cause is rethrown unlogged so callers see a GeneralSecurityException they can
            // tell apart.
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw (UnrecoverableKeyException)e.getCause();
            } else {
                jamfLog.error(e);
                throw e;
            }
        }
    }

    /**
     * Reads the first UID value from the subject of the first certificate; an empty keystore gives
     * a null certificate, the holder constructor then fails, and the caught error yields null.
     */
    public String getBundleId() {
        try {
            X509Certificate cert = getCertificate();
            return getRDNValueAsString(new JcaX509CertificateHolder(cert).getSubject(), BCStyle.UID);
        } catch (Exception e) {
            jamfLog.error(e);
            return null;
        }
    }

    /**
     * Same pattern as getBundleId: any failure, including an empty keystore, is logged and turned
     * into null.
     */
    public String getOwner() {
        try {
            X509Certificate cert = getCertificate();
            return new JcaX509CertificateHolder(cert).getSubject().toString();
        } catch (Exception e) {
            jamfLog.error(e);
            return null;
        }
    }

    public String getIssuer() {
        try {
            X509Certificate cert = getCertificate();
            return new JcaX509CertificateHolder(cert).getIssuer().toString();
        } catch (Exception e) {
            jamfLog.error(e);
            return null;
        }
    }

    public String getSerialNumber() {
        try {
            X509Certificate cert = getCertificate();
            // String.valueOf of the BigInteger serial gives its decimal digits; a null certificate
            // throws here and is caught.
            return String.valueOf(cert.getSerialNumber());
        } catch (Exception e) {
            jamfLog.error(e);
            return null;
        }
    }

    /**
     * Looks only at the first RDN of the given type and the first value inside it; returns null
     * when the name has no such attribute.
     */
    public String getRDNValueAsString(X500Name x500name, ASN1ObjectIdentifier attributeType) throws GeneralSecurityException, IOException {
        RDN[] rdns = x500name.getRDNs(attributeType);
        if (rdns.length > 0) {
            RDN uid = rdns[0];
            return IETFUtils.valueToString(uid.getFirst().getValue());
        }
        return null;
    }

    public Date getExpirationDate() {
        try {
            return getCertificate().getNotAfter();
        } catch (Exception e) {
            jamfLog.error(e);
            return null;
        }
    }

    /**
     * Uses only the first alias in the order the KeyStore implementation lists them; returns null
     * when there are no aliases.
     */
    public X509Certificate getCertificate() throws GeneralSecurityException, IOException {
        KeyStore ks = loadKeyStore();
        Enumeration<String> aliases = ks.aliases();
        if (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            return (X509Certificate)ks.getCertificate(alias);
        }
        return null;
    }

    /**
     * Keyed by alias in a HashMap, so order is lost; an alias with no certificate, such as a
     * key-only entry, maps to null.
     */
    public Map<String, X509Certificate> getCertificates() throws GeneralSecurityException, IOException {
        KeyStore ks = loadKeyStore();
        Enumeration<String> aliases = ks.aliases();
        Map<String, X509Certificate> certs = new HashMap<String, X509Certificate>();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            certs.put(alias, (X509Certificate)ks.getCertificate(alias));
        }
        return certs;
    }

    /**
     * Reloads the keystore, adds or replaces a trusted certificate entry, and writes it back with
     * the same password; a null stored password makes toCharArray throw.
     */
    public void installCertificate(String alias, X509Certificate certificate) throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore();
        keyStore.setCertificateEntry(alias, certificate);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        keyStore.store(byteStream, getPassword().toCharArray());
        setKeystoreBytes(byteStream.toByteArray());
    }

    /**
     * Same reload, change and store cycle as installCertificate, but deleting the entry under this
     * alias.
     */
    public void removeCertificate(String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore();
        keyStore.deleteEntry(alias);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        keyStore.store(byteStream, getPassword().toCharArray());
        setKeystoreBytes(byteStream.toByteArray());
    }

    /**
     * Returns null when the keystore loads and has a first certificate, otherwise an error
     * message; getCertificate loads the keystore once more on its own.
     */
    public String verify() {
        try {
            loadKeyStore();
            if (getCertificate() != null) {
                return null;
            } else {
                return "Unable to load certificate keystore";
            }
        } catch (Exception e) {
            jamfLog.error(e);
            return e.getMessage();
        }
    }
}
