/*
 * Keeps one shared temp directory under java.io.tmpdir, named after the servlet context, in the
 * static TMP_DIR. init wipes and recreates it, the createTempFile overloads place files in it, and
 * destroyTemp removes it through the recursive deleteDirectory. init must run before those calls,
 * since they read TMP_DIR. The other helpers keep no state: they read a file's tail backwards byte
 * by byte, check and filter file names, load a file into a byte array, and accept or reject an
 * upload's declared content type against what Apache Tika detects from its bytes and name.
 */
package com.pelreren.jss.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MediaTypeRegistry;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public class FileUtils
{
	private static Logger jamfLog = Logger.getLogger(FileUtils.class);

	public static final int DEFAULT_SIZE_THRESHOLD = 1024 * 1000;
	private static String TMP_DIR_LOC = null;
	/**
	 * Null until init runs; each init replaces it.
	 */
	public static File TMP_DIR = null;

	// Sets up the temp directory for this context
	public static void init(ServletContext context)
	{

		// if TMP dir exists, delete it
		if (TMP_DIR != null && TMP_DIR.exists())
		{
			// A repeated init first removes the directory from the previous call, which may sit at
			// a different path.
			destroyTemp();
		}

		// The root context has an empty path, so "JSS" names the folder; otherwise the path with
		// its leading slash is used, e.g. "/app" gives tmpdir + separator + "/app" + separator.
		String path = context.getContextPath().equals("") ? "JSS" : context.getContextPath();
		TMP_DIR_LOC = System.getProperty("java.io.tmpdir") + File.separator + path + File.separator;
		TMP_DIR = new File(TMP_DIR_LOC);

		// clear out any leftover temp files
		if (TMP_DIR != null && TMP_DIR.exists())
		{
			// Clears whatever an earlier run left at the new path, so each init starts with an
			// empty directory.
			destroyTemp();
		}

		// A plain file at that path would block mkdir, so it is removed; when nothing exists,
		// delete just returns false.
		if (!TMP_DIR.isDirectory())
		{
			TMP_DIR.delete();
		}

		// mkdir creates only the last path element, so java.io.tmpdir itself must already exist.
		TMP_DIR.mkdir();
		jamfLog.debug("Create TMP_DIR: " + TMP_DIR.getAbsolutePath());

	}

	public static File createTempFile() throws IOException
	{
		return createTempFile("TMP", null);
	}

	public static File createTempFile(String prefix) throws IOException
	{
		return createTempFile(prefix, null);
	}

	public static File createTempFile(String prefix, String suffix) throws IOException
	{
		// After destroyTemp, or if mkdir failed, every temp file request fails here until init
		// runs again.
		if (!TMP_DIR.exists())
		{
			throw new FileNotFoundException("Temp directory not initialized");
		}

		// File.createTempFile needs a prefix of at least three characters and uses ".tmp" when
		// suffix is null; the default "TMP" meets the length rule.
		return File.createTempFile(prefix, suffix, TMP_DIR);
	}

	public static boolean destroyTemp()
	{
		// delete the tmp dir if it exists
		if (TMP_DIR.exists())
		{
			jamfLog.debug("Destroy TMP_DIR: " + TMP_DIR.getAbsolutePath());
			return deleteDirectory(TMP_DIR);
		}
		return false;
	}

	// Deletes all files and subdirectories under dir, then dir itself.
	// Returns whether the directory itself was deleted.
	public static boolean deleteDirectory(File directory)
	{

		if (directory.exists() && directory.isDirectory())
		{
			// Depth-first: each subdirectory is emptied by recursion before f.delete, since a
			// non-empty directory cannot be deleted. Child delete results are not checked, so a
			// failure shows only as the final delete returning false.
			for (File f : directory.listFiles())
			{
				if (f.isDirectory())
				{
					deleteDirectory(f);
				}
				f.delete();
			}

			return directory.delete();
		}
		return false;
	}

	/**
	 * Returns the last "x" lines from a file.
	 * 
	 * @param file
	 *            File object
	 * @param lines
	 *            Number of lines to return
	 * @return String consisting of the last lines from a file
	 */
	public static String tail(File file, int lines)
	{
		RandomAccessFile fileHandler = null;
		StringBuilder sb = new StringBuilder();

		int linesRead = 0;

		try
		{
			fileHandler = new RandomAccessFile(file, "r");
			// Index of the last byte; for an empty file it is -1, the loop never runs and the
			// result is "".
			long fileLength = file.length() - 1;
			int line = 0;

			for (long filePointer = fileLength; filePointer != -1; filePointer--)
			{
				fileHandler.seek(filePointer);
				int readByte = fileHandler.readByte();

				if (readByte == 0xA)
				{
					if (line == lines)
					{
						// A line feed stops the walk only once the carriage-return count has
						// reached lines; as the file's final byte it is skipped without being
						// appended.
						if (filePointer == fileLength)
						{
							continue;
						}
						else
						{
							break;
						}
					}
				}
				else if (readByte == 0xD)
				{
					// Line endings are counted on carriage returns, so a file using only "\n"
					// endings never reaches this count; the one of a trailing "\r\n" is not counted.
					line = line + (filePointer == fileLength - 1 ? 0 : 1);
					if (line == lines)
					{
						if (filePointer == fileLength - 1)
						{
							continue;
						}
						else
						{
							break;
						}
					}
				}
				char c = (char) readByte;
				sb.append(c);
				// Counts each line ending once: a line feed, or a carriage return whose next byte
				// in the file, the previous char in sb, is not a line feed, so "\r\n" counts once.
				if (c == '\n' || (c == '\r' && (sb.length() < 2 || sb.charAt(sb.length() - 2) != '\n')))
				{
					linesRead++;
				}
				// Stopping one ending past the request keeps the earliest wanted line whole; trim
				// then drops that extra ending.
				if (linesRead > lines)
				{
					break;
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// A missing file or read error is logged and the text collected so far is returned
			// instead of an exception.
			jamfLog.error("FileNotFoundException: ", e);
		}
		catch (IOException e)
		{
			jamfLog.error("IOException: ", e);
		}
		finally
		{
			try
			{
				if (fileHandler != null)
				{
					fileHandler.close();
				}
			}
			catch (IOException e)
			{
				jamfLog.error("IOException: ", e);
				e.printStackTrace();
			}
		}

		String lastLine = sb.reverse().toString();

		return lastLine.trim();
	}

	public static boolean containsInvalidCharacters(String name)
	{
		// True if any of eleven characters appears: / ? < > \ : * | " [ ]; a null name throws
		// NullPointerException.
		return name.contains("/") || name.contains("?") || name.contains("<") || name.contains(">") || name.contains("\\") || name.contains(":")
				|| name.contains("*") || name.contains("|") || name.contains("\"") || name.contains("[") || name.contains("]");
	}

	public static File[] startsWith(File directory, final String startsWith, final String endsWith)
	{
		// Both prefix and suffix must match, and an empty string matches every name; listFiles
		// returns null when directory is not a readable directory.
		File[] files = directory.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				return name.startsWith(startsWith) && name.endsWith(endsWith);
			}
		});
		return files;
	}

	public static byte[] readFileToByteArray(String path)
	{
		FileInputStream fis = null;
		byte[] b = null;
		try
		{
			File icon = new File(ServerUtils.getPathOfFile(path));
			// Sized from the file length before opening, so a missing file gives length 0 and the
			// caught FileNotFoundException leaves an empty array as the result.
			b = new byte[(int) icon.length()];
			fis = new FileInputStream(icon);
			fis.read(b);

			fis.close();
		}
		catch (IOException e)
		{
			org.apache.commons.io.IOUtils.closeQuietly(fis);
		}

		return b;
	}

	/**
	 * Validates that the content encoding format is consistent with the detected file content type.
	 * 
	 * @param streamIn
	 *            The file input stream.
	 * @param contentType
	 *            The content format through encoding and general extrapolation
	 * @param filename
	 *            The filename including the extension
	 * @return boolean representing if it is safe to accept the content type
	 */
	public static boolean validateFileContentType(InputStream streamIn, String contentType, String filename) throws IOException, MimeTypeException
	{
		boolean validFile = false;
		TikaConfig tikaConfig = TikaConfig.getDefaultConfig();
		Metadata metadata = new Metadata();
		// Tika's detector reads leading bytes and needs mark/reset to rewind, which
		// BufferedInputStream supplies.
		InputStream stream = new BufferedInputStream(streamIn);
		// The file name lets the detector weigh the extension alongside the bytes.
		metadata.add(Metadata.RESOURCE_NAME_KEY, filename);

		MimeTypes mimeTypes = tikaConfig.getMimeRepository();
		MediaType detectedType = tikaConfig.getDetector().detect(stream, metadata);
		MediaTypeRegistry mtr = mimeTypes.getMediaTypeRegistry();

		// Accepted when any check passes: an Apple experimental type, generic octet-stream, a type
		// Tika has not registered, the declared type equal to or a subtype of the detected one (or
		// both certificate types), or detected plain text. Declared "image/png" with detected
		// "application/pdf" fails all and returns false.
		if (detectExperimentalAppleType(contentType) || detectBrowserUnidentifiedType(contentType) || detectUnknownContentType(contentType, mimeTypes)
				|| validateType(mtr, contentType, detectedType) || detectTextPlainType(detectedType.toString()))
		{
			validFile = true;
		}

		return validFile;
	}

	private static boolean detectExperimentalAppleType(String contentType)
	{
		return contentType.matches("application/x-apple.*");
	}

	private static boolean detectBrowserUnidentifiedType(String contentType)
	{
		return contentType.equals("application/octet-stream");
	}

	private static boolean detectUnknownContentType(String contentType, MimeTypes mimeTypes) throws MimeTypeException
	{
		// Null means Tika does not know the type; a malformed name raises MimeTypeException out
		// through the caller's throws clause.
		return mimeTypes.getRegisteredMimeType(contentType) == null;
	}

	private static boolean validateType(MediaTypeRegistry typeRegistry, String contentType, MediaType detectedType)
	{
		// True when the declared type equals the detected type or has it as an ancestor in Tika's
		// registry.
		boolean validFile = typeRegistry.isInstanceOf(contentType, detectedType);
		if (!validFile)
		{
			validFile = isCertificateFileType(contentType, detectedType.toString());
		}
		return validFile;
	}

	private static boolean detectTextPlainType(String contentType)
	{
		return contentType.equals("text/plain");
	}

	private static boolean isCertificateFileType(String contentType, String detectType)
	{
		boolean contentCertFile = false;
		boolean detectCertFile = false;
		if (contentType.matches("application/x-pki.*") || contentType.matches("application/pki.*") || contentType.matches("application/x-x509.*")
				|| contentType.matches("application/x509.*") || contentType.matches("application/x-pkcs.*") || contentType.matches("application/pkcs.*"))
		{
			contentCertFile = true;
		}

		if (detectType.matches("application/pki.*") || detectType.matches("application/x-pki.*") || detectType.matches("application/x-x509.*")
				|| detectType.matches("application/x509.*") || detectType.matches("application/x-pkcs.*") || detectType.matches("application/pkcs.*"))
		{
			detectCertFile = true;
		}

		// Both must fall in the certificate families, not necessarily the same one: declared
		// "application/x-x509-ca-cert" with detected "application/pkcs7-signature" passes.
		return contentCertFile && detectCertFile;
	}
}
