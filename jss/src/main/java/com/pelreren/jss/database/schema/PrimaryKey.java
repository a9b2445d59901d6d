/*
 * Marker subtype of Key that adds no fields or behaviour.
 */
package com.pelreren.jss.database.schema;

public class PrimaryKey extends Key {

}
