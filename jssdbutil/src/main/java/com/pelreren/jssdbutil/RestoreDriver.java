package com.pelreren.jssdbutil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * The RestoreDriver loads a .sql or .sql.gz backup into the JSS database with the mysql client.
 * It reports its own errors through the ViewController.
 * 
 * @see BackupDriver
 */
public class RestoreDriver
{
	private ViewController controller;
	private JSSDBUtilityOSHandler oshandler;

	/**
	 * Creates a restore driver.
	 * @param controller The ViewController that reports the progress
	 * @param oshandler The OS handler, which locates the mysql client
	 */
	public RestoreDriver(ViewController controller, JSSDBUtilityOSHandler oshandler)
	{
		this.controller = controller;
		this.oshandler = oshandler;
	}

	/**
	 * Loads a backup into the database that <code>dbInfo</code> names.
	 * @param file The backup, a .sql file or a gzip-compressed .sql.gz (or .gz) file
	 * @param dbInfo The connection information
	 * @return true if the backup was loaded, false otherwise
	 */
	public boolean doRestore(String file, JSSDBInfo dbInfo)
	{
		// Any ".gz" name is read as gzip, so "x.sql.gz" and "x.gz" both pass; everything else must
		// end in ".sql".
		boolean compressed = file.endsWith(".gz");
		if (!compressed && !file.endsWith(".sql")) {
			controller.reportError("The backup file must have a .sql or .sql.gz file extension: " + file);
			return false;
		}

		controller.setBusy(true);
		controller.reportStatus("Restoring " + file + " into the " + dbInfo.getDataBaseName() + " database");

		try {
			ArrayList<String> command = JSSDBDriver.buildCommand(oshandler.getMySQLPath(), dbInfo);
			// The database name is the last argument, so mysql runs the backup's statements
			// against that database.
			command.add(dbInfo.getDataBaseName());

			Process p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]), JSSDBDriver.buildEnvironment(dbInfo));
			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			// Both output streams are read while the backup is written, because a child that fills
			// an unread pipe stops reading its input and the write loop would hang.
			Thread errorReader = JSSDBDriver.drain(p.getErrorStream(), errors);
			Thread outputReader = JSSDBDriver.drain(p.getInputStream(), new ByteArrayOutputStream());

			InputStream in;
			try {
				in = new FileInputStream(file);
				if (compressed) {
					in = new GZIPInputStream(in);
				}
			} catch (IOException e) {
				// Without this, mysql would keep waiting on its input, which is never written or
				// closed.
				p.destroy();
				throw e;
			}

			OutputStream out = p.getOutputStream();
			byte[] buffer = new byte[65536];
			int read;
			try {
				while ((read = in.read(buffer)) != -1) {
					try {
						out.write(buffer, 0, read);
					} catch (IOException e) {
						// mysql stops reading when a statement fails; its exit code and message tell why.
						break;
					}
				}
			} catch (IOException e) {
				// An unreadable backup stops mysql before it reaches the end of the input.
				p.destroy();
				throw e;
			} finally {
				in.close();
				try {
					// Closing the input gives mysql end of file, without which it never exits and
					// waitFor blocks. A failed close is ignored because mysql may already have
					// quit.
					out.close();
				} catch (IOException e) {}
			}
			// Both readers finish before the error text is used, so it holds all of mysql's
			// messages.
			errorReader.join();
			outputReader.join();

			if (p.waitFor() != 0) {
				controller.reportError("mysql was unable to restore the backup: " + errors.toString("UTF-8").trim());
				return false;
			}
		} catch (Exception e) {
			controller.reportError("Encountered an error while restoring the database: " + e.getLocalizedMessage());
			return false;
		} finally {
			// Runs on every path after setBusy(true); the extension check returns earlier, before
			// busy is set.
			controller.setBusy(false);
		}

		return true;
	}
}
