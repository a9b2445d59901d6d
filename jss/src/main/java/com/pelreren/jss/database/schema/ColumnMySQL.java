package com.pelreren.jss.database.schema;

import org.apache.log4j.Logger;

public class ColumnMySQL extends Column {

    /** This classes based logger */
    private static Logger jamfLog = Logger.getLogger(ColumnMySQL.class);

    /**
     * Gets the column's creation statement that will be used to add new columns.
     *
     * @return string with create options
     */
    @Override
    public String getCreateStatement() {
        StringBuffer create = new StringBuffer();

        // column name
        create.append("`" + getName() + "`");
        if (getType() == DATE) {
            create.append(" date" + allowNull() + "DEFAULT '1970-01-01'");
        } else if (getType() == DATE_TIME) {
            create.append(" datetime" + allowNull() + "DEFAULT '1970-01-01 00:00:00'");
        } // end if Column.DATE_TIME
        else if (getType() == TINY_INT) {
            // getSize() never returns -1 for TINY_INT because of the default of 1, so the else
            // branch runs only for an explicit size of 0 or less.
            if (getSize() > 0) {
                create.append(" tinyint(" + getSize() + ")" + allowNull() + "DEFAULT " + getDefaultValue());
            } else {
                create.append(" tinyint(1)" + allowNull() + "DEFAULT " + getDefaultValue());
            }
        } else if (getType() == INTEGER) {
            if (getSize() > 0) {
                create.append(" int(" + getSize() + ")");
            } else {
                create.append(" int(11)");
            }

            if (isAutoIncrement()) {
                create.append(" NOT NULL AUTO_INCREMENT");
            } else {
                create.append(allowNull() + "DEFAULT " + getDefaultValue() + "");
            }
        } // end if Column.INTEGER
        else if (getType() == BIG_INT) {
            create.append(" bigint(32)" + allowNull() + "DEFAULT " + getDefaultValue());
        } else if (getType() == FLOAT) {
            create.append(" float" + allowNull() + "DEFAULT " + getDefaultValue());
        } else if (getType() == DECIMAL) {
            // Scale is fixed at 2; the precision comes from getSize(), which defaults to 11.
            create.append(" decimal(" + getSize() + ",2)" + allowNull() + "DEFAULT " + getDefaultValue());
        } else if (getType() == DOUBLE) {
            create.append(" double(" + getSize() + ",8)" + allowNull() + "DEFAULT " + getDefaultValue());
        } else if (getType() == VAR_CHAR) {
            // The default is placed in quotes. A VAR_CHAR default that is never set stays "",
            // which gives DEFAULT ''.
            create.append(" varchar(" + getSize() + ")" + allowNull() + "DEFAULT '" + getDefaultValue() + "'");
        } // end if Column.VAR_CHAR
        else if (getType() == CHAR) {
            create.append(" char(" + getSize() + ")" + allowNull() + "DEFAULT '" + getDefaultValue() + "'");
        } else if (getType() == TEXT) {
            // Text and blob types always allow null here, matching isTypeAlwaysAllowNull; the
            // allowNull flag is ignored for them.
            create.append(" text NULL ");
        } // end if Column.TEXT
        else if (getType() == LONG_TEXT) {
            create.append(" longtext NULL");
        } // end if Column.LONG_TEXT
        else if (getType() == BLOB) {
            create.append(" blob NULL");
        } else if (getType() == MEDIUM_BLOB) {
            create.append(" mediumblob NULL");
        } // end if Column.MEDIUM_BLOB
        else if (getType() == LONG_BLOB) {
            create.append(" longblob NULL");
        }// end if Column.LONG_BLOB

        if (!getComment().isEmpty()) {
            create.append(" COMMENT '" + getComment() + "'");
        }

        // return the string
        return create.toString();
    } // end getCreateStatement


    /**
     * Returns the appropriate ALTER statement for the current type of column.
     *
     * @return String
     */
    @Override
    public String getAlterColumnStatement() {
        // CHANGE repeats the current name as the new name, so the column keeps its name and gets
        // the full create definition.
        return "CHANGE `" + getName() + "` " + getCreateStatement();
    }


