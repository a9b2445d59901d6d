/*
 * Holds the Tomcat server settings: the current TLS certificate, the proxy and Remote IP Valve
 * values, the URI encoding and connector thread counts, plus a keystore uploaded to replace the
 * certificate. Persistence goes through TomcatSettingsHelper, and every read uses the fixed ID 0.
 * A new certificate is processed in order. uploadFile stores the bytes and file name, and
 * setPassword stores the password. isValidCertificateAndPassword then loads the keystore and fills
 * the alias map, which getCertificateAliases lists. For proxy port and scheme, -1 and the empty
 * string mean not configured, and the display getters turn them into text.
 */
package com.pelreren.jss.objects.system.tomcat;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

public class TomcatSettings extends CRUDObject {
    private static final Logger jamfLog = Logger.getLogger(TomcatSettings.class);


    public static final int MAX_THREADS_DEFAULT = 200;
    /**
     * Null when no certificate is set; the certificate getters below then return an empty string,
     * null, false or -1 instead of failing.
     */
    private X509Certificate certificate = null;
    private boolean remoteIPValveConfigured = false;
    private int proxyPort = -1;
    private String proxyScheme = "";
    private String uriEncoding = "";
    private boolean hasExecutor = false;
    private int httpConnectorThreads = -1;
    private int httpsConnectorThreads = -1;
    private int setupType = -1;
    private int setupCertType = -1;

    /**
     * Filled by uploadFile and read by isValidCertificateAndPassword.
     */
    private byte[] keystoreAsRawBytes = null;
    private String keystoreType = "";
    /**
     * The uploaded file name; a .p12 suffix on it selects the PKCS12 keystore type.
     */
    private String newCertificateName = "";
    private String password = "";
    /**
     * Alias-to-certificate map, rebuilt by isValidCertificateAndPassword and listed by
     * getCertificateAliases. It has package access, so same-package code can reach it directly.
     */
    Map<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();

