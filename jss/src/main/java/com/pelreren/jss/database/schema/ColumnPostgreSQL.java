package com.pelreren.jss.database.schema;

import org.apache.log4j.Logger;

public class ColumnPostgreSQL extends Column {
    /** This classes based logger */
    private static Logger jamfLog = Logger.getLogger(ColumnPostgreSQL.class);

    /**
     * Gets the column's creation statement that will be used to add new columns.
     *
     * @return string with create options
     */
    @Override
    public String getCreateStatement() {
        // setup the string buffer that will be returned
        StringBuffer create = new StringBuffer();
        // set the column name
        create.append("" + getName() + "");

        // determine the correct type for this column, then translate it
        if (getType() == Column.DATE) {
            create.append(" date NOT NULL DEFAULT '1970-01-01'");
        } // end if Column.DATE
        else if (getType() == Column.DATE_TIME) {
            create.append(" timestamp WITHOUT TIME ZONE NOT NULL DEFAULT '1970-01-01 00:00:00'");
        } // end if Column.DATE_TIME
        else if (getType() == Column.INTEGER) {
            if (isAutoIncrement()) {
                // serial replaces integer and adds no DEFAULT of its own, since PostgreSQL fills
                // it from a sequence.
                create.append(" serial");
            } else {
                create.append(" integer NOT NULL DEFAULT " + getDefaultValue() + "");
            } // end if autoincrement

        } // end if Column.INTEGER
        else if (getType() == Column.LONG_BLOB) {
            // LONG_BLOB and MEDIUM_BLOB both map to bytea, with no NOT NULL.
            create.append(" bytea");
        } // end if Column.LONG_BLOB
        else if (getType() == Column.LONG_TEXT) {
            create.append(" text NOT NULL");
        } // end if Column.LONG_TEXT
        else if (getType() == Column.MEDIUM_BLOB) {
            create.append(" bytea");
        } // end if Column.MEDIUM_BLOB
        else if (getType() == Column.TINY_INT) {
            create.append(" smallint NOT NULL DEFAULT " + getDefaultValue());
        } else if (getType() == Column.BIG_INT) {
            create.append(" bigint NOT NULL DEFAULT " + getDefaultValue());
        } else if (getType() == Column.FLOAT) {
            create.append(" float8 NOT NULL DEFAULT " + getDefaultValue());
        } // end if Column.FLOAT
        else if (getType() == Column.VAR_CHAR) {
            create.append(" varchar(" + getSize() + ") NOT NULL DEFAULT '" + getDefaultValue() + "'");
        } // end if Column.VAR_CHAR
        else if (getType() == Column.CHAR) {
            create.append(" char(" + getSize() + ") NOT NULL DEFAULT '" + getDefaultValue() + "'");
        }// end if Column.CHAR

        // return the string
        return create.toString();
    }// end getCreateStatement

    /**
     * Returns the appropriate ALTER statement for the current type of column.
     *
     * @return String
     */
    @Override
    public String getAlterColumnStatement() {
        // setup the string buffer that will be returned
        StringBuffer create = new StringBuffer();
        // set the column name
        create.append("ALTER " + getName() + " TYPE ");

        // determine the correct type for this column, then translate it
        if (getType() == Column.DATE) {
            create.append(" date");
        } // end if Column.DATE
        else if (getType() == Column.DATE_TIME) {
            create.append(" timestamp WITHOUT TIME ZONE");
        } // end if Column.DATE_TIME
        else if (getType() == Column.INTEGER) {
            create.append(" integer");
        } // end if Column.INTEGER
        else if (getType() == Column.LONG_BLOB) {
            create.append(" bytea");
        } // end if Column.LONG_BLOB
        else if (getType() == Column.LONG_TEXT) {
            create.append(" text");
        } // end if Column.LONG_TEXT
        else if (getType() == Column.MEDIUM_BLOB) {
            create.append(" bytea");
        } // end if Column.MEDIUM_BLOB
        else if (getType() == Column.TINY_INT) {
            create.append(" smallint");
        } // end if Column.TINY_INT
        else if (getType() == Column.BIG_INT) {
            create.append(" bigint");
        } else if (getType() == Column.FLOAT) {
            create.append(" float8");
        } // end if Column.FLOAT
        else if (getType() == Column.VAR_CHAR) {
            create.append(" varchar(" + getSize() + ")");

        } // end if Column.VAR_CHAR
        else if (getType() == Column.CHAR) {
            create.append(" char(" + getSize() + ")");
        }// end if Column.CHAR

        if (!isAutoIncrement()) {
            create.append(",");
            // The default is always quoted, even for numeric types, for example SET DEFAULT '-1'.
            create.append("ALTER " + getName() + " SET DEFAULT '" + getDefaultValue() + "'");
        }

        // return the string
        return create.toString();
    }

