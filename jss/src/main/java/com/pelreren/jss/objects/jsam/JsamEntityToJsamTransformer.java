/*
 * Guava Function that copies a stored JsamEntity into a new Jsam, used by JsamHelper for single
 * reads and for lazily transformed lists.
 */
package com.pelreren.jss.objects.jsam;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.JsamEntity;
import com.pelreren.jss.utils.CertificateUtils;

import java.security.cert.X509Certificate;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class JsamEntityToJsamTransformer implements Function<JsamEntity, Jsam> {

    @Nullable
    @Override
    public Jsam apply(JsamEntity jsamEntity) {
        if (jsamEntity == null) {
            return null;
        }

        Jsam jsam = new Jsam();

        // A null entity ID is stored on the Jsam as the sentinel -1.
        if (jsamEntity.getId() == null)
            jsam.setID(-1);
        else
            jsam.setID(jsamEntity.getId());

        jsam.setName(jsamEntity.getName());
        jsam.setHostname(jsamEntity.getHostname());
        jsam.setUdid(jsamEntity.getUuid());
        jsam.setOperatingSystem(jsamEntity.getOperatingSystem());
        // A null interval in the entity makes setCheckinIntervalSeconds throw
        // NullPointerException, so stored rows need a value.
        jsam.setCheckinIntervalSeconds(jsamEntity.getCheckinIntervalSeconds());
        jsam.setOsVersion(jsamEntity.getOsVersion());
        jsam.setLastReportedIp(jsamEntity.getLastReportedIp());
        jsam.setLastCheckinEpoch(jsamEntity.getLastCheckinEpoch());

        byte[] certBytes = jsamEntity.getEncodedIdentityCertificate();

        // Without stored certificate bytes the device certificate is left unset; otherwise the
        // bytes are decoded by CertificateUtils.
        if (certBytes != null) {
            X509Certificate deviceCertificate = CertificateUtils.byteToCert(certBytes);
            jsam.setDeviceCertificate(deviceCertificate);
        }

        return jsam;
    }
}
