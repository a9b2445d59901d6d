package com.pelreren.jss.database.schema;

import org.apache.log4j.Logger;

/**
 * The abstract class for Column
 * 
 * @see ColumnMySQL
 * @see ColumnOracle
 * @see ColumnSQLServer
 * @see ColumnPostgreSQL
 * @see ColumnSQLite
 */
public abstract class Column
{

	/** This classes based logger */
	private static Logger jamfLog = Logger.getLogger(Column.class);
	/** Integer field representing tinyint column in Java */
	public static final int TINY_INT = 1;

	/** Integer field representing int column in Java */
	public static final int INTEGER = 2;

	/** Integer field representing varchar column in Java */
	public static final int VAR_CHAR = 3;

	/** Integer field representing dateTime column in Java */
	public static final int DATE_TIME = 4;

	/** Integer field representing date column in Java */
	public static final int DATE = 5;

	/** Integer field representing longtext column in Java */
	public static final int LONG_TEXT = 6;

	/** Integer field representing mediumblob column in Java */
	public static final int MEDIUM_BLOB = 7;

	/** Integer field representing longblob column in Java */
	public static final int LONG_BLOB = 8;

	/** Integer field representing char column in Java */
	public static final int CHAR = 9;

	/** Integer field representing bigint column in Java */
	public static final int BIG_INT = 10;
	
	/** Integer field representing float column in Java */
	public static final int FLOAT = 11;

	/** Integer field representing decimal column in Java */
	public static final int DECIMAL = 12;

	/** Integer field representing text column in Java */
	public static final int TEXT = 13;

	/** Integer field representing double column in Java */
	public static final int DOUBLE = 14;

	/** Integer field representing blob column in Java */
	public static final int BLOB = 15;

	// The common fields of all Column
	/** Integer field representing the Java type for Column */
	protected int type = -1;

	/** String field containing the name of this Column */
	private String name = "";

	/** String field describing the table that this Column belongs to */
	private String table = "";

	/** String field describing the previous name of the column */
	private String previousName = "";

	/** Integer field describing the size of this Column */
	private int size = -1;

	/** boolean field indicating if this Column is auto incrementing */
	private boolean autoIncrement = false;

	/** boolean field indicating if this Column is a primary key */
	private boolean primaryKey = false;

	/** boolean field indicating if this Column has an index */
	private boolean index = false;

	/** The name of this column if it is part of a unique index. */
	private String uniqueIndexName = "";

	/** String field containing the default value */
	private String defaultValue = "";

	/** boolean field indicating if this Column is encrypted */
	private boolean encrypted = false;

	/** The name of the class to execute when this column is added. */
	private String classToExecuteOnAdd = "";

	/** The comment outuputed on create and alter for this column */
	private String comment = "";

	/** The nullable status of the column */
	private boolean allowNull = false;
	
	/** string field containing the characterSet encoding */
	private String characterSet = "";

	/** string field containing the collation */
	private String collation = "";


	/**
	 * Sets the type for this column.
	 * 
	 * @param typeName the type name
	 */
	abstract public void setType(String typeName);

	/**
	 * Gets the column's creation statement that will be used to add new columns.
	 * 
	 * @return string with create options
	 */
	abstract public String getCreateStatement();


	/**
	 * Determines if the column needs to be altered.
	 * 
	 * @param specColumn
	 * @param existingColumn
	 * @return true if needs to be created or altered
	 */
	abstract public boolean needsToBeAltered(Column specColumn, Column existingColumn);


	/**
	 * Returns the appropriate ALTER statement for the current type of column.
	 * 
	 * @return String
	 */
	abstract public String getAlterColumnStatement();
	
	/**
	 * Returns whether or not the column type always allows for null.
	 * @return boolean
	 */
	abstract public boolean isTypeAlwaysAllowNull();
	
	/**
	 * Updates the column encoding. Not implemented by default.
	 */
	public void updateColumnEncoding()
	{
		// Subclasses that need encoding changes override this; the base version only logs.
		jamfLog.debug("updateColumnEncoding not implemented");
	}

	/**
	 * Returns the column's creation statement that will be used to add new columns.
	 * 
	 * @return String containing the creation statement
	 */
	public String getAddColumnStatement()
	{
		// The create text is reused so that ADD and create always produce the same column
		// definition.
		return "ADD " + getCreateStatement();
	}

	/**
	 * Gets the type of this Column.
	 * 
	 * @return integer type
	 */
	public int getType()
	{
		return type;
	}


	/**
	 * Gets the name of this Column.
	 * 
	 * @return string containing the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of this column.
	 * 
	 * @param name new name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the table that this Column belongs to.
	 * 
	 * @return string containing the table name
	 */
	public String getTable()
	{
		return table;
	}

	/**
	 * Sets the table that this Column will belong to.
	 * 
	 * @param table string value of table name
	 */
	public void setTable(String table)
	{
		this.table = table;
	}

