/*
 * Fetches a student photo over HTTP and returns it Base64-encoded, or returns a UI error message
 * chosen from the failure. getBase64EncodedImage first builds a client key manager from the
 * education photos signing certificate. Both public entry points then go through getImage, which
 * builds trust from the JVM trust, withJssTrust and an optional server certificate from edu
 * settings before making the request. Failures while loading keys or connecting are mapped through
 * the exception's cause, and unsuccessful responses through the HTTP status code.
 */
package com.pelreren.jss.edu;

import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.objects.certificate.Certificate;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.security.ssl.KeyManagerProvider;
import com.pelreren.jss.security.ssl.KeyManagerProviderBuilder;
import com.pelreren.jss.security.ssl.TrustManagerProvider;
import com.pelreren.jss.security.ssl.TrustManagerProviderBuilder;
import com.pelreren.jss.utils.HTTPUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;

public class EducationStudentPhotoRepositoryImpl implements EducationStudentPhotoRepository
{
    private final Logger jamfLog = Logger.getLogger(EducationStudentPhotoRepositoryImpl.class);

    /**
     * Messages shown in the UI when a student photo cannot be retrieved.
     */
    public enum UIErrorMessage
    {
        SSL_HANDSHAKE("Trust has not been established with the specified distribution point. Upload an additional certificate to establish trust between the distribution point and the JSS."),
        CLIENT_PROTOCOL("Image URL Invalid. Enter valid image URL."),
        HTTP_HOST("Cannot access the distribution point. Ensure that the specified distribution point URL for images is accessible."),
        UNKNOWN_HOST("Cannot access the distribution point. Ensure that the specified distribution point URL for images is accessible."),
        SSL_PEER_UNVERIFIED(" Cannot verify the identity of the distribution point. Ensure that the certificate for the distribution point is valid and that the hostname in the image URL matches the Common Name of the certificate for the distribution point."),
        IMAGE_NOT_FOUND("No image found at the specified URL. Ensure that an image is located at the specified URL."),
        IMAGE_PERMISSION_FORBIDDEN("Cannot load the image found at the specified URL due to permissions on the distribution point for user images. Check the image permissions on the specified distribution point."),
        GENERAL("No image found. Check the JSS logs for additional information."),
        INSECURE_HOST("The distribution point URL should begin with \"https://\""),
        CLIENT_AUTH_NOT_ENABLED("Trust must be established between the JSS and the web server. Use the documentation provided by your web server to enable client authentication");

        private final String message;

        UIErrorMessage(String message)
        {
            this.message = message;
        }

        public String getMessage()
        {
            return message;
        }

        /**
         * Looks only at the cause, not at the exception itself: an UnknownHostException thrown
         * directly with no cause maps to GENERAL. Checks run in order, so the first matching type
         * wins.
         */
        public static UIErrorMessage fromException(Exception e)
        {
            Throwable cause = e.getCause();
            UIErrorMessage uiErrorMessage;

            if (cause instanceof SSLHandshakeException)
            {
                uiErrorMessage = SSL_HANDSHAKE;
            }
            else if (cause instanceof ClientProtocolException)
            {
                uiErrorMessage = CLIENT_PROTOCOL;
            }
            else if (cause instanceof HttpHostConnectException)
            {
                uiErrorMessage = HTTP_HOST;
            }
            else if (cause instanceof UnknownHostException)
            {
                uiErrorMessage = UNKNOWN_HOST;
            }
            else if (cause instanceof SSLPeerUnverifiedException)
            {
                uiErrorMessage = SSL_PEER_UNVERIFIED;
            }
            else
            {
                uiErrorMessage = GENERAL;
            }

            return uiErrorMessage;
        }

        /**
         * 404 maps to IMAGE_NOT_FOUND and 403 to IMAGE_PERMISSION_FORBIDDEN; any other code, such
         * as 500, falls to GENERAL.
         */
        public static UIErrorMessage fromStatusCode(int statusCode)
        {
            UIErrorMessage uiErrorMessage;

            switch (statusCode)
            {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    uiErrorMessage = IMAGE_NOT_FOUND;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    uiErrorMessage = IMAGE_PERMISSION_FORBIDDEN;
                    break;
                default:
                    uiErrorMessage = GENERAL;
            }
            return uiErrorMessage;
        }
    }

