/*
 * Migration step that fills payload_uuid for each OS X configuration profile from the profile's
 * own stored XML. It first reads all profile rows, parsing each setting into a Configuration keyed
 * by profile id, and then closes that query. Only if every row parsed does it send one UPDATE per
 * id, using the UUID the parsed Configuration reports. A failed update is logged and makes the
 * result false, but the remaining ids are still updated.
 */
package com.pelreren.jss.database.schema.changeactions._9_6_2;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.DeviceType;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UpdateOSXConfigurationProfilePayloadUUID extends DatabaseChangeAction {
	private static final Logger logger = Logger.getLogger(UpdateOSXConfigurationProfilePayloadUUID.class);

	@Override
	public boolean process() {
		String SELECT = "SELECT os_x_configuration_profile_id, setting  FROM os_x_configuration_profiles";
		String UPDATE = "UPDATE os_x_configuration_profiles SET payload_uuid = ? WHERE os_x_configuration_profile_id = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean success = true;
		Map<Integer, Configuration> configs = new HashMap<Integer, Configuration>();
		try {
			ps = DataSource.prepareStatementForExecuteQuery(SELECT);
			rs = DataSource.executeQuery(ps);
			while (rs.next()) {
				Configuration c = new Configuration(DeviceType.COMPUTER);
				// Parsing happens inside the read loop, so one unparsable profile ends the read,
				// sets success to false and prevents every update.
				c.initWithXML(new ByteArrayInputStream(rs.getBytes("setting")));
				configs.put(rs.getInt("os_x_configuration_profile_id"), c);
			}
		} catch (Exception ex) {
			logger.fatal(ex);
			success = false;
		} finally {
			DataSource.closeResultSet(ps, rs);
		}

		if (success) {
			for (Integer id : configs.keySet()) {
				try {
					Configuration c = configs.get(id);
					// A new statement is prepared for each id and closed in the finally block, so
					// statements do not pile up across iterations.
					ps = DataSource.prepareStatementForExecute(UPDATE);
					ps.setString(1, c.getPayloadUUID());
					ps.setInt(2, id);
					DataSource.execute(ps);
				} catch (SQLException ex) {
					logger.fatal(ex);
					success = false;
				} finally {
					DataSource.closeStatement(ps);
				}
			}
		}
		return success;
	}
}
