package com.pelreren.jssdbutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * The BackupDriver backs up the JSS database with mysqldump into a gzip-compressed .sql.gz file,
 * and deletes old automatic backups.
 * 
 * @see RestoreDriver
 */
public class BackupDriver
{
	/**
	 * Scheduled backups carry this prefix. Only backups with it are deleted when they get old,
	 * so backups made by hand are kept.
	 */
	private static final String AUTOMATIC_PREFIX = "auto-";

	private ViewController controller;
	private JSSDBUtilityOSHandler oshandler;
	private JSSDBInfo dbInfo;

	/**
	 * Creates a backup driver for the database that <code>dbInfo</code> names.
	 * @param controller The ViewController that reports the progress
	 * @param oshandler The OS handler, which locates mysqldump
	 * @param dbInfo The connection information
	 */
	public BackupDriver(ViewController controller, JSSDBUtilityOSHandler oshandler, JSSDBInfo dbInfo)
	{
		this.controller = controller;
		this.oshandler = oshandler;
		this.dbInfo = dbInfo;
	}

	/**
	 * Backs up the database into a new file in <code>path</code>, named after the database and
	 * the time, for example <code>jss-2017-03-01-030000.sql.gz</code>.
	 * @param path The directory for the backup
	 * @param deleteOlderThanDays When greater than 0, automatic backups in <code>path</code> older
	 * than this many days are deleted after the backup
	 * @param automatic true for a scheduled backup, whose name begins with "auto-"
	 * @return true if the backup was written, false otherwise
	 */
	public boolean doBackup(String path, int deleteOlderThanDays, boolean automatic)
	{
		String name = (automatic ? AUTOMATIC_PREFIX : "") + dbInfo.getDataBaseName() + "-"
				+ new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date()) + ".sql.gz";
		File backupFile = new File(path, name);

		controller.setBusy(true);
		controller.reportStatus("Backing up the " + dbInfo.getDataBaseName() + " database to " + backupFile.getPath());
		Process p = null;

		try {
			ArrayList<String> command = JSSDBDriver.buildCommand(oshandler.getMySQLDumpPath(), dbInfo);
			command.add(dbInfo.getDataBaseName());

			p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]), JSSDBDriver.buildEnvironment(dbInfo));
			// mysqldump reads no input; closing its stdin means it never waits for any.
			p.getOutputStream().close();
			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			// stderr is read on its own thread so a full error pipe cannot stall the dump while
			// stdout is copied.
			Thread errorReader = JSSDBDriver.drain(p.getErrorStream(), errors);

			OutputStream out = new GZIPOutputStream(new FileOutputStream(backupFile));
			try {
				JSSDBDriver.copy(p.getInputStream(), out);
			} finally {
				// Closed before the exit code is checked, so a failed file can be deleted and a
				// good one ends with its gzip trailer.
				out.close();
			}
			// The error text is complete only once the reader thread ends.
			errorReader.join();

			if (p.waitFor() != 0) {
				// A failed dump leaves no partial backup behind.
				backupFile.delete();
				controller.reportError("mysqldump was unable to back up the database: " + errors.toString("UTF-8").trim());
				return false;
			}

			controller.reportStatus("Saved the backup " + backupFile.getPath());
		} catch (Exception e) {
			if (p != null) {
				// Stops mysqldump if the copy or the wait failed.
				p.destroy();
			}
			backupFile.delete();
			controller.reportError("Encountered an error while backing up the database: " + e.getLocalizedMessage());
			return false;
		} finally {
			// Runs on every return, including the failures above.
			controller.setBusy(false);
		}

		// Reached only after a successful backup, so old backups are never deleted when the new
		// one failed.
		if (deleteOlderThanDays > 0) {
			deleteOldBackups(path, deleteOlderThanDays);
		}

		return true;
	}

	/**
	 * Deletes the automatic backups in <code>path</code> that are older than the given number of days.
	 */
	private void deleteOldBackups(String path, int days)
	{
		// For 7 days the cutoff lies 604,800,000 ms before now.
		long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);

		File[] backups = new File(path).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Plain .sql files with the prefix count as well as compressed ones.
				return name.startsWith(AUTOMATIC_PREFIX) && (name.endsWith(".sql") || name.endsWith(".sql.gz"));
			}
		});

		// listFiles gives null when the path is not a readable directory.
		if (backups == null) {
			return;
		}

		for (File backup : backups) {
			// Age is the file's modification time, not the time in its name.
			if (backup.lastModified() < oldest) {
				if (backup.delete()) {
					controller.reportStatus("Deleted the old backup " + backup.getPath());
				}
				else {
					controller.reportError("Unable to delete the old backup " + backup.getPath());
				}
			}
		}
	}
}
