/*
 * Serialises the archive's children into the xar layout described below. toByteArray builds the
 * table of contents and the heap together. It asks for the signature length first because every
 * member offset in the table is counted from the heap start, which lies after the 20-byte checksum
 * and the signature. addFile walks the children depth first, giving each entry an id and appending
 * each file's encoded data to the heap. The table is then written, compressed, checksummed and
 * signed, and header, table, checksum, signature and heap are joined in that order.
 */
package com.pelreren.flatpackage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A xar archive, the container of flat installer packages.
 * <p>
 * Layout: a 28-byte big-endian header (magic "xar!", header size, version 1, compressed and
 * uncompressed length of the table of contents, checksum algorithm 1 = SHA-1), the table of
 * contents as zlib-compressed XML, then the heap. The heap starts with the SHA-1 of the
 * compressed table of contents and, when the archive is signed, the RSA signature of that
 * digest; the members' data follow. Each member's data is stored zlib-compressed
 * ("application/x-gzip"), except archives that are compressed already, which are stored as they
 * are ("application/octet-stream"). The table of contents gives every member's offset, lengths
 * and SHA-1 checksums, and the signature's certificates.
 */
public class XARArchive extends Archive
{
    private static final int MAGIC = 0x78617221;
    private static final int HEADER_SIZE = 28;
    private static final int VERSION = 1;
    private static final int CHECKSUM_SHA1 = 1;
    /**
     * Length in bytes of a SHA-1 digest; the table checksum occupies exactly this many bytes at
     * heap offset 0.
     */
    private static final int CHECKSUM_SIZE = 20;
    private static final String ENCODING_ZLIB = "application/x-gzip";
    private static final String ENCODING_NONE = "application/octet-stream";
    /**
     * Namespace of the KeyInfo, X509Data and X509Certificate elements in the signature entry.
     */
    private static final String XMLDSIG = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * When null, no signature entry is written and the heap data start straight after the
     * checksum.
     */
    private final XARSignatureProvider signatureProvider;

    /**
     * @param signatureProvider signs the archive; null for an unsigned archive
     */
    public XARArchive(XARSignatureProvider signatureProvider)
    {
        super(null, false);
        this.signatureProvider = signatureProvider;
    }

