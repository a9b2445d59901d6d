/*
 * Serves the Configurator enrollment settings page and the AJAX and download actions for its
 * supervision identity certificates. The constructor sets the page URIs and an empty
 * ConfiguratorEnrollment target, which castObject exposes as configuratorEnrollment so
 * readObjectChangesFromRequest can copy the form fields onto it. Certificate actions append the
 * certificate id to the action name, and getCertificateFromRequest strips the prefix to load that
 * certificate. Saving goes through readCertificateFromRequest, which checks the display name,
 * password and parse result, and writes errors or the saved id into the XML reply.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.exceptions.security.CertificateAuthorityCreationException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.certificate.CertificateFileManager;
import com.pelreren.jss.objects.certificate.CertificateGenerator;
import com.pelreren.jss.objects.certificate.CertificateHelper;
import com.pelreren.jss.objects.certificate.CertificateParser;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.security.certificateauthority.JAMFCertificateAuthority;
import com.pelreren.jss.utils.XMLUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConfiguratorEnrollmentHTMLResponse extends HTMLResponse<ConfiguratorEnrollment> {

    private static final Logger jamfLog = Logger.getLogger(ConfiguratorEnrollmentHTMLResponse.class);
	
    public static final String FIELD_ALLOW_URL_ENROLLMENT = "FIELD_ALLOW_URL_ENROLLMENT";
    public static final String FIELD_ALLOW_INVITATION_ENROLLMENT = "FIELD_ALLOW_INVITATION_ENROLLMENT";
    public static final String FIELD_REQUIRE_AUTHENTICATION = "FIELD_REQUIRE_AUTHENTICATION";
    public static final String FIELD_AUTHENTICATION_PROMPT = "FIELD_AUTHENTICATION_PROMPT";
    public static final String FIELD_SUPERVISION_IDENTITIES_LABEL = "FIELD_SUPERVISION_IDENTITIES_LABEL";
    public static final String FIELD_UPLOAD_CERTIFICATE = "FIELD_UPLOAD_CERTIFICATE";
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_COMMON_NAME = "FIELD_COMMON_NAME";
    public static final String FIELD_EXPIRATION = "FIELD_EXPIRATION";
    public static final String FIELD_PASSWORD = "FIELD_PASSWORD";
    
    public static final String TAB_SUPERVISION_IDENTITIES = "TAB_SUPERVISION_IDENTITIES";
	public static final String TAB_ENROLLMENT = "TAB_ENROLLMENT";

    public static final String USER_ACTION_DOWNLOAD_CERT = "USER_ACTION_DOWNLOAD_CERT";
    
    public static final String AJAX_ACTION_SAVE_CERTIFICATE = "AJAX_ACTION_SAVE_CERTIFICATE";
    public static final String AJAX_ACTION_CANCEL_CERTIFICATE = "AJAX_ACTION_CANCEL_CERTIFICATE";
    public static final String AJAX_ACTION_DELETE_CERTIFICATE = "AJAX_ACTION_DELETE_CERTIFICATE";
    
    public static final String USER_ACTION_DOWNLOAD_IDENTITY_CERT = "USER_ACTION_DOWNLOAD_IDENTITY_CERT";
    public static final String USER_ACTION_REDIRECT_TO_CERT = "USER_ACTION_REDIRECT_TO_CERT";
    
    public static final String FIELD_ERROR = "FIELD_ERROR";
    
    /**
     * Typed view of targetObject, assigned in castObject; it is null until castObject has run.
     */
    private ConfiguratorEnrollment configuratorEnrollment;
    /**
     * Loads certificates by id for the current user and saves them after a successful form read.
     */
    private CertificateHelper helper = new CertificateHelper();

    public ConfiguratorEnrollmentHTMLResponse() {
        respondToURI = "configuratorEnrollment.html";
        redirectParentURI = "view/settings/mobileDevice";
        includePageListObjects = "";
        includePageCRUDForObject = "configuratorEnrollment.jsp";
        targetObject = new ConfiguratorEnrollment();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        configuratorEnrollment = (ConfiguratorEnrollment) targetObject;
    }

    @Override
    protected int prepareListView() {
        // No list page exists (includePageListObjects is empty), so a list request is redirected
        // to the read view with a 307.
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {

        // Checkbox semantics: any value present means checked, and an absent parameter means
        // unchecked.
        configuratorEnrollment.setUrlEnrollmentAllowed(request.getParameter(FIELD_ALLOW_URL_ENROLLMENT) != null);
        configuratorEnrollment.setInvitationEnrollmentAllowed(request.getParameter(FIELD_ALLOW_INVITATION_ENROLLMENT) != null);
        boolean allowed = configuratorEnrollment.isUrlEnrollmentAllowed() || configuratorEnrollment.isInvitationEnrollmentAllowed();
        // Authentication can only be required when at least one enrollment method is allowed; with
        // both boxes unchecked it is stored as false even if FIELD_REQUIRE_AUTHENTICATION was
        // sent.
        configuratorEnrollment.setAuthenticationRequired(allowed && request.getParameter(FIELD_REQUIRE_AUTHENTICATION) != null);
        // Stored exactly as sent, so it is null when the parameter is absent.
        configuratorEnrollment.setAuthenticationPrompt(request.getParameter(FIELD_AUTHENTICATION_PROMPT));

        return true;
    }
    
    /**
     * Takes the id from the text after the action prefix, e.g. "AJAX_ACTION_DELETE_CERTIFICATE12"
     * gives "12" and id 12; a non-numeric suffix leaves -1, which is passed to helper.read
     * unchanged.
     */
    private Certificate getCertificateFromRequest(String action, String actionWithId) {
        String certIdString = StringUtils.removeStart(actionWithId, action);
        int certId = -1;
        if(NumberUtils.isNumber(certIdString)) {
            certId = Integer.parseInt(certIdString);
        }

        return helper.read(certId, user);
    }
    
    /**
     * Returns false without adding XML when the form fields for this certificate are not on the
     * request; otherwise returns whether every check passed.
     */
    private boolean readCertificateFromRequest(Document xmldoc, Element root, Certificate certificate) throws CertificateAuthorityCreationException, GeneralSecurityException, IOException, OperatorCreationException {
        boolean success = true;

        // Form field names carry this suffix: the certificate id for an existing certificate,
        // "NEW" for the generate form, and "UPLOADING" when there is no certificate and no "NEW"
        // fields.
        String uniqueID = certificate == null ? "NEW" : "" + certificate.getID();

        // Example: with no certificate and no FIELD_DISPLAY_NAME_NEW parameter, fields are read as
        // FIELD_DISPLAY_NAME_UPLOADING and so on.
        if(uniqueID.equals("NEW") && !request.getParameterMap().containsKey(FIELD_DISPLAY_NAME + "_" + uniqueID)) {
            uniqueID = "UPLOADING";
        }

        if(!request.getParameterMap().containsKey(FIELD_DISPLAY_NAME + "_" + uniqueID)) {
            return false; // The field is not on the request
        }

        // A certificate built here defaults to the PKCS12 extension.
        if(certificate == null) {
            certificate = new Certificate();
            certificate.setExtension(Certificate.KeystoreType.PKCS12.getExtension());
        }

        String displayName = request.getParameter(FIELD_DISPLAY_NAME + "_" + uniqueID);
        if (StringUtils.isBlank(displayName)) {
            success = false;
            XMLUtils.addErrorToXML(xmldoc, root, FIELD_DISPLAY_NAME + "_" + uniqueID, "Display name is required");
        } else {
            certificate.setName(displayName);
            // The base file name is only set the first time, so later renames keep the original
            // file name.
            if(StringUtils.isBlank(certificate.getBaseFileName())) {
                certificate.setBaseFileName(displayName);
            }
        }

        // The password field is read with the same suffix; a placeholder value means the password
        // was left unchanged, so nothing is set.
        VerifyPassword vp = new VerifyPassword(FIELD_PASSWORD + "_" + uniqueID);
        if (vp.isValid() && !vp.isPlaceholder()) {
            // For the generate form the object built above is replaced by a newly generated PKCS12
            // certificate named after the display name.
            if("NEW".equals(uniqueID)) {
                certificate = CertificateGenerator.newCertificate()
                        .withDisplayName(displayName)
                        .withPassword(vp.getPassword())
                        .withKeystoreType(Certificate.KeystoreType.PKCS12)
                        .generate();
            } else {
                certificate.setPassword(vp.getPassword());
            }
        } else if (!vp.isValid()) {
            success = false;
            XMLUtils.addErrorToXML(xmldoc, root, FIELD_PASSWORD + "_" + uniqueID, "Passwords do not match");
        }

        CertificateParser parser = new CertificateParser();
        // Parsing runs even after an earlier failure, so one reply can report the name, password
        // and parse errors together.
        if(!parser.parseCertificateData(certificate)) {
            XMLUtils.addErrorToXML(xmldoc, root, FIELD_UPLOAD_CERTIFICATE + "_" + uniqueID, "Unable to parse the certificate. Make sure the password is correct or re-upload the certificate.");
            success = false;
        }

        // On any failure nothing is saved and the expiration and common name are cleared on this
        // object; on success the saved id is returned as certificate_id.
        if(!success) {
            certificate.setCertificateExpiration(0L);
            certificate.setCommonName("");
        } else {
            helper.save(certificate, user);
            XMLUtils.addElementToDocument(xmldoc, root, "certificate_id", certificate.getID());
        }

        return success;
    }

    @Override
    protected int respondToCustomAction() {
        // Sends the CA certificate as a PEM attachment named after its subject DN; both success
        // and failure return 307, and failures are only logged at debug level.
        if (userAction.equals(USER_ACTION_DOWNLOAD_CERT)) {
            try {
                JAMFCertificateAuthority jca = JAMFCertificateAuthority.getInstance();
                X509Certificate cert = jca.getCACertificate();
                response.setContentType("application/octet-stream");
                response.setHeader("Content-Disposition", "attachment; filename=\"" + cert.getSubjectDN() + ".pem\"");
                PEMWriter pemWriter = new PEMWriter(response.getWriter());
                pemWriter.writeObject(cert);
                pemWriter.close();
                return HttpServletResponse.SC_TEMPORARY_REDIRECT;
            } catch (CertificateAuthorityCreationException e) {
                jamfLog.debug("CertificateAuthorityCreationException getting CA Cert: ", e);
            } catch (IOException e) {
                jamfLog.debug("IOException getting CA Cert: ", e);
            }
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
        } else if(userAction.startsWith(USER_ACTION_DOWNLOAD_IDENTITY_CERT)) {
            Certificate certificate = getCertificateFromRequest(USER_ACTION_DOWNLOAD_IDENTITY_CERT, userAction);
            CertificateFileManager fm = new CertificateFileManager();
            try {
                fm.downloadCertificate(certificate, response);
            } catch (IOException e) {
                jamfLog.debug("Error downloading the certificate", e);
            }
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
        } else if(userAction.startsWith(USER_ACTION_REDIRECT_TO_CERT)) {
            Certificate certificate = getCertificateFromRequest(USER_ACTION_REDIRECT_TO_CERT, userAction);
            // Passes the id to the CRUD page so it can open that certificate.
            request.setAttribute("certificate_id", certificate.getID());
            return INCLUDE_PAGE_CRUD_FOR_OBJECT;
        }
        // Any other action shows the object page.
        this.prepareObjectView();
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Handles the certificate save, cancel and delete AJAX actions; other actions go to the parent.
     * @param xmldoc the document
     * @param root the root element
     * @return status code
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Returns 0 even when validation fails, because those errors travel in xmldoc; only an
        // exception yields 500.
        if(ajaxAction.startsWith(AJAX_ACTION_SAVE_CERTIFICATE)) {
            Certificate certificate = getCertificateFromRequest(AJAX_ACTION_SAVE_CERTIFICATE, ajaxAction);
            try {
                readCertificateFromRequest(xmldoc, root, certificate);
                return 0;
            } catch (CertificateAuthorityCreationException e) {
                jamfLog.debug("Error creating the JAMF Certificate Authority", e);
            } catch (Exception e) {
                jamfLog.debug("Error reading certificate from request", e);
            }
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        } else if (ajaxAction.startsWith(AJAX_ACTION_CANCEL_CERTIFICATE)) {
            Certificate certificate = getCertificateFromRequest(AJAX_ACTION_CANCEL_CERTIFICATE, ajaxAction);
            // Deletes only when no encrypted password is stored yet, so cancelling an edit of a
            // saved certificate keeps it.
            if(certificate != null && StringUtils.isBlank(certificate.getPasswordEncrypted())) {
                // No password stored yet, so this is a cancel out of a new certificate upload
                certificate.delete(user);
            }
            return 0;
        } else if (ajaxAction.startsWith(AJAX_ACTION_DELETE_CERTIFICATE)) {
            Certificate certificate = getCertificateFromRequest(AJAX_ACTION_DELETE_CERTIFICATE, ajaxAction);
            boolean canDelete = true;
            // Checks every DEP instance and adds one error per instance that uses this certificate
            // as supervision identity, so all conflicts are listed.
            for(DeviceEnrollmentProgramInstance dep : DeviceEnrollmentProgramInstanceHelper.getInstances()) {
                if(certificate.equals(dep.getSupervisionIdentity())) {
                    XMLUtils.addErrorToXML(xmldoc, root, FIELD_ERROR, "The supervision identity can not be deleted while being used as the supervision identity for the DEP instance '" + dep.getName() + "'.");
                    canDelete = false;
                }
            }

            if(canDelete) {
                boolean deleted = certificate.delete(user);
                if(!deleted) {
                    XMLUtils.addErrorToXML(xmldoc,root,FIELD_ERROR, "There was an error deleting the certificate.");
                }
            }

            // Returns 0 whether or not the delete happened; the outcome is reported through the
            // errors in xmldoc.
            return 0;
        }
        // Actions not handled above fall through to the parent handler.
        return super.respondToAJAXRequest(xmldoc, root);
    }
}
