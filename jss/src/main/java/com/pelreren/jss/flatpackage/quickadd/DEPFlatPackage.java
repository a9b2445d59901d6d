/*
 * Builds a signed macOS flat-package enrollment installer in memory, stores its bytes with an MD5
 * hex digest and byte size in the dep_quick_add_packages table, and later reloads a stored row by
 * its package ID to stream it to a client or delete it. createEnrollmentPackage builds an inner
 * package holding a post-install script, then wraps it in a metapackage that adds an OS-version
 * check script and a Distribution file. Both packages share one signature provider. Items are kept
 * in two places: the inherited Archive children and the local files and scripts lists, which
 * generateXARArchive reads. The bytes must be produced by generatePackage before generateMD5, save
 * or the servlet writeToStream run, since all three read packageBytes.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.Archive;
import com.pelreren.flatpackage.CPIOArchive;
import com.pelreren.flatpackage.FlatPackageAlgorithmException;
import com.pelreren.flatpackage.FlatPackageXMLException;
import com.pelreren.flatpackage.PackageFile;
import com.pelreren.flatpackage.PackageInfo;
import com.pelreren.flatpackage.PackageInfoProvider;
import com.pelreren.flatpackage.PackageItem;
import com.pelreren.flatpackage.PackageScript;
import com.pelreren.flatpackage.XARArchive;
import com.pelreren.flatpackage.XARSignatureProvider;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.invitation.computerinvitation.ComputerInvitation;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.SecurityUtils;
import com.pelreren.jss.utils.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class DEPFlatPackage extends Archive implements PackageInfoProvider
{
    private static final Logger jamfLog = Logger.getLogger(DEPFlatPackage.class);

    /**
     * Filled by addFile, or through add for anything that is not a PackageScript;
     * generateXARArchive packs these as the payload.
     */
    private final List<PackageItem> files;
    private final List<PackageScript> scripts;
    /**
     * Holds the XAR from the last generateXARArchive call; it stays null until that method runs.
     */
    private XARArchive payload;
    /**
     * When true, generateXARArchive puts files directly at the XAR root instead of inside a
     * "Payload" CPIO archive, and adds neither Bom nor PackageInfo.
     */
    private boolean metapackage = false;

    /**
     * Resolved through ServerUtils.getPathOfFile by toPackageFiles; only the two-argument
     * constructor replaces this default.
     */
    private String relativePath = ServerUtils.getWebAppFolderPath();

    /**
     * The Distribution file's pkg-ref elements name this same identifier, so a change here has to
     * be matched there.
     */
    private String packageIdentifier = "com.pelreren.osxenrollment";

    /**
     * createMetaPackage copies the inner package's provider, so both the inner package and the
     * metapackage are built with the same provider.
     */
    private XARSignatureProvider signatureProvider = null;

    private static final String quickAddName = "QuickAdd.pkg";

    /**
     * Set by generatePackage or loaded from a database row; writeToStream, generateMD5 and save
     * all read it.
     */
    private byte[] packageBytes;
    private String md5;
    /**
     * Byte length of packageBytes at the moment generateMD5 ran; it is stored as size_bytes.
     */
    private int md5Size;
    /**
     * Random key used as package_uuid in the table and as the ID segment of the download and
     * manifest URLs.
     */
    private String packageID;

    private int deviceID;


    /**
     * Builds the inner package with the post-install script and wraps it in a metapackage. The
     * metapackage, not the inner package, is returned and carries the package ID. The caller still
     * has to generate the bytes before using or saving them.
     */
    public static DEPFlatPackage createEnrollmentPackage(ComputerInvitation invite, Account account, boolean useLaunchdEnrollment) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        DEPFlatPackage fp = new DEPFlatPackage(quickAddName);
        fp.setSignatureProvider(new DEPQuickAddSignatureProvider());

        JAMFPostInstallScript.JAMFPostInstallOptions scriptOptions = new JAMFPostInstallScript.JAMFPostInstallOptions(account, invite.getInvitation(), useLaunchdEnrollment, true, false);
        fp.addScript(new JAMFPostInstallScript(scriptOptions));

        DEPFlatPackage metaPKG = createMetaPackage(quickAddName, fp);
        // The 64-character random string becomes the package_uuid key, so it has to be unique
        // enough to act as an unguessable lookup key.
        metaPKG.setPackageID(SecurityUtils.generateRandomString(64));

        return metaPKG;
    }


    /**
     * The inner package's XAR is generated here, and its children are placed under a folder named
     * after the inner package. With quickAddName that folder is "QuickAdd.pkg", which the
     * Distribution pkg-ref "#QuickAdd.pkg" points at.
     */
    private static DEPFlatPackage createMetaPackage(String name, DEPFlatPackage pkg) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        DEPFlatPackage fp = new DEPFlatPackage(name, "bin/quickadd");
        fp.metapackage = true;
        fp.setSignatureProvider(pkg.getSignatureProvider());

        fp.addFile(new PackageFile(pkg.getName(), pkg.generateXARArchive().getChildren()));
        fp.addScript(new CheckOSXVersionScript());

        fp.addFile(new DistributionFile());

        return fp;
    }


    /**
     * New empty flat package
     */
    public DEPFlatPackage(String name)
    {
        // Delegates with null arrays, so the package starts with empty lists and keeps the default
        // relativePath.
        this(name, null, null);
    }


    /**
     * @param name         package name
     * @param relativePath path to the directory to create a package from
     */
    public DEPFlatPackage(String name, String relativePath) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        super(name, false);
        this.relativePath = relativePath;

        files = new ArrayList<PackageItem>();
        scripts = new ArrayList<PackageScript>();
    }


    /**
     * The lists are assigned before the loops because the overridden add writes into them;
     * reversing the order would fail on a null list.
     */
    public DEPFlatPackage(String name, PackageFile[] files, PackageScript[] scripts)
    {
        super(name, false);
        this.files = new ArrayList<PackageItem>();
        this.scripts = new ArrayList<PackageScript>();

        if (files != null)
        {
            for (PackageFile f : files)
            {
                add(f);
            }
        }

        if (scripts != null)
        {
            for (PackageScript s : scripts)
            {
                add(s);
            }
        }
    }


    /**
     * Routes each item so it lands in both the Archive children and the right local list: scripts
     * go to scripts, everything else goes to files.
     */
    @Override
    public void add(PackageItem child)
    {
        if (child instanceof PackageScript)
        {
            addScript((PackageScript) child);
        }
        else
        {
            addFile(child);
        }
    }


    /**
     * Adding to only one of the two places would make generateXARArchive and the inherited Archive
     * disagree about the contents.
     */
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
     * For an ordinary package, the XAR gets a "Payload" CPIO of the files, a "Scripts" CPIO of the
     * scripts, an optional Bom and a PackageInfo. For the metapackage from createMetaPackage,
     * files=[QuickAdd.pkg folder, Distribution] and scripts=[CheckOSXVersionScript], so the root
     * holds QuickAdd.pkg, Distribution and Scripts.
     */
    private XARArchive generateXARArchive() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        XARArchive xar = new XARArchive(signatureProvider);

        Archive payloadItem = (metapackage) ? xar : new CPIOArchive("Payload");
        CPIOArchive scriptArchive = new CPIOArchive("Scripts");

        for (PackageItem file : files)
        {
            payloadItem.add(file);
        }

        for (PackageScript script : scripts)
        {
            scriptArchive.add(script);
        }

        // An empty file list leaves out the Payload entry altogether; in the metapackage the files
        // are already at the root, so no wrapper is added.
        if (!files.isEmpty())
        {
            if (!metapackage)
            {
                xar.add(new PackageFile(payloadItem));
            }
        }
        if (!scripts.isEmpty())
        {
            xar.add(new PackageFile(scriptArchive));
        }

        if (!metapackage)          //no BOM or PackageInfo in the metapackage
        {
            // A null result means the Bom could not be read, and the entry is then left out
            // instead of failing the build.
            byte[] bom = getBOMFile();
            if (bom != null)
            {
                xar.add(new PackageFile("Bom", bom));
            }

            xar.add(new PackageInfo(this));
        }

        // Kept so that getChildren reports this newest XAR.
        payload = xar;

        return xar;
    }


    /**
     * Builds the XAR and stores it in payload as a side effect; the returned array is always
     * empty.
     */
    @Override
    public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        this.generateXARArchive();

        return new byte[0];
    }


    /**
     * Returns the internal list itself, so changes made through it affect what generateXARArchive
     * packs but not the Archive's own children.
     */
    @Override
    public List<PackageItem> getFiles()
    {
        return files;
    }


    @Override
    public List<PackageScript> getScripts()
    {
        return scripts;
    }


    /**
     * Returns a one-element list of payload, which holds null until generateXARArchive has run.
     */
    @Override
    public List<PackageItem> getChildren()
    {
        return Collections.singletonList((PackageItem) payload);
    }


    /**
     * Converts the directory named by relativePath, resolved on the server, into package items.
     */
    private List<PackageItem> toPackageFiles() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        String contextRoot = ServerUtils.getPathOfFile(relativePath);
        return toPackageFiles(new File(contextRoot));
    }


    /**
     * For a directory, each entry becomes a PackageFile and subdirectories are filled recursively,
     * but the directory itself is not included. For example, dir/{a.txt, sub/b.txt} gives [a.txt,
     * sub containing b.txt]. A plain file gives a one-element list.
     */
    private List<PackageItem> toPackageFiles(File file) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        List<PackageItem> files = new ArrayList<PackageItem>();

        if (file.isDirectory())
        {
            for (File f : file.listFiles())
            {
                PackageFile pkgFile = new PackageFile(f);
                files.add(pkgFile);

                if (f.isDirectory())
                {
                    for (PackageItem child : toPackageFiles(f))
                    {
                        pkgFile.add(child);
                    }
                }
            }
        }
        else
        {
            files.add(new PackageFile(file));
        }

        return files;
    }


    /**
     * Any failure is logged at debug level and yields null, which makes generateXARArchive skip
     * the Bom entry.
     */
    private static byte[] getBOMFile()
    {
        byte[] output = null;

        try
        {
            String filePath = ServerUtils.getPathOfFile("WEB-INF/frontend/enrollment/osxenroll/Bom");
            output = IOUtils.toByteArray(new FileInputStream(filePath));
        }
        catch (Exception ignored)
        {
            jamfLog.debug("Unable to read BOM for Flat Package", ignored);
        }

        return output;
    }


    /**
     * Unlike getBOMFile, an I/O failure while reading this server-side binary propagates to the
     * caller.
     */
    private static byte[] getJAMFBinary() throws IOException
    {
        String filePath = ServerUtils.getPathOfFile("bin/jamf");
        return IOUtils.toByteArray(new FileInputStream(filePath));
    }


    /**
     * Requires packageBytes to be set, either by generatePackage or by loading from the database.
     * The download name is the localized quick-add name, falling back to the package name when
     * that text is blank. Content-Length comes from the byte array, and the output stream is
     * closed after the single write.
     */
    public void writeToStream(HttpServletRequest request, HttpServletResponse response) throws FlatPackageAlgorithmException, IOException, FlatPackageXMLException
    {
        String fileName = EnrollmentHelper.getEnrollment().getLocalizedEnrollmentProcessText(request).getQuickAddName();
        if (fileName.trim().equals(""))
        {
            fileName = getName();
        }

        response.setContentLength(packageBytes.length);
        response.setContentType("application/AppleLink");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

        ServletOutputStream sos = response.getOutputStream();
        sos.write(packageBytes);
        sos.close();
    }


    public byte[] getPackageBytes()
    {
        return packageBytes;
    }


    public String getMd5()
    {
        return md5;
    }


    public int getMd5Size()
    {
        return md5Size;
    }


    public void setPackageID(String packageID)
    {
        this.packageID = packageID;
    }


    public String getPackageID()
    {
        return packageID;
    }


    public String getPackageIdentifier()
    {
        return packageIdentifier;
    }


    public void setPackageIdentifier(String packageIdentifier)
    {
        this.packageIdentifier = packageIdentifier;
    }


    public XARSignatureProvider getSignatureProvider()
    {
        return signatureProvider;
    }


    public void setSignatureProvider(XARSignatureProvider signatureProvider)
    {
        this.signatureProvider = signatureProvider;
    }


    public void setDeviceID(int deviceID)
    {
        this.deviceID = deviceID;
    }


    /**
     * Serializes through Archive's single-argument writeToStream into memory and keeps the result.
     * This has to run before generateMD5, save or the servlet writeToStream.
     */
    public void generatePackage() throws FlatPackageAlgorithmException, IOException, FlatPackageXMLException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.writeToStream(out);
        out.close();
        packageBytes = out.toByteArray();
    }


    /**
     * Hex.encodeHex gives 32 lowercase hex characters for the 16-byte MD5. packageBytes must
     * already be set, or digest fails on null.
     */
    public void generateMD5() throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md5 = new String(Hex.encodeHex(md.digest(packageBytes)));
        md5Size = packageBytes.length;
    }


    /**
     * Inserts one row per call; a failure is only logged, with md5 as the message, and is not
     * rethrown, so callers cannot tell whether the row was written.
     */
    public void save()
    {
        PreparedStatement ps = null;

        try
        {
            String SQL_STRING;
            SQL_STRING = "INSERT INTO dep_quick_add_packages (device_id, creation_date_epoch, package_uuid, package_contents, md5, size_bytes) VALUES (?, ?, ?, ?, ?, ?)";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);

            ps.setInt(1, deviceID);
            ps.setLong(2, DateUtils.now());
            ps.setString(3, packageID);
            ps.setBytes(4, packageBytes);
            ps.setString(5, md5);
            ps.setInt(6, md5Size);


            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error(md5, t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }


    /**
     * A single statement removes this package's row and also purges every row created before now
     * minus 60 minutes. For example, a call at 10:00 removes all rows whose creation_date_epoch is
     * earlier than 09:00, in epoch milliseconds. Errors are logged and not rethrown.
     */
    public void delete()
    {
        PreparedStatement ps = null;

        try
        {
            String SQL_STRING;
            SQL_STRING = "DELETE FROM dep_quick_add_packages WHERE package_uuid = ? OR creation_date_epoch < ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, packageID);

            // Delete anything older than 60 minutes
            Calendar cal = new GregorianCalendar();
            cal.add(Calendar.MINUTE, -60);
            ps.setLong(2, cal.getTimeInMillis());

            DataSource.execute(ps);
        }
        catch (Exception t)
        {
            jamfLog.error(md5, t);
        }
        finally
        {
            DataSource.closeStatement(ps);
        }
    }


    /**
     * Restores only the stored bytes and metadata; files, scripts and payload stay empty, so only
     * the methods that work on packageBytes apply to such an instance.
     */
    public DEPFlatPackage(ResultSet rs) throws SQLException
    {
        this(quickAddName, null, null);

        this.deviceID = rs.getInt("device_id");
        this.packageID = rs.getString("package_uuid");
        this.packageBytes = rs.getBytes("package_contents");
        this.md5 = rs.getString("md5");
        this.md5Size = rs.getInt("size_bytes");
    }


    /**
     * Returns null both when no row matches and when any exception occurs; the exception is only
     * logged. Only the first matching row is used.
     */
    public static DEPFlatPackage lookup(String packageID)
    {
        DEPFlatPackage pkg = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String SQL_STRING;
            SQL_STRING = "SELECT * FROM dep_quick_add_packages WHERE package_uuid = ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, packageID);

            rs = DataSource.executeQuery(ps);

            if (rs.next())
            {
                pkg = new DEPFlatPackage(rs);
            }
        }
        catch (Exception t)
        {
            jamfLog.error(packageID, t);
        }
        finally
        {
            DataSource.closeResultSet(ps, rs);
        }

        return pkg;
    }
}
