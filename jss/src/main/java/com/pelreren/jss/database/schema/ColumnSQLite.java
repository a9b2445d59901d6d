package com.pelreren.jss.database.schema;

import org.apache.log4j.Logger;

public class ColumnSQLite extends Column
{
	/** This classes based logger */
	private static Logger		jamfLog	= Logger.getLogger(ColumnSQLite.class);

	
	/**
	 * Gets the column's creation statement that will be used to add new columns.
	 * 
	 * @return string with create options
	 */
	@Override
	public String getCreateStatement()
	{
		// setup the string buffer that will be returned
		StringBuffer create = new StringBuffer();

		// set the column name
		create.append("`" + this.getName() + "`");

		// Primary key is part of create statement so do not specify it on a new column alter

		// so if adding an index to a column append key
		String key = "";

		// An auto-increment column is written as INTEGER PRIMARY KEY, so KEY is not added to it.
		if (this.isIndex() && !this.isAutoIncrement())
		{
			key = " KEY";
		}

		// determine the correct type for this column, then translate it
		if (this.getType() == Column.DATE)
		{
			create.append(" DATE" + key + " NOT NULL DEFAULT '1970-01-01'");
		} // end if Column.DATE
		else if (this.getType() == Column.DATE_TIME)
		{
			create.append(" DATETIME" + key + " NOT NULL DEFAULT '1970-01-01 00:00:00'");
		} // end if Column.DATE_TIME
		else if (this.getType() == Column.INTEGER)
		{
			// INTEGER PRIMARY KEY makes SQLite fill the column with the rowid, which gives it
			// auto-increment behaviour.
			create.append(" INTEGER");

			if (this.isAutoIncrement())
			{
				create.append(" PRIMARY KEY");
			}
			else
			{
				create.append(key + " NOT NULL DEFAULT " + this.getDefaultValue() + "");
			}

		} // end if Column.INTEGER
		else if (this.getType() == Column.LONG_BLOB)
		{
			create.append(" BLOB");
		} // end if Column.LONG_BLOB
		else if (this.getType() == Column.LONG_TEXT)
		{
			create.append(" TEXT" + key);
		} // end if Column.LONG_TEXT
		else if (this.getType() == Column.MEDIUM_BLOB)
		{
			create.append(" BLOB");
		} // end if Column.MEDIUM_BLOB
		else if (this.getType() == Column.TINY_INT)
		{
			create.append(" TINYINT" + key + " NOT NULL DEFAULT " + this.getDefaultValue());
		} // end if Column.TINY_INT
		else if (this.getType() == Column.BIG_INT)
		{
			create.append(" BIGINT" + key + " NOT NULL DEFAULT " + this.getDefaultValue());
		} // end if Column.BIG_INT
		else if (this.getType() == Column.FLOAT)
		{
			create.append(" FLOAT" + key + " NOT NULL DEFAULT " + this.getDefaultValue());
		} // end if Column.FLOAT
		else if (this.getType() == Column.VAR_CHAR)
		{
			// No length is written, even though getSize() defaults VAR_CHAR to 255.
			create.append(" VARCHAR" + key + " NOT NULL DEFAULT '" + this.getDefaultValue() + "'");
		} // end if Column.VAR_CHAR
		else if (this.getType() == Column.CHAR)
		{
			create.append(" CHARACTER" + key + " NOT NULL DEFAULT '" + this.getDefaultValue() + "'");
		} // end if Column.CHAR

		// return the string
		return create.toString();
	} // end getCreateStatement

	
	/**
	 * Returns the appropriate ALTER statement for the current type of column. NOTE: SQLite cannot change the data type of a table.
	 * 
	 * @return String
	 */
	@Override
	public String getAlterColumnStatement()
	{
		// Callers get null, because SQLite cannot change a column's type.
		return null;
	}

	
	/**
	 * Sets the type for this column.
	 * 
	 * @param typeName the type name
	 */
	@Override
	public void setType(String typeName)
	{
		// the integer value of this column type
		if (typeName.equalsIgnoreCase("int"))
		{
			this.type = Column.INTEGER;
		}
		else if (typeName.equalsIgnoreCase("tinyint"))
		{
			this.type = Column.TINY_INT;
		}
		else if (typeName.equalsIgnoreCase("varchar"))
		{
			this.type = Column.VAR_CHAR;
		}
		else if (typeName.equalsIgnoreCase("datetime"))
		{
			this.type = Column.DATE_TIME;
		}
		else if (typeName.equalsIgnoreCase("date"))
		{
			this.type = Column.DATE;
		}
		else if (typeName.equalsIgnoreCase("longtext"))
		{
			this.type = Column.LONG_TEXT;
		}
		else if (typeName.equalsIgnoreCase("mediumblob"))
		{
			// All blob names map to LONG_BLOB, and create writes both as BLOB.
			this.type = Column.LONG_BLOB;
		}
		else if (typeName.equalsIgnoreCase("longblob"))
		{
			this.type = Column.LONG_BLOB;
		}
		else if (typeName.equalsIgnoreCase("char"))
		{
			this.type = Column.CHAR;
		}
		else if (typeName.equalsIgnoreCase("CHARACTER"))
		{
			this.type = Column.CHAR;
		}
		else if (typeName.equalsIgnoreCase("INTEGER"))
		{
			this.type = Column.INTEGER;
		}
		else if (typeName.equalsIgnoreCase("bigint"))
		{
			this.type = Column.BIG_INT;
		}
		else if (typeName.equalsIgnoreCase("float"))
		{
			this.type = Column.FLOAT;
		}
		else if (typeName.equalsIgnoreCase("blob"))
		{
			this.type = Column.LONG_BLOB;
		}
		else if (typeName.equalsIgnoreCase("text"))
		{
			this.type = Column.LONG_TEXT;
		}
		else
		{
			jamfLog.warn("Unknown column type: " + typeName);

		} // end if

	}

	
	/**
	 * Determines if the column needs to be altered.
	 * 
	 * @param specColumn
	 * @param existingColumn
	 * @return true if needs to be created or altered
	 */
	@Override
	public boolean needsToBeAltered(Column specColumn, Column existingColumn)
	{
		// Size is not compared, since SQLite create statements carry no length.
		if (!existingColumn.getDefaultValue().equals(specColumn.getDefaultValue()))
		{
			jamfLog.debug("Default value does not match: " + existingColumn.getDefaultValue() + "!=" + specColumn.getDefaultValue());

			return true;
		} // end if
		else if (existingColumn.getType() != specColumn.getType())
		{
			jamfLog.debug("Default getType does not match: " + existingColumn.getType() + "!=" + specColumn.getType());

			return true;
		} // end else if
		else
		{
			return false;
		} // end if
	}// end needsToBeAltered

	@Override
	public boolean isTypeAlwaysAllowNull() {
		return false;
	}
}
