package com.pelreren.jssdbutil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The JSSDBDriver runs single queries against the JSS database through the mysql client,
 * and holds the command line and environment that the backup and restore drivers share.
 * 
 * @see JSSDBInfo
 */
public class JSSDBDriver
{
	/**
	 * The mysql client reads the password from this variable, so it never shows on a command line.
	 */
	private static final String PASSWORD_VARIABLE = "MYSQL_PWD";

	private JSSDBInfo dbInfo;
	private JSSDBUtilityOSHandler oshandler;

	/**
	 * Creates a driver for the database that <code>dbInfo</code> names.
	 * @param dbInfo The connection information
	 * @param oshandler The OS handler, which locates the mysql client
	 */
	public JSSDBDriver(JSSDBInfo dbInfo, JSSDBUtilityOSHandler oshandler)
	{
		this.dbInfo = dbInfo;
		this.oshandler = oshandler;
	}

	/**
	 * Runs one query and returns its result as bare text: no column names, no surrounding
	 * whitespace. Several values are separated by tabs and lines, as the mysql client prints them.
	 * @param sql The query
	 * @return the result, or null if the query could not be run
	 */
	public String doQuery(String sql)
	{
		ArrayList<String> command = buildCommand(oshandler.getMySQLPath(), dbInfo);
		// --batch drops the table borders and --skip-column-names drops the header row, so a
		// one-value query prints just that value.
		command.add("--batch");
		command.add("--skip-column-names");
		command.add("-e");
		command.add(sql);
		// The database name goes last, after every option, because the client takes it as a
		// positional argument.
		if (dbInfo.getDataBaseName() != null && !dbInfo.getDataBaseName().equals("")) {
			command.add(dbInfo.getDataBaseName());
		}

		try {
			// An argument array starts no shell, so the query text reaches the client as one
			// argument with no quoting applied.
			Process p = Runtime.getRuntime().exec(command.toArray(new String[command.size()]), buildEnvironment(dbInfo));
			// Closing stdin at once means the client never waits on input; the query itself
			// travels in the -e argument.
			p.getOutputStream().close();
			ByteArrayOutputStream errors = new ByteArrayOutputStream();
			// stderr is read on its own thread while stdout is read here; reading them one after
			// the other could stall if the client filled the unread pipe.
			Thread errorReader = drain(p.getErrorStream(), errors);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			copy(p.getInputStream(), output);
			// Both streams are at their end before the exit status is checked.
			errorReader.join();

			// A nonzero exit gives null even when some output was already read.
			if (p.waitFor() != 0) {
				return null;
			}
			// trim drops the newline the client prints after a row, so "1\n" from SELECT 1 becomes
			// "1", the value tryConnect compares against.
			return output.toString("UTF-8").trim();
		} catch (Exception e) {
			// A failure to start or read the process, or an interrupt while waiting, also gives
			// null.
			return null;
		}
	}

	/**
	 * Builds the start of a mysql or mysqldump command line: the program and the connection
	 * options that are set. The database name is left for the caller to add after its own options.
	 */
	static ArrayList<String> buildCommand(String program, JSSDBInfo dbInfo)
	{
		ArrayList<String> command = new ArrayList<String>();
		command.add(program);
		// Options are added only for non-empty values, so the client's own defaults apply to
		// anything unset.
		if (dbInfo.getServerName() != null && !dbInfo.getServerName().equals("")) {
			command.add("--host=" + dbInfo.getServerName());
		}
		if (dbInfo.getServerPort() != null && !dbInfo.getServerPort().equals("")) {
			command.add("--port=" + dbInfo.getServerPort());
		}
		if (dbInfo.getDataBaseUser() != null && !dbInfo.getDataBaseUser().equals("")) {
			command.add("--user=" + dbInfo.getDataBaseUser());
		}
		return command;
	}

	/**
	 * Returns this process's environment with the database password added for the mysql client.
	 */
	static String[] buildEnvironment(JSSDBInfo dbInfo)
	{
		ArrayList<String> environment = new ArrayList<String>();
		for (Map.Entry<String, String> variable : System.getenv().entrySet()) {
			// An inherited MYSQL_PWD is dropped, so the child only ever sees the password from
			// dbInfo, or none at all.
			if (!variable.getKey().equals(PASSWORD_VARIABLE)) {
				environment.add(variable.getKey() + "=" + variable.getValue());
			}
		}
		// A null or empty password adds no variable, and the client then runs without one.
		if (dbInfo.getDataBasePassword() != null && !dbInfo.getDataBasePassword().equals("")) {
			environment.add(PASSWORD_VARIABLE + "=" + dbInfo.getDataBasePassword());
		}
		return environment.toArray(new String[environment.size()]);
	}

	/**
	 * Reads a process stream to its end on a thread of its own, so that the process never
	 * blocks on a full pipe.
	 */
	static Thread drain(final InputStream in, final ByteArrayOutputStream into)
	{
		Thread reader = new Thread(new Runnable() {
			public void run()
			{
				try {
					// A read error ends the thread quietly; whatever was copied before it stays in
					// into.
					copy(in, into);
				} catch (IOException e) {}
			}
		});
		reader.start();
		return reader;
	}

	/**
	 * Copies a stream to its end and closes it.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[65536];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Only the input is closed; the output stream is left to the caller.
			in.close();
		}
	}
}
