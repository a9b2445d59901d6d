package com.pelreren.jss.database;

import java.sql.PreparedStatement;

/**
 * Chooses whether or not to return PreparedStatements
 * that can accept up to 3 byte utf8 sql characters, or one
 * that can accept up to 4 byte utf8 strings.
 */
public class PreparedStatementFactory
{

    /**
     * Never set to true by the code shown, so every statement gets wrapped.
     */
    private static boolean fullUtf8Support = false;

    private PreparedStatementFactory()
    {
    }

    /**
     * Returns the statement as is when full utf8 is supported, otherwise wraps it
     * in a {@link ThreeByteUtf8CompatiblePreparedStatement}.
     *
     * @param ps
     * @return PreparedStatement
     */
    public static PreparedStatement getPreparedStatement(PreparedStatement ps)
    {
        if (fullUtf8Support)
        {
            return ps;
        }

        else
        {
            return new ThreeByteUtf8CompatiblePreparedStatement(ps);
        }
    }
}
