/*
 * Holds the stored activation code and institution name. Setting a code also picks a format
 * validator by the code's length. Reading and updating go through ActivationCodeHelper, and create
 * and delete always return false. The validator supplies licence counts and the expiry date for
 * getObjectDescription. set_activation_code applies XML API field pairs through the same setters.
 * getCopy clones the object, and both getX500SafeInstitutionName variants strip characters
 * reserved in X.500 distinguished names.
 */
package com.pelreren.jss.objects.system.activationcode;

import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ActivationCode extends CRUDObject implements Cloneable {

    /**
     * The logger is keyed to ActivationCodeHTMLResponse, so this class's messages appear under
     * that logger name.
     */
    private static Logger jamfLog = Logger.getLogger(ActivationCodeHTMLResponse.class);
    // Fields
    private String activationCode = "";
    private String institutionName = "";
    /**
     * The validator is only rebuilt in setActivationCode. It stays null until a code of recognized
     * length is set.
     */
    private ActivationCodeInterface acValidator;

    @Override
    protected void init() {
        privilegeCreate = "";
        privilegeRead = "Read Activation Code";
        privilegeUpdate = "Update Activation Code";
        privilegeDelete = "";
        humanReadableName = "Activation Code";
        humanReadableNamePlural = "Activation Code";
    }

    public ActivationCode() {
        init();
    }

    public ActivationCode(ResultSet rs) throws SQLException {
        // The code goes through its setter so the validator is built. The institution name is
        // assigned as read, with no trimming.
        init();
        setActivationCode(rs.getString("activation_code"));
        institutionName = rs.getString("institution_name");
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public int getObjectID() {
        return 133;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void setID(int ID) {
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public boolean create(Account jssUser) {
        return false;
    }

    @Override
    public CRUDObject read(Account jssUser) {
        // This instance is ignored. The helper reads the stored record with ID 0.
        return new ActivationCodeHelper().read(0, jssUser);
    }

    @Override
    public boolean update(Account jssUser) {
        // The helper receives this instance, so the current code and institution name are what get
        // saved.
        return new ActivationCodeHelper().update(this, jssUser);
    }

    @Override
    public boolean delete(Account jssUser) {
        return false;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        // Length is counted with hyphens removed and without trimming. A code of four
        // hyphen-separated groups of four (19 characters) gives 16, so it selects the legacy
        // format. A count of 32 selects the current format. Any other length, such as 20, leaves
        // the validator null. A null code throws here.
        if (activationCode.replace("-", "").length() == 16) {
            jamfLog.debug("Creating Legacy AC Code Verifier");
            acValidator = new LegacyActivationCodeFormat();
            acValidator.setAC(activationCode);
        } else if (activationCode.replace("-", "").length() == 32) {
            jamfLog.debug("Creating Current AC Code Verifier");
            acValidator = new CurrentActivationCodeFormat();
            acValidator.setAC(activationCode);
        } else {
            jamfLog.debug("Not creating AC Code Verifier");
            acValidator = null;
        }
        // The code is stored even when no validator was made, so getActivationCode can return a
        // code that getACValidator cannot check.
        this.activationCode = activationCode;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public String getX500SafeInstitutionName() {
        // A null institution name throws on the first replaceAll.
        String cleanSubject = getInstitutionName();
        // Commas, plus signs, quotes, angle brackets and semicolons are removed because they are
        // special in X.500 names. For example, "North High School, East" becomes "North High
        // School East".
        cleanSubject = cleanSubject.replaceAll(",", "");
        cleanSubject = cleanSubject.replaceAll("\\+", "");
        cleanSubject = cleanSubject.replaceAll("\"", "");
        cleanSubject = cleanSubject.replaceAll("<", "");
        cleanSubject = cleanSubject.replaceAll(">", "");
        cleanSubject = cleanSubject.replaceAll(";", "");
        return cleanSubject;
    }

    public void setInstitutionName(String name) {
        institutionName = name;
    }

    public ActivationCodeInterface getACValidator() {
        return acValidator;
    }

    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        description.addAttribute("Activation Code", activationCode, false);
        description.addAttribute("Institution Name", institutionName, false);
        description.addSectionBreak();
        // The licence figures come from the validator, which a missing code or one of unrecognized
        // length does not have.
        if (this.getACValidator() != null) {
            description.addAttribute("Managed Computers Licensed For", this.getACValidator().getManagedComputerCount());
            description.addAttribute("Unmanaged Computers Licensed For", this.getACValidator().getUnmanagedComputerCount());
            description.addAttribute("Managed Mobile Devices Licensed For", this.getACValidator().getManagedDeviceCount());
            description.addAttribute("Expires", this.getACValidator().getExpires());
        }
        return description.toString();
    }

    @Override
    public ActivationCode getCopy() {
        ActivationCode o = null;
        try {
            o = (ActivationCode) clone();
        } catch (CloneNotSupportedException cnse) {
            jamfLog.error("ActivationCode CloneNotSupportedException " + cnse, cnse);
        }
        // If cloning throws, the error is logged and null is returned.
        return o;
    }

    /**
     * Returns an empty string on success. Only "organization_name" and "code" are applied, and
     * other names are skipped. A value that is not a String makes the cast throw.
     */
    public String set_activation_code(List<XMLObjectPair> fields) {
        String worked = "";
        for (XMLObjectPair field : fields) {
            String fieldName = field.getFirst();
            Object fieldValue = field.getSecond();
            try {
                if ("organization_name".equals(fieldName)) {
                    this.setInstitutionName((String) fieldValue);
                } else if ("code".equals(fieldName)) {
                    this.setActivationCode((String) fieldValue);
                }
                if (StringUtils.isNotBlank(worked)) {
                    // After a failure the message is set, but the break is only checked on a later
                    // pass. So the field after a failing one is still applied before the loop
                    // stops.
                    break;
                }
            } catch (Exception e) {
                jamfLog.error(e, e);
                // The exception is logged and the loop carries on, so the caller only sees this
                // fixed message.
                worked = "Problem with activation_code";
            }
        }
        return worked;
    }

    public String getX500SafeInstitutionName(boolean constrainLength) {
        // This overload ignores the instance it is called on. It reads the saved code through
        // ActivationCodeHelper.getActivationCode and strips the name there.
        String orgName = ActivationCodeHelper.getActivationCode().getX500SafeInstitutionName();
        // When asked, the name is cut to its first 60 characters. A 75-character name keeps
        // characters 0–59, and a 40-character name is left alone.
        if (constrainLength && orgName.length() > 60){
            orgName = orgName.substring(0, 60);
        }
        return orgName;
    }
}
