package com.pelreren.jss.security.signing;

import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.security.certificateauthority.templates.CertificateTemplateType;

/**
 * What a signing certificate is used for. Each type has its id, the column of
 * public_key_infrastructure that points at its row of signing_certificates, the template its
 * certificate is issued with, and the name put in that certificate's subject.
 */
public enum PKIActionType {
    /**
     * typeId and columnName tie each constant to stored data. columnName is pasted into SQL
     * unchanged, so it must name a real column of public_key_infrastructure.
     */
    IOSMDM(1, "mobile_device_management_signing_certificate_id", CertificateTemplateType.SIGNING_CERTIFICATE, "iOS MDM Signing Certificate"),
    OSXMDM(2, "os_x_device_management_signing_certificate_id", CertificateTemplateType.SIGNING_CERTIFICATE, "OS X MDM Signing Certificate"),
    DEP(3, "dep_signing_certificate_id", CertificateTemplateType.SIGNING_CERTIFICATE, "DEP Token Encryption Certificate"),
    FILEVAULT2COMM(4, "filevault2_signing_certificate_id", CertificateTemplateType.SIGNING_CERTIFICATE, "FileVault 2 Communication Certificate"),
    EDUCATION_LEADER(5, "education_leader_signing_certificate_id", CertificateTemplateType.APPLE_EDUCATION_CERTIFICATE, "Education Leader Certificate"),
    EDUCATION_MEMBER(6, "education_member_signing_certificate_id", CertificateTemplateType.APPLE_EDUCATION_CERTIFICATE, "Education Member Certificate"),
    EDUCATION_PHOTOS_CLIENT_CERT(7, "education_photos_client_certificate_id", CertificateTemplateType.CLIENT_CERTIFICATE, "Education Photos Client Certificate");

    private final int typeId;
    private final String columnName;
    private final CertificateTemplateType templateType;
    private final String subjectName;

    PKIActionType(int typeId, String columnName, CertificateTemplateType templateType, String subjectName) {
        this.typeId = typeId;
        this.columnName = columnName;
        this.templateType = templateType;
        this.subjectName = subjectName;
    }

    public int getTypeId() {
        return typeId;
    }

    String getColumnName() {
        return columnName;
    }

    CertificateTemplateType getTemplateType() {
        return templateType;
    }

    String getSubjectName() {
        return subjectName;
    }

    /**
     * Computers and their users sign with the OS X certificate; every other device type (iOS,
     * Android, DEP) with the iOS one.
     */
    public static PKIActionType getActionForDeviceType(DeviceType deviceType) {
        // DEP_OXS is grouped with computers. Any other value, including null, falls through to
        // IOSMDM.
        if (deviceType == DeviceType.COMPUTER || deviceType == DeviceType.USER || deviceType == DeviceType.DEP_OXS) {
            return OSXMDM;
        }
        return IOSMDM;
    }
}
