package com.pelreren.jssdbutil;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The JSSDBInfo class holds the JSS database connection information: server, port, database,
 * user and password, and whether they have been verified.
 * 
 * The values come, in this order, from the last verified connection kept in the utility
 * settings, from the JSS's DataBase.xml, and from the user.
 */
public class JSSDBInfo
{
	/*
	 * The element names of DataBase.xml. The utility settings keep the values under the same names.
	 */
	private static final String SERVER_NAME = "ServerName";
	private static final String SERVER_PORT = "ServerPort";
	private static final String DATABASE_NAME = "DataBaseName";
	private static final String DATABASE_USER = "DataBaseUser";
	private static final String DATABASE_PASSWORD = "DataBasePassword";

	private JSSDBUtilitySettings settings;

	private String serverName;
	private String serverPort;
	private String dataBaseName;
	private String dataBaseUser;
	private String dataBasePassword;

	private boolean verified;

	/**
	 * Creates the connection information from the last verified connection kept in the settings.
	 * @param settings The utility settings
	 */
	public JSSDBInfo(JSSDBUtilitySettings settings)
	{
		this.settings = settings;
		// Nothing in this class sets verified to true; tryConnect leaves it unchanged.
		this.verified = false;

		// getSetting gives null for a value never saved.
		serverName = settings.getSetting(SERVER_NAME);
		serverPort = settings.getSetting(SERVER_PORT);
		dataBaseName = settings.getSetting(DATABASE_NAME);
		dataBaseUser = settings.getSetting(DATABASE_USER);
		dataBasePassword = settings.getSetting(DATABASE_PASSWORD);
	}

	/**
	 * Reads the connection information from the first readable DataBase.xml among the given paths.
	 * Values that the file holds replace the current ones; the others stay.
	 * @param paths The possible DataBase.xml paths of JSS installations
	 * @return true if a DataBase.xml was read, false otherwise
	 */
	public boolean loadDBInfo(ArrayList<String> paths)
	{
		for (String path : paths) {
			File file = new File(path);
			// Directories, missing files and unreadable files are passed over without parsing.
			if (!file.isFile() || !file.canRead()) {
				continue;
			}

			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document doc = factory.newDocumentBuilder().parse(file);
				doc.getDocumentElement().normalize();

				serverName = readElement(doc, SERVER_NAME, serverName);
				serverPort = readElement(doc, SERVER_PORT, serverPort);
				dataBaseName = readElement(doc, DATABASE_NAME, dataBaseName);
				dataBaseUser = readElement(doc, DATABASE_USER, dataBaseUser);
				dataBasePassword = readElement(doc, DATABASE_PASSWORD, dataBasePassword);
				// Only the first file that parses is used; later paths are not read, even if they
				// hold values this one lacks.
				return true;
			} catch (Exception e) {
				// An unreadable file is skipped, and the next path is tried.
			}
		}

		return false;
	}

	/**
	 * Returns the trimmed text of the first element with this name, or <code>current</code> when
	 * the document has no such element.
	 */
	private String readElement(Document doc, String name, String current)
	{
		// getElementsByTagName searches the whole document, so an element with this name at any
		// depth counts.
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes.getLength() == 0) {
			return current;
		}
		// An element that is present but empty gives "", which replaces the current value; only a
		// missing element keeps it.
		return nodes.item(0).getTextContent().trim();
	}

	/**
	 * Tests the connection by running a query with the mysql client.
	 * @param oshandler The OS handler, which locates the mysql client
	 * @param saveIfConnected true to keep the connection information in the utility settings
	 * when the connection succeeds, so that scheduled backups use it
	 * @return true if the database could be reached with this information, false otherwise
	 */
	public boolean tryConnect(JSSDBUtilityOSHandler oshandler, boolean saveIfConnected)
	{
		// Without a database name there is no JSS database to reach.
		boolean connected = dataBaseName != null && !dataBaseName.equals("")
				&& "1".equals(new JSSDBDriver(this, oshandler).doQuery("SELECT 1"));

		// A null from doQuery makes the "1".equals test false, so a client that fails to run
		// counts as not connected. Settings are written only after a successful query, so a failed
		// test leaves earlier saved values as they were.
		if (connected && saveIfConnected) {
			settings.setSetting(SERVER_NAME, serverName);
			settings.setSetting(SERVER_PORT, serverPort);
			settings.setSetting(DATABASE_NAME, dataBaseName);
			settings.setSetting(DATABASE_USER, dataBaseUser);
			settings.setSetting(DATABASE_PASSWORD, dataBasePassword);
		}

		return connected;
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public String getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(String serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getDataBaseName()
	{
		return dataBaseName;
	}

	public void setDataBaseName(String dataBaseName)
	{
		this.dataBaseName = dataBaseName;
	}

	public String getDataBaseUser()
	{
		return dataBaseUser;
	}

	public void setDataBaseUser(String dataBaseUser)
	{
		this.dataBaseUser = dataBaseUser;
	}

	public String getDataBasePassword()
	{
		return dataBasePassword;
	}

	public void setDataBasePassword(String dataBasePassword)
	{
		this.dataBasePassword = dataBasePassword;
	}

	public boolean isVerified()
	{
		return verified;
	}

	public void setVerified(boolean verified)
	{
		this.verified = verified;
	}
}
