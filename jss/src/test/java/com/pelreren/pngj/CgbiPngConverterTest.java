/*
 * Tests CgbiPngConverter.convertToPng on an icon in the CgBI variant of PNG and on a standard PNG.
 * The first test builds the CgBI file by hand: raw deflate pixel rows split over two IDAT chunks,
 * each chunk written by chunk with its CRC. It then checks that ImageIO reads the output with
 * alpha restored and the colors un-premultiplied. The second test checks that a standard PNG makes
 * the converter return false and write nothing.
 */
package com.pelreren.pngj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CgbiPngConverterTest
{
    /**
     * An app icon in Xcode's CgBI form: 2x1, first pixel half transparent orange, second opaque
     * blue, stored premultiplied as BGRA in a raw deflate stream split over two IDAT chunks.
     */
    @Test
    public void cgbiIconBecomesPngThatImageIOReads() throws Exception
    {
        // Alpha 128 is about half opacity; each color is premultiplied by it, for example 200 ×
        // 128 / 255 = 100 for red.
        int a = 128;
        // A single row: filter byte 0, then the first pixel as B 25, G 50, R 100, A 128, then the
        // second pixel as opaque blue in BGRA order.
        byte[] rows = {0,
                (byte) (50 * a / 255), (byte) (100 * a / 255), (byte) (200 * a / 255), (byte) a,
                (byte) 255, 0, 0, (byte) 255};
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // The true argument makes the Deflater write raw deflate data with no zlib header or
        // checksum, as the comment above describes this form.
        DeflaterOutputStream raw = new DeflaterOutputStream(deflated, new Deflater(9, true));
        raw.write(rows);
        raw.close();
        byte[] idat = deflated.toByteArray();
        // Splitting the stream in the middle means the converter has to join the data of both IDAT
        // chunks before it inflates.
        int half = idat.length / 2;

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        // The standard eight-byte PNG file signature.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "CgBI", new byte[] {0x50, 0x00, 0x20, 0x02});
        // The header chunk, sized to match the two pixels of the single row above.
        chunk(out, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 8, 6, 0, 0, 0});
        chunk(out, "IDAT", Arrays.copyOfRange(idat, 0, half));
        chunk(out, "IDAT", Arrays.copyOfRange(idat, half, idat.length));
        chunk(out, "IEND", new byte[0]);

        ByteArrayOutputStream converted = new ByteArrayOutputStream();
        assertTrue(CgbiPngConverter.convertToPng("AppIcon60x60@2x.png", new ByteArrayInputStream(png.toByteArray()), converted));

        BufferedImage image = ImageIO.read(new ByteArrayInputStream(converted.toByteArray()));
        assertEquals(2, image.getWidth());
        int orange = image.getRGB(0, 0);
        // The alpha of the first pixel must come back unchanged as 128.
        assertEquals(a, orange >>> 24);
        // A tolerance of 2 allows for rounding when un-premultiplying: 100 × 255 / 128 is about
        // 199.2, not exactly 200.
        assertEquals(200, (orange >> 16) & 0xff, 2);
        assertEquals(100, (orange >> 8) & 0xff, 2);
        assertEquals(50, orange & 0xff, 2);
        // BGRA 255, 0, 0, 255 becomes ARGB 0xff0000ff: opaque, no red, no green, full blue.
        assertEquals(0xff0000ff, image.getRGB(1, 0));
    }

    @Test
    public void standardPngIsLeftAlone() throws Exception
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream converted = new ByteArrayOutputStream();

        // A false result means the input needed no conversion, and nothing may be written to the
        // output.
        assertFalse(CgbiPngConverter.convertToPng("icon.png", new ByteArrayInputStream(png.toByteArray()), converted));
        assertEquals(0, converted.size());
    }

    /**
     * Writes one chunk in PNG layout: the data length, the four-letter type, the data, then a
     * CRC-32 computed over the type and the data but not the length.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception
    {
        byte[] id = type.getBytes(Charset.forName("US-ASCII"));
        CRC32 crc = new CRC32();
        crc.update(id);
        crc.update(data);
        out.writeInt(data.length);
        out.write(id);
        out.write(data);
        // The CRC is written as its low 32 bits; the int cast keeps exactly those bits.
        out.writeInt((int) crc.getValue());
    }
}