    @Override
    public byte[] toByteArray() throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        try
        {
            // For a 2048-bit RSA key this is (2048 + 7) / 8 = 256 bytes; it must be known before
            // any member is placed.
            int signatureLength = signatureProvider == null ? 0 : signatureProvider.getSignatureLength();

            ByteArrayOutputStream heap = new ByteArrayOutputStream();
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element xar = doc.createElement("xar");
            doc.appendChild(xar);
            Element toc = doc.createElement("toc");
            xar.appendChild(toc);

            Element checksum = child(doc, toc, "checksum", null);
            checksum.setAttribute("style", "sha1");
            child(doc, checksum, "offset", "0");
            child(doc, checksum, "size", String.valueOf(CHECKSUM_SIZE));

            // The literal Z is accurate only because the formatter's zone is set to UTC on the
            // next line.
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            time.setTimeZone(TimeZone.getTimeZone("UTC"));
            child(doc, toc, "creation-time", time.format(new Date()));

            if (signatureProvider != null)
            {
                addSignature(doc, toc, signatureLength);
            }

            // Unsigned, the first member lands at heap offset 20; signed with a 256-byte
            // signature, it lands at 276.
            long heapStart = CHECKSUM_SIZE + signatureLength;
            // A one-element array, so that recursive addFile calls share one counter; ids start at
            // 1 and follow depth-first order.
            int[] nextID = {1};
            for (PackageItem item : getChildren())
            {
                addFile(doc, toc, item, heap, heapStart, nextID);
            }

            byte[] tocXML = toXML(doc);
            byte[] tocCompressed = zlib(tocXML);

            // Sized to the exact total of header, compressed table, checksum, signature and heap.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(HEADER_SIZE + tocCompressed.length + (int) heapStart + heap.size());
            DataOutputStream out = new DataOutputStream(bytes);
            // The header fields take 4 + 2 + 2 + 8 + 8 + 4 = 28 bytes, matching HEADER_SIZE; the
            // compressed length comes before the uncompressed one.
            out.writeInt(MAGIC);
            out.writeShort(HEADER_SIZE);
            out.writeShort(VERSION);
            out.writeLong(tocCompressed.length);
            out.writeLong(tocXML.length);
            out.writeInt(CHECKSUM_SHA1);
            out.write(tocCompressed);
            // The digest of the compressed table, not of the XML, fills the first CHECKSUM_SIZE
            // bytes of the heap, as the checksum entry declares.
            out.write(sha1(tocCompressed));
            if (signatureProvider != null)
            {
                // The provider signs the same compressed table bytes, using SHA1withRSA.
                byte[] signature = signatureProvider.sign(tocCompressed);
                // A signature of any other length would shift every offset already recorded in the
                // table, so it is rejected.
                if (signature.length != signatureLength)
                {
                    throw new FlatPackageAlgorithmException("Signature is " + signature.length + " bytes, expected " + signatureLength, null);
                }
                out.write(signature);
            }
            heap.writeTo(out);
            out.flush();
            return bytes.toByteArray();
        }
        catch (FlatPackageSignatureException e)
        {
            throw new FlatPackageAlgorithmException("Unable to sign package", e);
        }
        catch (ParserConfigurationException e)
        {
            throw new FlatPackageXMLException("Unable to create table of contents", e);
        }
    }

    /**
     * The members are inside the archive's own bytes.
     */
    @Override
    public void writeToStream(OutputStream out) throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        // Members are not written separately; they already sit in the heap of the encoded archive.
        out.write(toByteArray());
    }

    private void addSignature(Document doc, Element toc, int signatureLength) throws FlatPackageSignatureException, FlatPackageAlgorithmException
    {
        // The table records the signature at heap offset 20, directly after the checksum, with the
        // length computed in toByteArray.
        Element signature = child(doc, toc, "signature", null);
        signature.setAttribute("style", "RSA");
        child(doc, signature, "offset", String.valueOf(CHECKSUM_SIZE));
        child(doc, signature, "size", String.valueOf(signatureLength));

        Element keyInfo = doc.createElementNS(XMLDSIG, "KeyInfo");
        signature.appendChild(keyInfo);
        Element x509Data = doc.createElementNS(XMLDSIG, "X509Data");
        keyInfo.appendChild(x509Data);

        List<Certificate> certificates = new ArrayList<Certificate>();
        // The signing certificate comes first, followed by the provider's chain in its order; a
        // null chain adds nothing.
        certificates.add(signatureProvider.getSigningCertificate());
        List<? extends Certificate> chain = signatureProvider.getCertificates();
        if (chain != null)
        {
            certificates.addAll(chain);
        }
        for (Certificate certificate : certificates)
        {
            Element x509Certificate = doc.createElementNS(XMLDSIG, "X509Certificate");
            try
            {
                // Each certificate is stored as Base64 of its encoded form.
                x509Certificate.setTextContent(Base64.encodeBase64String(certificate.getEncoded()));
            }
            catch (CertificateEncodingException e)
            {
                throw new FlatPackageAlgorithmException("Unable to encode signing certificate", e);
            }
            x509Data.appendChild(x509Certificate);
        }
    }

    private static void addFile(Document doc, Element parent, PackageItem item, ByteArrayOutputStream heap, long heapStart, int[] nextID)
            throws IOException, FlatPackageAlgorithmException, FlatPackageXMLException
    {
        Element file = child(doc, parent, "file", null);
        // The post-increment hands out the current id and advances the shared counter for the next
        // entry.
        file.setAttribute("id", String.valueOf(nextID[0]++));
        child(doc, file, "name", item.getName());
        child(doc, file, "type", item.isDirectory() ? "directory" : "file");
        // The mode is printed as four octal digits, so 493 decimal (0755) is written as 0755.
        child(doc, file, "mode", String.format("%04o", item.getMode()));
        child(doc, file, "uid", "0");
        child(doc, file, "user", "root");
        child(doc, file, "gid", "0");
        child(doc, file, "group", "wheel");

        // Directories carry no data element; their children are nested inside this file element,
        // which keeps the tree shape.
        if (item.isDirectory())
        {
            for (PackageItem childItem : item.getChildren())
            {
                addFile(doc, file, childItem, heap, heapStart, nextID);
            }
            return;
        }

        byte[] extracted = item.toByteArray();
        // Only a PackageFile that wraps an already compressed archive is stored unencoded; every
        // other item is zlib-compressed.
        boolean stored = item instanceof PackageFile && ((PackageFile) item).isCompressed();
        byte[] archived = stored ? extracted : zlib(extracted);

        Element data = child(doc, file, "data", null);
        // length is the size of the stored bytes in the heap and size is the decoded size; for
        // example, 1000 bytes that compress to 300 give length 300 and size 1000.
        child(doc, data, "length", String.valueOf(archived.length));
        // The offset is taken before the write below, so it points at where these bytes start; a
        // 300-byte first member at offset 20 puts the next one at 320.
        child(doc, data, "offset", String.valueOf(heapStart + heap.size()));
        child(doc, data, "size", String.valueOf(extracted.length));
        Element encoding = child(doc, data, "encoding", null);
        encoding.setAttribute("style", stored ? ENCODING_NONE : ENCODING_ZLIB);
        Element extractedChecksum = child(doc, data, "extracted-checksum", Hex.encodeHexString(sha1(extracted)));
        extractedChecksum.setAttribute("style", "sha1");
        Element archivedChecksum = child(doc, data, "archived-checksum", Hex.encodeHexString(sha1(archived)));
        archivedChecksum.setAttribute("style", "sha1");

        // Must come after the offset is recorded; writing first would make the offset point past
        // this member.
        heap.write(archived);
    }

    /**
     * A null text leaves the element empty, so nested elements can be added to it.
     */
    private static Element child(Document doc, Element parent, String name, String text)
    {
        Element element = doc.createElement(name);
        if (text != null)
        {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static byte[] toXML(Document doc) throws FlatPackageXMLException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        }
        catch (TransformerException e)
        {
            throw new FlatPackageXMLException("Unable to write table of contents", e);
        }
    }

    private static byte[] zlib(byte[] data) throws IOException
    {
        // The starting capacity is only a guess: half the input plus room for the stream header.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try
        {
            // DeflaterOutputStream produces a zlib-wrapped stream; close finishes it, so the last
            // block and the trailer are written before the bytes are read.
            DeflaterOutputStream zipped = new DeflaterOutputStream(out, deflater);
            zipped.write(data);
            zipped.close();
        }
        finally
        {
            // A Deflater passed in explicitly is not ended by the stream, so it is ended here to
            // free its native memory even when writing fails.
            deflater.end();
        }
        return out.toByteArray();
    }

    private static byte[] sha1(byte[] data) throws FlatPackageAlgorithmException
    {
        try
        {
            // A new digest is made on each call, so no state is shared between the table checksum
            // and the member checksums.
            return MessageDigest.getInstance("SHA-1").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new FlatPackageAlgorithmException("SHA-1 is not available", e);
        }
    }
}
