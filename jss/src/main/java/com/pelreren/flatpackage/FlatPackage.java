package com.pelreren.flatpackage;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

/**
 * A flat installer package (.pkg) built in memory.
 * <p>
 * A component package is a xar archive holding the Payload (the files, as a gzip cpio archive
 * rooted at the install location "/"), the Scripts (a gzip cpio archive of the installer
 * scripts), the Bom and the PackageInfo. A metapackage (product archive) holds its files
 * directly instead, usually a Distribution file and one or more component packages as
 * directories, plus the Scripts its Distribution runs; it has no Bom or PackageInfo. The
 * archive is signed when a signature provider is set.
 */
public class FlatPackage extends Archive implements PackageInfoProvider
{
    /**
     * Items are kept here as well as among the children so that generateXARArchive can put files
     * and scripts into different archives.
     */
    private final List<PackageItem> files = new ArrayList<PackageItem>();
    private final List<PackageScript> scripts = new ArrayList<PackageScript>();
    private boolean metapackage = false;
    private String packageIdentifier;
    private BOMProvider bomProvider;
    private XARSignatureProvider signatureProvider;

    /**
     * An empty package.
     *
     * @param name file name of the package
     */
    public FlatPackage(String name)
    {
        super(name, false);
    }

    /**
     * A package holding what the directory holds, with its sub-directories.
     *
     * @param name         file name of the package
     * @param templatePath directory to take the files from
     */
    public FlatPackage(String name, String templatePath) throws IOException
    {
        this(name);
        File template = new File(templatePath);
        // listFiles gives null when the path is not a readable directory; entries follow the file
        // system's order.
        File[] entries = template.listFiles();
        if (entries == null)
        {
            throw new IOException("Unable to read package template " + templatePath);
        }
        for (File entry : entries)
        {
            addFile(toPackageFile(entry));
        }
    }

    private static PackageFile toPackageFile(File file) throws IOException
    {
        PackageFile item = new PackageFile(file);
        if (file.isDirectory())
        {
            File[] entries = file.listFiles();
            if (entries == null)
            {
                throw new IOException("Unable to read package template directory " + file);
            }
            for (File entry : entries)
            {
                item.add(toPackageFile(entry));
            }
        }
        return item;
    }

    /**
     * Scripts go to the package's scripts, everything else to its files.
     */
    @Override
    public void add(PackageItem child)
    {
        // Scripts are told apart by type, so a script passed to add still ends up in the Scripts
        // archive.
        if (child instanceof PackageScript)
        {
            addScript((PackageScript) child);
        }
        else
        {
            addFile(child);
        }
    }

    public void addFile(PackageItem file)
    {
        super.add(file);
        files.add(file);
    }

    public void addScript(PackageScript script)
    {
        super.add(script);
        scripts.add(script);
    }

    /**
     * Builds the xar archive of the package from its current contents.
     */
    public XARArchive generateXARArchive() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // Built fresh on each call from the current lists, so items added later appear in the next
        // build.
        XARArchive xar = new XARArchive(signatureProvider);

        if (!files.isEmpty())
        {
            if (metapackage)
            {
                // A metapackage puts its files at the top level of the xar as they are.
                for (PackageItem file : files)
                {
                    xar.add(file);
                }
            }
            else
            {
                // A component package wraps its files in one gzip cpio Payload, which the xar
                // stores without compressing it again.
                CPIOArchive payload = new CPIOArchive("Payload");
                for (PackageItem file : files)
                {
                    payload.add(file);
                }
                xar.add(new PackageFile(payload));
            }
        }

        if (!scripts.isEmpty())
        {
            // Scripts get their own cpio archive in both kinds of package.
            CPIOArchive scriptArchive = new CPIOArchive("Scripts");
            for (PackageScript script : scripts)
            {
                scriptArchive.add(script);
            }
            xar.add(new PackageFile(scriptArchive));
        }

        if (!metapackage)
        {
            // The Bom is left out when no provider is set or the provider returns null;
            // PackageInfo is added either way.
            byte[] bom = bomProvider == null ? null : bomProvider.getBytes();
            if (bom != null)
            {
                xar.add(new PackageFile("Bom", bom));
            }
            xar.add(new PackageInfo(this));
        }

        return xar;
    }

    /**
     * The package file.
     */
    @Override
    public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // Each call rebuilds the whole package, and re-signs it when a provider is set, with new
        // timestamps.
        return generateXARArchive().toByteArray();
    }

    /**
     * The members are inside the package's own bytes.
     */
    @Override
    public void writeToStream(OutputStream out) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        out.write(toByteArray());
    }

    /**
     * Sends the package as a download named after the package.
     */
    public void writeToStream(HttpServletResponse response) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // Built completely before any header is set, so the length is exact and a build failure
        // throws before anything is sent.
        byte[] bytes = toByteArray();
        response.setContentLength(bytes.length);
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + getName() + "\"");
        ServletOutputStream out = response.getOutputStream();
        out.write(bytes);
        out.close();
    }

    @Override
    public List<PackageItem> getFiles()
    {
        // The live list; changing it changes the package.
        return files;
    }

    @Override
    public List<PackageScript> getScripts()
    {
        return scripts;
    }

    @Override
    public String getPackageIdentifier()
    {
        return packageIdentifier;
    }

    public void setPackageIdentifier(String packageIdentifier)
    {
        this.packageIdentifier = packageIdentifier;
    }

    public void setMetapackage(boolean metapackage)
    {
        this.metapackage = metapackage;
    }

    public void setBomProvider(BOMProvider bomProvider)
    {
        this.bomProvider = bomProvider;
    }

    public XARSignatureProvider getSignatureProvider()
    {
        return signatureProvider;
    }

    public void setSignatureProvider(XARSignatureProvider signatureProvider)
    {
        this.signatureProvider = signatureProvider;
    }
}
