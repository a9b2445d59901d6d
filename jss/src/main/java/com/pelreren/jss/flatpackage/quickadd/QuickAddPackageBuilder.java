/*
 * Builds the enrollment flat package for one OS version. The OS version decides between the legacy
 * and current install path of the binary, and each segment of that path becomes a nested directory
 * entry. The binary bytes sit at the leaf, and the whole tree hangs from one root entry. The
 * package is signed only when QuickAddSignatureProvider reports a loaded keystore. The
 * enrollment's restrict re-enrollment setting then chooses how it ends: either the package is
 * wrapped inside a signed metapackage built from a template that carries an authentication plugin,
 * or it gets a post-install script.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.google.common.collect.Lists;
import com.pelreren.flatpackage.FlatPackage;
import com.pelreren.flatpackage.FlatPackageAlgorithmException;
import com.pelreren.flatpackage.FlatPackageXMLException;
import com.pelreren.flatpackage.PackageFile;
import com.pelreren.flatpackage.PackageItem;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.server.ArtifactVersionManager;
import com.pelreren.jss.server.VersionedArtifactType;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.ServerUtils;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class QuickAddPackageBuilder
{
    protected static final String quickAddName = "QuickAdd.pkg";
    public static final String ENROLLMENT_PACKAGE_IDENTIFIER = "com.pelreren.osxenrollment";
    private static final Logger jamfLog = Logger.getLogger(QuickAddPackageBuilder.class);

    public static FlatPackage createEnrollmentPackage(final ComputerInvitation invite, final Account account, final String osxVersion, final String fileName)
            throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // The legacy decision feeds both the install path and the post-install options.
        // getJAMFBinary repeats the same check on its own, so the bytes and the path agree as long
        // as both calls see the same OS version.
        final boolean legacy = ArtifactVersionManager.shouldServeLegacyArtifact(VersionedArtifactType.JAMF_BINARY, osxVersion);
        final String binaryPath = legacy ? "/usr/sbin/jamf" : "/usr/local/jamf/bin/jamf";

        FlatPackage fp = new FlatPackage(fileName);
        fp.setPackageIdentifier(ENROLLMENT_PACKAGE_IDENTIFIER);
        fp.setBomProvider(new OSXEnrollmentBOMProvider());

        QuickAddSignatureProvider signatureProvider = new QuickAddSignatureProvider();
        // Without a loaded keystore, no signature provider is set. The wrapper built for
        // restricted re-enrollment later copies this same, possibly null, provider.
        if (signatureProvider.isConfigured()){
            fp.setSignatureProvider(signatureProvider);
        }

        // The legacy path "/usr/sbin/jamf" splits into an empty token, "usr", "sbin" and the file
        // name. The leading empty token comes from the first slash and is skipped in the loop.
        String[] splitPath = binaryPath.split("/");

        byte[] jamfBinaryContent = getJAMFBinary(osxVersion);
        PackageFile rootFile = null;
        PackageFile currentFile = null;
        for (int i = 0; i < splitPath.length; i++)
        {
            String pathToken = splitPath[i];
            // isLast is computed before the empty-token skip, so it is based on the raw split
            // index. The last token is always a real name here because neither path ends in a
            // slash.
            boolean isLast = i == splitPath.length - 1;
            if (pathToken.isEmpty()) continue;

            final PackageFile child;
            // The leaf entry is always given the literal name "jamf" and the file bytes, whatever
            // the last token is. Every earlier token becomes a directory entry.
            if (isLast)
                 child = new PackageFile("jamf", jamfBinaryContent);
            else
                child = new PackageFile(pathToken, true);

            // The first non-empty token ("usr") becomes the root. Each later entry is added under
            // the one before it, so currentFile is never null when add is called.
            if (rootFile == null)
                rootFile = child;
            else
                currentFile.add(child);
            currentFile = child;
        }

        // Only the root is added to the package, because the whole directory chain and the binary
        // hang beneath it.
        fp.add(rootFile);

        // if the user wants to restrict re-enrollment, we will include the auth plugin
        if (EnrollmentHelper.getEnrollment().isRestrictRenrollment())
        {
            // fp is replaced by the wrapper metapackage, which embeds the package built so far. In
            // this branch no post-install script is added.
            fp = installAuthenticationPlugin(fileName, invite, fp);
        }

        // otherwise, include the enrollment post install script
        else
        {
            // legacy is passed through so the script's options follow the same path choice used
            // for the binary above.
            JAMFPostInstallScript.JAMFPostInstallOptions postInstallOptions = new JAMFPostInstallScript.JAMFPostInstallOptions(account, invite.getInvitation(), false, false, legacy);
            JAMFPostInstallScript postInstallScript = new JAMFPostInstallScript(postInstallOptions);
            fp.addScript(postInstallScript);
        }

        return fp;
    }

    /**
     * Creates a metapackage from the template directory bin/quickadd and embeds the finished inner
     * package in it as an archived file named after that package. It adds a version-check script,
     * a distribution file, and two plists that configure the authentication plugin bundle.
     */
    private static FlatPackage installAuthenticationPlugin(String name, ComputerInvitation invite, FlatPackage pkg)
            throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // create the re-enrollment package, using the template as the base
        FlatPackage fp = new FlatPackage(name, ServerUtils.getPathOfFile("bin/quickadd"));
        fp.setMetapackage(true);
        // The wrapper reuses the inner package's signer, so both end up signed the same way or
        // both unsigned.
        fp.setSignatureProvider(pkg.getSignatureProvider());

        // add the enrollment package to it
        fp.addFile(new PackageFile(pkg.getName(), pkg.generateXARArchive().getChildren()));

        // add the check OSX version script
        fp.addScript(new CheckOSXVersionScript());

        // add the default distribution file
        fp.addFile(new DistributionFile());

        // build the proper installer sections plist
        DefaultData sectionsPlist = new DefaultData();
        // The last section name must match the bundle directory looked up under Plugins below.
        sectionsPlist.put("SectionOrder", Lists.<Object>newArrayList("Introduction", "ReadMe", "License", "Target", "PackageSelection", "Install", "QuickAddJssAuthentication.bundle"));
        // The same sections data is added in two places. Each place receives its own PackageFile
        // built from it, rather than the same object twice.
        PackageFile sections = new PackageFile("InstallerSections.plist", sectionsPlist.toXML().getBytes());

        // build the parameters plist
        DefaultData paramsPlist = new DefaultData();
        paramsPlist.put("JSSUrl", SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps());
        // The flag is true when the client security settings report the certificate as not valid.
        // In other words, it is the negation of isCertificateValid.
        paramsPlist.put("AllowInvalidCertificate", !ClientSecurityHelper.getJSSClientSecurity().isCertificateValid());
        // This is the same invitation value that the post-install script receives in the
        // unrestricted branch.
        paramsPlist.put("Invitation", invite.getInvitation());

        // add the plist and sections file to the plugin bundle
        PackageItem plugins = fp.getChild("Plugins");
        // This relies on the template at bin/quickadd providing a Plugins directory. The lookup
        // further down also needs QuickAddJssAuthentication.bundle/Contents/Resources to exist.
        plugins.add(new PackageFile("Parameters.plist", paramsPlist.toXML().getBytes()));
        plugins.add(new PackageFile(sections));

        // add the sections file to the plugin bundle resources
        plugins.getChild("QuickAddJssAuthentication.bundle").getChild("Contents").getChild("Resources").add(new PackageFile(sections));

        return fp;
    }

    /**
     * Legacy versions read the file at "bin/legacy/jamf". Otherwise the empty segment yields
     * "bin//jamf". Try-with-resources closes the stream even when the read fails.
     */
    private static byte[] getJAMFBinary(String osxVersion) throws IOException{
        final boolean shouldUseLegacyBinary = ArtifactVersionManager.shouldServeLegacyArtifact(VersionedArtifactType.JAMF_BINARY, osxVersion);
        final String relativePath = shouldUseLegacyBinary ? "legacy" : "";
        final String filePath = ServerUtils.getPathOfFile("bin/" + relativePath + "/jamf");
        try (FileInputStream in = new FileInputStream(filePath)) {
            return IOUtils.toByteArray(in);
        }
    }
}
