/*
 * Holds one push token and the application it belongs to, filled from the current row of a JDBC
 * result set. The push_token column supplies the token, and the integer application column is
 * mapped through PushCapableApplication.fromValue. Setters can replace either value later.
 */
package com.pelreren.jss.objects.pushnotification;

import com.pelreren.jss.pushnotification.PushCapableApplication;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ApplicationPushToken {
	private String pushToken;
	private PushCapableApplication pushCapableApplication;
	
	public ApplicationPushToken(ResultSet rs) throws SQLException {
		this.pushToken = rs.getString("push_token");
		this.pushCapableApplication = PushCapableApplication.fromValue(rs.getInt("application"));
	}

	public String getPushToken() {
		return pushToken;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	public PushCapableApplication getPushCapableApplication() {
		return pushCapableApplication;
	}

	public void setPushCapableApplication(
			PushCapableApplication pushCapableApplication) {
		this.pushCapableApplication = pushCapableApplication;
	}
}