    /**
     * Sets the CRUDObject privilege and display names; create and delete get empty privilege
     * strings.
     */
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "Read Apache Tomcat Settings";
        privilegeUpdate = "Update Apache Tomcat Settings";
        privilegeDelete = "";
        humanReadableName = "Apache Tomcat Settings";
        humanReadableNamePlural = "Apache Tomcat Settings";
    }

    public TomcatSettings() {
        init();
    }

    // CRUDObject methods

    public int getID() {
        // Always 0, and read passes this fixed 0 to TomcatSettingsHelper.
        return 0;
    }

    public int getObjectID() {
        return ObjectConstants.TYPE_TOMCAT_SETTINGS;
    }

    public String getName() {
        return null;
    }

    public void setID(int id) {
        // do nothing
    }

    public void setName(String name) {
        // do nothing
    }

    public boolean create(Account user) {
        return new TomcatSettingsHelper().create(this, user);
    }

    /**
     * Returns the object the helper reads; this instance is not passed in and keeps its current
     * values.
     */
    public CRUDObject read(Account user) {
        return new TomcatSettingsHelper().read(getID(), user);
    }

    public boolean update(Account user) {
        return new TomcatSettingsHelper().update(this, user);

    }

    public boolean delete(Account user) {
        return new TomcatSettingsHelper().delete(this, user);
    }

    // getters / setters

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Returns an empty string, not null, when no certificate is held, so the result can be printed
     * directly.
     */
    public String getCertificateSubject() {
        String subject = "";
        if (certificate != null) subject = certificate.getSubjectDN().toString();
        return subject;
    }

    public String getCertificateIssuer() {
        String issuer = "";
        if (certificate != null) issuer = certificate.getIssuerDN().toString();
        return issuer;
    }
    
    public Date getCertificateExpires() {
        /* Returns null if no cert */
        Date date = null;
        if (certificate != null) {
            date = certificate.getNotAfter();
        }
        return date;
    }
    
    public boolean isCertificateExpiring() {
        /* Returns false if no cert */
        if (certificate != null) {
            // Expiring also covers the expired case: any count of 31 or less, including zero and
            // negatives, returns true.
            int days = getDaysUntilCertificateExpired();
            return days <= 31; 
        } else {
            return false;
        }
    }
    
    public boolean isCertificateExpired() {
        /* Returns false if no cert */
        if (certificate != null) {
            int days = getDaysUntilCertificateExpired();
            return days <= 0; 
        } else {
            return false;
        }
    }

    /**
     * Returns -1 with no certificate. The two callers above check for null first, so their -1
     * comes only from a real past expiry.
     */
    public int getDaysUntilCertificateExpired() {
        if (certificate == null) return -1;
        
        Calendar today = new GregorianCalendar();
        Date certExpires = getCertificateExpires();
        Calendar certExpiresCalendar = new GregorianCalendar();
        certExpiresCalendar.setTime(certExpires);
        
        // difference between the two dates, in whole days
        long milliSecondsRemaining = certExpiresCalendar.getTimeInMillis() - today.getTimeInMillis();
        // Integer division truncates toward zero. With 36 hours left the result is 1; with 12
        // hours left it is 0, which isCertificateExpired already treats as expired; 36 hours past
        // expiry gives -1.
        int daysRemaining = (int) (milliSecondsRemaining/1000/60/60/24);

        return daysRemaining;
    }
    
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getRecommendedHttpThreads() {
        // HTTP threads get the larger count only when the proxy scheme is https. With maxPoolSize
        // 90 that is 2*90+25 = 205; otherwise the count is 25.
        int threadCount = 25;
        if (proxyScheme.equals("https")) {
            threadCount = (2 * DataSource.getDatabaseConfigurationSettings().getMaxPoolSize()) + 25;
        }  
        return threadCount;
    }

    public int getRecommendedHttpsThreads() {
        int threadCount = 25;
        
        // HTTPS threads use the same 2*maxPoolSize+25 formula when an executor is configured or no
        // proxy scheme is set, and 25 otherwise.
        if (isHasExecutor() || proxyScheme.equals("")) {
            threadCount = (2 * DataSource.getDatabaseConfigurationSettings().getMaxPoolSize()) + 25;
        }
        
        return threadCount;
    }

    public int getRecommendedProxyPort() {
        String url = SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps() ;
        String port;
        if (url.startsWith("https://")) {
            url = url.replace("https://", "");
            if (url.contains(":")) {
                port = url.substring(url.indexOf(":")+1);
                if (port.contains("/")) port = port.substring(0, port.indexOf("/"));
            } else {
                port = "443";
            }
        } else {
            url = url.replace("http://", "");
            if (url.contains(":")) {
                port = url.substring(url.indexOf(":")+1);
                if (port.contains("/")) port = port.substring(0, port.indexOf("/"));
            } else {
                port = "80";
            }        
        }
        try {
            return Integer.parseInt(port);
        } catch (Exception e) {
            return 8443;
        }
    }

    public boolean isRemoteIPValveConfigured() {
        return remoteIPValveConfigured;
    }

    public String getRemoteIPValveConfiguredDisplay() {
        return remoteIPValveConfigured ? "Configured" : "Not Configured";
    }

    public void setRemoteIPValveConfigured(boolean remoteIPValveConfigured) {
        this.remoteIPValveConfigured = remoteIPValveConfigured;
    }
    
    public boolean isHasExecutor() {
        return hasExecutor;
    }

    public void setHasExecutor(boolean hasExecutor) {
        this.hasExecutor = hasExecutor;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public int getProxyPort() {
        return proxyPort;
    }
    
    public String getProxyPortDisplay() {
        // -1 is the unset sentinel, shown as an empty string here and as Not Configured below.
        if (proxyPort == -1) {
            return "";
        }
        return proxyPort+"";
    }

    public String getProxyPortConfigured() {
        if (proxyPort == -1) {
            return "Not Configured";
        }
        return "Port "+proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyScheme() {
        return proxyScheme;
    }
    
    public String getProxySchemeDisplay() {
        if (proxyScheme.equals("")) {
            return "Not Configured";
        } else {
            return proxyScheme;
        }
    }

    public void setProxyScheme(String proxyScheme) {
        this.proxyScheme = proxyScheme;
    }

    public String getUriEncoding() {
        return uriEncoding;
    }

    public String getUriEncodingDisplay() {
        // Unlike the scheme, the encoding is also treated as unset when it is null.
        if (uriEncoding == null || uriEncoding.equals("")) {
            return "Not Configured";
        } else {
            return uriEncoding;
        }
    }

    public void setUriEncoding(String uriEncoding) {
        this.uriEncoding = uriEncoding;
    }

    public int getHttpConnectorThreads() {
        return httpConnectorThreads;
    }

    public void setHttpConnectorThreads(int httpConnectorThreads) {
        this.httpConnectorThreads = httpConnectorThreads;
    }

    public int getHttpsConnectorThreads() {
        return httpsConnectorThreads;
    }

    public void setHttpsConnectorThreads(int httpsConnectorThreads) {
        this.httpsConnectorThreads = httpsConnectorThreads;
    }

    /**
     * Besides reporting whether the uploaded bytes open with the password, this sets keystoreType
     * and rebuilds the certificates map. Exceptions from the type lookup, the load or the alias
     * reads are logged and give false. KeyStore.load reports a wrong password as an IOException.
     */
    public boolean isValidCertificateAndPassword() {
        keystoreType = "JKS";
        certificates.clear();
        // Only a lowercase .p12 suffix switches to PKCS12; every other name, including .P12 or
        // .pfx, is tried as JKS.
        if (newCertificateName.endsWith(".p12")) keystoreType = "PKCS12";
        
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(keystoreType);
            // Reads the bytes and password set earlier by uploadFile and setPassword, so both must
            // be set before this call.
            ks.load( new ByteArrayInputStream(keystoreAsRawBytes), password.toCharArray());
            
            if (ks != null) {
                Enumeration<String> aliases = ks.aliases();

                while ( aliases.hasMoreElements() ) {
                    String alias = aliases.nextElement();
                    
                    // Every alias's certificate is cast to X509Certificate and stored under that
                    // alias.
                    X509Certificate c = (X509Certificate)ks.getCertificate(alias);
                    certificates.put(alias, c);
                    jamfLog.debug("Found alias: "+alias);
                    jamfLog.debug("For cert: "+c.getSubjectDN());
                }
            }
                   
            return true;
        } catch (KeyStoreException e) {
            jamfLog.error("KeyStoreException :", e);
            return false;
        } catch (NoSuchAlgorithmException e) {
            jamfLog.error("NoSuchAlgorithmException :", e);
            return false;
        } catch (CertificateException e) {
            jamfLog.error("CertificateException :", e);
            return false;
        } catch (IOException e) {
            jamfLog.error("IOException :", e);
            return false;
        }
    }

    public Map<String, X509Certificate> getCertificates() {
        return certificates;
    }

    public byte[] getKeystoreAsRawBytes() {
        return keystoreAsRawBytes;
    }

    public String getNewCertificateName() {
        return newCertificateName;
    }

    public int getSetupType() {
        return setupType;
    }

    public void setSetupType(int setupType) {
        this.setupType = setupType;
    }

    public int getSetupCertType() {
        return setupCertType;
    }

    public void setSetupCertType(int setupCertType) {
        this.setupCertType = setupCertType;
    }

    public boolean isBuiltInCAUsed(){
        // Returns false when the certificate authority cannot be created, as well as when it did
        // not issue the current certificate.
        try{
          return JAMFCertificateAuthority.getInstance().isIssuer(getCertificate());
        }catch (CertificateAuthorityCreationException caCreationException){
            return false;
        }
    }
    
    /**
     * Handle file upload. Keeps the uploaded keystore and its file name.
     */
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        // Only the upload identified as Keystore is kept; other identifiers are ignored. New bytes
        // replace any earlier upload, but the certificates map keeps its old aliases until
        // isValidCertificateAndPassword runs again.
        if (fileIdentifier.equals("Keystore")) {
            this.keystoreAsRawBytes = fileItem.get();
            this.newCertificateName = fileItem.getName();
        }
    }

    public String getObjectDescription(boolean html) {
        // Builds a three-section summary: certificate details, proxy values, then thread counts.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);

        description.addAttribute("SSL Cert Subject", getCertificateSubject(), false);
        description.addAttribute("SSL Cert Issuer", getCertificateIssuer(), false);
        // getCertificateExpires returns null with no certificate, and that null is passed to
        // DateUtils.getDisplayDate as is.
        description.addAttribute("SSL Cert Expires", DateUtils.getDisplayDate(getCertificateExpires(), null), false);
        description.addSectionBreak();

        description.addAttribute("Remote IP Valve", remoteIPValveConfigured);
        description.addAttribute("Proxy Port", getProxyPortDisplay(), false);
        description.addAttribute("Proxy Scheme", getProxySchemeDisplay(), false);
        description.addAttribute("URI Encoding", getUriEncodingDisplay(), false);
        description.addSectionBreak();

        // Thread counts are passed as raw ints, unlike the proxy port, which uses its display
        // form.
        description.addAttribute("HTTP Connector Threads", httpConnectorThreads);
        description.addAttribute("HTTPS Connector Threads", httpsConnectorThreads);

        return description.toString();

    }
    
    /**
     * Lists the aliases from the last isValidCertificateAndPassword call, in HashMap order, which
     * is not guaranteed to be stable.
     */
    public InputField.SelectOptions getCertificateAliases() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (String alias : certificates.keySet()) {
            options.addOption(alias);
        }
        return options;
    }

}
