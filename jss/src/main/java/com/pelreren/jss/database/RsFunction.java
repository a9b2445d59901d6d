/*
 * Maps the current row of a ResultSet to a value of type T, letting SQLException pass through.
 */
package com.pelreren.jss.database;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RsFunction<T>
{
	T apply(ResultSet rs) throws SQLException;
}
