package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.iChat.UnimplementedMethodException;

/**
 * iChat Payload
 */
public abstract class IChat extends Payload {

	/**
	 * Each option uses the same text for its value and its display name.
	 */
	public enum ConnectionTypeOption {
		JABBER("Jabber", "Jabber"),
		AIM("AIM", "AIM");

		private String value;
		private String name;

		ConnectionTypeOption(String valueText, String nameText) {
			this.value = valueText;
			this.name = nameText;
		}

		public String toValue() {
			return this.value;
		}

		@Override
		public String toString() {
			return this.name;
		}

		/**
		 * Overloads equals rather than overriding Object.equals, so collections still use identity
		 * equality for these constants.
		 */
		public boolean equals(ConnectionTypeOption other) {
			return this.name.equals(other.name);
		}
	}

    /**
     * Base iChat payload: every account accessor throws UnimplementedMethodException unless a
     * subclass overrides it.
     */
    public IChat(String PayloadType) {
    	super(PayloadType, "iChat", "");
    }

    public IChat(String PayloadType, String description) {
    	super(PayloadType, "iChat", description);
    }

    /**
	 * Sets the Description for the iChat account
	 * @param description - the description of the iChat account
	 */
    public void setAccountDescription(String description) throws UnimplementedMethodException {
    	throw new UnimplementedMethodException("setAccountDescription");
    }

    /**
	 * Gets the Description for the iChat account
	 * @return String containing description
	 */
    public String getAccountDescription() throws UnimplementedMethodException {
    	// The exception names the setter, not this getter; the getters below do the same.
    	throw new UnimplementedMethodException("setAccountDescription");
    }

    /**
	 * Sets if the specified iChat Account is using Kerberos v5
	 * @param usesKerberos - Boolean if the user is using Kerberos or not
	 */
    public void setUseKerberosV5(boolean usesKerberos) throws UnimplementedMethodException {
    	throw new UnimplementedMethodException("setUseKerberosV5");
    }

    /**
	 * Gets if the specified iChat Account is using Kerberos v5
	 * @return boolean if the user is using Kerberos or not
	 */
    public boolean getUseKerberosV5() throws UnimplementedMethodException {
    	throw new UnimplementedMethodException("setUseKerberosV5");
    }

    /**
	 * Sets the Hostname of the iChat Account
	 * @param hostname - Hostname of the server
	 */
    public void setHostName(String hostname) throws UnimplementedMethodException  {
    	throw new UnimplementedMethodException("setHostName");
    }

    /**
	 * Gets the Hostname of the iChat Account
	 * @return String containing hostname
	 */
    public String getHostName() throws UnimplementedMethodException {
    	throw new UnimplementedMethodException("setHostName");
    }

    /**
	 * Sets the Password of the iChat Account
	 * @param password - Password of the iChat Account
	 */
    public void setPassword(String password) throws UnimplementedMethodException  {
    	throw new UnimplementedMethodException("setPassword");
    }

    /**
	 * Gets the Password of the iChat Account
	 * @return String containing password
	 */
    public String getPassword() throws UnimplementedMethodException {
    	throw new UnimplementedMethodException("setPassword");
    }

    /**
	 * Sets the Port of the iChat Account
	 * @param port - Server port number
	 */
    public void setPort(int port) throws UnimplementedMethodException  {
    	throw new UnimplementedMethodException("setPort");
    }

    /**
	 * Gets the Port of the iChat Account
	 * @return int containing port number
	 */
    public int getPort() throws UnimplementedMethodException {
    	throw new UnimplementedMethodException("setPort");
    }

    /**
	 * Sets if SSL is used on the iChat Account
	 * @param ssl - Boolean used for SSL selection
	 */
    public void setUseSSL(boolean ssl) throws UnimplementedMethodException  {
    	throw new UnimplementedMethodException("setUseSSL");
    }

    /**
	 * Gets if SSL is used on the iChat Account
	 * @return boolean if the user is using SSL or not
	 */
    public boolean getUseSSL() throws UnimplementedMethodException {
    	throw new UnimplementedMethodException("setUseSSL");
    }

    /**
	 * Sets the Username of the iChat Account
	 * @param username - Username associated with the iChat Account
	 */
    public void setUserName(String username) throws UnimplementedMethodException  {
    	throw new UnimplementedMethodException("setUserName");
    }

    /**
	 * Gets the Username of the iChat Account
	 * @return String containing username
	 */
    public String getUserName() throws UnimplementedMethodException {
    	throw new UnimplementedMethodException("setUserName");
    }

    /**
	 * Gets the Connection-Type for the specified iChat Account
	 * @return String Connection Type
	 */
    public String getConnectionType() throws UnimplementedMethodException {
    	// The exception is labelled "setUserName" even though this reads the connection type.
    	throw new UnimplementedMethodException("setUserName");
    }
}
