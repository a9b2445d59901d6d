package com.pelreren.pngj;

import ar.com.hjg.pngj.ChunkReader;
import ar.com.hjg.pngj.ChunkSeqReader;
import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngHelperInternal;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.ChunkCopyBehaviour;
import ar.com.hjg.pngj.chunks.ChunkRaw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import org.apache.log4j.Logger;

/**
 * Turns the "CgBI" PNG files that Xcode puts into iOS apps into standard PNG files.
 * <p>
 * Such a file has a CgBI chunk before IHDR, its IDAT data is a raw deflate stream without the
 * zlib header and checksum, and its pixels are stored as BGR(A) with the colour premultiplied by
 * alpha. The conversion drops the CgBI chunk, re-compresses the image data as a zlib stream, and
 * then lets PNGJ decode the rows, which are turned back into RGB(A) with straight alpha and
 * written as a new PNG.
 */
public class CgbiPngConverter
{
    private static final Logger jamfLog = Logger.getLogger(CgbiPngConverter.class);

    private static final String CGBI = "CgBI";
    private static final String IDAT = "IDAT";

    private CgbiPngConverter()
    {
    }

    /**
     * @param name name of the image, for the log
     * @param in   the CgBI PNG
     * @param out  receives the standard PNG
     * @return true when the image was converted; false when it is not a CgBI PNG, in which case
     * nothing is written
     */
    public static boolean convertToPng(String name, InputStream in, OutputStream out) throws IOException
    {
        List<ChunkRaw> chunks = readChunks(in);
        // Only a stream whose first chunk is CgBI is converted; an empty stream yields no chunks
        // and returns false with nothing written.
        if (chunks.isEmpty() || !CGBI.equals(chunks.get(0).id))
        {
            jamfLog.debug(name + " is not a CgBI PNG");
            return false;
        }

        byte[] standard = toStandardChunks(chunks);

        PngReader reader = new PngReader(new ByteArrayInputStream(standard));
        try
        {
            ImageInfo info = reader.imgInfo;
            // The swap and unpremultiply apply only to 8-bit truecolour rows; palette, grey and
            // 16-bit rows are copied as they are.
            boolean rgb = !info.indexed && !info.greyscale && info.bitDepth == 8;

            PngWriter writer = new PngWriter(out, info);
            // The caller owns out, so the writer must not close it at end.
            writer.setShouldCloseStream(false);
            writer.copyChunksFrom(reader.getChunksList(), ChunkCopyBehaviour.COPY_ALL_SAFE);
            while (reader.hasMoreRows())
            {
                IImageLine line = reader.readRow();
                if (rgb)
                {
                    // The cast assumes the reader produces int-based rows; channels is 3 for RGB
                    // and 4 for RGBA.
                    toStraightRGBA(((ImageLineInt) line).getScanline(), info.channels, info.alpha);
                }
                writer.writeRow(line);
            }
            writer.end();
        }
        finally
        {
            // The reader is closed even when writing fails; out stays open in every case.
            reader.close();
        }
        jamfLog.debug("Converted CgBI PNG " + name);
        return true;
    }

    /**
     * All chunks of the file, in order, with their data.
     */
    private static List<ChunkRaw> readChunks(InputStream in)
    {
        final List<ChunkRaw> chunks = new ArrayList<ChunkRaw>();
        // True makes the reader expect the 8-byte PNG signature before the first chunk.
        ChunkSeqReader reader = new ChunkSeqReader(true)
        {
            @Override
            protected String firstChunkId()
            {
                // The first chunk is CgBI in the files this class converts, IHDR in others.
                return null;
            }

            @Override
            protected void postProcessChunk(ChunkReader chunkR)
            {
                super.postProcessChunk(chunkR);
                // Chunks are collected in file order, which toStandardChunks relies on to place
                // IDAT.
                chunks.add(chunkR.getChunkRaw());
            }
        };
        // False leaves in open, so the caller keeps ownership of the stream.
        reader.feedFromInputStream(in, false);
        return chunks;
    }

