/*
 * Builds the PackageInfo XML of a component package afresh on each toByteArray call, from whatever
 * the provider returns at that moment. The payload element comes from walking every provider item
 * recursively through count, which adds one per entry and the content length of each
 * non-directory. The scripts element lists only preinstall and postinstall scripts. Parser and
 * transformer failures are reported as FlatPackageXMLException.
 */
package com.pelreren.flatpackage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The PackageInfo file of a component package: its identifier, where it installs, the size of
 * its payload and which of its scripts the installer runs (preinstall and postinstall).
 */
public class PackageInfo extends PackageItem
{
    /**
     * Written as the package's version attribute; it is fixed and does not come from the provider.
     */
    private static final String VERSION = "1.0";

    private final PackageInfoProvider provider;

    public PackageInfo(PackageInfoProvider provider)
    {
        super("PackageInfo");
        this.provider = provider;
    }

    @Override
    public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element info = doc.createElement("pkg-info");
            doc.appendChild(info);
            info.setAttribute("format-version", "2");
            info.setAttribute("identifier", provider.getPackageIdentifier());
            info.setAttribute("version", VERSION);
            info.setAttribute("install-location", "/");
            info.setAttribute("auth", "root");

            // With no payload items the payload element is left out entirely, rather than written
            // with zero counts.
            List<PackageItem> files = provider.getFiles();
            if (!files.isEmpty())
            {
                // The payload's root directory counts as one file.
                long[] totals = {1, 0};
                for (PackageItem file : files)
                {
                    count(file, totals);
                }
                Element payload = doc.createElement("payload");
                payload.setAttribute("numberOfFiles", String.valueOf(totals[0]));
                // Rounds bytes up to whole kilobytes: 1500 bytes gives (1500 + 1023) / 1024 = 2,
                // while exactly 1024 bytes gives 1.
                payload.setAttribute("installKBytes", String.valueOf((totals[1] + 1023) / 1024));
                info.appendChild(payload);
            }

            Element scripts = doc.createElement("scripts");
            // Any other script name is skipped; two scripts with the same accepted name would give
            // two elements.
            for (PackageScript script : provider.getScripts())
            {
                if ("preinstall".equals(script.getName()) || "postinstall".equals(script.getName()))
                {
                    Element entry = doc.createElement(script.getName());
                    entry.setAttribute("file", "./" + script.getName());
                    scripts.appendChild(entry);
                }
            }
            // The scripts element is appended only when at least one preinstall or postinstall
            // script matched.
            if (scripts.hasChildNodes())
            {
                info.appendChild(scripts);
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        }
        catch (ParserConfigurationException e)
        {
            throw new FlatPackageXMLException("Unable to create PackageInfo", e);
        }
        catch (TransformerException e)
        {
            throw new FlatPackageXMLException("Unable to write PackageInfo", e);
        }
    }

    /**
     * Adds the item and everything under it to the number of files and bytes.
     */
    private static void count(PackageItem item, long[] totals) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // Every entry counts once, directories included, so a directory holding one file adds 2.
        // For a file the contents are produced through toByteArray just to measure them, which for
        // an archive entry builds the whole archive.
        totals[0]++;
        if (item.isDirectory())
        {
            for (PackageItem child : item.getChildren())
            {
                count(child, totals);
            }
        }
        else
        {
            totals[1] += item.toByteArray().length;
        }
    }
}
