/*
 * Holds the single settings record for Apple Configurator enrollment of mobile devices: whether
 * URL and invitation enrollment are allowed, whether authentication is required, and the prompt
 * shown. Rows are mapped from a ResultSet, and reads and updates go through
 * ConfiguratorEnrollmentHelper. create and delete return false, and the ID is fixed at 0. Uploaded
 * .p12 files are stored as certificates, and the upload page is told to submit a redirect to the
 * new certificate.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.certificate.CertificateFileManager;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

public class ConfiguratorEnrollment extends CRUDObject {
    
    // properties for database
    private boolean urlEnrollmentAllowed = false;
    private boolean authenticationRequired = false;
    /**
     * Only the setter reassigns this field, and it maps null to "", so getAuthenticationPrompt
     * never returns null.
     */
    private String authenticationPrompt = "";
    private boolean invitationEnrollmentAllowed = false;

    @Override
    protected void init() {
        // Only read and update get privilege names, matching the only two operations that reach
        // the helper.
        privilegeCreate = "";
        privilegeRead = "Read Apple Configurator Enrollment";
        privilegeUpdate = "Update Apple Configurator Enrollment";
        privilegeDelete = "";
        humanReadableName = "Apple Configurator Enrollment for Mobile Devices";
        humanReadableNamePlural = "Apple Configurator Enrollment for Mobile Devices";
    }
    
    /** Creates an empty ConfiguratorEnrollment object. */
    public ConfiguratorEnrollment() {
        init();
    }
    
    /**
     * Assigns values to the ConfiguratorEnrollment object from the database.
     * 
     * @param rs
     *            The result set from the database.
     * @throws java.sql.SQLException
     *             If the results aren't available from the database.
     */
    public ConfiguratorEnrollment(ResultSet rs) throws SQLException {
        init();
        
        // Each flag is true only when its column holds exactly 1; 0, 2 or SQL NULL (which getInt
        // reads as 0) give false.
        setUrlEnrollmentAllowed(rs.getInt("allow_url_enrollment") == 1);
        setInvitationEnrollmentAllowed(rs.getInt("allow_invitation_enrollment") == 1);
        setAuthenticationRequired(rs.getInt("require_authentication") == 1);
        // A NULL prompt column becomes "" through the setter.
        setAuthenticationPrompt(rs.getString("authentication_prompt"));
    }


    @Override
    public boolean create(Account user) {
        return false;
    }


    @Override
    public ConfiguratorEnrollment read(Account user) {
        // Always reads record 0 and ignores this object's fields, consistent with getID returning
        // 0; the account is passed on to the helper.
        return new ConfiguratorEnrollmentHelper().read(0, user);
    }


    @Override
    public boolean update(Account user) {
        // Persists the current field values through the helper and returns its success flag.
        return new ConfiguratorEnrollmentHelper().update(this, user);
    }


    @Override
    public boolean delete(Account user) {
        return false;
    }


    @Override
    public int getID() {
        // Fixed at 0 for the single record; setID ignores its argument, so this value never
        // changes.
        return 0;
    }


    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_CONFIGURATOR_ENROLLMENT;
    }


    /*
     * string getters
     */

    @Override
    public String getName() {
        // Always null; setName discards its input.
        return null;
    }


    @Override
    public void setID(int id) {
    }


    @Override
    public void setName(String name) {
    }


    public boolean isUrlEnrollmentAllowed() {
        return urlEnrollmentAllowed;
    }


    public void setUrlEnrollmentAllowed(boolean urlEnrollmentAllowed) {
        this.urlEnrollmentAllowed = urlEnrollmentAllowed;
    }


    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }


    public void setAuthenticationRequired(boolean authenticationRequired) {
        this.authenticationRequired = authenticationRequired;
    }


    public String getAuthenticationPrompt() {
        return authenticationPrompt;
    }


    public void setAuthenticationPrompt(String authenticationPrompt) {
        this.authenticationPrompt = (authenticationPrompt != null) ? authenticationPrompt : "";
    }


    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        // Only URL enrollment and authentication appear in the description; the invitation flag
        // and the prompt are left out.
        description.addAttribute("Allow URL Enrollment", urlEnrollmentAllowed);
        description.addAttribute("Require Authentication", authenticationRequired);
        return description.toString();
    }


    /**
     * Saves an uploaded .p12 file as a certificate and redirects to it; other files are rejected.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        String fileName = fileItem.getName();
        // The check is case-sensitive, so a file named "cert.P12" gets the error message.
        if (fileName.endsWith(".p12")) {
            Certificate certificate = new Certificate();
            CertificateFileManager fm = new CertificateFileManager();
            fm.createFromFile(certificate, fileItem);
            // Saved with a null account. The ID is read after the save, so the redirect parameter
            // carries whatever ID the save left; for example, 12 yields
            // "USER_ACTION_REDIRECT_TO_CERT12".
            certificate.save(null);
            fileUploadInformation.setRunJavaScriptWhenDone("submitForm");
            fileUploadInformation.setJavascriptParameter("USER_ACTION_REDIRECT_TO_CERT" + certificate.getID());
        } else {
            fileUploadInformation.setErrorMessage("The file must use .p12 format");
        }
    }


    public boolean isInvitationEnrollmentAllowed() {
        return invitationEnrollmentAllowed;
    }


    public void setInvitationEnrollmentAllowed(boolean invitationEnrollmentAllowed) {
        this.invitationEnrollmentAllowed = invitationEnrollmentAllowed;
    }
}