    @Override
    public void setType(String typeName) {
        // the integer value of this column type
        if (typeName.equalsIgnoreCase("int")) {
            type = Column.INTEGER;
        } else if (typeName.equalsIgnoreCase("tinyint")) {
            type = Column.TINY_INT;
        } else if (typeName.equalsIgnoreCase("varchar")) {
            type = Column.VAR_CHAR;
        } // end if Column.VAR_CHAR
        else if (typeName.equalsIgnoreCase("datetime")) {
            type = Column.DATE_TIME;
        } // end if Column.DATE_TIME
        else if (typeName.equalsIgnoreCase("date")) {
            type = Column.DATE;
        } // end if Column.DATE
        else if (typeName.equalsIgnoreCase("longtext")) {
            type = Column.LONG_TEXT;
        }// end if Column.LONG_TEXT
        else if (typeName.equalsIgnoreCase("blob")) {
            // blob, mediumblob and bytea all become LONG_BLOB, so reading back a bytea column
            // gives the same type as the spec.
            type = Column.LONG_BLOB;
        } else if (typeName.equalsIgnoreCase("mediumblob")) {
            type = Column.LONG_BLOB;
        } // end if Column.MEDIUM_BLOB
        else if (typeName.equalsIgnoreCase("longblob")) {
            type = Column.LONG_BLOB;
        } // end if Column.LONG_BLOB
        else if (typeName.equalsIgnoreCase("char")) {
            type = Column.CHAR;
        } // end if Column.CHAR
        else if (typeName.equalsIgnoreCase("character varying")) {
            type = Column.VAR_CHAR;
        } // end if Column.VAR_CHAR
        else if (typeName.equalsIgnoreCase("character")) {
            type = Column.CHAR;
        } // end if Column.CHAR
        else if (typeName.equalsIgnoreCase("bigint")) {
            type = Column.BIG_INT;
        } // end if Column.BIG_INT
        else if (typeName.equalsIgnoreCase("float")) {
            type = Column.FLOAT;
        } // end if Column.FLOAT
        else if (typeName.equalsIgnoreCase("double precision")) {
            // double precision and float8 become FLOAT, which matches the float8 written in
            // create.
            type = Column.FLOAT;
        } // end if Column.FLOAT
        else if (typeName.equalsIgnoreCase("bytea")) {
            type = Column.LONG_BLOB;
        }// end if Column.LONG_BLOB
        else if (typeName.equalsIgnoreCase("timestamp")) {
            type = Column.DATE_TIME;
        } // end if Column.DATE_TIME
        else if (typeName.equalsIgnoreCase("timestamp without time zone")) {
            type = Column.DATE_TIME;
        } // end if Column.DATE_TIME
        else if (typeName.equalsIgnoreCase("text")) {
            // text becomes LONG_TEXT because create writes LONG_TEXT as text.
            type = Column.LONG_TEXT;
        } // end if Column.LONG_TEXT
        else if (typeName.equalsIgnoreCase("smallint")) {
            // smallint maps back to TINY_INT because create writes TINY_INT as smallint.
            type = Column.TINY_INT;
        } else if (typeName.equalsIgnoreCase("float8")) {
            type = Column.FLOAT;
        } // end if Column.FLOAT
        else if (typeName.equalsIgnoreCase("integer")) {
            type = Column.INTEGER;
        } // end if Column.INTEGER
        else {
            jamfLog.warn("Unknown column type: " + typeName);

        }// end if

    }// end setType method

    /**
     * Determines if the column needs to be altered.
     *
     * @param specColumn
     * @param existingColumn
     * @return true if needs to be created or altered
     */
    @Override
    public boolean needsToBeAltered(Column specColumn, Column existingColumn) {
        // Unlike MySQL, the defaults are compared as plain strings, including for floats.
        if (!existingColumn.getDefaultValue().equals(specColumn.getDefaultValue())) {
            jamfLog.debug("Default value does not match: " + existingColumn.getDefaultValue() + "!="
                    + specColumn.getDefaultValue());

            return true;
        } // end if
        else if (existingColumn.getSize() != specColumn.getSize()) {
            jamfLog.debug("Default getSize does not match: " + existingColumn.getSize() + "!=" + specColumn.getSize());

            return true;
        } else if (existingColumn.getType() != specColumn.getType()) {
            jamfLog.debug("Default getType does not match: " + existingColumn.getType() + "!=" + specColumn.getType());

            return true;
        } // end else if
        else {
            return false;
        } // end if
    }// end needsToBeAltered

    @Override
    public boolean isTypeAlwaysAllowNull() {
        return false;
    }
}
