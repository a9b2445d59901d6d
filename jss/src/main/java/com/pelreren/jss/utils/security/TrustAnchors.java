/*
 * Loads trust anchors once per JVM, on first use, from every file under WEB-INF/trustanchors,
 * including files in subfolders. Each file is read as an X.509 certificate and exposed as an
 * unmodifiable set of TrustAnchors. Files that cannot be opened or parsed are logged and skipped.
 * If the certificate factory cannot be created, no instance is kept, and a later call tries again.
 */
package com.pelreren.jss.utils.security;

import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class TrustAnchors
{
    private static final Logger jamfLog = Logger.getLogger(TrustAnchors.class);

    /**
     * Stays null until a construction succeeds; it is guarded by the class lock that getInstance
     * holds.
     */
    private static TrustAnchors INSTANCE;

    private static final String TRUST_ANCHOR_FOLDER = "WEB-INF/trustanchors";

    private final Set<TrustAnchor> trustAnchors;

    private TrustAnchors() throws CertificateException
    {
        Set<TrustAnchor> tempAnchors = new HashSet<TrustAnchor>();

        String path = ServerUtils.getPathOfFile(TRUST_ANCHOR_FOLDER);
        File directory = new File(path);

        CertificateFactory factory = CertificateFactory.getInstance("X509");

        loadTrustAnchorsRecursively(directory, tempAnchors, factory);

        // The unmodifiable view stops callers from changing the shared set.
        this.trustAnchors = Collections.unmodifiableSet(tempAnchors);
    }

    private void loadTrustAnchorsRecursively(File directory, Set<TrustAnchor> anchors, CertificateFactory factory)
    {
        File[] files = directory.listFiles();

        for (File file : files)
        {
            if (file.isDirectory())
            {
                // Recursion picks up nested folders at any depth, for example
                // trustanchors/a/b/cert.pem.
                loadTrustAnchorsRecursively(file, anchors, factory);
            }
            else
            {
                FileInputStream in;
                try
                {
                    in = new FileInputStream(file);
                }
                catch (FileNotFoundException e)
                {
                    jamfLog.error("Couldn't read '" + file.getName() + "' for trust anchor", e);
                    // No stream was opened, so this skips both the parse and the close.
                    continue;
                }

                try
                {
                    // Only one certificate is read from each file, so any later certificates in
                    // the same file are not loaded.
                    X509Certificate cert = (X509Certificate) factory.generateCertificate(in);
                    // A null value here means the anchor has no name constraints.
                    anchors.add(new TrustAnchor(cert, null));
                }
                catch (CertificateException e)
                {
                    jamfLog.error("Couldn't create certificate from '" + file.getName() + "' for trust anchor", e);
                }
                finally
                {
                    try
                    {
                        // The stream is closed whether parsing succeeded or failed.
                        in.close();
                    }
                    catch (IOException ignored) {}
                }
            }
        }
    }

    /**
     * Synchronizing ensures only one thread builds the instance, and every caller sees the same
     * set.
     */
    private static synchronized TrustAnchors getInstance()
    {
        if (INSTANCE == null)
        {
            try
            {
                INSTANCE = new TrustAnchors();
            }
            catch (CertificateException e)
            {
                jamfLog.error("Couldn't create certificate factory for trust anchors", e);
            }
        }

        return INSTANCE;
    }

    public static Set<TrustAnchor> getTrustAnchors()
    {
        return getInstance().trustAnchors;
    }
}
