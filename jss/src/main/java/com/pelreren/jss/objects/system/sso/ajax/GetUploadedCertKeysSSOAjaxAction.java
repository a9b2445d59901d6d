/*
 * Lists the entry keys of the uploaded SSO keystore held in the settings cache. process reads the
 * password from the FIELD_KEYSTORE_PASSWORD request parameter and sets it on the cached UPLOADED
 * keystore unless it is the masked placeholder. It then checks through SSOKeystoreHelper that the
 * keystore loaded. On success each certificate key is written as a key element inside one keys
 * element; otherwise 400 is returned.
 */
package com.pelreren.jss.objects.system.sso.ajax;

import com.pelreren.jss.objects.system.sso.SSOKeystore;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreSetupType;
import com.pelreren.jss.objects.system.sso.SSOSettings;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetUploadedCertKeysSSOAjaxAction implements SSOAjaxAction
{
    public static final String AJAX_RESPONSE_SSO_CERT_KEYS_FIELD = "keys";
    public static final String AJAX_RESPONSE_SSO_CERT_KEY_FIELD = "key";

    @Override
    public int process(Document xmldoc, Element root, SSOSettings ssoSettings, HttpServletRequest request)
    {
        String keystorePass = request.getParameter("FIELD_KEYSTORE_PASSWORD");
        // A missing or empty password skips all work and ends in 400.
        if (!StringUtils.isEmpty(keystorePass))
        {
            SSOKeystore keystore = ssoSettings.getKeystoreFromCache(SSOKeystoreSetupType.UPLOADED);
            // The masked placeholder means the stored password stays unchanged
            if (!keystorePass.equals("********************"))
            {
                keystore.setStorePass(keystorePass);
            }

            SSOKeystoreHelper keystoreHelper = SSOKeystoreHelper.newInstance(keystore);
            // If the keystore did not load or has no certificate map, nothing is added to the
            // response.
            if (keystoreHelper.isKeystoreLoaded() && keystoreHelper.getCertificates() != null)
            {
                // The list is built detached and attached to root only after every key is added;
                // an empty certificate map still yields an empty keys element.
                Element listElement = xmldoc.createElementNS(null, AJAX_RESPONSE_SSO_CERT_KEYS_FIELD);
                for (String key : keystoreHelper.getCertificates().keySet())
                {
                    XMLUtils.addElementToDocument(xmldoc, listElement, AJAX_RESPONSE_SSO_CERT_KEY_FIELD, key);
                }
                root.appendChild(listElement);

                return -1;
            }
        }

        // 400 is the HTTP bad-request status, used both for a missing password and for a keystore
        // that cannot be read.
        return 400;
    }
}
