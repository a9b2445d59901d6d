/*
 * Holds the user, host and database of one process-list row, with the host cut down to its name.
 */
package com.pelreren.jss.objects.system.clustering;

import org.apache.log4j.Logger;

public class SQLClusterConnection
{
   // Logging
   private static Logger jamfLog = Logger.getLogger(SQLClusterConnection.class);
   
   private String user;
   private String host;
   private String database;
   
   /********************************************
    * Constructors
    ********************************************/
   public SQLClusterConnection(String userName, String hostName, String databaseName)
   {
      try
      {
         user = userName;
         database = databaseName;

         // The Host column carries host:port, so "hostA:51234" keeps "hostA"; a host of only ":"
         // splits to nothing and host stays null.
         String[] splitHost = hostName.split(":");

         if(splitHost.length > 0)
         {
            host = splitHost[0];
         }
      }
      catch(Exception e)
      {
         // A null hostName lands here after user and database are set, which leaves host null.
         jamfLog.error("Unable to add node to connections: " + userName + " " + hostName + " " + databaseName, e);
      }
   }
   
   /********************************************
    * Accessor/Mutators
    ********************************************/   
   public String getUser()
   {
      return user;
   }
   
   public String getHost()
   {
      return host;
   }
   
   public String getDatabase()
   {
      return database;
   }
}
