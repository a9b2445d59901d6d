/*
 * Holds a stored recovery certificate as raw bytes plus a numeric content type: either a PKCS12
 * keystore with its password, or a single certificate. getContentObject parses the bytes into a
 * KeyStore or an X509Certificate and caches the result. getPublicCertificate and writeToResponse
 * both build on that parsed object. The CRUD methods only return fixed values, because saving
 * happens in DiskEncryptionHelper as part of a configuration.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.openssl.PEMWriter;

public class FileVault2Certificate extends CRUDObject {
    protected static final Logger jamfLog = Logger.getLogger(FileVault2Certificate.class);
    /**
     * -1 means the certificate is not stored yet; DiskEncryptionHelper.update inserts it only in
     * that case.
     */
    private int id = -1;
    private String name = "";
    private byte[] contents = null;
    private String keystorePassword = "";
    /**
     * 0 marks a PKCS12 keystore and 1 a single certificate, as getContentObject reads them.
     */
    private int contentType = 0;
    /**
     * The parsed form of contents; null means it has not been parsed yet or parsing failed.
     */
    private Object cachedObject = null;

    public FileVault2Certificate() {
        init();
    }

    @Override
    protected void init() {
        this.privilegeCreate = "Create Disk Encryption Institutional Configurations";
        this.privilegeRead = "Read Disk Encryption Institutional Configurations";
        this.privilegeUpdate = "Update Disk Encryption Institutional Configurations";
        this.privilegeDelete = "Delete Disk Encryption Institutional Configurations";
        this.humanReadableName = "Disk Encryption Institutional Configuration";
        this.humanReadableNamePlural = "Disk Encryption Institutional Configurations";
    }

    @Override
    public int getID() {
        return this.id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    public byte[] getContents() {
        return this.contents;
    }

    public void setContents(byte[] contents) {
        this.contents = contents;
    }

    public String getKeystorePassword() {
        return this.keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public int getContentType() {
        return this.contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    // Content type 0 is a PKCS12 keystore, 1 is a single X509 certificate
    public Object getContentObject() {
        Object output = null;
        // Only a successful parse is cached, so a null result is recomputed on each call; the
        // setters do not clear this cache.
        if (this.cachedObject != null) {
            return this.cachedObject;
        }
        // A keystore needs a non-blank password; with none, or with a wrong one, the result is
        // null.
        if (getContentType() == 0 && this.contents != null && StringUtils.isNotBlank(this.keystorePassword)) {
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(this.contents), this.keystorePassword.toCharArray());
                output = ks;
            } catch (Exception e) {
                output = null;
            }
        } else if (getContentType() == 1 && this.contents != null) {
            try {
                // The X.509 CertificateFactory accepts DER bytes and also PEM-encoded input.
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(this.contents));
                output = cert;
            } catch (Exception e) {
                output = null;
            }
        }
        this.cachedObject = output;
        return output;
    }

    public X509Certificate getPublicCertificate() {
        X509Certificate output = null;
        Object o = getContentObject();
        if (getContentType() == 0 && o != null) {
            try {
                KeyStore ks = (KeyStore) o;
                Enumeration<String> aliases = ks.aliases();
                // first certificate found in the keystore
                while (aliases.hasMoreElements()) {
                    // An alias without a certificate gives null and the loop moves on; a
                    // certificate that is not X509 makes the cast throw, and the method returns
                    // null.
                    output = (X509Certificate) ks.getCertificate(aliases.nextElement());
                    if (output != null) {
                        return output;
                    }
                }
            } catch (Exception e) {
                output = null;
            }
        } else if (getContentType() == 1 && o != null) {
            try {
                output = (X509Certificate) o;
            } catch (Exception e) {
                output = null;
            }
        }
        return output;
    }

    public void writeToResponse(HttpServletResponse response) throws IOException {
        Object cert = getContentObject();
        // A single certificate is sent PEM-encoded; the instanceof test already excludes null.
        if (cert != null && (cert instanceof X509Certificate)) {
            response.setContentType("application/x-pem-file");
            String filename = "RecoveryKey.pem";
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            PEMWriter pemWriter = new PEMWriter(new OutputStreamWriter(response.getOutputStream()));
            pemWriter.writeObject(cert);
            pemWriter.close();
        } else if (cert != null && (cert instanceof KeyStore)) {
            response.setContentType("application/x-pkcs12");
            String filename = "RecoveryKey.p12";
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            OutputStream os = response.getOutputStream();
            // A keystore is sent as the stored bytes as they are, so the download keeps the
            // original password protection.
            os.write(getContents());
            os.close();
        } else {
            // Nothing is written to the response when no parsed object is available.
            jamfLog.error("Certificate could not be found for FileVault 2 Cert instance " + getID());
        }
    }

    @Override
    public boolean create(Account user) {
        // Returns false without storing anything; certificates are inserted by
        // DiskEncryptionHelper.update instead.
        return false;
    }

    @Override
    public CRUDObject read(Account user) {
        return null;
    }

    @Override
    public boolean update(Account user) {
        return false;
    }

    @Override
    public boolean delete(Account user) {
        return false;
    }

    @Override
    public int getObjectID() {
        return 0;
    }

    @Override
    public String getObjectDescription(boolean html) {
        return null;
    }
}
