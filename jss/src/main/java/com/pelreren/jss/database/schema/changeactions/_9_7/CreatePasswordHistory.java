/*
 * Seeds password history in two statements. An INSERT...SELECT first copies each user's password
 * and salt together with one timestamp. An UPDATE then writes the same timestamp to every user's
 * last_password_change, so the history rows and the user rows agree. An exception in either step
 * makes process return false.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;

import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Copies the passwords of existing users into the password history table
 * and sets their last password change date.
 */
public class CreatePasswordHistory extends DatabaseChangeAction 
{

    @Override
    public boolean process() 
    {
        GregorianCalendar gc = new GregorianCalendar();
        // The timestamp is moved back five calendar days, so a run at time T records about T minus
        // 432,000,000 ms as epoch milliseconds.
        gc.add(Calendar.DATE, -5);
        
        String sql = "INSERT INTO password_history" +
                     " (user_id, password, salt, date_changed_epoch) " + 
                     " SELECT user_id, password, salt, " + gc.getTimeInMillis() + " FROM users";
        
        PreparedStatement ps = null;
        try 
        {
            ps = DataSource.prepareStatementForExecute(sql);
            DataSource.execute(ps);
        }
        catch(Exception e)
        {
            return false;
        }
        finally 
        {
            DataSource.closeStatement(ps);
        }
        
        // There is no WHERE clause, so every user row gets the same backdated value that the
        // history rows hold.
        sql = "UPDATE users SET last_password_change = ? ";
        try
        {
            ps = DataSource.prepareStatementForExecute(sql);
            ps.setLong(1, gc.getTimeInMillis());
            DataSource.execute(ps);
        }
        catch (Exception e)
        {
            return false;
        }
        finally 
        {
            DataSource.closeStatement(ps);
        }
        
        return true;
        
    }
    
}
