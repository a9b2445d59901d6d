/*
 * Converts a Jsam into a new JsamEntity for storage, copying its fields and turning the device
 * certificate into its encoded byte form; a null input gives null.
 */
package com.pelreren.jss.objects.jsam;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.JsamEntity;

import java.security.cert.CertificateEncodingException;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class JsamToJsamEntityTransformer implements Function<Jsam, JsamEntity> {

    public JsamToJsamEntityTransformer() {
    }

    @Nullable
    @Override
    public JsamEntity apply(Jsam input) {
        if (input == null) return null;

        // Stays null when the Jsam has no device certificate, so the entity is built with a null
        // certificate.
        byte [] encodedCertificate = null;
        if (input.getDeviceCertificate() != null) {
            try {
                encodedCertificate = input.getDeviceCertificate().getEncoded();
            } catch (CertificateEncodingException e) {
                // A certificate that cannot be encoded ends the conversion with an unchecked
                // exception, so apply keeps the Function signature.
                throw new RuntimeException("Issue converting Jsam object to a JsamEntity.", e);
            }
        }

        JsamEntity jsamEntity = new JsamEntity(
                input.getName(),
                input.getHostname(),
                input.getUdid(),
                encodedCertificate,
                input.getOperatingSystem(),
                input.getCheckinIntervalSeconds()
        );

        jsamEntity.setOsVersion(input.getOsVersion());
        jsamEntity.setLastReportedIp(input.getLastReportedIp());
        jsamEntity.setLastCheckinEpoch(input.getLastCheckinEpoch());
        int id = input.getID();
        // Only ids of zero or more are copied; with -1 the entity keeps whatever id its
        // constructor gave it.
        if(id > -1) jsamEntity.setId(id);

        return jsamEntity;
    }
}
