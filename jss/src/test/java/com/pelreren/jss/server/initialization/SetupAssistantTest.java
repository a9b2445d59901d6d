package com.pelreren.jss.server.initialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.frontend.Assistant;
import com.pelreren.jss.frontend.HTMLController;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The setup assistant of the first start, served by InitializeServerThread.processSetupAssistant
 * against an own MariaDB database: a wrong activation code is refused and nothing is saved, and
 * the assistant is closed once an account exists.
 */
public class SetupAssistantTest
{
	private static final String SERVER = "jdbc:mysql://localhost:3306/";
	private static final String USER = "jsstest";

	private static String database;
	private static ServletContext context;
	private static final Map<String, Object> contextAttributes = new HashMap<String, Object>();

	/**
	 * Shared by the requests of one test like one browser's session. JUnit makes a new instance
	 * per test, so each test starts with an empty session.
	 */
	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	/**
	 * Per test instance, so it stays null unless this test's response was redirected.
	 */
	private String redirect;

	@BeforeClass
	public static void createDatabase() throws Exception
	{
		database = "jsstest_setup_" + System.currentTimeMillis();
		execute("CREATE DATABASE " + database);
		// Only the two tables the assistant touches. The column defaults let the account insert
		// name only four columns.
		execute("CREATE TABLE " + database + ".users (user_id INT AUTO_INCREMENT PRIMARY KEY, username VARCHAR(255) NOT NULL DEFAULT '',"
				+ " realname VARCHAR(255) NOT NULL DEFAULT '', email VARCHAR(255) NOT NULL DEFAULT '', phone VARCHAR(255) NOT NULL DEFAULT '',"
				+ " ldap_server_id INT NOT NULL DEFAULT -1, distinguished_name VARCHAR(255) NOT NULL DEFAULT '', password VARCHAR(255) NOT NULL DEFAULT '',"
				+ " salt VARCHAR(255) NOT NULL DEFAULT '', site_id INT NOT NULL DEFAULT -1, access_level_type INT NOT NULL DEFAULT 0,"
				+ " privilege_level_type INT NOT NULL DEFAULT 0, last_password_change BIGINT NOT NULL DEFAULT 0,"
				+ " change_password_on_next_login INT NOT NULL DEFAULT 0, failed_login_attempts INT NOT NULL DEFAULT 0,"
				+ " account_status INT NOT NULL DEFAULT 0)");
		execute("CREATE TABLE " + database + ".activation_code (activation_code VARCHAR(255), institution_name VARCHAR(255))");

		// getRealPath of the context proxy resolves into this directory, where DataBase.xml names
		// the test's database.
		File webapp = Files.createTempDirectory("jsstest_webapp").toFile();
		new File(webapp, "WEB-INF/xml").mkdirs();
		String xml = "<DataBase><DataBaseUser>" + USER + "</DataBaseUser><DataBasePassword>" + USER + "</DataBasePassword>"
				+ "<DataBaseName>" + database + "</DataBaseName><ServerName>localhost</ServerName><ServerPort>3306</ServerPort>"
				+ "<DataBaseDriver>org.mariadb.jdbc.Driver</DataBaseDriver><DataBaseType>mysql</DataBaseType></DataBase>";
		Files.write(new File(webapp, "WEB-INF/xml/DataBase.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));

		// The context knows only real paths and attributes, and every other method answers null. A
		// method with a primitive result would fail with NullPointerException.
		context = (ServletContext) Proxy.newProxyInstance(SetupAssistantTest.class.getClassLoader(), new Class<?>[] {ServletContext.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "getRealPath":
							return new File(webapp, (String) args[0]).getPath();
						case "getAttribute":
							return contextAttributes.get(args[0]);
						case "setAttribute":
							return contextAttributes.put((String) args[0], args[1]);
						case "removeAttribute":
							return contextAttributes.remove(args[0]);
						default:
							return null;
					}
				});
		ServerUtils.setContext(context);
		assertTrue(DataSource.createDataSource(context));

		// Registered by hand under the page name used by the requests below.
		HTMLController.htmlAssistants.put("setupAssistant.html", SetupAssistant.class);
	}

	@AfterClass
	public static void dropDatabase() throws Exception
	{
		// The pools are closed before their database is dropped.
		DataSource.closeDataSource();
		execute("DROP DATABASE IF EXISTS " + database);
	}

	@Before
	public void noAccount() throws Exception
	{
		// Every test starts as on a first start: no account and the flag set. The flag's value
		// does not matter, only that it is present.
		execute("DELETE FROM " + database + ".users");
		contextAttributes.put(InitializeServerThread.FLAG_SETUP_ASSISTANT_NECESSARY, InitializeServerThread.FLAG_SETUP_ASSISTANT_NECESSARY);
	}

	private static void execute(String sql) throws SQLException
	{
		try (Connection connection = DriverManager.getConnection(SERVER, USER, USER); Statement statement = connection.createStatement())
		{
			statement.execute(sql);
		}
	}

	private static int count(String table) throws SQLException
	{
		try (Connection connection = DriverManager.getConnection(SERVER + database, USER, USER);
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM " + table))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	/**
	 * A request for the page of the browser's session, with the given parameters; the assistant's
	 * request attributes are kept in the returned map.
	 */
	private Map<String, Object> request(String page, String... parameters) throws Exception
	{
		Map<String, Object> attributes = new HashMap<String, Object>();
		// The response records only a redirect's target and ignores everything else.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(proxy, method, args) -> {
					if (method.getName().equals("sendRedirect"))
					{
						redirect = (String) args[0];
					}
					return null;
				});
		InitializeServerThread.processSetupAssistant(fakeRequest(page, attributes, parameters), response, "/" + page);
		return attributes;
	}

	private HttpServletRequest fakeRequest(String page, Map<String, Object> attributes, String... parameters)
	{
		Map<String, String> params = new HashMap<String, String>();
		// Parameters come as name, value pairs. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2)
		{
			params.put(parameters[i], parameters[i + 1]);
		}
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "getAttribute":
							return sessionAttributes.get(args[0]);
						case "setAttribute":
							return sessionAttributes.put((String) args[0], args[1]);
						case "removeAttribute":
							return sessionAttributes.remove(args[0]);
						case "getServletContext":
							return context;
						default:
							return null;
					}
				});
		// The dispatcher does nothing, so no JSP is rendered. Only the request attributes show
		// where the assistant went.
		RequestDispatcher dispatcher = (RequestDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RequestDispatcher.class},
				(proxy, method, args) -> null);
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> {
					switch (method.getName())
					{
						case "getParameter":
							return params.get(args[0]);
						case "getParameterNames":
							return Collections.enumeration(params.keySet());
						case "getAttribute":
							return attributes.get(args[0]);
						case "setAttribute":
							return attributes.put((String) args[0], args[1]);
						case "getSession":
							return session;
						case "getRequestDispatcher":
							return dispatcher;
						case "getRequestURI":
							return "/" + page;
						case "getContextPath":
							return "";
						default:
							return null;
					}
				});
	}

	@Test
	public void aWrongActivationCodeIsRefused() throws Exception
	{
		Map<String, Object> first = request("setupAssistant.html");
		assertEquals("setupAssistantActivationCode.jsp", first.get("INCLUDE_PAGE_VARIABLE"));
		// The session token and the object identifier of the first page must be sent back, or the
		// post is refused before the code is checked.
		String token = ((Account) sessionAttributes.get("setupAssistantUser")).getSessionToken();
		String identifier = ((Account) first.get(Assistant.OBJECT_IDENTIFIER)).getRandomIdentifier();

		Map<String, Object> next = request("setupAssistant.html", Assistant.CSRF_PREVENTION_TOKEN, token,
				"INCLUDE_PAGE_VARIABLE", "setupAssistantActivationCode.jsp", Assistant.OBJECT_RANDOM_IDENTIFIER, identifier,
				SetupAssistant.FIELD_INSTITUTION_NAME, "Example", SetupAssistant.FIELD_ACTIVATION_CODE, "0123456789ABCDEF0123456789ABCDEF",
				"action", Assistant.USER_ACTION_NEXT);

		// the assistant stays on the activation code, tells why, and has saved nothing
		assertEquals("setupAssistantActivationCode.jsp", next.get("INCLUDE_PAGE_VARIABLE"));
		assertTrue(next.get(SetupAssistant.FIELD_ACTIVATION_CODE + "Error") != null);
		assertNull(redirect);
		assertEquals(0, count("activation_code"));
		assertEquals(0, count("users"));
	}

	@Test
	public void theAssistantClosesOnceAnAccountExists() throws Exception
	{
		// An account inserted straight into the table, with no assistant involved.
		execute("INSERT INTO " + database + ".users (username, access_level_type, privilege_level_type, account_status) VALUES ('admin', 1, 4, 1)");

		request("setupAssistant.html");
		// The existing account sends the browser to index.html and clears the flag.
		assertEquals("index.html", redirect);
		assertFalse(contextAttributes.containsKey(InitializeServerThread.FLAG_SETUP_ASSISTANT_NECESSARY));

		// the page reached directly (as HTMLController serves every assistant) refuses too
		assertEquals(Assistant.ACCESS_DENIED_OUT_OF_SCOPE,
				new SetupAssistant().process(fakeRequest("setupAssistant.html", new HashMap<String, Object>()), null, new Account()));
	}
}
