/*
 * Handles an AJAX request that creates a new signed SSO keystore and reports its certificate.
 * process asks SSOUtils for a keystore signed by a freshly built SSOCertificateIssuer and stores
 * it in the settings' keystore cache. It then wraps the keystore in an SSOKeystoreHelper and
 * writes four child elements under the response root: the certificate's serial number, subject,
 * issuer and expiration date. DateUtils formats the expiration date for the request.
 */
package com.pelreren.jss.objects.system.sso.ajax;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.sso.saml.SSOCertificateIssuer;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SSOUtils;
import com.pelreren.jss.utils.XMLUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GenerateCertificateSSOAjaxAction implements SSOAjaxAction
{
    public static final String AJAX_RESPONSE_SSO_CERT_SERIAL_NUMBER_FIELD = "serial_number";
    public static final String AJAX_RESPONSE_SSO_CERT_SUBJECT_FIELD = "subject";
    public static final String AJAX_RESPONSE_SSO_CERT_ISSUER_FIELD = "issuer";
    public static final String AJAX_RESPONSE_SSO_CERT_EXPIRATION_DATE_FIELD = "expiration_time";

    private static final Logger jamfLog = Logger.getLogger(GenerateCertificateSSOAjaxAction.class);

    @Override
    public int process(Document xmldoc, Element root, SSOSettings ssoSettings, HttpServletRequest request)
    {
        jamfLog.debug("Creating new SSO certificate");
        SSOKeystore keystore = SSOUtils.createSignedKeystore(new SSOCertificateIssuer());
        // The keystore is cached before any response field is read, so it stays in the settings
        // even if building the response afterwards throws.
        ssoSettings.addKeystoreToCache(keystore);

        SSOKeystoreHelper keystoreHelper = SSOKeystoreHelper.newInstance(keystore);
        XMLUtils.addElementToDocument(xmldoc, root, AJAX_RESPONSE_SSO_CERT_SERIAL_NUMBER_FIELD, String.valueOf(keystoreHelper.getSSOCertificateSerialNumber()));
        // String.valueOf writes the text "null" for a missing subject or issuer instead of
        // throwing.
        XMLUtils.addElementToDocument(xmldoc, root, AJAX_RESPONSE_SSO_CERT_SUBJECT_FIELD, String.valueOf(keystoreHelper.getSSOCertificateSubject()));
        XMLUtils.addElementToDocument(xmldoc, root, AJAX_RESPONSE_SSO_CERT_ISSUER_FIELD, String.valueOf(keystoreHelper.getSSOCertificateIssuer()));
        XMLUtils.addElementToDocument(xmldoc, root, AJAX_RESPONSE_SSO_CERT_EXPIRATION_DATE_FIELD, DateUtils.getDisplayDate(keystoreHelper.getSSOCertificateExpirationDate(), request));

        // The serial number is read from the helper a second time for this log line.
        jamfLog.info("SSO certificate created: " + keystoreHelper.getSSOCertificateSerialNumber());

        // -1 is returned once the response elements are written; the other actions here return the
        // same value when they succeed.
        return -1;
    }
}
