package com.pelreren.jss.security.certificateauthority.templates;

/**
 * Inherits every client certificate setting unchanged, including the CLIENT_CERTIFICATE type.
 */
public class JAMFDistributionServerCheckinTemplate extends JAMFClientCertificate {

}