    /**
     * Sets the type for this column.
     *
     * @param typeName the type name
     */
    @Override
    public void setType(String typeName) {
        if (typeName.equalsIgnoreCase("int")) {
            type = INTEGER;
        } else if (typeName.equalsIgnoreCase("tinyint")) {
            type = TINY_INT;
        } else if (typeName.equalsIgnoreCase("varchar")) {
            type = VAR_CHAR;
        } else if (typeName.equalsIgnoreCase("datetime")) {
            type = DATE_TIME;
        } else if (typeName.equalsIgnoreCase("date")) {
            type = DATE;
        } else if (typeName.equalsIgnoreCase("longtext")) {
            type = LONG_TEXT;
        } else if (typeName.equalsIgnoreCase("mediumblob")) {
            type = MEDIUM_BLOB;
        } else if (typeName.equalsIgnoreCase("longblob")) {
            type = LONG_BLOB;
        } else if (typeName.equalsIgnoreCase("char")) {
            type = CHAR;
        } else if (typeName.equalsIgnoreCase("bigint")) {
            type = BIG_INT;
        } else if (typeName.equalsIgnoreCase("float")) {
            type = FLOAT;
        } else if (typeName.equalsIgnoreCase("decimal")) {
            type = DECIMAL;
        } else if (typeName.equalsIgnoreCase("double")) {
            type = DOUBLE;
        } else if (typeName.equalsIgnoreCase("blob")) {
            type = BLOB;
        } else if (typeName.equalsIgnoreCase("text")) {
            type = TEXT;
        } else {
            jamfLog.warn("Unknown column type: " + typeName);
        }//end if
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
        // Checks run in this order and the first mismatch decides; only that mismatch is logged.
        if (!ColumnMySQL.defaultValueMatches(specColumn, existingColumn)) {
            jamfLog.debug("Default value does not match for " + existingColumn.getName() + ": "
                    + existingColumn.getDefaultValue() + "!=" + specColumn.getDefaultValue());
            return true;
        } else if (existingColumn.getSize() != specColumn.getSize()) {
            jamfLog.debug("Size does not match for " + existingColumn.getName() + ": " + existingColumn.getSize() + "!="
                    + specColumn.getSize());
            return true;
        } else if (existingColumn.getType() != specColumn.getType()) {
            jamfLog.debug("Type does not match for " + existingColumn.getName() + ": " + existingColumn.getType()
                    + "!=" + specColumn.getType());
            return true;
        } else if (existingColumn.isAllowNull() != specColumn.isAllowNull()) {
            jamfLog.debug("Allow null does not match for " + existingColumn.getName() + ": "
                    + existingColumn.isAllowNull() + "!=" + specColumn.isAllowNull());
            return true;
        } else if (!existingColumn.getComment().equals(specColumn.getComment())) {
            jamfLog.debug("Comment does not match for " + existingColumn.getName() + ": "
                    + existingColumn.getComment() + "!=" + specColumn.getComment());
            // A comment-only difference is logged but returns false, so it never triggers an ALTER
            // on its own.
            return false;
        } else {
            return false;
        } // end if
    }// end needsToBeAltered


    /**
     * Compares the default values of two columns. Default values for a float can be written in different forms
     * (signs, notation), so float columns are compared by their parsed values; all others by a string compare.
     *
     * @param specColumn
     * @param existingColumn
     * @return boolean
     */
    protected static boolean defaultValueMatches(Column specColumn, Column existingColumn) {
        // default values match only needs to happen for float columns
        switch (specColumn.type) {
            // Float defaults may be written as, say, "0" and "0.0"; parsing makes these compare
            // equal.
            case Column.FLOAT:
                // this is a float column sort out the difference between the two values

                boolean matches = false;

                try {
                    // NB: parse the values and compare as floats. This takes weird values into account.
                    Float one = Float.parseFloat(existingColumn.getDefaultValue());
                    Float two = Float.parseFloat(specColumn.getDefaultValue());

                    // Float.equals compares bit patterns, so 0.0 and -0.0 differ and NaN equals
                    // NaN.
                    matches = one.equals(two);
                } catch (NumberFormatException e) {
                    // something failed parsing the data, treat the values as different
                    jamfLog.error("Error comparing default values for colum " + specColumn.getName(), e);
                }

                // A parse failure leaves matches false, so the column is reported as needing an
                // alter.
                return matches;
            default:
                // this is a standard column do a simple string compare
                return existingColumn.getDefaultValue().equals(specColumn.getDefaultValue());
        }// end switch
    }// end method defaultValueMatches


    /**
     * The leading and trailing spaces let callers join the type and the next keyword directly.
     */
    public String allowNull() {
        if (isAllowNull()) {
            return " NULL ";
        } else {
            return " NOT NULL ";
        }
    }


    @Override
    public boolean isTypeAlwaysAllowNull() {

        // Must list the same types that getCreateStatement always emits as NULL.
        return type == LONG_BLOB || type == MEDIUM_BLOB || type == BLOB || type == LONG_TEXT || type == TEXT;
    }

}
