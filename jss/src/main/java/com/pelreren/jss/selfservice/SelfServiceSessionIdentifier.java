/*
 * Ties a device udid and a username to an HTTP session and mirrors that pairing in the
 * self_service_session table. Storing the object as a session attribute, as attachToSession does,
 * makes the container call valueBound, which upserts the row. Removing or replacing the attribute,
 * or ending the session, calls valueUnbound, which deletes the row matching both fields. Database
 * errors in every method are logged and swallowed, so session handling carries on without the row.
 */
package com.pelreren.jss.selfservice;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.log4j.Logger;

public class SelfServiceSessionIdentifier implements HttpSessionBindingListener {

    private static final Logger jamfLog = Logger.getLogger(SelfServiceSessionIdentifier.class);

    /**
     * Key used by attachToSession; storing a second identifier under it replaces and unbinds the
     * first.
     */
    public static final String ATTRIBUTE_NAME = "selfServiceSessionIdentifier";

    private String udid = null;
    private String username = null;

    public SelfServiceSessionIdentifier(String udid, String username) {
        this.udid = udid;
        this.username = username;
    }

    public String getUdid() {
        return udid;
    }

    public String getUsername() {
        return username;
    }

    public void valueBound(HttpSessionBindingEvent event) {
        insert();
    }

    public void valueUnbound(HttpSessionBindingEvent event) {
        delete();
    }

    /**
     * Matches on both udid and username as they stand when the object is unbound; a row whose
     * username differs is left in place.
     */
    protected void delete() {

    	PreparedStatement ps = null;

    	try {

            String SQL_STRING = "DELETE FROM self_service_session WHERE udid = ? and username = ?";

            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, udid);
            ps.setString(2, username);
            DataSource.execute(ps);
    	}
    	catch (Exception e) {
            jamfLog.error("unable to delete from self_service_session", e);
    	}
    	finally {
    		// Runs whether or not the delete succeeded.
    		DataSource.closeStatement(ps);
    	}
    }


    /**
     * Replaces username with the value stored for this udid, reading only the first matching row;
     * if no row exists or the query fails, the current username is kept.
     */
    public void loadUsernameFromDb()  {

    	PreparedStatement ps = null;
    	ResultSet rs = null;

    	try {

            String SQL_STRING = "SELECT username FROM self_service_session WHERE udid = ?";

            ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
            ps.setString(1, udid);

            rs = DataSource.executeQuery(ps);
            if (rs.next()) {
                username = rs.getString("username");
            }
       	} 
       	catch (Exception e) {
             jamfLog.error("unable to retrieve udid from database", e);
       	} 
       	finally {
    		DataSource.closeResultSet(ps, rs);
       	}
    }

    protected void insert() {

    	PreparedStatement ps = null;

    	try {
            // Upsert: a new pair is inserted, and when the insert hits an existing unique key, the
            // third parameter overwrites the stored username, so rebinding does not fail on a
            // duplicate.
            String SQL_STRING = "INSERT into self_service_session (udid, username) "
                                    + "values (?, ?) "
                                    + "ON DUPLICATE KEY "
                                    + "UPDATE "
                                    + "username = ?";


            ps = DataSource.prepareStatementForExecute(SQL_STRING);
            ps.setString(1, udid);
            ps.setString(2, username);
            ps.setString(3, username);
            DataSource.execute(ps);
    	}
    	catch (Exception e) {
            jamfLog.error("unable to insert into self_service_session", e);
    	}
    	finally {
    		DataSource.closeStatement(ps);
    	}
    }

    public void attachToSession(HttpSession session) {
        session.setAttribute(ATTRIBUTE_NAME, this);
    }

    @Override
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((udid == null) ? 0 : udid.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    @Override
	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
    
        if (obj == null) {
            return false;
        }
    
        if (getClass() != obj.getClass()) {
            return false;
        }
    
        SelfServiceSessionIdentifier other = (SelfServiceSessionIdentifier) obj;
        if (udid == null) {
            if (other.udid != null) {
                return false;
            }
        }
        else if (!udid.equals(other.udid)) {
            return false;
        }
        if (username == null) {
            if (other.username != null) {
                return false;
            }
        }
        else if (!username.equals(other.username)) {
            return false;
        }
    
        return true;
    }

    @Override
	public String toString() {
        StringBuffer buff = new StringBuffer();

        buff.append("[").append(udid).append(",").append("username").append("]"); 

        return buff.toString();
    }
}
