/*
 * Sets the type of every ibooks row in one UPDATE: rows whose itunes_store_url starts with the
 * store URL prefix get the IBOOKSTORE value, and all other rows get IN_HOUSE.
 */
package com.pelreren.jss.database.schema.changeactions._9_0;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.ebook.EBook;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MigrateEBooks extends DatabaseChangeAction
{
   private static final Logger jamfLog = Logger.getLogger(MigrateEBooks.class);

   @Override
   public boolean process() {
      PreparedStatement ps = null;
      try
      {
         // In MySQL, LIKE on a NULL URL yields NULL, which IF treats as false, so those rows
         // become IN_HOUSE.
         String sql = "UPDATE ibooks SET type = IF(ibooks.itunes_store_url LIKE ?, ?, ?);";
         ps = DataSource.prepareStatementForExecute(sql);
         // The trailing % makes this a prefix match.
         ps.setString(1, "https://itunes.apple.com%");
         ps.setInt(2, EBook.Type.IBOOKSTORE.getValue());
         ps.setInt(3, EBook.Type.IN_HOUSE.getValue());
         DataSource.execute(ps);
      } catch (SQLException e)
      {
         jamfLog.error("Error migrating ebook type: ", e);
         // Only an SQLException is caught here; the statement is still closed by the finally
         // block.
         return false;
      } finally {
         DataSource.closeStatement(ps);
      }
      return true;
   }
}
