/*
 * Holds the education settings as one record that is read from a database row or built with
 * defaults. Create, read, update and delete go to the EduFeatureSettingsHelper singleton along
 * with the acting account. The ID is always 0 and the name is fixed, and their setters ignore
 * their arguments, so every instance stands for the same record. A photo server certificate
 * arrives through uploadFile and is held in memory next to its stored ID, where -1 means no ID was
 * set.
 */
package com.pelreren.jss.edu.settings;

import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;

/**
 * The education settings, a single record: whether education profiles are sent to devices,
 * whether Apple School Manager is used, the organisation UUID the profiles carry, and where
 * student photos come from, with the certificate the photo server is trusted by.
 */
public class EduFeatureSettings extends CRUDObject
{
    /**
     * Serves as the singular and plural readable name and as the value getName returns.
     */
    private static final String NAME = "Education Settings";

    private boolean enableEducationProfile = false;
    private boolean enableAppleSchoolManager = false;
    private String organizationUUID = "";
    private boolean enablePhotosServer = false;
    private String photosServerURL = "";
    /**
     * -1 means no certificate ID; the row constructor also maps a SQL NULL to -1.
     */
    private int studentPhotoServerTrustId = -1;
    /**
     * Not read by the row constructor; it stays null until uploadFile reads a certificate or the
     * setter is called.
     */
    private Certificate studentPhotoServerTrust = null;

    public EduFeatureSettings()
    {
        init();
    }

    /**
     * Reads the row the cursor is on, so the caller must have moved rs onto a row first. A missing
     * column ends in SQLException. init runs first, so the privilege and name fields are set even
     * if reading fails partway.
     */
    public EduFeatureSettings(ResultSet rs) throws SQLException
    {
        init();
        enableEducationProfile = rs.getBoolean("enable_education_profile");
        enableAppleSchoolManager = rs.getBoolean("enable_asm");
        organizationUUID = rs.getString("education_org_uuid");
        enablePhotosServer = rs.getBoolean("enable_photos_server");
        photosServerURL = rs.getString("photos_server_url");
        // getInt returns 0 for a SQL NULL, so wasNull, checked straight after this call and before
        // any other getter, tells a stored 0 apart from no value.
        studentPhotoServerTrustId = rs.getInt("student_photo_server_trust_id");
        if (rs.wasNull())
        {
            studentPhotoServerTrustId = -1;
        }
    }

    @Override
    protected void init()
    {
        privilegeCreate = "";
        privilegeRead = "Read Education Settings";
        privilegeUpdate = "Update Education Settings";
        privilegeDelete = "";
        humanReadableName = NAME;
        humanReadableNamePlural = NAME;
    }

    @Override
    public boolean create(Account user)
    {
        // Passes this object itself, so the helper sees whatever fields the setters and uploadFile
        // have changed.
        return EduFeatureSettingsHelper.getInstance().create(this, user);
    }

    @Override
    public CRUDObject read(Account user)
    {
        // The helper is given getID(), which is always 0, rather than a caller-supplied ID.
        return EduFeatureSettingsHelper.getInstance().read(getID(), user);
    }

    @Override
    public boolean update(Account user)
    {
        return EduFeatureSettingsHelper.getInstance().update(this, user);
    }

    @Override
    public boolean delete(Account user)
    {
        return EduFeatureSettingsHelper.getInstance().delete(this, user);
    }

    @Override
    public int getID()
    {
        // Fixed at 0 whatever setID is given.
        return 0;
    }

    @Override
    public void setID(int id)
    {
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public void setName(String name)
    {
    }

    @Override
    public int getObjectID()
    {
        return ObjectConstants.TYPE_EDUCATION_FEATURE_SETTINGS;
    }

    @Override
    public String getObjectDescription(boolean html)
    {
        // Writes only the three switches and the URL.
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Enable Education Profile", enableEducationProfile);
        description.addAttribute("Enable Apple School Manager", enableAppleSchoolManager);
        description.addAttribute("Enable Photos Server", enablePhotosServer);
        description.addAttribute("Photos Server URL", photosServerURL, true);
        return description.toString();
    }

    public boolean isEnableEducationProfile()
    {
        return enableEducationProfile;
    }

    public void setEnableEducationProfile(boolean enableEducationProfile)
    {
        this.enableEducationProfile = enableEducationProfile;
    }

    public boolean isEnableAppleSchoolManager()
    {
        return enableAppleSchoolManager;
    }

    public void setEnableAppleSchoolManager(boolean enableAppleSchoolManager)
    {
        this.enableAppleSchoolManager = enableAppleSchoolManager;
    }

    public String getOrganizationUUID()
    {
        return organizationUUID;
    }

    public void setOrganizationUUID(String organizationUUID)
    {
        this.organizationUUID = organizationUUID;
    }

    public boolean isEnablePhotosServer()
    {
        return enablePhotosServer;
    }

    public void setEnablePhotosServer(boolean enablePhotosServer)
    {
        this.enablePhotosServer = enablePhotosServer;
    }

    public String getPhotosServerURL()
    {
        return photosServerURL;
    }

    public void setPhotosServerURL(String photosServerURL)
    {
        this.photosServerURL = photosServerURL;
    }

    public int getStudentPhotoServerTrustId()
    {
        return studentPhotoServerTrustId;
    }

    public void setStudentPhotoServerTrustId(int studentPhotoServerTrustId)
    {
        this.studentPhotoServerTrustId = studentPhotoServerTrustId;
    }

    public Certificate getStudentPhotoServerTrust()
    {
        return studentPhotoServerTrust;
    }

    public void setStudentPhotoServerTrust(Certificate studentPhotoServerTrust)
    {
        this.studentPhotoServerTrust = studentPhotoServerTrust;
    }

    @Override
    public boolean isUploadAllowed()
    {
        return true;
    }

    /**
     * The certificate the student photo server is trusted by; it is stored when the settings are
     * saved.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadStats, Map<String, String> parameters)
    {
        // A new Certificate per upload; the field changes only if initFromFile succeeds, so a
        // failed upload keeps any earlier certificate.
        Certificate certificate = new Certificate();
        if (certificate.initFromFile(fileItem, fileUploadStats))
        {
            // The password is applied only when the parameter map exists and holds that field;
            // otherwise the certificate keeps whatever password it had after initFromFile.
            if (parameters != null && parameters.get(EduFeatureSettingsHTMLResponse.FIELD_STUDENT_PHOTO_SERVER_TRUST_PASSWORD) != null)
            {
                certificate.setPassword(parameters.get(EduFeatureSettingsHTMLResponse.FIELD_STUDENT_PHOTO_SERVER_TRUST_PASSWORD));
            }
            studentPhotoServerTrust = certificate;
        }
        else
        {
            // Failure is reported only through fileUploadStats, which must therefore be non-null
            // here.
            fileUploadStats.setErrorMessage("The file is not a certificate that can be read");
        }
    }
}
