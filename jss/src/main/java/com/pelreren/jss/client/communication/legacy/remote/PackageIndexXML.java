/*
 * Records the file listing and the application, font and plugin objects a client reports for a
 * package, storing them as rows in package_contents and package_objects. process resolves the
 * package from the request and may clear its earlier rows. It then inserts one row per submitted
 * value, answers through XMLError, and refreshes PackageHelper. All response output happens inside
 * process, so success and failWhale only return true. Each row goes through its own prepared
 * statement, and the shared local ps is closed in a finally block after every use.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.packages.PackageHelper;

import java.io.OutputStream;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PackageIndexXML extends Action
{
	private static final Logger jamfLog = Logger.getLogger(PackageIndexXML.class);
	Element section;
	Element item;
	Element value;
	Element innerSection;
	Document xmldoc = null;
	Node n = null;

	@Override
	public boolean process(javax.servlet.http.HttpServletRequest request,
		javax.servlet.http.HttpServletResponse response)
	{
		// The session keeps only the text of the most recent failure under lastError, because each
		// later failure overwrites it.
		HttpSession session = request.getSession();
		PreparedStatement ps = null;
		com.pelreren.jss.objects.packages.Package p = new com.pelreren.jss.objects.packages.Package();
		// packageName takes precedence, so packageID is read only when packageName is absent or
		// empty; packageID must then parse as an int.
		if (request.getParameter("packageName") != null
			&& !request.getParameter("packageName").equals(""))
		{
			p = PackageHelper.getPackageByName(request
				.getParameter("packageName"));
		}
		else if (request.getParameter("packageID") != null
			&& !request.getParameter("packageID").equals(""))
		{
			p =
				PackageHelper.getPackageByID(Integer.parseInt(request
					.getParameter("packageID")));
		}
		else
		{
			new XMLError().ShowError(request, response, "Package Does Not Exist");
		}

		if (p.getID() != -1)
		{
			// Without an append parameter the package's earlier contents and objects are deleted,
			// so the request replaces them. Any value of append counts as present, even an empty
			// one, and then new rows are added beside the old ones.
			if (request.getParameter("append") == null)
			{
				try
				{
					// Both deletes share one try block, so if the package_contents delete throws,
					// the package_objects delete is skipped and only the error is recorded.
					String sqlString = "DELETE FROM package_contents WHERE package_id=? ";
					ps = DataSource.prepareStatementForExecute(sqlString);
					ps.setInt(1, p.getID());
					DataSource.execute(ps);
					sqlString = "DELETE FROM package_objects WHERE package_id=? ";
					ps = DataSource.prepareStatementForExecute(sqlString);
					ps.setInt(1, p.getID());
					DataSource.execute(ps);
				}
				catch (Exception e)
				{
					session.setAttribute("lastError", "Deleting existing contents: "
						+ e.toString());
					jamfLog.error("Deleting existing contents for package", e);
				}
				finally
				{
					DataSource.closeStatement(ps);
				}
			}
			// The owner, group, date, size, mode and checksum arrays are matched to path by index.
			// The client must therefore send each of them once per path and in the same order; for
			// example, the third path is stored with the third owner and the third checksum.
			if (request.getParameter("path") != null)
			{
				String[] files =
					request.getParameterValues("path");
				String[] owners =
					request.getParameterValues("owner");
				String[] groups =
					request.getParameterValues("group");
				String[] dates =
					request.getParameterValues("date");
				String[] sizes =
					request.getParameterValues("size");
				String[] modes =
					request.getParameterValues("mode");
				String[] checksums =
					request.getParameterValues("checksum");
				for (int i = 0; i < files.length; i++)
				{
					// A failing row is logged and recorded but does not stop the loop, so the
					// remaining files are still inserted.
					try
					{
						String sqlString =
							"INSERT INTO package_contents (package_id, file, owner_name, group_name, modification_date, size, mode, checksum) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
						ps = DataSource.prepareStatementForExecute(sqlString);
						ps.setInt(1, p.getID());
						ps.setString(2, files[i]);
						ps.setString(3, owners[i]);
						ps.setString(4, groups[i]);
						// Date, size and mode are bound as strings exactly as the client sent
						// them, with no conversion here.
						ps.setString(5, dates[i]);
						ps.setString(6, sizes[i]);
						ps.setString(7, modes[i]);
						ps.setString(8, checksums[i]);
						DataSource.execute(ps);
					}
					catch (Exception e)
					{
						session.setAttribute("lastError", "Error entering contents: "
							+ e.toString());
						jamfLog.error("Entering package index contents", e);
					}
					finally
					{
						DataSource.closeStatement(ps);
					}
				}
			}

			// The application, font and plugin blocks differ only in the parameter prefix and in
			// the type column value (app, font or plugin). In each block the version and path
			// arrays are paired with the name array by index.
			if (request.getParameter("applicationName") != null)
			{
				String[] names =
					request.getParameterValues("applicationName");
				String[] versions =
					request.getParameterValues("applicationVersion");
				String[] paths =
					request.getParameterValues("applicationPath");
				for (int i = 0; i < names.length; i++)
				{
					try
					{
						String sqlString =
							"INSERT INTO package_objects (package_id, type, file_name, path, version) VALUES(?, ?, ?, ?, ?)";
						ps = DataSource.prepareStatementForExecute(sqlString);
						ps.setInt(1, p.getID());
						ps.setString(2, "app");
						ps.setString(3, names[i]);
						ps.setString(4, paths[i]);
						ps.setString(5, versions[i]);
						DataSource.execute(ps);
					}
					catch (Exception e)
					{
						session.setAttribute("lastError", "Error entering application objects: "
							+ e.toString());
						jamfLog.error("Error entering application objects", e);
					}
					finally
					{
						DataSource.closeStatement(ps);
					}
				}
			}
			if (request.getParameter("fontName") != null)
			{
				String[] names =
					request.getParameterValues("fontName");
				String[] versions =
					request.getParameterValues("fontVersion");
				String[] paths =
					request.getParameterValues("fontPath");
				for (int i = 0; i < names.length; i++)
				{
					try
					{
						String sqlString =
							"INSERT INTO package_objects (package_id, type, file_name, path, version) VALUES(?, ?, ?, ?, ?)";
						ps = DataSource.prepareStatementForExecute(sqlString);
						ps.setInt(1, p.getID());
						ps.setString(2, "font");
						ps.setString(3, names[i]);
						ps.setString(4, paths[i]);
						ps.setString(5, versions[i]);
						DataSource.execute(ps);
					}
					catch (Exception e)
					{
						session.setAttribute("lastError", "Error entering font objects: "
							+ e.toString());
						jamfLog.error("Error entering font objects", e);
					}
					finally
					{
						DataSource.closeStatement(ps);
					}
				}
			}
			if (request.getParameter("pluginName") != null)
			{
				String[] names =
					request.getParameterValues("pluginName");
				String[] versions =
					request.getParameterValues("pluginVersion");
				String[] paths =
					request.getParameterValues("pluginPath");
				for (int i = 0; i < names.length; i++)
				{
					try
					{
						String sqlString =
							"INSERT INTO package_objects (package_id, type, file_name, path, version) VALUES(?, ?, ?, ?, ?)";
						ps = DataSource.prepareStatementForExecute(sqlString);
						ps.setInt(1, p.getID());
						ps.setString(2, "plugin");
						ps.setString(3, names[i]);
						ps.setString(4, paths[i]);
						ps.setString(5, versions[i]);
						DataSource.execute(ps);
					}
					catch (Exception e)
					{
						session.setAttribute("lastError", "Error entering plugin objects: "
							+ e.toString());
						jamfLog.error("Error entering plugin objects", e);
					}
					finally
					{
						DataSource.closeStatement(ps);
					}
				}
			}
			// This confirmation is sent whenever the package was found, even if some inserts
			// failed; those failures show up only in the log and in the session's lastError.
			new XMLError().ShowError(request, response,
				"package contents logged.");
		}
		else
		{
			new XMLError().ShowError(request, response,
				"Package Does Not Exist");
		}

		// refresh package helper so it picks up the new contents

		PackageHelper ph = new PackageHelper();
		// Runs after both branches, including when the package was not found.
		ph.refresh();

		return true;
	}

	/**
	 * Returns true without writing anything, since process has already answered the client.
	 */
	@Override
	public boolean success(HttpServletRequest request, OutputStream out)
	{
		return true;
	}

	@Override
	public boolean failWhale(HttpServletRequest request, OutputStream out)
	{
		return true;
	}
}
