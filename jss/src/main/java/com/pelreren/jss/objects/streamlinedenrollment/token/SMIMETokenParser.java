/*
 * Decrypts an S/MIME token with the private key of the signing certificate registered for
 * PKIActionType.DEP. It then reads the plaintext as a string and removes the BEGIN/END MESSAGE
 * marker lines. The remaining JSON goes to the inherited clear-text parse, so both parsers end in
 * the same Gson mapping.
 */
package com.pelreren.jss.objects.streamlinedenrollment.token;

import com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans.TokenFileBean;
import com.pelreren.jss.security.encryption.SMIMECipher;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class SMIMETokenParser extends ClearTextTokenParser {
    @Override
    public TokenFileBean parse(byte[] input) throws Exception {
        //get the DEP signing certificate
        SigningCertificate signingCertificate = PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.DEP);

        //decrypt the s/mime message
        SMIMECipher cipher = new SMIMECipher(new ByteArrayInputStream(input));
        InputStream is = cipher.decrypt(signingCertificate.getPrivateKey());

        //read the decrypted content as a string for gson
        String smimeMessage = IOUtils.toString(is);
        //remove the begin and end markers
        smimeMessage = smimeMessage.replace("-----BEGIN MESSAGE-----", "").replace("-----END MESSAGE-----", "");

        // The text is re-encoded with DEFAULT_CHARSET, so the superclass decodes it with the same
        // charset.
        return super.parse(smimeMessage.getBytes(EncodingUtils.DEFAULT_CHARSET));
    }
}
