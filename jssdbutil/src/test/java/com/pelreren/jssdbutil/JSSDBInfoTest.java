/*
 * Checks that JSSDBInfo.tryConnect reports failure, and does not throw, when nothing listens on
 * the chosen port.
 */
package com.pelreren.jssdbutil;

import static org.junit.Assert.assertFalse;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JSSDBInfoTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aRefusedConnectionIsNotVerified() throws Exception
	{
		// A port that was free a moment ago refuses connections.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();

		// The settings file is placed in the temporary folder, so the real settings are left
		// alone.
		JSSDBInfo dbInfo = new JSSDBInfo(new JSSDBUtilitySettings(null, tmp.getRoot().getPath() + "/JSSDBUtilityConfig.xml"));
		dbInfo.setServerName("127.0.0.1");
		dbInfo.setServerPort(String.valueOf(port));
		dbInfo.setDataBaseName("mysql");
		dbInfo.setDataBaseUser("jsstest");
		dbInfo.setDataBasePassword("jsstest");

		assertFalse(dbInfo.tryConnect(new LinuxHandler(), true));
	}
}