    /**
     * The file as a standard PNG stream, pixels still in CgBI order: without the CgBI chunk, and
     * with the image data in one IDAT chunk as a zlib stream.
     */
    private static byte[] toStandardChunks(List<ChunkRaw> chunks) throws IOException
    {
        // All IDAT chunks, concatenated in order, form one deflate stream; where it is split
        // between chunks carries no meaning.
        ByteArrayOutputStream rawDeflate = new ByteArrayOutputStream();
        for (ChunkRaw chunk : chunks)
        {
            if (IDAT.equals(chunk.id))
            {
                rawDeflate.write(chunk.data, 0, chunk.len);
            }
        }
        byte[] idat = zlib(inflateRaw(rawDeflate.toByteArray()));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The signature comes first because the collected chunks do not include it.
        PngHelperInternal.writeBytes(png, PngHelperInternal.getPngIdSignature());
        boolean idatWritten = false;
        for (ChunkRaw chunk : chunks)
        {
            if (CGBI.equals(chunk.id))
            {
                continue;
            }
            if (IDAT.equals(chunk.id))
            {
                // The merged data takes the place of the first IDAT, so it stays after IHDR and
                // PLTE and before IEND; later IDATs are dropped.
                if (!idatWritten)
                {
                    // No buffer is allocated because the data is assigned on the next line.
                    ChunkRaw merged = new ChunkRaw(idat.length, IDAT, false);
                    merged.data = idat;
                    merged.writeChunk(png);
                    idatWritten = true;
                }
                continue;
            }
            chunk.writeChunk(png);
        }
        return png.toByteArray();
    }

    private static byte[] inflateRaw(byte[] data) throws IOException
    {
        // The true flag means the stream has no zlib header and no checksum, which is the CgBI
        // form.
        Inflater inflater = new Inflater(true);
        try
        {
            // A raw stream may need one byte past its end to finish.
            byte[] input = new byte[data.length + 1];
            System.arraycopy(data, 0, input, 0, data.length);
            inflater.setInput(input);
            // Four times the input is only the starting capacity; the buffer grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buffer = new byte[8192];
            while (!inflater.finished())
            {
                int n = inflater.inflate(buffer);
                // A zero-length result while more input or a dictionary is needed means the stream
                // ended early. Looping on it would never finish.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    throw new IOException("Truncated CgBI image data");
                }
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        catch (DataFormatException e)
        {
            throw new IOException("Invalid CgBI image data", e);
        }
        finally
        {
            inflater.end();
        }
    }

    private static byte[] zlib(byte[] data) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        Deflater deflater = new Deflater();
        try
        {
            DeflaterOutputStream zipped = new DeflaterOutputStream(out, deflater);
            zipped.write(data);
            // Closing writes the final block and the zlib trailer, so it must happen before
            // toByteArray. A passed-in Deflater is not ended by the stream, which is why the
            // finally block ends it.
            zipped.close();
        }
        finally
        {
            deflater.end();
        }
        return out.toByteArray();
    }

    /**
     * Swaps blue and red and divides the colours by alpha, in place, on a row of 8-bit samples.
     */
    private static void toStraightRGBA(int[] samples, int channels, boolean alpha)
    {
        // Samples are in B, G, R(, A) order. A trailing group shorter than channels is left
        // untouched.
        for (int i = 0; i + channels <= samples.length; i += channels)
        {
            int blue = samples[i];
            samples[i] = samples[i + 2];
            samples[i + 2] = blue;
            if (alpha)
            {
                int a = samples[i + 3];
                for (int c = 0; c < 3; c++)
                {
                    // Rounds to the nearest value: colour 64 at alpha 128 gives (64 * 255 + 64) /
                    // 128 = 128. Alpha 0 gives black, and colours above their alpha are capped at
                    // 255.
                    samples[i + c] = a == 0 ? 0 : Math.min(255, (samples[i + c] * 255 + a / 2) / a);
                }
            }
        }
    }
}