    @Override
    public ImageRetrievalData getBase64EncodedImage(String url)
    {
        try
        {

            // Any exception while loading the certificate or building the key manager is caught
            // below and returned as an error result instead of being thrown.
            final SigningCertificate photosCert = PublicKeyInfrastructureHelper.getSigningCertificateForType(PKIActionType.EDUCATION_PHOTOS_CLIENT_CERT);
            final KeyManagerProvider kmp = getKeyManagerProvider(photosCert);

            return getImage(url, kmp);
        }
        catch (Exception e)
        {
            jamfLog.error("Error retrieving image for url " + url, e);
            return ImageRetrievalData.builder().setErrorMsg(UIErrorMessage.fromException(e).getMessage()).build();
        }
    }

    /**
     * Same fetch as getBase64EncodedImage, but passes null in place of the client key manager, so
     * no signing certificate is loaded.
     */
    public ImageRetrievalData getBase64EncodedImageWithoutClientAuth(String url)
    {
        return getImage(url, null);
    }
    
    /**
     * Returns an error result instead of throwing for connection failures. The order matters: a
     * failed request returns before the status check, and a bad status returns before any image is
     * encoded.
     */
    private ImageRetrievalData getImage(String url, KeyManagerProvider clientKeyManagerProvider)
    {
        HTTPUtils.ResponseBytes bytes;
        ImageRetrievalData.Builder dataBuilder = ImageRetrievalData.builder();

        try
        {
            final TrustManagerProvider tmp = getTrustManagerProvider();
            bytes = HTTPUtils.getBytesFromSSLMutualAuthEndpoint(url, clientKeyManagerProvider, tmp);
        }
        catch (Exception e)
        {
            jamfLog.error("Error retrieving image for url " + url, e);
            return dataBuilder.setErrorMsg(UIErrorMessage.fromException(e).getMessage()).build();
        }

        // For example, a 404 response returns the IMAGE_NOT_FOUND message with no image.
        if (!HTTPUtils.is200Response(bytes.getStatusCode()))
        {
            jamfLog.error("Unable to load image at " + url +", HTTP Status Code: " + bytes.getStatusCode());
            return dataBuilder.setErrorMsg(UIErrorMessage.fromStatusCode(bytes.getStatusCode()).getMessage()).build();
        }

        // A non-https URL is still fetched and its image still returned, but the result also
        // carries INSECURE_HOST. retrievedImageWithoutError then reports false, while
        // addImageAndErrors writes both the image and the message.
        if (!url.startsWith("https"))
        {
            dataBuilder.setErrorMsg(UIErrorMessage.INSECURE_HOST.getMessage());
        }

        return dataBuilder.setImage(Base64.encodeBase64String(bytes.getBytes())).build();
    }

    /**
     * Builds the client-side key manager from the keystore and password stored with the signing
     * certificate; exceptions propagate to getBase64EncodedImage, which turns them into an error
     * result.
     */
    private KeyManagerProvider getKeyManagerProvider(SigningCertificate photosCert) throws GeneralSecurityException
    {
        KeyStore keystore = photosCert.getKeystore();
        char[] keyPassword = photosCert.getPassword().toCharArray();
        return new KeyManagerProviderBuilder()
            .withKeystore(keystore, keyPassword)
            .build();
    }

    /**
     * Trust combines the JVM default trust, withJssTrust and, when edu settings name one, the
     * student photo server certificate.
     */
    private TrustManagerProvider getTrustManagerProvider() throws GeneralSecurityException, IOException {
        TrustManagerProviderBuilder tmpb = new TrustManagerProviderBuilder()
            .withJvmTrust()
            .withJssTrust();

        Certificate cert = EduFeatureSettingsHelper.getInstance().getSettings().getStudentPhotoServerTrust();
        if (cert != null)
        {
            try
            {
                tmpb.withKeystore(cert.getKeystore());
            }
            catch (GeneralSecurityException e)
            {
                jamfLog.error("Error adding edu settings trust", e);
            }
        }

        return tmpb.build();
    }
}