	/**
	 * Gets the size of this Column, falling back to a default for its type when unset.
	 * 
	 * @return integer size
	 */
	public int getSize()
	{
		// An unset size (-1) is replaced by a per-type default and stored, so later calls return
		// the stored value. Types without a default here, such as CHAR, FLOAT or DATE, keep -1.
		if (size == -1)
		{
			// Example: a VAR_CHAR column with no size set reports 255 and an INTEGER column
			// reports 11, so a spec column and an existing column with no explicit size still
			// compare equal.
			if (type == VAR_CHAR)
			{
				size = 255;
			}
			else if (type == INTEGER)
			{
				size = 11;
			}
			else if (type == TINY_INT)
			{
				size = 1;
			}
			else if (type == BIG_INT)
			{
				size = 32;
			}
			else if (type == DECIMAL)
			{
				size = 11;
			}
			else if (type == DOUBLE)
			{
				size = 18;
			}
		}

		return size;
	}

	/**
	 * Sets the size to be used in create statement.
	 * 
	 * @param size integer value that will be used for create size in column statement
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Determines if this Column is auto incrementing.
	 * 
	 * @return true if it is auto incrementing, false if not
	 */
	public boolean isAutoIncrement()
	{
		return autoIncrement;
	}

	/**
	 * Tells the Column to be a auto increment field.
	 * 
	 * @param autoIncrement true if auto incrementing
	 */
	public void setAutoIncrement(boolean autoIncrement)
	{
		this.autoIncrement = autoIncrement;
	}

	/**
	 * Determines if the Column is a primary key.
	 * 
	 * @return true if the Column is a primary key
	 */
	public boolean isPrimaryKey()
	{
		return primaryKey;
	}

	/**
	 * Sets the Column to be a primary key.
	 * 
	 * @param primaryKey true if this will be a primary key
	 */
	public void setPrimaryKey(boolean primaryKey)
	{
		this.primaryKey = primaryKey;
	}
	
	/**
	 * Determines if the Column is part of an index.
	 * 
	 * @return true if the Column is index
	 */
	public boolean isIndex()
	{
		return index;
	}

	/**
	 * Sets the Column to be part of an index.
	 * 
	 * @param index true if this will be an index
	 */
	public void setIndex(boolean index)
	{
		this.index = index;
	}

	/**
	 * Gets the previous column name if this column was renamed.
	 * 
	 * @return previous column name
	 */
	public String getPreviousName()
	{
		return previousName;
	}

	/**
	 * Sets the previous name for this column if it was renamed.
	 * 
	 * @param previousName string previous column name
	 */
	public void setPreviousName(String previousName)
	{
		this.previousName = previousName;
	}

	/**
	 * Gets the default value of this column.
	 * 
	 * @return string default value
	 */
	public String getDefaultValue()
	{
		// Only an empty default is filled in; any non-empty value set earlier is returned as it
		// is. Types with no entry here, such as VAR_CHAR, keep "".
		if (defaultValue.equals(""))
		{
			// The filled-in value is stored in the field, so the first read fixes it even if the
			// type changes later.
			if (type == DATE)
			{
				defaultValue = "1970-01-01";
			}
			else if (type == DATE_TIME)
			{
				defaultValue = "1970-01-01 00:00:00";
			}
			else if (type == INTEGER)
			{
				defaultValue = "-1";
			}
			else if (type == TINY_INT)
			{
				defaultValue = "-1";
			}
			else if (type == BIG_INT)
			{
				defaultValue = "-1";
			}
			else if (type == DECIMAL)
			{
				defaultValue = "0.00";
			}
			else if (type == FLOAT)
			{
				defaultValue = "0";
			}
			else if (type == DOUBLE)
			{
				defaultValue = "0.00000000";
			}
		}

		return defaultValue;
	}

	/**
	 * Sets the default value for this column.
	 * 
	 * @param defaultValue string default value
	 */
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	/**
	 * Gets the characterSet of this column.
	 * 
	 * @return string characterSet
	 */
	public String getCharacterSet()
	{
		return characterSet;
	}

	/**
	 * Sets the characterSet of the column.
	 * 
	 * @param characterSet
	 */
	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}
	
	/**
	 * Gets the collation of this column.
	 * 
	 * @return string collation
	 */
	public String getCollation()
	{
		return collation;
	}

	/**
	 * Sets the collation of the column.
	 * 
	 * @param collation
	 */
	public void setCollation(String collation)
	{
		this.collation = collation;
	}

	public String getClassToExecuteOnAdd()
	{
		return classToExecuteOnAdd;
	}

	public void setClassToExecuteOnAdd(String classToExecuteOnAdd)
	{
		this.classToExecuteOnAdd = classToExecuteOnAdd;
	}


	public String getUniqueIndexName()
	{
		return uniqueIndexName;
	}


	public void setUniqueIndexName(String uniqueIndexName)
	{
		this.uniqueIndexName = uniqueIndexName;
	}


	public boolean isEncrypted()
	{
		return encrypted;
	}


	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}


	public String getComment()
	{
		return comment;
	}


	public void setComment(String comment)
	{
		this.comment = comment;
	}


	public boolean isAllowNull()
	{
		return allowNull;
	}


	public void setAllowNull(boolean allowNull)
	{
		this.allowNull = allowNull;
	}
}
