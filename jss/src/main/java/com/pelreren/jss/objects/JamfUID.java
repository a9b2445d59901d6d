/*
 * Builds and parses identifiers of the form type_id. For example, objectId 12 with objectType 3
 * gives "3_12", and parsing "3_12" restores both fields.
 */
package com.pelreren.jss.objects;

public class JamfUID {

	public static String toString(int objectId, int objectType) {
		return new StringBuilder().append(objectType).append("_")
				.append(objectId).toString();
	}

	/**
	 * Any failure, such as a missing underscore or a non-numeric part, is rethrown as
	 * IllegalArgumentException.
	 */
	public static JamfUID parse(String uid) {
		try {
			return new JamfUID(uid);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public final int objectId;
	public final int objectType;

	private JamfUID(String uid) {
		this.objectType = Integer.parseInt(uid.substring(0, uid.indexOf('_')));
		this.objectId = Integer.parseInt(uid.substring(uid.indexOf('_') + 1));
	}

	public JamfUID(int objectId, int objectType) {
		this.objectId = objectId;
		this.objectType = objectType;
	}

	public String toString() {
		return toString(objectId, objectType);
	}
}
