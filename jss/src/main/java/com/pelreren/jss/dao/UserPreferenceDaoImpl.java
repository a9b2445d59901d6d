/*
 * Stores per-user JSON preferences in the user_preference_json table, keyed by user name and key.
 * save first tries an UPDATE and falls back to insertNewUserSetting, so callers need no separate
 * create call. The JSON tree is written as text with the shared Jackson mapper and parsed back
 * into a tree on read. Each method prepares its own statement through DataSource, closes it in a
 * finally block, and rethrows SQL and serialization failures as unchecked RuntimeExceptions.
 */
package com.pelreren.jss.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelreren.jss.core.objects.UserPreference;
import com.pelreren.jss.database.DataSource;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class UserPreferenceDaoImpl implements UserPreferenceDao
{
	private static final ObjectMapper objectMapper = new ObjectMapper();

	@Override
	public void save(UserPreference userPreference)
	{
		String sql = "UPDATE user_preference_json SET json=? WHERE `key`=? AND username=?";
		boolean didSettingExist = false;

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, objectMapper.writeValueAsString(userPreference.getJson()));
			ps.setString(2, userPreference.getKey());
			ps.setString(3, userPreference.getUserName());
			// Only a count of exactly 1 is taken as an existing row; any other count, 0 included,
			// sends save on to the insert below.
			didSettingExist = (DataSource.execute(ps) == 1);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}

		if (!didSettingExist)
		{
			insertNewUserSetting(userPreference);
		}

	}

	private void insertNewUserSetting(UserPreference userPreference)
	{
		// The column order here differs from the UPDATE, so the indexes differ too: key is
		// parameter 1 here but 2 in the UPDATE.
		String sql = "INSERT INTO user_preference_json (`key`, username, json) VALUES (?, ?, ?)";

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, userPreference.getKey());
			ps.setString(2, userPreference.getUserName());
			ps.setString(3, objectMapper.writeValueAsString(userPreference.getJson()));
			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
	}

	@Override
	public UserPreference get(String userName, String key)
	{
		// `key` is quoted with backticks because KEY is a reserved word in MySQL.
		String sql = "SELECT * FROM user_preference_json WHERE `key`=? and username=?";

		PreparedStatement ps = null;
		UserPreference value = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, key);
			ps.setString(2, userName);
			ResultSet rs = DataSource.executeQuery(ps);
			// Only the first matching row is read; with no match the method returns null.
			if(rs.next())
			{
				value = new UserPreference();
				value.setKey(rs.getString("key"));
				value.setUserName(rs.getString("username"));
				value.setJson(objectMapper.readTree(rs.getString("json")));
			}
			DataSource.closeResultSet(ps, rs);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}

		finally
		{
			DataSource.closeStatement(ps);
		}

		return value;
	}

	@Override
	public void delete(String userName, String key)
	{
		String sql = "DELETE FROM user_preference_json WHERE `key`=? and username=?";

		PreparedStatement ps = null;
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, key);
			ps.setString(2, userName);
			DataSource.execute(ps);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}

		finally
		{
			DataSource.closeStatement(ps);
		}


	}

}
