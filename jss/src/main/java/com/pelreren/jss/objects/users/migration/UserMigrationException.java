/*
 * Checked exception signalling a user migration failure; each constructor passes any message and
 * cause it takes straight to Exception.
 */
package com.pelreren.jss.objects.users.migration;

public class UserMigrationException extends Exception
{
    private static final long serialVersionUID = -2829820697992678112L;

    public UserMigrationException()
    {
        super();
    }
    
    public UserMigrationException(String message)
    {
        super(message);
    }
    
    public UserMigrationException(Throwable throwable)
    {
        super(throwable);
    }
    
    public UserMigrationException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
