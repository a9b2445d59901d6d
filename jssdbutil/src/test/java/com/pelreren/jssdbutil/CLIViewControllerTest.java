/*
 * Runs CLIViewController.parseArgs on whole command lines against a live database server and
 * checks the outcome through the mysql and crontab commands. setUp snapshots the settings file,
 * the log, root's crontab and System.in, then creates a fresh database. putBack drops that
 * database and writes each snapshot back. Both tearDown and a shutdown hook call putBack, so a run
 * that never reaches tearDown is still put back.
 */
package com.pelreren.jssdbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CLI jobs against the local MariaDB (user jsstest): backup and restore, schedule and
 * unschedule. The utility's settings file and log next to the classes, and root's crontab,
 * are put back as they were, also when a failing job ends the JVM through System.exit.
 */
public class CLIViewControllerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test gets its own database name from the
	 * clock.
	 */
	private final String database = "jsstest_dbutil_" + System.currentTimeMillis();
	private final File settingsFile = new File(Main.getJarParentPath() + "JSSDBUtilityConfig.xml");
	private final File logFile = new File(Main.getJarParentPath() + "backupDatabase.log");
	/**
	 * If id cannot be run, runQuietly gives an empty string and the tests treat the user as not
	 * root.
	 */
	private final boolean root = "0".equals(runQuietly("id", "-u").trim());
	private byte[] savedSettings;
	private byte[] savedLog;
	private String savedCrontab;
	private InputStream savedIn;
	private Thread cleanUp;

	@Before
	public void setUp() throws Exception
	{
		// Null means the file did not exist, so putBack deletes it instead of writing it.
		savedSettings = settingsFile.exists() ? Files.readAllBytes(settingsFile.toPath()) : null;
		savedLog = logFile.exists() ? Files.readAllBytes(logFile.toPath()) : null;
		// Errors are part of the output, so with no crontab this holds the message that starts
		// with "no crontab".
		savedCrontab = root ? run("crontab", "-l", "-u", "root") : null;
		savedIn = System.in;
		// The job starts without stored settings, so only the command-line options count.
		settingsFile.delete();
		run("mysql", "-e", "CREATE DATABASE " + database);

		cleanUp = new Thread(new Runnable() {
			public void run()
			{
				putBack();
			}
		});
		Runtime.getRuntime().addShutdownHook(cleanUp);
	}

	@After
	public void tearDown() throws Exception
	{
		// Without this, each test's hook would stay registered and run again when the JVM exits.
		Runtime.getRuntime().removeShutdownHook(cleanUp);
		System.setIn(savedIn);
		putBack();
	}

	private void putBack()
	{
		try {
			// IF EXISTS keeps the drop quiet whether or not the test has already removed the
			// database.
			runQuietly("mysql", "-e", "DROP DATABASE IF EXISTS " + database);
			putBack(settingsFile, savedSettings);
			putBack(logFile, savedLog);
			// Root had no crontab before, so any crontab the test made is removed instead of being
			// rewritten.
			if (savedCrontab != null && savedCrontab.startsWith("no crontab")) {
				runQuietly("crontab", "-r", "-u", "root");
			}
			else if (savedCrontab != null) {
				// crontab installs from a file, so the saved text goes through a temporary copy.
				File copy = File.createTempFile("crontab", null);
				Files.write(copy.toPath(), savedCrontab.getBytes(StandardCharsets.UTF_8));
				runQuietly("crontab", "-u", "root", copy.getPath());
				copy.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Test
	public void backupThenRestoreIntoAnEmptiedDatabaseBringsTheRowsBack() throws Exception
	{
		run("mysql", "-e", "CREATE TABLE computers (id INT PRIMARY KEY, name VARCHAR(20)); INSERT INTO computers VALUES (1,'alpha'),(2,'beta')", database);

		assertTrue(new CLIViewController().parseArgs(withConnection("backup", "-saveBackupTo", tmp.getRoot().getPath())));
		File[] backups = tmp.getRoot().listFiles();
		// The backup must leave exactly one file, which the restore then uses.
		assertEquals(1, backups.length);

		run("mysql", "-e", "DROP TABLE computers", database);
		// Other clients of the server make the restore ask whether to go on.
		System.setIn(new ByteArrayInputStream("y\n".getBytes(StandardCharsets.UTF_8)));
		assertTrue(new CLIViewController().parseArgs(withConnection("restore", "-file", backups[0].getPath())));

		// GROUP_CONCAT with ORDER BY id gives "alpha,beta", --skip-column-names drops the header,
		// and trim drops the newline.
		assertEquals("alpha,beta", run("mysql", "--skip-column-names", "-e", "SELECT GROUP_CONCAT(name ORDER BY id) FROM computers", database).trim());
	}

	@Test
	public void scheduleAddsTheRootCrontabLineAndUnscheduleRemovesIt() throws Exception
	{
		// When not root, the test is skipped rather than failed.
		assumeTrue("crontab -u root needs root", root);

		assertTrue(new CLIViewController().parseArgs(withConnection("schedule", "-hour", "4")));
		// Hour 4 must give a line that runs at minute 0 of 4 o'clock each day.
		assertTrue(run("crontab", "-l", "-u", "root").contains("0 4 * * * java -jar \"" + Main.getJarPath() + "\" backup -auto"));

		// A new run, as from the command line: the schedule comes from the settings.
		assertTrue(new CLIViewController().parseArgs(new String[] {"unschedule"}));
		assertFalse(run("crontab", "-l", "-u", "root").contains(Main.getJarPath()));
	}

	private String[] withConnection(String... args)
	{
		// The job arguments come first, then these ten; for example a three-argument backup gives
		// thirteen.
		String[] connection = {"-server", "localhost", "-port", "3306", "-database", database, "-user", "jsstest", "-clearpass", "jsstest"};
		String[] all = new String[args.length + connection.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(connection, 0, all, args.length, connection.length);
		return all;
	}

	/**
	 * Runs a command and returns its output and errors; mysql runs as jsstest.
	 */
	private static String run(String... command) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (command[0].equals("mysql")) {
			// The user option goes in at index 1, right after mysql and before -e, and MYSQL_PWD
			// supplies the password.
			builder.command().add(1, "--user=jsstest");
			builder.environment().put("MYSQL_PWD", "jsstest");
		}
		Process p = builder.start();
		// Closing stdin stops a command from waiting for input.
		p.getOutputStream().close();
		// The \A delimiter reads the whole stream as one token; with no output hasNext is false
		// and the result is "".
		Scanner s = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
		String output = s.hasNext() ? s.next() : "";
		// The output is read before waiting, so a full pipe cannot block the process.
		p.waitFor();
		return output;
	}

	private static String runQuietly(String... command)
	{
		try {
			return run(command);
		} catch (Exception e) {
			return "";
		}
	}

	private static void putBack(File file, byte[] content) throws Exception
	{
		if (content == null) {
			file.delete();
		} else {
			Files.write(file.toPath(), content);
		}
	}
}
