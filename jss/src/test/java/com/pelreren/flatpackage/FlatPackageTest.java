/*
 * Builds flat packages with FlatPackage and reads the produced xar bytes back with two small
 * readers. The first test builds a signed component package and checks its signature over the
 * compressed table of contents, the payload and script cpio archives, the Bom and PackageInfo. The
 * second test builds an unsigned metapackage that copies a template directory and nests a
 * component package as a directory. The Xar reader parses the header and inflated table of
 * contents, then serves each member's bytes after verifying its checksums and size. The cpio
 * helper turns a gzip odc archive into entries by name.
 */
package com.pelreren.flatpackage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlatPackageTest
{
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * The enrollment package's shape: a file deep in the payload, a postinstall script, a Bom,
     * signed. Everything is read back from the xar bytes.
     */
    @Test
    public void componentPackageIsSignedAndReadsBack() throws Exception
    {
        // A fresh RSA pair on each run; the certificate below is self-signed with it (same subject
        // and issuer) and valid from an hour before now to an hour after.
        final KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name dn = new X500Name("CN=Package Signer");
        final X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(dn, BigInteger.ONE, new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)),
                        new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1)), dn, keys.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        FlatPackage fp = new FlatPackage("Test.pkg");
        fp.setPackageIdentifier("com.example.test");
        // A fixed Bom body lets the test compare the extracted Bom byte for byte.
        fp.setBomProvider(new BOMProvider()
        {
            @Override
            protected byte[] getBytes()
            {
                return "BOM".getBytes(UTF8);
            }
        });
        // The signer hands out the test's key and certificate with no further chain certificates.
        fp.setSignatureProvider(new XARSignatureProvider()
        {
            @Override
            protected PrivateKey getSigningKey()
            {
                return keys.getPrivate();
            }

            @Override
            public Certificate getSigningCertificate()
            {
                return cert;
            }

            @Override
            public List<? extends Certificate> getCertificates()
            {
                return Collections.emptyList();
            }
        });
        // Directories nest through add, so the tool is archived as ./usr/local/bin/tool in the
        // Payload cpio.
        PackageFile usr = new PackageFile("usr", true);
        PackageFile local = new PackageFile("local", true);
        PackageFile bin = new PackageFile("bin", true);
        usr.add(local);
        local.add(bin);
        bin.add(new PackageFile("tool", "binary".getBytes(UTF8)));
        fp.add(usr);
        fp.add(new PackageScript("postinstall", "#!/bin/sh\nexit 0\n".getBytes(UTF8)));

        Xar xar = new Xar(fp.toByteArray());

        // The heap opens with the 20-byte SHA-1 of the compressed table of contents, and the
        // signature sits at heap offset 20, computed over those same compressed bytes.
        assertArrayEquals(sha1(xar.tocCompressed), Arrays.copyOfRange(xar.heap(), 0, 20));
        Element signature = xar.element(xar.toc.getDocumentElement(), "xar", "toc", "signature");
        assertEquals(20, Integer.parseInt(xar.text(signature, "offset")));
        int signatureSize = Integer.parseInt(xar.text(signature, "size"));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(xar.tocCompressed);
        assertTrue(verifier.verify(Arrays.copyOfRange(xar.heap(), 20, 20 + signatureSize)));
        // The "*" namespace wildcard finds the certificate element whatever namespace it is
        // written in; its text is the Base64 of the DER certificate.
        assertArrayEquals(cert.getEncoded(), Base64.decodeBase64(signature.getElementsByTagNameNS("*", "X509Certificate").item(0).getTextContent()));

        assertEquals("application/octet-stream", xar.encoding("Payload"));
        Map<String, Entry> payload = cpio(xar.data("Payload"));
        assertEquals("binary", new String(payload.get("./usr/local/bin/tool").data, UTF8));
        // 0100644 is a regular file that only its owner may write, 040755 a directory, and the
        // script's 0100755 makes it executable.
        assertEquals(0100644, payload.get("./usr/local/bin/tool").mode);
        assertEquals(040755, payload.get("./usr/local").mode);
        assertEquals(0100755, cpio(xar.data("Scripts")).get("./postinstall").mode);

        // The Bom member is stored compressed, while Payload is stored as is (octet-stream)
        // because it already holds a gzip cpio.
        assertEquals("application/x-gzip", xar.encoding("Bom"));
        assertEquals("BOM", new String(xar.data("Bom"), UTF8));
        Element info = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xar.data("PackageInfo"))).getDocumentElement();
        assertEquals("com.example.test", info.getAttribute("identifier"));
        assertEquals("5", ((Element) info.getElementsByTagName("payload").item(0)).getAttribute("numberOfFiles"));
        // The postinstall entry points at the script's path inside the Scripts archive.
        assertEquals("./postinstall", ((Element) info.getElementsByTagName("postinstall").item(0)).getAttribute("file"));
    }

    /**
     * The re-enrollment package's shape: a template directory, a component package nested as a
     * directory, a Distribution file, no Bom or PackageInfo of its own, unsigned.
     */
    @Test
    public void metapackageHoldsTemplateAndComponentPackage() throws Exception
    {
        // A real directory on disk serves as the outer package's template; the finally block
        // removes it even when an assertion fails.
        File template = Files.createTempDirectory("template").toFile();
        try
        {
            // Commons IO creates the missing parent folders, so the template gains
            // Plugins/Auth.bundle.
            FileUtils.writeStringToFile(new File(template, "Plugins/Auth.bundle/Info.plist"), "<plist/>", UTF8);

            FlatPackage inner = new FlatPackage("Inner.pkg");
            inner.setPackageIdentifier("com.example.inner");
            inner.addScript(new PackageScript("postinstall", "#!/bin/sh\n".getBytes(UTF8)));

            FlatPackage outer = new FlatPackage("Outer.pkg", template.getPath());
            outer.setMetapackage(true);
            // The inner package's xar children become a directory named Inner.pkg, so its members
            // appear under Inner.pkg/ in the outer table of contents.
            outer.addFile(new PackageFile(inner.getName(), inner.generateXARArchive().getChildren()));
            outer.addFile(new PackageFile("Distribution", "<installer-gui-script/>".getBytes(UTF8)));
            // Plugins comes from the template, so this adds a generated file beside the copied
            // ones.
            outer.getChild("Plugins").add(new PackageFile("Parameters.plist", "<dict/>".getBytes(UTF8)));

            Xar xar = new Xar(outer.toByteArray());

            // No signature provider was set, so the table of contents has no signature element.
            assertNull(xar.element(xar.toc.getDocumentElement(), "xar", "toc", "signature"));
            assertNull(xar.file("PackageInfo"));
            assertNull(xar.file("Payload"));
            assertEquals("directory", xar.text(xar.file("Inner.pkg"), "type"));
            // The inner package holds only a script, so it has no Payload and its PackageInfo has
            // no payload element.
            assertNull(xar.file("Inner.pkg/Payload"));
            assertNotNull(cpio(xar.data("Inner.pkg/Scripts")).get("./postinstall"));
            String innerInfo = new String(xar.data("Inner.pkg/PackageInfo"), UTF8);
            assertTrue(innerInfo.contains("com.example.inner"));
            assertTrue(!innerInfo.contains("<payload"));
            assertEquals("<plist/>", new String(xar.data("Plugins/Auth.bundle/Info.plist"), UTF8));
            assertEquals("<dict/>", new String(xar.data("Plugins/Parameters.plist"), UTF8));
            assertEquals("<installer-gui-script/>", new String(xar.data("Distribution"), UTF8));
        }
        finally
        {
            FileUtils.deleteDirectory(template);
        }
    }

    /**
     * Used for the table-of-contents checksum at the heap's start and for each member's hex
     * checksums.
     */
    private static byte[] sha1(byte[] data) throws Exception
    {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    /**
     * Reads a xar archive and checks each member's checksums as it is read.
     */
    private static class Xar
    {
        final byte[] raw;
        /**
         * Exactly the bytes that the heap's leading checksum and the signature cover.
         */
        final byte[] tocCompressed;
        final Document toc;
        /**
         * 28 plus the compressed table-of-contents length; every member offset counts from here.
         */
        final int heapStart;

        /**
         * DataInputStream reads the header big-endian and in field order. The 28 checked second is
         * the header's own length, which is why the table of contents is taken from byte 28.
         */
        Xar(byte[] raw) throws Exception
        {
            this.raw = raw;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            assertEquals(0x78617221, in.readInt());
            assertEquals(28, in.readShort());
            assertEquals(1, in.readShort());
            // The 64-bit length is narrowed to int because it indexes the byte array.
            int compressed = (int) in.readLong();
            long uncompressed = in.readLong();
            assertEquals(1, in.readInt());
            tocCompressed = Arrays.copyOfRange(raw, 28, 28 + compressed);
            // The table of contents is zlib-deflated XML, and its inflated length must equal the
            // header's uncompressed size.
            byte[] xml = IOUtils.toByteArray(new InflaterInputStream(new ByteArrayInputStream(tocCompressed)));
            assertEquals(uncompressed, xml.length);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getElementsByTagNameNS work on the signature's certificate
            // element.
            factory.setNamespaceAware(true);
            toc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            heapStart = 28 + compressed;
        }

        byte[] heap()
        {
            return Arrays.copyOfRange(raw, heapStart, raw.length);
        }

        /**
         * path[0] stands for the parent itself and is skipped, and each later name picks the first
         * direct child element so named. Any missing step yields null, so element(root, "xar",
         * "toc", "signature") is null in an unsigned archive.
         */
        Element element(Element parent, String... path)
        {
            Element current = parent;
            for (int i = 1; i < path.length && current != null; i++)
            {
                Element next = null;
                for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    if (n instanceof Element && n.getNodeName().equals(path[i]))
                    {
                        next = (Element) n;
                        break;
                    }
                }
                current = next;
            }
            return current;
        }

        /**
         * The empty first name is the placeholder for the parent. A missing child makes element
         * return null and the call fail.
         */
        String text(Element parent, String child)
        {
            return element(parent, "", child).getTextContent().trim();
        }

        /**
         * "Inner.pkg/Payload" is matched one segment at a time against the name of each file
         * element directly under the current one. The last match in a segment wins, and any
         * unmatched segment returns null.
         */
        Element file(String path)
        {
            Element current = element(toc.getDocumentElement(), "xar", "toc");
            for (String name : path.split("/"))
            {
                Element found = null;
                for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling())
                {
                    if (n instanceof Element && n.getNodeName().equals("file") && text((Element) n, "name").equals(name))
                    {
                        found = (Element) n;
                    }
                }
                if (found == null)
                {
                    return null;
                }
                current = found;
            }
            return current;
        }

        String encoding(String path)
        {
            return element(file(path), "", "data", "encoding").getAttribute("style");
        }

        /**
         * Offset and length are relative to heapStart. The archived checksum covers the stored
         * bytes; the size and extracted checksum cover the decoded ones. The gzip style is decoded
         * with a zlib inflater, and any other style is returned as stored.
         */
        byte[] data(String path) throws Exception
        {
            Element data = element(file(path), "", "data");
            int offset = Integer.parseInt(text(data, "offset"));
            int length = Integer.parseInt(text(data, "length"));
            byte[] archived = Arrays.copyOfRange(raw, heapStart + offset, heapStart + offset + length);
            assertEquals(text(data, "archived-checksum"), Hex.encodeHexString(sha1(archived)));
            byte[] extracted = encoding(path).equals("application/x-gzip")
                    ? IOUtils.toByteArray(new InflaterInputStream(new ByteArrayInputStream(archived))) : archived;
            assertEquals(Integer.parseInt(text(data, "size")), extracted.length);
            assertEquals(text(data, "extracted-checksum"), Hex.encodeHexString(sha1(extracted)));
            return extracted;
        }
    }

    private static class Entry
    {
        int mode;
        byte[] data;
    }

    /**
     * Entries of a gzip odc cpio archive by name.
     */
    private static Map<String, Entry> cpio(byte[] gzipped) throws Exception
    {
        Map<String, Entry> entries = new HashMap<String, Entry>();
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped));
        while (true)
        {
            // An odc header is 76 ASCII bytes, with the octal mode at 18–24, the name size at
            // 59–65 and the file size at 65–76.
            String header = new String(IOUtils.toByteArray(in, 76), UTF8);
            assertEquals("070707", header.substring(0, 6));
            int nameSize = Integer.parseInt(header.substring(59, 65), 8);
            int fileSize = Integer.parseInt(header.substring(65, 76), 8);
            // The name size counts the trailing NUL, which is dropped here: "./postinstall" has 13
            // characters, so nameSize is 14.
            String name = new String(IOUtils.toByteArray(in, nameSize), UTF8).substring(0, nameSize - 1);
            Entry entry = new Entry();
            // For example, "100755" parsed in base 8 gives 0100755.
            entry.mode = Integer.parseInt(header.substring(18, 24), 8);
            entry.data = IOUtils.toByteArray(in, fileSize);
            // The trailer entry ends the archive and is not kept.
            if (name.equals("TRAILER!!!"))
            {
                return entries;
            }
            // A repeated name replaces the earlier entry.
            entries.put(name, entry);
        }
    }

}
