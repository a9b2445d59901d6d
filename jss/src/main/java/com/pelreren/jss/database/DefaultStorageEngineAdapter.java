/*
 * Converts the storage engine setting between XML text and SQLUtils.Engine. Writing uses the
 * engine's name; reading maps only a trimmed, case-insensitive "innodb" to INNODB, and every other
 * value, null included, to MYISAM.
 */
package com.pelreren.jss.database;

import com.pelreren.jss.utils.SQLUtils;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DefaultStorageEngineAdapter
        extends XmlAdapter<String, SQLUtils.Engine>
{
    @Override
    public String marshal(SQLUtils.Engine engine)
            throws Exception
    {
        return engine.getEngineName();
    }

    @Override
    public SQLUtils.Engine unmarshal(String value)
            throws Exception
    {
        if (value != null
                && value.trim().equalsIgnoreCase("innodb"))
        {
            return SQLUtils.Engine.INNODB;
        }
        else
        {
            //default
            return SQLUtils.Engine.MYISAM;
        }
    }
}
